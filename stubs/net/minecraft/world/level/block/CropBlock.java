// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop of ages 0 to 7 that bone meal grows by 2 to 5 ages. */
public class CropBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder builder) { builder.m_61104_(f_52244_); }

    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean clientSide) { return state.m_61143_(f_52244_) < 7; }

    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // Uses this random where the game uses the level's; age 4 plus 5 caps at 7.
        level.m_7731_(pos, state.m_61124_(f_52244_, Math.min(7, state.m_61143_(f_52244_) + random.m_216332_(2, 5))), 2);
    }
}
