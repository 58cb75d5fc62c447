/*
 * Stun status effect that, on the server, holds the affected entity immobilized every tick and
 * scatters stun particles over its head. When the stunning player is known and the "aspects" mod
 * is loaded, it also triggers cross-mod synergies. Because m_6584_ returns true, each tick looks
 * up the source player through EffectApplications. Removal releases the "stunned" immobilization
 * and fires two more synergies, but only once the entity no longer carries the effect.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;
import net.albevia.turtlecore.compat.aspects.AspectsCompat;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.particle.CoreParticles;
import org.jetbrains.annotations.NotNull;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class StunnedEffect extends MobEffect {
    private static final String IMMOBILIZE_REASON = "stunned";

    public StunnedEffect(MobEffectCategory category, int color) {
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

        if (livingEntity.m_9236_().m_5776_()) return;

        Player stunningPlayer = EffectApplications.getSourcePlayer(livingEntity, CoreEffects.STUNNED.get());

        // Particles fire on ticks divisible by 20, 18 or 16, so the bursts come irregularly: 16,
        // 18, 20, 32, 36, 40, 48 and so on. Tick 0 meets all three conditions but still emits only
        // once.
        if (livingEntity.f_19797_ % 20 == 0 || livingEntity.f_19797_ % 18 == 0 || livingEntity.f_19797_ % 16 == 0) {
            // Each offset is (r - 0.5) * 0.5 for r in [0, 1), so particles land within 0.25 blocks
            // of the entity's centre on X and Z.
            double randomX = (livingEntity.m_9236_().f_46441_.m_188500_() - 0.5) * 0.5;
            double randomZ = (livingEntity.m_9236_().f_46441_.m_188500_() - 0.5) * 0.5;

            CoreNetworking.sendToNear(new SendParticlesS2C(
                    CoreParticles.STUNNED_PARTICLES.get(),
                    livingEntity.m_20185_() + randomX,
                    livingEntity.m_20186_() + livingEntity.m_20206_(),
                    livingEntity.m_20189_() + randomZ,
                    0.0,
                    0.0,
                    0.0
            ), livingEntity);
        }

        Immobilization.apply(livingEntity, IMMOBILIZE_REASON, false);

        // Runs on every server tick while the source player is known, not once per stun.
        if (stunningPlayer != null && ModList.get().isLoaded("aspects")) {
            AspectsCompat.applyGlaciusTempestusSynergy(stunningPlayer, livingEntity);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6386_(@NotNull LivingEntity livingEntity, @NotNull AttributeMap attributeMap, int amplifier) {
        super.m_6386_(livingEntity, attributeMap, amplifier);

        // Release and the removal synergies happen only when the entity no longer has this effect,
        // so a removal callback while an instance remains leaves the stun in place.
        if (!livingEntity.m_9236_().m_5776_() && !livingEntity.m_21023_(this)) {
            Immobilization.release(livingEntity, IMMOBILIZE_REASON);

            Player stunningPlayer = EffectApplications.getSourcePlayer(livingEntity, CoreEffects.STUNNED.get());
            if (stunningPlayer != null && ModList.get().isLoaded("aspects")) {
                AspectsCompat.applyTempestusUmbreSynergy(stunningPlayer, livingEntity);
                AspectsCompat.applyTempestusArcaniInfernumSynergy(stunningPlayer, livingEntity);
            }
        }
    }
}
