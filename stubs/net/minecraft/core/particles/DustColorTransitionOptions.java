// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;
import org.joml.Vector3f;

public class DustColorTransitionOptions extends DustParticleOptions {
    public static final DustColorTransitionOptions f_175752_ =
            new DustColorTransitionOptions(new Vector3f(0.09411765F, 0.69803923F, 0.70980394F), new Vector3f(1.0F, 0.0F, 0.0F), 1.0F);
    public static final ParticleOptions.Deserializer<DustColorTransitionOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public DustColorTransitionOptions m_5739_(ParticleType<DustColorTransitionOptions> type, StringReader reader) throws CommandSyntaxException {
            Vector3f from = readVector(reader);
            reader.expect(' ');
            float scale = reader.readFloat();
            return new DustColorTransitionOptions(from, readVector(reader), scale);
        }
        @Override public DustColorTransitionOptions m_6507_(ParticleType<DustColorTransitionOptions> type, FriendlyByteBuf buf) {
            Vector3f from = new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
            float scale = buf.readFloat();
            return new DustColorTransitionOptions(from, new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), scale);
        }
    };
    private final Vector3f toColor;

    public DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) {
        super(from, scale);
        this.toColor = to;
    }

    @Override public ParticleType<?> m_6012_() { return ParticleTypes.f_175836_; }
    @Override public void m_7711_(FriendlyByteBuf buf) {
        super.m_7711_(buf);
        buf.writeFloat(toColor.x());
        buf.writeFloat(toColor.y());
        buf.writeFloat(toColor.z());
    }
    @Override public String m_5942_() {
        // Joins plain float text after a bare type name, while Minecraft prints the namespaced
        // registry key and two decimals per number.
        return "dust_color_transition " + color.x() + " " + color.y() + " " + color.z() + " " + scale + " " + toColor.x() + " " + toColor.y() + " " + toColor.z();
    }
}
