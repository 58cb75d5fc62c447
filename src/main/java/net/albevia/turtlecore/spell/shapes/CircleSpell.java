/*
 * Casts a ground ripple centred one block below the resolved origin, or below the caster when no
 * origin resolves. Non-hit action groups run at the centre through a zero-delay scheduled task.
 * Targets inside the horizontal radius that stand over a solid surface are damaged, and hit
 * actions are applied as the wave reaches them, one tick per whole block of distance. Particle
 * bursts are grouped by the same delay, so the visuals travel with the damage. A cell counts as
 * surface when it, the block above or the block below has a sturdy top face with empty collision
 * above. Scheduled work re-checks liveness and level before it acts.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class CircleSpell implements Spell {
    /**
     * The most particles spawned above any one surface block.
     */
    private static final int PARTICLES_PER_BLOCK = 32;
    /**
     * The cap on particles queued by one rippleParticles call; reaching it ends the sweep early.
     */
    private static final int MAX_PARTICLE_EMISSIONS_PER_LAYER = 4096;

    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        if (spec == null) return;
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            float visualAmount = SpellActions.getVisualAmount(spec);
            // A per-cast "range" override, when present, replaces the spec's range for both damage
            // and particles.
            float effectiveRange = SpellDispatcher.resolveCastOverride("range", spec.range());
            ResourceLocation particleId = spec.particle();
            Integer spellColor = spec.colorRgb();
            Vec3 origin = SpellDispatcher.resolveOrigin(spec.origin(), caster, effectiveRange);
            double originX = origin != null ? origin.f_82479_ : caster.m_20185_();
            double originY = origin != null ? origin.f_82480_ : caster.m_20186_();
            double originZ = origin != null ? origin.f_82481_ : caster.m_20189_();
            // The ripple plane is one block below the origin, so an origin standing on a floor
            // maps to the floor block itself.
            BlockPos groundPosition = BlockPos.m_274561_(originX, originY - 1.0, originZ);
            rippleDamage(caster, serverLevel, spec, visualAmount, effectiveRange,groundPosition);

            rippleSpellParticles(serverLevel, SpellActions.getParticleScale(spec), effectiveRange, groundPosition, particleId, spellColor);

            if (spec.useFloorParticles()) {
                // The floor pass gives no override, so each cell uses a block particle of its own
                // surface block. The int cast truncates the range: a range of 4.9 gives a particle
                // radius of 4, while damage still reaches 4.9.
                rippleParticles(serverLevel, groundPosition, (int) effectiveRange, null);
            }
        }
    }

    private void rippleDamage(LivingEntity caster,
                              ServerLevel serverLevel,
                              SpellSpec spec,
                              float visualAmount,
                              float computedRange,
                              BlockPos groundPosition) {
        BlockPos surfaceBlock = findSurfaceBlock(serverLevel, groundPosition);
        // Non-hit actions are centred on the block above the detected surface, or above the raw
        // ground position when no surface is found.
        Vec3 centerPosition = surfaceBlock != null
                ? Vec3.m_82539_(surfaceBlock.m_7494_())
                : Vec3.m_82539_(groundPosition.m_7494_());
        // This is skipped if the caster has died or changed level by the time it runs.
        SpellScheduler.schedule(serverLevel, 0L, () -> {
            if (!caster.m_6084_() || caster.m_9236_() != serverLevel) {
                return;
            }
            SpellActions.applyNonHitActionGroups(caster, centerPosition, computedRange, spec.actionGroups());
        });

        // The box reaches ceil(range) blocks around the ground block horizontally, and vertically
        // from one block below ground up to three above. For example, range 2.5 gives a radius of
        // 3, spanning x from gx-3 to gx+4.
        int radiusBlocks = (int) Math.ceil(computedRange);
        AABB searchBox = new AABB(
                groundPosition.m_123341_() - radiusBlocks,
                groundPosition.m_123342_() - 1,
                groundPosition.m_123343_() - radiusBlocks,
                groundPosition.m_123341_() + radiusBlocks + 1,
                groundPosition.m_123342_() + 3,
                groundPosition.m_123343_() + radiusBlocks + 1
        );

        List<LivingEntity> targets = SpellActions.findLivingEntities(serverLevel, searchBox, target ->
                SpellActions.acceptsHitDeliveryTarget(caster, target, spec.actionGroups(), !SpellActions.hasDamageActions(spec.actionGroups())) &&
                        isRippleTarget(serverLevel, target, groundPosition, computedRange, searchBox));

        // Targets are hit as the wave reaches them, one tick per block of distance
        for (LivingEntity targetEntity : targets) {
            double dx = targetEntity.m_20185_() - (groundPosition.m_123341_() + 0.5);
            double dz = targetEntity.m_20189_() - (groundPosition.m_123343_() + 0.5);
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Distance is horizontal and measured from the centre of the ground block.
            if (distance > computedRange) {
                continue;
            }
            // The delay is distance truncated to whole ticks: a target 3.7 blocks out is hit after
            // 3 ticks, and one in the centre block is hit at once.
            long delayTicks = (long) distance;
            SpellScheduler.schedule(serverLevel, delayTicks, () -> {
                if (!caster.m_6084_() || !targetEntity.m_6084_()) {
                    return;
                }
                // The target may have moved during the delay, so it must still be in the same
                // level, inside the radius and over a surface.
                if (caster.m_9236_() != serverLevel || targetEntity.m_9236_() != serverLevel
                        || !isRippleTarget(serverLevel, targetEntity, groundPosition, computedRange, searchBox)) {
                    return;
                }
                // The caster is both the direct and the indirect entity of the damage source.
                SpellActions.applyShapeDamage(caster, targetEntity, serverLevel.m_269111_().m_269104_(caster, caster),
                        spec.damage(), spec.percentHealthDamage(), false, spec.actionGroups());
                // Hit actions see the target's position at the moment the wave arrives, not at
                // cast time.
                EntityHitResult hitResult = new EntityHitResult(targetEntity, targetEntity.m_20182_());
                SpellActions.applyHitActionGroups(caster, hitResult, targetEntity.m_20182_(), computedRange,
                        spec.actionGroups());
            });
        }
    }

    /**
     * A target qualifies when its bounding box meets the search box, its squared horizontal
     * distance from the ground block's centre is within radius squared, and its column has a
     * surface within one block of the ground height.
     */
    private boolean isRippleTarget(ServerLevel serverLevel, LivingEntity target, BlockPos centerPosition, float radiusWave, AABB searchBox) {
        double dx = target.m_20185_() - (centerPosition.m_123341_() + 0.5);
        double dz = target.m_20189_() - (centerPosition.m_123343_() + 0.5);
        if (!target.m_20191_().m_82381_(searchBox) || (dx * dx + dz * dz) > (radiusWave * radiusWave)) {
            return false;
        }
        // Only the target's column is taken from its position; the check keeps the ground's Y, so
        // a target high above still counts if the floor under it is solid.
        int offsetX = (int) Math.floor(target.m_20185_()) - centerPosition.m_123341_();
        int offsetZ = (int) Math.floor(target.m_20189_()) - centerPosition.m_123343_();
        BlockPos targetGround = centerPosition.m_7918_(offsetX, 0, offsetZ);
        return findSurfaceBlock(serverLevel, targetGround) != null;
    }

    private void rippleSpellParticles(ServerLevel serverLevel, float particleScale, float effectiveRange, BlockPos center, ResourceLocation particleId, Integer spellColor) {
        ParticleOptions options = SpellActions.getSpellParticle(particleId, spellColor, particleScale);
        if (options == null) {
            return;
        }
        rippleParticles(serverLevel, center, (int) effectiveRange, options);
    }

    private void rippleParticles(ServerLevel serverLevel,
                                  BlockPos center,
                                  int waveRadius,
                                  ParticleOptions particleOverride) {
        RandomSource random = serverLevel.m_213780_();
        int emitted = 0;
        Map<Long, List<ParticleEmission>> emissionsByDelay = new HashMap<>();
        // Sample surface cells sparsely on large radii to stay within the emission cap
        int estimatedSurfaceCoverage = Math.max(1, (int) Math.ceil(Math.PI * waveRadius * waveRadius));
        int surfaceSampleStride = Math.max(1, (int) Math.ceil((double) estimatedSurfaceCoverage / MAX_PARTICLE_EMISSIONS_PER_LAYER));
        int surfaceSamples = Math.max(1, estimatedSurfaceCoverage / surfaceSampleStride);
        int particlesPerSurfaceBlock = Math.min(PARTICLES_PER_BLOCK, Math.max(1, MAX_PARTICLE_EMISSIONS_PER_LAYER / surfaceSamples));

        for (int cellX = -waveRadius; cellX <= waveRadius; cellX++) {
            for (int cellZ = -waveRadius; cellZ <= waveRadius; cellZ++) {
                if (cellX * cellX + cellZ * cellZ > waveRadius * waveRadius) {
                    continue;
                }
                // This fixed pattern keeps roughly one cell in every stride; with stride 1 every
                // cell passes.
                if (Math.floorMod((cellX * 31) + (cellZ * 17), surfaceSampleStride) != 0) {
                    continue;
                }
                BlockPos surfacePosition = findSurfaceBlock(serverLevel, center.m_7918_(cellX, 0, cellZ));
                if (surfacePosition == null) {
                    continue;
                }
                ParticleOptions particleOptions = particleOverride != null
                        ? particleOverride
                        : new BlockParticleOption(ParticleTypes.f_123794_, serverLevel.m_8055_(surfacePosition));
                double distance = Math.sqrt(cellX * cellX + cellZ * cellZ);
                // This is the unit outward direction from the centre for horizontal drift; the
                // centre cell has none, so its particles rise straight up.
                double normalizedX = distance != 0.0 ? cellX / distance : 0.0;
                double normalizedZ = distance != 0.0 ? cellZ / distance : 0.0;
                for (int particleIndex = 0; particleIndex < particlesPerSurfaceBlock; particleIndex++) {
                    // The check-then-increment allows exactly 4096 emissions. After that, batches
                    // already gathered are still scheduled and the rest of the sweep is dropped.
                    if (emitted++ >= MAX_PARTICLE_EMISSIONS_PER_LAYER) {
                        scheduleParticleBatches(serverLevel, emissionsByDelay);
                        return;
                    }
                    double spawnX = surfacePosition.m_123341_() + 0.5 + (random.m_188500_() - 0.5);
                    double spawnY = surfacePosition.m_123342_() + 1 + random.m_188500_() * 0.3;
                    double spawnZ = surfacePosition.m_123343_() + 0.5 + (random.m_188500_() - 0.5);

                    double velocityX = normalizedX * (0.1 + random.m_188500_() * 0.1);
                    double velocityY = 0.5 + random.m_188500_() * 0.5;
                    double velocityZ = normalizedZ * (0.1 + random.m_188500_() * 0.1);
                    // Particles use the same truncated-distance delay as the damage, so a cell 3.7
                    // blocks out bursts on tick 3.
                    long waveDelay = (long) distance;
                    emissionsByDelay.computeIfAbsent(waveDelay, ignored -> new ArrayList<>())
                            .add(new ParticleEmission(particleOptions, spawnX, spawnY, spawnZ, velocityX, velocityY, velocityZ));
                }
            }
        }
        scheduleParticleBatches(serverLevel, emissionsByDelay);
    }

    private void scheduleParticleBatches(ServerLevel serverLevel, Map<Long, List<ParticleEmission>> emissionsByDelay) {
        // Each distinct delay becomes one scheduled task that emits every particle queued for that
        // ring.
        emissionsByDelay.forEach((waveDelay, emissions) -> SpellScheduler.schedule(serverLevel, waveDelay, () -> {
            for (ParticleEmission emission : emissions) {
                SpellActions.emitParticles(serverLevel, emission.particle(), emission.x(), emission.y(), emission.z(),
                        0, emission.velocityX(), emission.velocityY(), emission.velocityZ(), 1.0);
            }
        }));
    }

    /**
     * Checks the cell itself, then the block above, then the block below, and returns the first
     * solid surface; if none is found it returns null, which callers treat as no footing.
     */
    private BlockPos findSurfaceBlock(ServerLevel level, BlockPos reference) {
        if (isSolidSurface(level, reference)) {
            return reference;
        }
        if (isSolidSurface(level, reference.m_7494_())) {
            return reference.m_7494_();
        }
        if (isSolidSurface(level, reference.m_7495_())) {
            return reference.m_7495_();
        }
        return null;
    }

    private boolean isSolidSurface(ServerLevel level, BlockPos position) {
        // Unloaded positions never count as surface, so the ripple does not load chunks.
        if (!level.m_46805_(position)) {
            return false;
        }
        BlockState state = level.m_8055_(position);
        // The block must have a sturdy upward face and the block above it an empty collision
        // shape, so there is room to stand on it.
        return state.m_60783_(level, position, Direction.UP)
                && level.m_8055_(position.m_7494_()).m_60812_(level, position.m_7494_()).m_83281_();
    }

    /**
     * A single particle spawn queued until its wave delay elapses.
     */
    private record ParticleEmission(ParticleOptions particle, double x, double y, double z,
                                    double velocityX, double velocityY, double velocityZ) {
    }
}
