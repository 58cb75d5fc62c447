// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions f_123656_ = new DustParticleOptions(new Vector3f(1.0F, 0.0F, 0.0F), 1.0F);
    public static final ParticleOptions.Deserializer<DustParticleOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public DustParticleOptions m_5739_(ParticleType<DustParticleOptions> type, StringReader reader) throws CommandSyntaxException {
            Vector3f color = readVector(reader);
            reader.expect(' ');
            return new DustParticleOptions(color, reader.readFloat());
        }
        @Override public DustParticleOptions m_6507_(ParticleType<DustParticleOptions> type, FriendlyByteBuf buf) {
            return new DustParticleOptions(new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat());
        }
    };
    protected final Vector3f color;
    protected final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    static Vector3f readVector(StringReader reader) throws CommandSyntaxException {
        reader.expect(' ');
        float x = reader.readFloat();
        reader.expect(' ');
        float y = reader.readFloat();
        reader.expect(' ');
        return new Vector3f(x, y, reader.readFloat());
    }

    @Override public ParticleType<?> m_6012_() { return ParticleTypes.f_123805_; }
    @Override public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(color.x());
        buf.writeFloat(color.y());
        buf.writeFloat(color.z());
        buf.writeFloat(scale);
    }
    /**
     * Gives a bare type name and full float text, while Minecraft prints the namespaced type key
     * and two-decimal numbers.
     */
    @Override public String m_5942_() { return "dust " + color.x() + " " + color.y() + " " + color.z() + " " + scale; }
}
