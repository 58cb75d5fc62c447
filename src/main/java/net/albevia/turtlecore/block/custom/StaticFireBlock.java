/*
 * Fire-like block whose survival depends only on the block directly beneath it. m_7898_ asks that
 * block about its upward face, and m_7417_ uses that answer on each neighbor-driven update. The
 * update either keeps the state or swaps in the default state of Blocks.f_50016_. Placement
 * returns the default state, and m_7599_ treats every state as burnable.
 */
package net.albevia.turtlecore.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StaticFireBlock extends BaseFireBlock {

    /**
     * pFireDamage goes straight to BaseFireBlock; CoreBlocks passes 1.0F.
     */
    public StaticFireBlock(Properties pProperties, float pFireDamage) {
        super(pProperties, pFireDamage);
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // The context is ignored, so the clicked face and position never change the placed state.
        return this.m_49966_();
    }
    public BlockState m_7417_(BlockState pState, Direction pDirection, BlockState neighborState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pNeighborPos) {
        // Support is rechecked on every neighbor change, even when the changed neighbor is not the
        // block below.
        return this.m_7898_(pState, pLevel, pCurrentPos) ? pState : Blocks.f_50016_.m_49966_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
        // Only the single block directly below is consulted; blocks at the sides give no support.
        BlockPos below = pos.m_7495_();
        BlockState belowState = world.m_8055_(below);
        return belowState.m_60783_(world, below, Direction.UP);
    }

    // Any block counts as burnable for this fire.
    @Override
    protected boolean m_7599_(BlockState state) {
        return true;
    }

}
