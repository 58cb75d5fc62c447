// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.x, v.y, v.z); }

    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    public BlockPos m_7494_() { return m_121945_(Direction.UP); }
    public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }
    public BlockPos m_7949_() { return this; }

    /**
     * The game's version yields one reused mutable position, so callers must copy each element
     * they keep; this stub builds a list of distinct new positions up front.
     */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        List<BlockPos> all = new ArrayList<>();
        for (int px = Math.min(a.x, b.x); px <= Math.max(a.x, b.x); px++)
            for (int py = Math.min(a.y, b.y); py <= Math.max(a.y, b.y); py++)
                for (int pz = Math.min(a.z, b.z); pz <= Math.max(a.z, b.z); pz++) all.add(new BlockPos(px, py, pz));
        return all;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
        public MutableBlockPos m_122169_(double x, double y, double z) { return m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
