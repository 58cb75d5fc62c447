// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores no blocks: every read goes to the level, whereas Minecraft's section holds its own
 * states.
 */
public class LevelChunkSection {
    private final Level level;
    private final int originX, originY, originZ;

    public LevelChunkSection(Level level, int originX, int originY, int originZ) {
        this.level = level;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    public boolean m_188008_() {
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) if (!m_62982_(x, y, z).m_60795_()) return false;
        return true;
    }

    public BlockState m_62982_(int x, int y, int z) { return level.m_8055_(new BlockPos(originX + x, originY + y, originZ + z)); }
}
