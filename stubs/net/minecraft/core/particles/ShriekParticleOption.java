// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;

public class ShriekParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<ShriekParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public ShriekParticleOption m_5739_(ParticleType<ShriekParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // Empty input gives delay 0 here, while Minecraft requires a space and an integer.
            if (!reader.canRead()) return new ShriekParticleOption(0);
            reader.expect(' ');
            return new ShriekParticleOption(reader.readInt());
        }
        @Override public ShriekParticleOption m_6507_(ParticleType<ShriekParticleOption> type, FriendlyByteBuf buf) {
            return new ShriekParticleOption(buf.m_130242_());
        }
    };
    private final int delay;

    public ShriekParticleOption(int delay) { this.delay = delay; }

    @Override public ParticleType<ShriekParticleOption> m_6012_() { return ParticleTypes.f_235901_; }
    @Override public void m_7711_(FriendlyByteBuf buf) { buf.m_130130_(delay); }
    @Override public String m_5942_() { return "shriek " + delay; }
}
