// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FenceBlock extends Block {
    public FenceBlock(Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder builder) { builder.m_61104_(BlockStateProperties.f_61362_); }
}
