// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;

public record SculkChargeParticleOptions(float f_233911_) implements ParticleOptions {
    public static final ParticleOptions.Deserializer<SculkChargeParticleOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public SculkChargeParticleOptions m_5739_(ParticleType<SculkChargeParticleOptions> type, StringReader reader) throws CommandSyntaxException {
            // With nothing left to read this stub gives roll 0, while Minecraft always expects a
            // space and a float.
            if (!reader.canRead()) return new SculkChargeParticleOptions(0.0F);
            reader.expect(' ');
            return new SculkChargeParticleOptions(reader.readFloat());
        }
        @Override public SculkChargeParticleOptions m_6507_(ParticleType<SculkChargeParticleOptions> type, FriendlyByteBuf buf) {
            return new SculkChargeParticleOptions(buf.readFloat());
        }
    };

    @Override public ParticleType<SculkChargeParticleOptions> m_6012_() { return ParticleTypes.f_235899_; }
    @Override public void m_7711_(FriendlyByteBuf buf) { buf.writeFloat(f_233911_); }
    @Override public String m_5942_() { return "sculk_charge " + f_233911_; }
}
