// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    private final float fireDamage;

    public BaseFireBlock(Properties properties, float fireDamage) {
        super(properties);
        this.fireDamage = fireDamage;
    }

    protected abstract boolean m_7599_(BlockState state);

    /**
     * An entity in the fire catches fire for 8 seconds (its fire ticks then stay up while it stays
     * in), unless it is fire immune, and is hurt as in fire. The stand-in's fire ticks rest at 0
     * where the game's rest at -1, hence the 8 seconds from 0 or less.
     */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!entity.m_5825_() && entity.m_20094_() <= 0) {
            entity.m_20254_(8);
        } else if (!entity.m_5825_()) {
            entity.m_7311_(entity.m_20094_() + 1);
        }
        entity.m_6469_(level.m_269111_().inFire(), fireDamage);
    }
}
