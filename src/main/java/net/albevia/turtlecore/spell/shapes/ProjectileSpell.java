/*
 * Spawns spell projectile entities on the server for one cast. cast works out speed, start point,
 * direction and a homing target, then builds one action per projectile. Each action either runs at
 * once or, for sequential delivery, is handed to SpellScheduler, and it re-resolves target, start
 * and direction when it fires. spawnDefaultProjectile sets up constant-motion projectiles with
 * spread, inaccuracy and an optional prepared formation, and passes every other motion model to
 * spawnMovingProjectile. spawnProjectile is the public entry for callers that supply their own
 * origin and direction. Running out of work budget or failing to add the entity sets
 * SpellDispatcher.CAST_ABORTED.
 */
package net.albevia.turtlecore.spell.shapes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.entity.spell.SpellProjectileEntity;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.SpellType;
import net.albevia.turtlecore.spell.SpellWorkBudget;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.PresentationSpec;
import net.albevia.turtlecore.spell.spec.ProjectileMotion;
import net.albevia.turtlecore.spell.spec.ProjectileSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class ProjectileSpell implements Spell {
    /**
     * Squared-length threshold of 1e-8: a vector at or below it is treated as having no usable
     * direction, so normalizing it is avoided.
     */
    private static final double DIRECTION_LENGTH_SQUARED_TOLERANCE = 1.0D / Math.pow(10.0D, 8.0D);
    /**
     * Used whenever the spec's speed is zero or negative.
     */
    public static final float DEFAULT_SPEED = 0.75F;
    /**
     * Colour given to the projectile when the spec has no colorRgb.
     */
    public static final int DEFAULT_COLOR_RGB = 0xFFFFFF;

    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition spellDefinition) {
        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (spellSpec == null) {
            return;
        }
        // Projectiles are only spawned in a ServerLevel; on the client the cast does nothing.
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        float speed = spellSpec.speed() > 0 ? spellSpec.speed() : DEFAULT_SPEED;
        float range = spellSpec.range();
        Vec3 originResolved = SpellDispatcher.resolveOrigin(spellSpec.origin(), caster, range);
        // When resolveOrigin yields null, the start falls back to 0.4 blocks ahead of the caster's
        // eyes along the look vector. This is the same point that the CASTER origin recomputes at
        // fire time.
        Vec3 base = originResolved != null ? originResolved : caster.getEyePosition(1f).add(caster.getLookAngle().scale(0.4));
        Vec3 contextDirection = SpellDispatcher.resolveDirection();
        Vec3 look = contextDirection != null
                ? contextDirection.normalize()
                : caster.getLookAngle().normalize();
        // CONTEXT_ENTITY is read once here, at cast time. Scheduled shots therefore use this value
        // for HIT_ENTITY_POS origins and do not read the dispatcher again later.
        LivingEntity originEntity = SpellDispatcher.CONTEXT_ENTITY.get();
        ProjectileSpec projectile = spellSpec.projectile() != null ? spellSpec.projectile() : ProjectileSpec.DEFAULT;
        LivingEntity homingTarget = resolveHomingTarget(caster);
        // Motion models that need a target get one more chance through
        // SpellActions.getEntityTarget within the spell range. If that also finds nothing, the
        // cast is flagged as aborted and no projectile is spawned.
        if (projectile.motion().targetRequired() && homingTarget == null) {
            homingTarget = SpellActions.getEntityTarget(caster, spellSpec.range());
            if (homingTarget == null) {
                SpellDispatcher.CAST_ABORTED.set(true);
                return;
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        LivingEntity finalHomingTarget = homingTarget;
        // SINGLE delivery always fires exactly one projectile. Other deliveries use
        // projectile.count(), so a count of zero or less spawns nothing.
        int count = projectile.delivery() == ProjectileSpec.Delivery.SINGLE ? 1 : projectile.count();
        for (int i = 0; i < count; i++) {
            int index = i;
            Runnable action = () -> {
                // A shot that fires after a delay is skipped if the caster has died or changed
                // level since the cast.
                if (!caster.isAlive() || caster.level() != serverLevel) {
                    return;
                }
                // With fixedTarget every shot keeps the cast-time target. Otherwise each shot
                // picks up the caster's current mob or locked target when it fires.
                LivingEntity currentTarget = projectile.motion().fixedTarget()
                        ? finalHomingTarget
                        : resolveScheduledTarget(caster, finalHomingTarget);
                Vec3 currentBase = resolveScheduledStartPosition(spellSpec, caster, originEntity, base);
                Vec3 currentLook = resolveScheduledDirection(caster, currentTarget, currentBase, contextDirection, look);
                spawnDefaultProjectile(serverLevel, caster, currentTarget, spellDefinition,
                        spellSpec, projectile, currentBase, currentLook, speed, range,
                        index, count, false);
            };
            // Only SEQUENTIAL delivery is deferred, and only when there is an interval or
            // scheduledFirst is set. Example: count 3 with interval 5 gives delays 0, 5 and 10
            // ticks. With interval 0 and scheduledFirst, all three are scheduled at delay 0.
            if (projectile.delivery() == ProjectileSpec.Delivery.SEQUENTIAL
                    && (projectile.spawnIntervalTicks() > 0 || projectile.motion().scheduledFirst())) {
                SpellScheduler.schedule(serverLevel, (long) index * projectile.spawnIntervalTicks(), action);
            } else {
                action.run();
            }
        }
    }

    private static void spawnDefaultProjectile(ServerLevel level,
                                               LivingEntity caster,
                                               LivingEntity homingTarget,
                                               SpellManager.SpellDefinition spellDefinition,
                                               SpellSpec spellSpec,
                                               ProjectileSpec projectile,
                                               Vec3 base,
                                               Vec3 look,
                                               float speed,
                                               float range,
                                               int index,
                                               int count,
                                               boolean explicitOrigin) {
        // Every model other than CONSTANT is built by spawnMovingProjectile. From cast,
        // explicitOrigin is false, so that path takes its start and direction from the caster and
        // not from base and look.
        if (projectile.motion().model() != ProjectileMotion.Model.CONSTANT) {
            spawnMovingProjectile(level, caster, homingTarget, spellDefinition, spellSpec, projectile,
                    base, look, speed, index, count, explicitOrigin);
            return;
        }
        // Spreads the shots evenly across the spreadDegrees fan, turning about the vertical axis.
        // Example: count 3 with spread 30 gives slots -0.5, 0 and 0.5, which become -15, 0 and +15
        // degrees.
        float slot = getNormalizedSlot(index, count);
        Vec3 direction = rotateAroundY(look, slot * projectile.spreadDegrees());
        if (projectile.inaccuracy() > 0f) {
            // Adds Gaussian noise on each axis, with the vertical part scaled to 0.3 so misses
            // drift more sideways than up or down. The following normalize brings the length back
            // to 1.
            direction = direction.add(
                    level.getRandom().nextGaussian() * projectile.inaccuracy(),
                    level.getRandom().nextGaussian() * projectile.inaccuracy() * 0.3D,
                    level.getRandom().nextGaussian() * projectile.inaccuracy());
        }
        direction = direction.normalize();

        // Each projectile costs one ENTITY unit of the caster's work budget, checked before the
        // entity is created. A refusal aborts only this projectile; the caller's loop still goes
        // on.
        if (!SpellWorkBudget.take(level, caster.getUUID(), SpellWorkBudget.Work.ENTITY, 1)) {
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }

        SpellProjectileEntity projectileEntity =
                new SpellProjectileEntity(CoreEntities.SPELL_PROJECTILE.get(), level);
        projectileEntity.setOwner(caster);
        projectileEntity.setPos(base.x, base.y, base.z);
        // Initial velocity is the unit direction times speed, for example 0.75 blocks per tick at
        // the default.
        projectileEntity.setDeltaMovement(direction.scale(speed));
        projectileEntity.setParticleScale(SpellActions.getParticleScale(spellSpec));
        projectileEntity.setSpellDamage(spellSpec.damage(), spellSpec.percentHealthDamage());
        projectileEntity.setProjectileSpeed(speed);
        projectileEntity.setSpellRange(range);
        projectileEntity.setActionGroups(spellSpec.actionGroups());
        projectileEntity.setSpellId(spellDefinition.spellId());
        projectileEntity.configureProjectile(projectile);
        projectileEntity.setSpellArrow(spellSpec.type() == SpellType.ARROW);
        // Attaches the dispatcher execution scope as it stands at spawn time, so scheduled shots
        // capture the scope current when they fire.
        projectileEntity.attachExecutionScope(SpellDispatcher.captureExecutionScope());
        if (homingTarget != null) {
            projectileEntity.setHomingTarget(homingTarget);
        }
        Integer rgb = spellSpec.colorRgb();
        projectileEntity.setColorRgb(rgb != null ? rgb : DEFAULT_COLOR_RGB);

        if (projectile.delivery() == ProjectileSpec.Delivery.PREPARED) {
            // Places prepared projectiles on an arc. Here x = sin(angle) times the radius, and the
            // cosine term goes either up (VERTICAL) or backward toward the caster (horizontal).
            // Example: slot 0.5, arc 180, radius 2 gives angle 90 degrees and x = 2; on the
            // horizontal plane z = forwardOffset - 2. Slot 0 stays at z = forwardOffset.
            double radians = Math.toRadians(slot * projectile.formationArcDegrees());
            double x = Math.sin(radians) * projectile.formationRadius();
            double y = projectile.verticalOffset();
            double z = projectile.forwardOffset();
            if (projectile.formationPlane()
                    == ProjectileSpec.FormationPlane.VERTICAL) {
                y += Math.cos(radians) * projectile.formationRadius();
            } else {
                z += (Math.cos(radians) - 1.0D) * projectile.formationRadius();
            }
            Vec3 localOffset = new Vec3(x, y, z);
            // The release delay is windup plus index times interval, plus a random 0..jitter
            // inclusive. Example: windup 10, interval 4, jitter 0 at index 2 gives a delay of 18
            // ticks.
            int delay = projectile.windupTicks()
                    + (index * projectile.releaseIntervalTicks())
                    + (projectile.releaseJitterTicks() > 0
                    ? level.getRandom().nextInt(projectile.releaseJitterTicks() + 1)
                    : 0);
            projectileEntity.setPreparedRelease(delay, localOffset, direction);
        }

        // If the level refuses the entity, it is discarded and the cast is flagged as aborted.
        if (!level.addFreshEntity(projectileEntity)) {
            projectileEntity.discard();
            SpellDispatcher.CAST_ABORTED.set(true);
        }
    }

    /**
     * Entry point for callers that already have a start point. It always passes explicitOrigin
     * true, so moving models keep the supplied origin and direction.
     */
    public static void spawnProjectile(ServerLevel level,
                                       LivingEntity caster,
                                       LivingEntity homingTarget,
                                       SpellManager.SpellDefinition spellDefinition,
                                       Vec3 base,
                                       Vec3 look,
                                       int index,
                                       int count) {
        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (spellSpec == null) {
            return;
        }
        ProjectileSpec projectile = spellSpec.projectile() != null ? spellSpec.projectile() : ProjectileSpec.DEFAULT;
        float speed = spellSpec.speed() > 0 ? spellSpec.speed() : DEFAULT_SPEED;
        // A missing or near-zero look vector falls back to the caster's current look direction.
        Vec3 direction = look != null && look.lengthSqr() > DIRECTION_LENGTH_SQUARED_TOLERANCE
                ? look.normalize()
                : caster.getLookAngle().normalize();
        spawnDefaultProjectile(level, caster, homingTarget, spellDefinition, spellSpec, projectile,
                base, direction, speed, spellSpec.range(), index, count, true);
    }

    private static void spawnMovingProjectile(ServerLevel level,
                                              LivingEntity caster,
                                              LivingEntity target,
                                              SpellManager.SpellDefinition spellDefinition,
                                              SpellSpec spellSpec,
                                              ProjectileSpec projectile,
                                              Vec3 suppliedOrigin,
                                              Vec3 suppliedDirection,
                                              float speed,
                                              int index,
                                              int count,
                                              boolean explicitOrigin) {
        // The budget is taken before anything is built, so a refused budget creates no entity.
        if (!SpellWorkBudget.take(level, caster.getUUID(), SpellWorkBudget.Work.ENTITY, 1)) {
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }
        ProjectileMotion motion = projectile.motion();
        SpellProjectileEntity entity = new SpellProjectileEntity(CoreEntities.SPELL_PROJECTILE.get(), level);
        entity.setOwner(caster);
        entity.setProjectileSpeed(speed);
        entity.configureProjectile(projectile);
        entity.setSpellDamage(spellSpec.damage(), spellSpec.percentHealthDamage());
        entity.setSpellRange(spellSpec.range());
        entity.setActionGroups(spellSpec.actionGroups());
        entity.setSpellId(spellDefinition.spellId());
        // A dead or removed target is dropped here, so the projectile is created without a homing
        // target.
        entity.setHomingTarget(target != null && target.isAlive() && !target.isRemoved() ? target : null);
        entity.attachExecutionScope(SpellDispatcher.captureExecutionScope());
        entity.setParticleScale(SpellActions.getParticleScale(spellSpec));
        entity.setColorRgb(spellSpec.colorRgb() == null ? DEFAULT_COLOR_RGB : spellSpec.colorRgb());

        Vec3 eye = caster.getEyePosition(1f);
        Vec3 look = caster.getLookAngle().normalize();
        // Without an explicit origin, the start is the caster's eye moved spawnForwardOffset along
        // the look vector.
        Vec3 start = explicitOrigin ? suppliedOrigin
                : eye.add(look.scale(motion.spawnForwardOffset()));
        Vec3 direction = explicitOrigin ? suppliedDirection.normalize() : look;
        // Non-pursuit shots from the caster aim at a live target's mid-height. Gaussian jitter is
        // added on x and z only, and the aim is taken from the eye or from the start point
        // depending on aimFromEye.
        if (!explicitOrigin && motion.model() != ProjectileMotion.Model.PURSUIT
                && target != null && target.isAlive() && !target.isRemoved()) {
            double error = motion.aimPositionJitter();
            Vec3 aim = target.position().add(
                    level.random.nextGaussian() * error,
                    target.getBbHeight() * 0.5D,
                    level.random.nextGaussian() * error);
            direction = aim.subtract(motion.aimFromEye() ? eye : start).normalize();
        }

        if (motion.model() == ProjectileMotion.Model.PURSUIT) {
            // Pursuit projectiles always start above the caster's head, even when an explicit
            // origin was given. The height is the bounding-box height plus aboveCasterOffset plus
            // verticalOffset.
            start = caster.position().add(
                    0.0D,
                    caster.getBbHeight() + motion.aboveCasterOffset()
                            + projectile.verticalOffset(),
                    0.0D);
            entity.setPos(start);
            entity.preparePursuit(index, count);
            int interval = projectile.releaseIntervalTicks();
            int maximumInterval = interval + projectile.releaseJitterTicks();
            // With randomReleaseStride, one draw in [interval, interval + jitter] sets the first
            // delay and a second draw is multiplied by the index. Example: interval 4, jitter 2,
            // draws 5 and 4, index 3 gives 5 + 12 = 17. Otherwise the delay is windup + index ×
            // interval, for example 10 + 3 × 4 = 22.
            int delay = motion.randomReleaseStride()
                    ? level.random.nextIntBetweenInclusive(interval, maximumInterval)
                    + index * level.random.nextIntBetweenInclusive(
                    interval, maximumInterval)
                    : projectile.windupTicks() + index * interval;
            entity.schedulePursuitRelease(delay);
        } else {
            entity.setPos(start);
            // Converts the float to double through its decimal text, so 0.75F becomes exactly 0.75
            // and a value such as 0.1F becomes 0.1 and not 0.10000000149011612.
            entity.setDeltaMovement(direction.scale(Double.parseDouble(Float.toString(speed))));
        }
        if (!level.addFreshEntity(entity)) {
            entity.discard();
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }
        // The "spawn" presentation plays only after the entity was added. It plays at start, which
        // for pursuit is the above-head point.
        PresentationSpec spawn = projectile.events().get("spawn");
        if (spawn != null) {
            SpellActions.applyPresentation(caster, null, start,
                    spellSpec.range(), SpellActions.getParticleScale(spellSpec),
                    spellSpec.colorRgb(), spawn,
                    SpellActions.ActionPhase.CAST_EVENT);
        }
    }

    /**
     * Priority order is the dispatcher context entity, then a mob caster's current target, then a
     * player's locked target. Each candidate must be alive and in the caster's level; if none
     * qualifies, the result is null.
     */
    private static LivingEntity resolveHomingTarget(LivingEntity caster) {
        LivingEntity contextTarget = SpellDispatcher.CONTEXT_ENTITY.get();
        if (contextTarget != null && contextTarget.isAlive() && contextTarget.level() == caster.level()) {
            return contextTarget;
        }
        if (caster instanceof Mob mob && mob.getTarget() != null
                && mob.getTarget().isAlive() && mob.getTarget().level() == caster.level()) {
            return mob.getTarget();
        }
        if (caster instanceof ServerPlayer serverPlayer) {
            LivingEntity locked = Targeting.getLockedTarget(serverPlayer);
            if (locked != null && locked.isAlive() && locked.level() == caster.level()) {
                return locked;
            }
        }
        return null;
    }

    /**
     * Used when a shot fires. It prefers the caster's live mob or locked target and falls back to
     * the cast-time target only if that one is still alive and in the same level. The context
     * entity is not consulted again.
     */
    private static LivingEntity resolveScheduledTarget(LivingEntity caster, LivingEntity originalTarget) {
        if (caster instanceof Mob mob && mob.getTarget() != null
                && mob.getTarget().isAlive() && mob.getTarget().level() == caster.level()) {
            return mob.getTarget();
        }
        if (caster instanceof ServerPlayer serverPlayer) {
            LivingEntity locked = Targeting.getLockedTarget(serverPlayer);
            if (locked != null && locked.isAlive() && locked.level() == caster.level()) {
                return locked;
            }
        }
        return originalTarget != null && originalTarget.isAlive() && originalTarget.level() == caster.level()
                ? originalTarget
                : null;
    }

    private static Vec3 resolveScheduledStartPosition(SpellSpec spellSpec,
                                                      LivingEntity caster,
                                                      LivingEntity originEntity,
                                                      Vec3 originalPosition) {
        // CASTER and CASTER_POS follow the caster's current position. HIT_ENTITY_POS follows the
        // origin entity while it is alive in the same level, else the cast-time base. HIT_POSITION
        // and LOOK_END stay at the cast-time base.
        return switch (spellSpec.origin()) {
            case CASTER -> caster.getEyePosition(1f).add(caster.getLookAngle().scale(0.4));
            case CASTER_POS -> caster.position();
            case HIT_ENTITY_POS -> originEntity != null && originEntity.isAlive()
                    && originEntity.level() == caster.level()
                    ? originEntity.position()
                    : originalPosition;
            case HIT_POSITION, LOOK_END -> originalPosition;
        };
    }

    private static Vec3 resolveScheduledDirection(LivingEntity caster,
                                                  LivingEntity target,
                                                  Vec3 position,
                                                  Vec3 contextDirection,
                                                  Vec3 originalDirection) {
        // Aims from the start point at the target's mid-height. The aim is skipped when the target
        // sits on the start point, where the vector would be near zero.
        if (target != null && target.isAlive() && target.level() == caster.level()) {
            Vec3 aim = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(position);
            if (aim.lengthSqr() > DIRECTION_LENGTH_SQUARED_TOLERANCE) {
                return aim.normalize();
            }
        }
        // Without a target, a dispatcher-supplied direction keeps the cast-time direction;
        // otherwise the caster's current look is used.
        return contextDirection != null ? originalDirection : caster.getLookAngle().normalize();
    }

    private static float getNormalizedSlot(int index, int count) {
        // A single shot gets slot 0, which also avoids dividing by zero.
        if (count <= 1) {
            return 0f;
        }
        return ((float) index / (float) (count - 1)) - 0.5f;
    }

    private static Vec3 rotateAroundY(Vec3 vec, float degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Standard rotation in the x–z plane; y is unchanged and the length is kept.
        return new Vec3(vec.x * cos - vec.z * sin, vec.y, vec.x * sin + vec.z * cos);
    }
}
