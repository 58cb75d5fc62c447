/*
 * Sleep status effect that, on the server, keeps the affected entity immobilized and emits three
 * sleep particles in each 20-tick cycle. It also tells clients the sleep state when the effect is
 * added and removed. Because m_6584_ returns true, m_6742_ runs on every tick of the effect.
 * Adding the effect sends a SleepDataS2C with true to trackers and the entity itself. Removing it
 * sends false and releases the immobilization taken under the shared "sleep" reason. syncToPlayer
 * lets a single player receive the current state on demand.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.effects.SleepDataS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.particle.CoreParticles;
import org.jetbrains.annotations.NotNull;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class SleepEffect extends MobEffect {
    /**
     * Key shared by the apply call in the tick and the release call on removal, so both refer to
     * the same immobilization entry.
     */
    private static final String IMMOBILIZE_REASON = "sleep";

    public SleepEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public void m_6742_(@NotNull LivingEntity livingEntity, int amplifier) {
        MobEffectInstance effectInstance = livingEntity.m_21124_(this);
        // Hide the vanilla effect particles while keeping the rest of the instance unchanged
        if (effectInstance != null && effectInstance.m_19572_()) {
            effectInstance.m_19558_(new MobEffectInstance(this,
                    effectInstance.m_19557_(),
                    effectInstance.m_19564_(),
                    effectInstance.m_19571_(),
                    false,
                    effectInstance.m_19575_()));
        }

        // Particle hiding above runs on both sides; immobilization and particle packets run only
        // on the server.
        if (livingEntity.m_9236_().m_5776_()) return;

        Immobilization.apply(livingEntity, IMMOBILIZE_REASON, false);

        // Puffs fire at ticks 0, 3 and 6 of each 20-tick cycle, with a speed multiplier falling
        // from 1.5 to 1.0 to 0.66. For example, an entity looking along +Z at tick 40 gets
        // velocity (0.15, 0.15, 0.075).
        int intervalMod = livingEntity.f_19797_ % 20;
        if (intervalMod == 0 || intervalMod == 3 || intervalMod == 6) {
            double yMultiplier = switch (intervalMod) {
                case 0 -> 1.5;
                case 3 -> 1.0;
                default -> 0.66;
            };

            Vec3 lookWithY = livingEntity.m_20154_();
            double maxDeviation = 0.05;

            // X always carries a 0.1 base drift plus a small look-dependent part, while Z has only
            // the look-dependent part scaled by maxDeviation.
            double velocityX = (maxDeviation * lookWithY.f_82479_ + 0.1) * yMultiplier;
            double velocityY = 0.1 * yMultiplier;
            double velocityZ = maxDeviation * lookWithY.f_82481_ * yMultiplier;

            // Spawned at the top of the entity's bounding box.
            CoreNetworking.sendToNear(new SendParticlesS2C(
                    CoreParticles.SLEEP_PARTICLE.get(),
                    livingEntity.m_20185_(),
                    livingEntity.m_20186_() + livingEntity.m_20206_(),
                    livingEntity.m_20189_(),
                    velocityX,
                    velocityY,
                    velocityZ
            ), livingEntity);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true for every duration and amplifier makes the tick method run every tick,
        // which the modulo checks rely on.
        return true;
    }

    @Override
    public void m_6385_(@NotNull LivingEntity livingEntity, @NotNull AttributeMap attributeMap, int amplifier) {
        super.m_6385_(livingEntity, attributeMap, amplifier);
        if (!livingEntity.m_9236_().m_5776_()) {
            CoreNetworking.sendToTrackingAndSelf(
                    new SleepDataS2C(livingEntity.m_19879_(), true),
                    livingEntity
            );
        }
    }

    @Override
    public void m_6386_(@NotNull LivingEntity livingEntity, @NotNull AttributeMap attributeMap, int amplifier) {
        super.m_6386_(livingEntity, attributeMap, amplifier);
        if (!livingEntity.m_9236_().m_5776_()) {
            CoreNetworking.sendToTrackingAndSelf(
                    new SleepDataS2C(livingEntity.m_19879_(), false),
                    livingEntity
            );
            Immobilization.release(livingEntity, IMMOBILIZE_REASON);
        }
    }

    /**
     * Reads the effect's presence directly, so it reports the current state at any moment and
     * sends it only to the given player.
     */
    public static void syncToPlayer(ServerPlayer player, LivingEntity livingEntity) {
        CoreNetworking.sendToPlayer(
                new SleepDataS2C(livingEntity.m_19879_(), livingEntity.m_21023_(CoreEffects.SLEEP.get())),
                player
        );
    }
}
