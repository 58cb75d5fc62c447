/*
 * Runs the server-side response to a successful parry, shared by any caller that supplies a
 * defender, damage source, blocked damage, hand and stun length. complete picks an attacker from
 * the damage source and then either handles the projectile or applies the stun. It then calls
 * spawnFeedback and sends a feedback packet and, when the animation module is on, a camera-shake
 * packet to the defender. spawnFeedback derives every sound volume, particle count and particle
 * speed from the blocked damage. It places all bursts at the point getImpactPoint computes, and
 * spawnParticleBurst sends one packet per particle to players near the defender.
 */
package net.albevia.turtlecore.combat.parry;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.combat.ParryFeedbackS2C;
import net.albevia.turtlecore.network.packet.util.CameraShakeS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.particle.CoreParticles;

import org.jetbrains.annotations.Nullable;

public final class ParryHandler {
    /**
     * Together with MAX_SCALED_PARRY_DAMAGE this sets the damage range: the ratio in spawnFeedback
     * is 0 at 3 blocked damage and 1 at 30, dividing by the span of 27.
     */
    private static final float BASELINE_PARRY_DAMAGE = 3f;
    private static final float MAX_SCALED_PARRY_DAMAGE = 30f;
    private static final float SHAKE_INTENSITY = 0.35f;
    private static final int SHAKE_DURATION_MILLIS = 6;
    /**
     * Equals 1e-6; getImpactPoint compares it with the squared result for the sideways vector.
     */
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0D / Math.pow(1000.0D, 2.0D);
    /**
     * Also 1e-6, but getImpactPoint compares it with an unsquared distance, skipping the shift
     * toward the attacker when that distance would be a near-zero divisor.
     */
    private static final double MIN_IMPACT_DISTANCE = 1.0D / Math.pow(1000.0D, 2.0D);

    /**
     * The enchantments-module check runs before anything else, so no stun, sound or packet comes
     * before it.
     */
    public static void complete(ServerPlayer defendingPlayer, DamageSource damageSource, float blockedDamage, InteractionHand parryHand, int stunDurationTicks) {
        CoreModules.requireCommonEnabled(CoreModule.ENCHANTMENTS);

        Entity directEntity = damageSource.m_7640_();
        // The attacker is the m_7639_ entity if it is living, otherwise the direct entity if that
        // is living, otherwise null; a null attacker skips the stun and all attacker-side effects.
        LivingEntity attacker = damageSource.m_7639_() instanceof LivingEntity livingSource
                ? livingSource
                : directEntity instanceof LivingEntity livingDirect ? livingDirect : null;

        // Because the stun sits in an else branch, a parried projectile never stuns its shooter,
        // even when an attacker was found; a stun length of zero or less also skips the stun.
        if (directEntity instanceof Projectile projectile) {
            if (projectile.m_6084_()) {
                projectile.m_146870_();
            }
        } else if (attacker != null && stunDurationTicks > 0) {
            attacker.m_147207_(new MobEffectInstance(CoreEffects.STUNNED.get(), stunDurationTicks), defendingPlayer);
        }

        // Feedback runs for projectiles and melee alike, and the feedback packet goes only to the
        // defender, not to nearby players.
        spawnFeedback(defendingPlayer, attacker, blockedDamage, parryHand);
        CoreNetworking.sendToPlayer(new ParryFeedbackS2C(), defendingPlayer);
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            CoreNetworking.sendToPlayer(new CameraShakeS2C(SHAKE_INTENSITY, SHAKE_DURATION_MILLIS), defendingPlayer);
        }
    }

    private static void spawnFeedback(ServerPlayer defendingPlayer, @Nullable LivingEntity attacker, float blockedDamage, InteractionHand parryHand) {
        Vec3 impactPoint = getImpactPoint(defendingPlayer, attacker, parryHand);

        // Example: 16.5 blocked damage gives (16.5 - 3) / 27 = 0.5, and squaring in the next step
        // gives 0.25, so weaker hits stay nearer the low constants than a straight ratio would
        // place them.
        float normalizedDamage = Mth.m_14036_((blockedDamage - BASELINE_PARRY_DAMAGE) / (MAX_SCALED_PARRY_DAMAGE - BASELINE_PARRY_DAMAGE), 0.0f, 1.0f);
        float intensityFactor = normalizedDamage * normalizedDamage;

        // Each value below is taken from intensityFactor with its own low and high constant pair,
        // so tuning one effect means editing only its pair.
        float critVolume = Mth.m_14179_(intensityFactor, 1.05f, 1.55f);
        float anvilVolume = Mth.m_14179_(intensityFactor, 0.29f, 0.75f);
        float shieldVolume = Mth.m_14179_(intensityFactor, 0.92f, 1.40f);
        float attackerImpactVolume = Mth.m_14179_(intensityFactor, 0.39f, 0.85f);

        // Math.max keeps every burst at one particle or more, so each call to spawnParticleBurst
        // sends at least one packet.
        int defenderCritCount = Math.max(1, Mth.m_14143_(Mth.m_14179_(intensityFactor, 13f, 34f)));
        int defenderSparkCount = Math.max(1, Mth.m_14143_(Mth.m_14179_(intensityFactor, 8f, 96f)));
        int attackerCritCount = Math.max(1, Mth.m_14143_(Mth.m_14179_(intensityFactor, 10f, 26f)));
        int attackerSparkCount = Math.max(1, Mth.m_14143_(Mth.m_14179_(intensityFactor, 4f, 48f)));
        int enchantedHitCount = Math.max(1, Mth.m_14143_(Mth.m_14179_(intensityFactor, 5f, 14f)));

        double critSpeed = Mth.m_14139_(intensityFactor, 0.13D, 0.34D);
        double sparkSpeed = Mth.m_14139_(intensityFactor, 0.09D, 0.24D);
        double attackerCritSpeed = Mth.m_14139_(intensityFactor, 0.08D, 0.22D);
        double attackerSparkSpeed = Mth.m_14139_(intensityFactor, 0.07625D, 0.20D);

        // These three sounds play at the defender's position in the defender's level, while the
        // attacker sound below plays at the attacker's position.
        defendingPlayer.m_9236_().m_6263_(null, defendingPlayer.m_20185_(), defendingPlayer.m_20186_(), defendingPlayer.m_20189_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS, critVolume, 0.7f);
        defendingPlayer.m_9236_().m_6263_(null, defendingPlayer.m_20185_(), defendingPlayer.m_20186_(), defendingPlayer.m_20189_(),
                SoundEvents.f_11669_, SoundSource.PLAYERS, anvilVolume, 1.8f);
        defendingPlayer.m_9236_().m_6263_(null, defendingPlayer.m_20185_(), defendingPlayer.m_20186_(), defendingPlayer.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS, shieldVolume, 1.25f);

        spawnParticleBurst(defendingPlayer, ParticleTypes.f_123797_, impactPoint, defenderCritCount, 0.42D, 0.32D, 0.42D, critSpeed);
        spawnParticleBurst(defendingPlayer, CoreParticles.METAL_SPARK.get(), impactPoint, defenderSparkCount, 0.26D, 0.22D, 0.26D, sparkSpeed);

        // The extra sound and the three smaller bursts need a living attacker; the bursts still
        // use the shared impact point rather than the attacker's position.
        if (attacker != null) {
            defendingPlayer.m_9236_().m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                    SoundEvents.f_12600_, SoundSource.PLAYERS, attackerImpactVolume, 1.6f);
            spawnParticleBurst(defendingPlayer, ParticleTypes.f_123797_, impactPoint, attackerCritCount, 0.24D, 0.18D, 0.24D, attackerCritSpeed);
            spawnParticleBurst(defendingPlayer, CoreParticles.METAL_SPARK.get(), impactPoint, attackerSparkCount, 0.20D, 0.16D, 0.20D, attackerSparkSpeed);
            spawnParticleBurst(defendingPlayer, ParticleTypes.f_123808_, impactPoint, enchantedHitCount, 0.16D, 0.12D, 0.16D, 0.01D);
        }
    }

    private static void spawnParticleBurst(ServerPlayer serverPlayer,
                                           ParticleOptions particleOptions,
                                           Vec3 center,
                                           int particleCount,
                                           double spreadX,
                                           double spreadY,
                                           double spreadZ,
                                           double speed) {
        // Each particle draws six values from the level's random source, in the order x, y, z and
        // then three velocity parts, and sends its own SendParticlesS2C, so a count of 96 means 96
        // packets.
        for (int particleIndex = 0; particleIndex < particleCount; particleIndex++) {
            // The draw minus 0.5 is doubled and multiplied by the spread; a draw of 0.75 with
            // spreadX 0.42 gives an offset of 0.25 × 0.84 = 0.21.
            double x = center.f_82479_ + (serverPlayer.m_9236_().f_46441_.m_188500_() - 0.5D) * spreadX * 2.0D;
            double y = center.f_82480_ + (serverPlayer.m_9236_().f_46441_.m_188500_() - 0.5D) * spreadY * 2.0D;
            double z = center.f_82481_ + (serverPlayer.m_9236_().f_46441_.m_188500_() - 0.5D) * spreadZ * 2.0D;

            // Velocity uses the same centred draw without doubling: a draw of 0.75 with speed 0.34
            // gives 0.085.
            double velocityX = (serverPlayer.m_9236_().f_46441_.m_188500_() - 0.5D) * speed;
            double velocityY = (serverPlayer.m_9236_().f_46441_.m_188500_() - 0.5D) * speed;
            double velocityZ = (serverPlayer.m_9236_().f_46441_.m_188500_() - 0.5D) * speed;

            CoreNetworking.sendToNear(new SendParticlesS2C(particleOptions, x, y, z, velocityX, velocityY, velocityZ), serverPlayer);
        }
    }

    private static Vec3 getImpactPoint(ServerPlayer defendingPlayer, @Nullable LivingEntity attacker, InteractionHand parryHand) {
        Vec3 forwardDirection = defendingPlayer.m_20252_(1.0f).m_82541_();
        // (-z, 0, x) of the forward vector is a horizontal vector turned a quarter turn from it;
        // it collapses toward zero when the forward vector has almost no x or z, as when looking
        // straight up or down.
        Vec3 rightDirection = new Vec3(-forwardDirection.f_82481_, 0.0D, forwardDirection.f_82479_);
        // Below the threshold a fixed X axis is used instead of normalising a near-zero vector.
        if (rightDirection.m_82556_() < MIN_DIRECTION_LENGTH_SQUARED) {
            rightDirection = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            rightDirection = rightDirection.m_82541_();
        }

        // For the off hand the arm is the m_20828_ result of the player's m_5737_ arm; for the
        // main hand it is m_5737_ itself.
        HumanoidArm usedArm = parryHand == InteractionHand.OFF_HAND
                ? defendingPlayer.m_5737_().m_20828_()
                : defendingPlayer.m_5737_();

        double handSign = usedArm == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        // The base point is raised by 0.72 of the player's m_20206_ value, moved 0.85 along the
        // forward vector and 0.28 to the side, the side set by handSign (+1 for the right arm, -1
        // otherwise).
        Vec3 impactPoint = defendingPlayer.m_20182_()
                .m_82520_(0.0D, defendingPlayer.m_20206_() * 0.72D, 0.0D)
                .m_82549_(forwardDirection.m_82490_(0.85D))
                .m_82549_(rightDirection.m_82490_(0.28D * handSign));

        if (attacker == null) {
            return impactPoint;
        }

        // The target is the attacker's position raised by 0.55 of its m_20206_ value.
        Vec3 attackerCenter = attacker.m_20182_().m_82520_(0.0D, attacker.m_20206_() * 0.55D, 0.0D);
        Vec3 directionToAttacker = attackerCenter.m_82546_(impactPoint);
        double distance = directionToAttacker.m_82553_();
        if (distance > MIN_IMPACT_DISTANCE) {
            // Scaling by min(0.55, distance) / distance moves the point at most 0.55 toward the
            // attacker: at distance 2 the factor is 0.275 and the point moves 0.55, and at
            // distance 0.3 the factor is 1, so the point lands on the attacker's target.
            impactPoint = impactPoint.m_82549_(directionToAttacker.m_82490_(Math.min(0.55D, distance) / distance));
        }
        return impactPoint;
    }
}
