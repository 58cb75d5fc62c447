// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level m_62953_() { return level; }
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, chunkPos.f_45578_ << 4, (index + level.m_151560_()) << 4, chunkPos.f_45579_ << 4);
    }
    /**
     * Builds a fresh filtered copy on each call, while Minecraft returns the chunk's own live map.
     */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        level.blockEntities().forEach((p, be) -> {
            if (p.m_123341_() >> 4 == chunkPos.f_45578_ && p.m_123343_() >> 4 == chunkPos.f_45579_) inChunk.put(p, be);
        });
        return inChunk;
    }
}
