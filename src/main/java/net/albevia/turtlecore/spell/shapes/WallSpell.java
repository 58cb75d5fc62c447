/*
 * Draws a vertical wall of particles in front of the caster or at a resolved origin. On each
 * scheduled pulse where the caster is m_6084_ and still in the cast level, the wall applies damage
 * and hit actions to living entities found in its one-unit-thick slab. The wall's center and
 * horizontal facing are fixed at cast time, and every pulse reuses them. Each pulse compares the
 * entities inside with the set from the previous pulse, so an entity that stays in the wall is not
 * hit again.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

/**
 * Wall spell - creates a wall that damages enemies passing through
 */
public final class WallSpell implements Spell {
    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        if (spec == null) return;
        
        // The caster's m_9236_ must be a ServerLevel, and the pattern binding keeps that level so
        // each pulse can compare against it.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        
        float range = spec.range();
        // A spec duration of zero or less falls back to 60 ticks.
        int durationTicks = spec.durationTicks() > 0 ? spec.durationTicks() : 60;
        ResourceLocation particleId = spec.particle();
        Integer colorRgb = spec.colorRgb();
        
        // Get cast origin
        Vec3 origin = SpellDispatcher.resolveOrigin(spec.origin(), caster, range);

        Vec3 resolvedDirection = SpellDispatcher.resolveDirection();
        // A direction from SpellDispatcher.resolveDirection takes priority, and the caster's
        // m_20154_ vector is used only when it is null.
        Vec3 lookDirection = resolvedDirection != null ? resolvedDirection : caster.m_20154_();
        // Dropping the middle component keeps the wall upright whatever the vertical aim. If
        // nothing horizontal remains, the fixed (0, 0, 1) is used instead, so the side vector is
        // not built from a zero vector.
        Vec3 horizontalDirection = new Vec3(lookDirection.f_82479_, 0.0D, lookDirection.f_82481_);
        Vec3 direction = horizontalDirection.m_82556_() > 0.0D
                ? horizontalDirection.m_82541_()
                : new Vec3(0.0D, 0.0D, 1.0D);
        // Without an origin, the center is pushed along the facing by half the range, capped at 8:
        // range 10 gives 5, and range 30 gives 8.
        Vec3 center = origin != null
                ? origin
                : caster.m_20182_().m_82549_(direction.m_82490_(Math.min(range * 0.5F, 8.0F)));
        // Swapping the horizontal components and negating one gives a vector perpendicular to
        // direction, since -dz*dx + dx*dz is zero; the wall extends along this vector.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_();

        // Half-width along side, never below 2: range 10 gives 5, so the wall spans 10 across.
        float wallWidth = Math.max(2F, range * 0.5F);
        float wallHeight = 3F;
        // Lives across pulses, so an entity is hit once on entering and again only after it leaves
        // and re-enters.
        Set<UUID> previouslyInside = new HashSet<>();

        // Non-hit action groups run once at the wall center, before any pulse.
        SpellActions.applyNonHitActionGroups(caster, center, range, spec.actionGroups());
        
        SpellScheduler.repeat(level, 0L, 1, durationTicks,
                pulse -> {
                    // Skipping here also leaves previouslyInside untouched until a later pulse
                    // runs.
                    if (!caster.m_6084_() || caster.m_9236_() != level) {
                        return;
                    }
                    ParticleOptions particle = SpellActions.getSpellParticle(
                            particleId,
                            colorRgb,
                            SpellActions.getParticleScale(spec)
                    );
                    if (particle != null) {
                        // The grid uses 0.5 steps. With half-width 5 and height 3, that is 21
                        // columns by 7 rows, or 147 particles per pulse, rising from the center
                        // height.
                        for (float x = -wallWidth; x <= wallWidth; x += 0.5F) {
                            for (float y = 0; y <= wallHeight; y += 0.5F) {
                                double px = center.f_82479_ + (side.f_82479_ * x);
                                double py = center.f_82480_ + y;
                                double pz = center.f_82481_ + (side.f_82481_ * x);
                                SpellActions.emitParticles(level, particle, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                            }
                        }
                    }

                    // This coarse box spans the half-width times each side component plus a 0.5
                    // margin, and runs up wallHeight from the center; the predicate below does the
                    // exact test.
                    AABB wallArea = new AABB(
                            center.f_82479_ - wallWidth * Math.abs(side.f_82479_) - 0.5,
                            center.f_82480_,
                            center.f_82481_ - wallWidth * Math.abs(side.f_82481_) - 0.5,
                            center.f_82479_ + wallWidth * Math.abs(side.f_82479_) + 0.5,
                            center.f_82480_ + wallHeight,
                            center.f_82481_ + wallWidth * Math.abs(side.f_82481_) + 0.5
                    );

                    Set<UUID> currentlyInside = new HashSet<>();
                    for (LivingEntity target : SpellActions.findLivingEntities(level, wallArea, entity -> {
                        if (!SpellActions.acceptsHitDeliveryTarget(caster, entity, spec.actionGroups(),
                                !SpellActions.hasDamageActions(spec.actionGroups()))) {
                            return false;
                        }
                        // Projecting the offset onto side and direction gives the position along
                        // and across the wall. An entity passes only within the half-width and
                        // within 0.5 of the wall plane.
                        Vec3 targetOffset = entity.m_20182_().m_82546_(center);
                        double sideOffset = targetOffset.f_82479_ * side.f_82479_ + targetOffset.f_82481_ * side.f_82481_;
                        double depthOffset = targetOffset.f_82479_ * direction.f_82479_
                                + targetOffset.f_82481_ * direction.f_82481_;
                        return Math.abs(sideOffset) <= wallWidth && Math.abs(depthOffset) <= 0.5D;
                    })) {
                        currentlyInside.add(target.m_20148_());
                        // Only entities absent on the last pulse take damage and hit actions.
                        if (!previouslyInside.contains(target.m_20148_())) {
                            SpellActions.applyShapeDamage(
                                    caster,
                                    target,
                                    level.m_269111_().m_269104_(caster, caster),
                                    spec.damage(),
                                    spec.percentHealthDamage(),
                                    false,
                                    spec.actionGroups()
                            );
                            EntityHitResult hit = new EntityHitResult(
                                    target,
                                    target.m_20182_()
                            );
                            SpellActions.applyHitActionGroups(caster, hit, center, range, spec.actionGroups());
                        }
                    }

                    // Replacing rather than merging the set forgets entities that left, so they
                    // can be hit again when they return.
                    previouslyInside.clear();
                    previouslyInside.addAll(currentlyInside);
                });
    }
}
