// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); }
    /** An entity whose box is inside this block (each tick). */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) { }

    public static class Properties {
        boolean hasCollision = true;
        boolean isAir;
        boolean noLootTable;
        boolean replaceable;
        float friction = 0.6F;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties m_284310_() { return new Properties(); }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties copy = new Properties();
            copy.hasCollision = block.properties.hasCollision;
            copy.isAir = block.properties.isAir;
            copy.noLootTable = block.properties.noLootTable;
            copy.lightEmission = block.properties.lightEmission;
            copy.replaceable = block.properties.replaceable;
            copy.friction = block.properties.friction;
            return copy;
        }

        public Properties m_60910_() {
            hasCollision = false;
            return this;
        }
        public Properties m_60953_(ToIntFunction<BlockState> emission) {
            lightEmission = emission;
            return this;
        }
        public Properties m_222994_() {
            noLootTable = true;
            return this;
        }
        public Properties m_60911_(float friction) {
            this.friction = friction;
            return this;
        }
        public Properties m_280170_() {
            replaceable = true;
            return this;
        }
        /**
         * Besides the air flag, this also clears collision and marks the block replaceable. In the
         * game, air() only sets the flag, and the air block adds the others itself.
         */
        public Properties air() {
            isAir = true;
            replaceable = true;
            hasCollision = false;
            return this;
        }
    }
}
