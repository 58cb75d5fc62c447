// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Moves, slows and falls like vanilla, but it has no water bubbles and no portal-block handling.
 */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        impactAlongMotion();
        Vec3 motion = m_20184_();
        m_146884_(m_20182_().m_82549_(motion));
        updateRotation();
        motion = motion.m_82490_(m_20069_() ? 0.8 : 0.99);
        if (!m_20068_()) motion = motion.m_82520_(0.0, -m_7139_(), 0.0);
        m_20256_(motion);
    }

    protected float m_7139_() { return 0.03F; }
}
