/*
 * Spawns an outward-spreading ring of block particles around an entity on the server, and tracks
 * how long a shockwave lasts. triggerShockwave scans a disc of blocks around a position derived
 * from the entity and precomputes 40 particles for each block that passes the state checks. It
 * buckets those particles by whole-block distance and schedules each bucket through SpellScheduler
 * with that distance as the delay. An instance only holds a start time and a duration for
 * isFinished.
 */
package net.albevia.turtlecore.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.albevia.turtlecore.data.animation.AnimationTime;
import net.albevia.turtlecore.spell.SpellScheduler;

public class ShockwaveRenderer {
    private final long startTimeMillis;
    private final int durationTicks;

    public ShockwaveRenderer(long currentTimeMillis, int durationTicks) {
        this.startTimeMillis = currentTimeMillis;
        this.durationTicks = durationTicks;
    }

    public boolean isFinished() {
        long elapsedMillis = System.currentTimeMillis() - startTimeMillis;
        // Elapsed wall-clock time is compared against the duration converted to milliseconds, so
        // pauses or lag do not stretch it.
        return elapsedMillis > (durationTicks * AnimationTime.MILLIS_PER_TICK);
    }

    public static void triggerShockwave(ServerLevel level, LivingEntity entity, int groundRadius) {
        BlockPos origin = entity.m_20183_().m_7495_();
        RandomSource random = level.m_213780_();
        Map<Long, List<ParticleSpawn>> timeline = new TreeMap<>();

        for (int x = -groundRadius; x <= groundRadius; x++) {
            for (int z = -groundRadius; z <= groundRadius; z++) {
                // With radius 2, offset (1,1) gives 2 ≤ 4 and is kept, while (2,1) gives 5 and is
                // skipped.
                if ((x * x) + (z * z) <= groundRadius * groundRadius) {
                    BlockPos targetPos = origin.m_7918_(x, 0, z);
                    BlockState state = level.m_8055_(targetPos);
                    if (!state.m_60795_() && state.m_60734_() != Blocks.f_49990_) {
                        // This distance is later truncated to form the delay key, so the diagonal
                        // (1,1) at about 1.41 shares a bucket with (1,0).
                        double distance = Mth.m_14116_(x * x + z * z);
                        // The origin block gets no horizontal push, which avoids dividing by a
                        // zero distance.
                        double directionX = distance != 0 ? x / distance : 0;
                        double directionZ = distance != 0 ? z / distance : 0;

                        BlockParticleOption particleData = new BlockParticleOption(ParticleTypes.f_123794_, state);
                        // Particles are grouped by distance so the wave spreads outward one block per tick
                        List<ParticleSpawn> spawns = timeline.computeIfAbsent((long) distance, key -> new ArrayList<>());

                        for (int i = 0; i < 40; i++) {
                            double px = targetPos.m_123341_() + 0.5 + (random.m_188500_() - 0.5);
                            double py = targetPos.m_123342_() + 1 + random.m_188500_() * 0.3;
                            double pz = targetPos.m_123343_() + 0.5 + (random.m_188500_() - 0.5);

                            // Outward speed ranges from 0.1 to 0.2, and upward speed from 0.5 to
                            // 1.0.
                            double vx = directionX * (0.1 + random.m_188500_() * 0.1);
                            double vy = 0.5 + random.m_188500_() * 0.5;
                            double vz = directionZ * (0.1 + random.m_188500_() * 0.1);

                            spawns.add(new ParticleSpawn(particleData, px, py, pz, vx, vy, vz));
                        }
                    }
                }
            }
        }

        // The TreeMap yields buckets in ascending delay, and each task replays its stored spawns,
        // so random values are drawn only once.
        timeline.forEach((delay, spawns) -> SpellScheduler.schedule(level, delay, () -> {
            for (ParticleSpawn spawn : spawns) {
                level.m_8767_(
                        spawn.options(),
                        spawn.x(), spawn.y(), spawn.z(),
                        0,
                        spawn.velocityX(),
                        spawn.velocityY(),
                        spawn.velocityZ(),
                        1.0
                );
            }
        }));
    }

    private record ParticleSpawn(BlockParticleOption options,
                                 double x, double y, double z,
                                 double velocityX, double velocityY, double velocityZ) {
    }
}
