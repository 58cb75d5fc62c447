// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    /**
     * Fixed bounds here; the game takes them from each level's dimension.
     */
    default int m_141937_() { return -64; }
    default int m_151558_() { return 320; }
    default int m_151560_() { return m_141937_() >> 4; }
    default int m_151561_() { return (m_151558_() - 1 >> 4) + 1; }
    default int m_151564_(int y) { return (y >> 4) - m_151560_(); }
}
