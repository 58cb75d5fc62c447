// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Only damages entities: it breaks no blocks, lights no fire, pushes nothing and ignores cover,
 * all of which the game's explosion does.
 */
public class Explosion {
    private final Level level;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius,
                     boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level;
        this.damageSource = damageSource;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public DamageSource m_46077_() { return damageSource; }

    public void explode() {
        double reach = radius * 2.0;
        AABB box = new AABB(center, center).m_82400_(reach + 1.0);
        List<Entity> affected = level.m_6443_(Entity.class, box, e -> e.m_20182_().m_82554_(center) <= reach);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
        for (Entity entity : affected) {
            double impact = 1.0 - entity.m_20182_().m_82554_(center) / reach;
            if (impact <= 0) continue;
            entity.m_6469_(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
    }
}
