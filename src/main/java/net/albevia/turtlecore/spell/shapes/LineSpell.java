/*
 * Casts a straight beam from a resolved origin along a resolved direction, or the look direction
 * if none is resolved, and stops it at the first solid block. Entities whose mid-height point is
 * within 1.5 blocks of that segment are hit nearest first. An optional pierce_count override
 * limits how many are hit. Each hit's order is published through SpellActions.CURRENT_HIT_INDEX,
 * and player casters are then notified through SpellDispatcher.notifyReachDestination.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class LineSpell implements Spell {
    /**
     * Radius of the beam's cylinder; isInsideLine compares squared distances against 2.25.
     */
    private static final float HALF_WIDTH = 1.5F;

    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        if(spec == null) {
            return;
        }

        if (!(caster.m_9236_() instanceof ServerLevel level)) return;

        float range = spec.range();
        Map<String, Float> overrides = SpellDispatcher.CAST_OVERRIDES.get();
        // Negative means no limit on the number of targets hit
        int maxTargets = -1;
        // A finite override is truncated to a count, e.g. 2.7 allows 2 hits. An infinite value or
        // a negative one leaves hits unlimited, and NaN converts to 0.
        if (overrides != null && overrides.containsKey("pierce_count")) {
            float raw = overrides.get("pierce_count");
            if (!Float.isInfinite(raw)) {
                maxTargets = (int) raw;
            }
        }

        Vec3 resolvedOrigin = SpellDispatcher.resolveOrigin(spec.origin(), caster, range);
        Vec3 origin = resolvedOrigin != null ? resolvedOrigin : caster.m_146892_();
        Vec3 contextDirection = SpellDispatcher.resolveDirection();
        // Normalised so that the projection in isInsideLine is measured in blocks.
        Vec3 direction = contextDirection != null ? contextDirection.m_82541_() : caster.m_20154_().m_82541_();

        Vec3 potentialEnd = origin.m_82549_(direction.m_82490_(range));
        HitResult blockHit = level.m_45547_(
                new ClipContext(
                        origin,
                        potentialEnd,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        caster
                )
        );

        // The beam ends where the block ray stopped, or at full range on a miss. actualLength then
        // limits the entity test.
        Vec3 endPos = blockHit.m_6662_() == HitResult.Type.MISS ? potentialEnd : blockHit.m_82450_();
        double actualLength = origin.m_82554_(endPos);

        // Non-hit actions fire at the beam's end point.
        SpellActions.applyNonHitActionGroups(caster, endPos, range, spec.actionGroups());

        // This box around the segment is only a coarse filter; isInsideLine does the exact
        // cylinder test.
        AABB capsule = new AABB(origin, endPos).m_82400_(HALF_WIDTH);
        List<LivingEntity> targets = SpellActions.findLivingEntities(
                level,
                capsule,
                e -> SpellActions.acceptsHitDeliveryTarget(caster, e, spec.actionGroups(), false)
                        && isInsideLine(e, origin, direction, actualLength)
        );

        // Sorting nearest first, by squared distance from the origin, means a pierce limit keeps
        // the closest targets.
        targets.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(origin)));

        int hitCount = 0;
        int previousHitIndex = SpellActions.CURRENT_HIT_INDEX.get();
        try {
            for (LivingEntity targetEntity : targets) {
                // The limit is checked before any hit, so a maxTargets of 0 hits nothing.
                if (maxTargets >= 0 && hitCount >= maxTargets) break;
                EntityHitResult hitResult = new EntityHitResult(targetEntity, targetEntity.m_20182_());
                SpellActions.CURRENT_HIT_INDEX.set(hitCount);
                SpellActions.applyHitActionGroups(caster, hitResult, hitResult.m_82450_(), range, spec.actionGroups());
                hitCount++;
            }
        } finally {
            SpellActions.CURRENT_HIT_INDEX.set(previousHitIndex);
        }

        if (caster instanceof ServerPlayer player) {
            SpellDispatcher.notifyReachDestination(player, definition.spellId(), direction);
        }
    }

    private boolean isInsideLine(LivingEntity entity, Vec3 origin, Vec3 dir, double len) {
        // Tests the point halfway up the entity's height, e.g. 0.9 above the feet for an entity
        // 1.8 tall.
        Vec3 entityPos = entity.m_20182_().m_82520_(0.0, entity.m_20206_() / 2.0, 0.0);
        double projection = entityPos.m_82546_(origin).m_82526_(dir);
        // A projection outside 0 to len means the point lies behind the origin or beyond the
        // blocked end.
        if (projection < 0.0 || projection > len) return false;
        Vec3 point = origin.m_82549_(dir.m_82490_(projection));
        // Compares the squared perpendicular distance from the nearest point on the axis.
        return entityPos.m_82557_(point) <= (HALF_WIDTH * HALF_WIDTH);
    }
}
