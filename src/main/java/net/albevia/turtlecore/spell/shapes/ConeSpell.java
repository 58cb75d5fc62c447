/*
 * Casts a cone-shaped area spell on the server. cast resolves the range, half-angle, duration,
 * origin and forward direction, then passes them to applyConeDamage and to scheduleConeParticles.
 * applyConeDamage hits every living entity inside the cone that has a clear line from the origin.
 * scheduleConeParticles queues arcs of particles that move outward over time. Damage is applied at
 * once, but each particle arc runs later through SpellScheduler and first checks that the caster
 * is still alive and in the same level.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class ConeSpell implements Spell {
    /**
     * Equals 1e-6. Entities whose eye point is closer than this to the origin are skipped, so a
     * near-zero vector is never normalised for the cone test.
     */
    private static final double DISTANCE_TOLERANCE = 1.0 / Math.pow(1000, 2);
    /**
     * Radial spacing between particle arcs. With range 5 the furthest of 12 arcs sits at 12 × 0.4
     * = 4.8 blocks.
     */
    private static final double STEP_DISTANCE = 0.4;
    /**
     * The number of rays grows with range, e.g. range 5 gives ceil(30) = 30 rays per arc, and
     * never drops below 8.
     */
    private static final float RAYS_PER_BLOCK = 6F;
    private static final float YAW_JITTER_RADIANS = 0.015f;
    /**
     * Each particle coordinate is shifted by up to ±0.015 blocks.
     */
    private static final float POSITION_JITTER = 0.03f;

    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        // A definition without a spell spec has nothing to cast, so the cast ends with no effect.
        if(spec == null) {
            return;
        }

        if (!(caster.m_9236_() instanceof ServerLevel level)) return;

        float range = SpellDispatcher.resolveCastOverride("range", spec.range());
        // The spec gives the full cone width, and halving it gives the angle from the axis. For
        // example, 90 degrees becomes 45 degrees, about 0.785 radians.
        double halfAngle = Math.toRadians(spec.angleDegrees() / 2.0);
        // Without a positive configured duration, the particle sweep lasts twice the range in
        // ticks, with a minimum of 6. Range 8 gives 16 ticks; range 2 gives 6.
        int durationTicks = spec.durationTicks() > 0 ? spec.durationTicks() : Math.max(6, (int) (range * 2));

        ResourceLocation particleId = spec.particle();
        Integer colorRgb = spec.colorRgb();

        Vec3 origin = SpellDispatcher.resolveOrigin(spec.origin(), caster, range);
        if (origin == null) {
            origin = caster.m_20299_(1.0f);
        }
        Vec3 direction = SpellDispatcher.resolveDirection();
        if (direction == null) {
            direction = caster.m_20154_();
        }
        // Normalised once so that the cone test and the particle rays work from a unit forward
        // vector.
        Vec3 baseForward = direction.m_82541_();

        // Damage runs before the particle lookup, so a spec whose particle cannot be built still
        // applies its effects.
        applyConeDamage(caster, level, spec, range, halfAngle, origin, baseForward);

        ParticleOptions particle = SpellActions.getSpellParticle(
                particleId, colorRgb, SpellActions.getParticleScale(spec)
        );
        // A missing particle only skips the visuals; the cast is not aborted.
        if (particle == null) return;

        scheduleConeParticles(caster, level, particle, range, halfAngle, durationTicks, origin, baseForward);
    }

    private void applyConeDamage(LivingEntity caster,
                                 ServerLevel level,
                                 SpellSpec spec,
                                 float range,
                                 double halfAngle,
                                 Vec3 origin,
                                 Vec3 baseForward) {
        // This cube of half-size range around the origin is only the coarse search. The predicate
        // below narrows it to the sphere, the cone and line of sight.
        AABB box = new AABB(origin, origin).m_82400_(range);
        // Actions that need no target fire once at the origin, before any entity is considered.
        SpellActions.applyNonHitActionGroups(caster, origin, range, spec.actionGroups());
        List<LivingEntity> inside = SpellActions.findLivingEntities(
                level,
                box,
                e -> {
                    if (!SpellActions.acceptsHitDeliveryTarget(
                            caster,
                            e,
                            spec.actionGroups(),
                            !SpellActions.hasDamageActions(spec.actionGroups())
                    )) return false;
                    Vec3 toEntity = e.m_146892_().m_82546_(origin);
                    double distance = toEntity.m_82553_();
                    if (distance > range || distance < DISTANCE_TOLERANCE) return false;

                    Vec3 dir = toEntity.m_82541_();
                    // The unit direction is compared against cos(halfAngle). For a 90-degree cone
                    // that limit is about 0.707, so an entity 50 degrees off-axis (cosine about
                    // 0.643) is rejected.
                    if (baseForward.m_82526_(dir) < Math.cos(halfAngle)) return false;

                    // Targets behind a block closer than the target itself are excluded
                    HitResult hit = level.m_45547_(
                            new ClipContext(
                                    origin,
                                    e.m_146892_(),
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE,
                                    caster
                            )
                    );
                    // An entity counts as clear when the ray misses, or when the first block hit
                    // is no nearer than the entity. The 0.01 slack on squared distance treats a
                    // hit at the eye itself as clear: at distance 5, 24.99 + 0.01 is not less than
                    // 25.
                    return hit.m_6662_() == HitResult.Type.MISS
                            || hit.m_82450_().m_82557_(origin) + 0.01 >= distance * distance;
                }
        );

        // The outer index is saved so the finally block can restore it, even if an action throws.
        int previousHitIndex = SpellActions.CURRENT_HIT_INDEX.get();
        try {
            for (int index = 0; index < inside.size(); index++) {
                LivingEntity targetEntity = inside.get(index);
                // Each target's position in the search result becomes the current hit index for
                // any action that reads it.
                SpellActions.CURRENT_HIT_INDEX.set(index);
                SpellActions.applyShapeDamage(
                        caster,
                        targetEntity,
                        level.m_269111_().m_269104_(caster, caster),
                        spec.damage(),
                        spec.percentHealthDamage(),
                        false,
                        spec.actionGroups()
                );
                // Hit actions get a hit result located at the target's position.
                EntityHitResult hitResult = new EntityHitResult(targetEntity, targetEntity.m_20182_());
                SpellActions.applyHitActionGroups(caster, hitResult, hitResult.m_82450_(), range, spec.actionGroups());
            }
        } finally {
            SpellActions.CURRENT_HIT_INDEX.set(previousHitIndex);
        }
    }

    private void scheduleConeParticles(LivingEntity caster,
                                       ServerLevel level,
                                       ParticleOptions particle,
                                       float range,
                                       double halfAngle,
                                       int durationTicks,
                                       Vec3 origin,
                                       Vec3 baseForward) {
        // All scheduled arcs share this one random source from the level.
        RandomSource random = level.m_213780_();
        // The arc count is range divided by the step spacing, rounded down, with a minimum of 1.
        // Range 5 gives 12.
        int steps = Math.max(1, (int) Math.floor(range / STEP_DISTANCE));
        // Spreads the arcs evenly across the duration. With 10 ticks over 12 steps, arcs are about
        // 0.83 ticks apart: step 1 runs at tick 1 and step 12 at tick 10.
        float interval = (float) durationTicks / steps;
        int rays = Math.max(8, (int) Math.ceil(range * RAYS_PER_BLOCK));

        // Each step draws one arc of particles further out, spread over the duration
        for (int step = 1; step <= steps; step++) {
            int stepNumber = step;
            long delay = Math.round(interval * stepNumber);
            SpellScheduler.schedule(level, delay, () -> {
                // If the caster has died or changed level, this arc is skipped; later arcs each
                // check again.
                if (!caster.m_6084_() || caster.m_9236_() != level) return;

                double distance = STEP_DISTANCE * stepNumber;
                for (int index = 0; index < rays; index++) {
                    // t runs from 0 to 1 across the arc. Because rays is at least 8, rays - 1 is
                    // never zero.
                    double t = (double) index / (rays - 1);
                    // Maps t onto the range -halfAngle to +halfAngle, so the first and last rays
                    // lie on the cone's edges.
                    float angle = (float) (-halfAngle + 2.0 * halfAngle * t);
                    angle += (float) ((random.m_188500_() * 2.0 - 1.0) * YAW_JITTER_RADIANS);

                    // Each ray is the forward vector turned by a single angle, so each arc is a
                    // flat fan rather than a full ring of the cone.
                    Vec3 rotatedDir = baseForward.m_82524_(angle).m_82541_();
                    Vec3 pos = origin.m_82549_(rotatedDir.m_82490_(distance));

                    double dx = (random.m_188500_() - 0.5) * POSITION_JITTER;
                    double dy = (random.m_188500_() - 0.5) * POSITION_JITTER;
                    double dz = (random.m_188500_() - 0.5) * POSITION_JITTER;

                    // One particle per point with minimal spread; the visible scatter comes from
                    // the jitter above.
                    SpellActions.emitParticles(
                            level,
                            particle,
                            pos.f_82479_ + dx,
                            pos.f_82480_ + dy,
                            pos.f_82481_ + dz,
                            1,
                            0.01,
                            0.01,
                            0.01,
                            0.01
                    );
                }
            });
        }
    }
}
