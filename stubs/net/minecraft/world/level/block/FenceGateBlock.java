// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceGateBlock extends Block {
    public static final BooleanProperty f_53341_ = BlockStateProperties.f_61446_;

    public FenceGateBlock(Properties properties) { super(properties); }

    /**
     * Only open is defined here; the game's gate also has facing, powered and in-wall properties.
     */
    @Override protected void m_7926_(StateDefinition.Builder builder) { builder.m_61104_(f_53341_); }
}
