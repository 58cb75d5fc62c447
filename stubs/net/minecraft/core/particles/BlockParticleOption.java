// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<BlockParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public BlockParticleOption m_5739_(ParticleType<BlockParticleOption> type, StringReader reader) {
            // Ignores the reader and returns air, while Minecraft parses a block state from the
            // command text.
            return new BlockParticleOption(type, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
        }
        @Override public BlockParticleOption m_6507_(ParticleType<BlockParticleOption> type, FriendlyByteBuf buf) {
            return new BlockParticleOption(type, BlockState.byId(buf.m_130242_()));
        }
    };
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override public ParticleType<BlockParticleOption> m_6012_() { return type; }
    @Override public void m_7711_(FriendlyByteBuf buf) { buf.m_130130_(state.id()); }
    /**
     * Leaves out the block state properties, which Minecraft's string includes.
     */
    @Override public String m_5942_() { return BuiltInRegistries.f_257034_.m_7981_(type) + " " + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()); }
}
