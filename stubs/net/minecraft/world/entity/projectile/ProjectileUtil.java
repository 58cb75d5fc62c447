// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity candidate : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bounds = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> clip = bounds.m_82371_(start, end);
            if (bounds.m_82390_(start)) {
                if (best >= 0.0) {
                    found = candidate;
                    foundAt = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double distance = start.m_82557_(clip.get());
                // Vanilla also skips a closer entity that shares the shooter's root vehicle,
                // unless that entity allows rider interaction; this stub has no such check.
                if (distance < best || best == 0.0) {
                    found = candidate;
                    foundAt = clip.get();
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
                                           Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity candidate : level.m_6249_(projectile, box, filter)) {
            Optional<Vec3> clip = candidate.m_20191_().m_82400_(0.3).m_82371_(start, end);
            if (clip.isPresent()) {
                double distance = start.m_82557_(clip.get());
                if (distance < best) {
                    found = candidate;
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }
}
