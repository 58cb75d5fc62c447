/*
 * An Arrow subclass whose m_8119_ override first runs the superclass's m_8119_, then calls
 * m_146870_ once the inherited counter f_19797_ exceeds 200.
 */
package net.albevia.turtlecore.entity.weapons;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class BarrageArrow extends Arrow {
    public BarrageArrow(Level level, LivingEntity shooter) {
        super(level, shooter);
    }

    @Override
    public void m_8119_(){
        super.m_8119_();
        if (this.f_19797_ > 200) {
            this.m_146870_();
        }
    }
}
