// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.level.gameevent.PositionSource;

public class VibrationParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<VibrationParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public VibrationParticleOption m_5739_(ParticleType<VibrationParticleOption> type, StringReader reader) {
            // Ignores the reader and targets the origin at 0 ticks, while Minecraft parses
            // coordinates and a tick count.
            return new VibrationParticleOption(new BlockPositionSource(new BlockPos(0, 0, 0)), 0);
        }
        @Override public VibrationParticleOption m_6507_(ParticleType<VibrationParticleOption> type, FriendlyByteBuf buf) {
            BlockPos pos = new BlockPos(buf.readInt(), buf.readInt(), buf.readInt());
            return new VibrationParticleOption(new BlockPositionSource(pos), buf.m_130242_());
        }
    };
    private final PositionSource destination;
    private final int arrivalInTicks;

    public VibrationParticleOption(PositionSource destination, int arrivalInTicks) {
        this.destination = destination;
        this.arrivalInTicks = arrivalInTicks;
    }

    @Override public ParticleType<VibrationParticleOption> m_6012_() { return ParticleTypes.f_175820_; }
    @Override public void m_7711_(FriendlyByteBuf buf) {
        // Writes raw block coordinates, while Minecraft writes the position source's type and then
        // its data.
        BlockPos pos = destination.blockPos();
        buf.writeInt(pos.m_123341_());
        buf.writeInt(pos.m_123342_());
        buf.writeInt(pos.m_123343_());
        buf.m_130130_(arrivalInTicks);
    }
    @Override public String m_5942_() { return "vibration " + destination.blockPos() + " " + arrivalInTicks; }
}
