/*
 * A status effect that slows players and mobs, emits its own particles in place of the default
 * ones, and turns into FROZEN once its amplifier reaches four. m_6742_ reads a CombatSpec from
 * SpellStatusRules to choose particle count, freeze length and whether the frozen entity is
 * pinned, and credits the freeze to the entity recorded as the chill's source. m_6385_ installs a
 * negative MULTIPLY_TOTAL speed modifier under MOVEMENT_MODIFIER and m_6386_ removes it. That
 * modifier work and the particle and freeze work run only when m_5776_() is false.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;
import net.albevia.turtlecore.attribute.AttributeModifiers;
import net.albevia.turtlecore.compat.aspects.AspectsCompat;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.particle.CoreParticles;
import net.albevia.turtlecore.spell.action.SpellStatusRules;
import net.albevia.turtlecore.spell.spec.CombatSpec;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class ChilledEffect extends MobEffect {
    /**
     * Amplifier at which the chill converts to FROZEN; also the cap on shown particle intensity
     * when the spec sets no freeze ticks.
     */
    private static final int FREEZE_AMPLIFIER = 4;
    private static final String MOVEMENT_MODIFIER = "chilled_movement_speed";
    public ChilledEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        MobEffectInstance instance = livingEntity.m_21124_(this);
        // Hide the vanilla effect particles; custom particles are sent below
        if (instance != null && instance.m_19572_()) {
            instance.m_19558_(new MobEffectInstance(
                    this,
                    instance.m_19557_(),
                    instance.m_19564_(),
                    instance.m_19571_(),
                    false,
                    instance.m_19575_()
            ));
        }

        // Read once per call and shared by the particle, freeze-length and pinning choices below.
        CombatSpec combatSpec = SpellStatusRules.get(livingEntity);
        // Particles go out only when f_19797_ is a multiple of five (0, 5, 10, and so on), one
        // burst per five counts.
        if (!livingEntity.m_9236_().m_5776_() && livingEntity.f_19797_ % 5 == 0) {
            // Without spec freeze ticks the amplifier is clamped to 0..4, so amplifier 9 shows
            // (4+1)*2 = 10 particles and a negative one shows 2; with spec freeze ticks the raw
            // amplifier is used.
            int visibleAmplifier = combatSpec.chilledFreezeTicks() > 0
                    ? amplifier
                    : Math.min(FREEZE_AMPLIFIER, Math.max(0, amplifier));
            int particleCount = (visibleAmplifier + 1) * 2;
            for (int i = 0; i < particleCount; i++) {
                // The x and z offsets fall within ±0.25, while y scales m_20206_() by a random
                // fraction.
                double xOffset = (livingEntity.m_9236_().f_46441_.m_188500_() - 0.5) * 0.5;
                double yOffset = livingEntity.m_20206_() * livingEntity.m_9236_().f_46441_.m_188500_();
                double zOffset = (livingEntity.m_9236_().f_46441_.m_188500_() - 0.5) * 0.5;

                // Each particle goes out as its own packet, so a burst of 10 is 10 sends.
                CoreNetworking.sendToNear(new SendParticlesS2C(
                        CoreParticles.CHILLED_PARTICLES.get(),
                        livingEntity.m_20185_() + xOffset,
                        livingEntity.m_20186_() + yOffset,
                        livingEntity.m_20189_() + zOffset,
                        0, 0, 0
                ), livingEntity);
            }
        }

        if (!livingEntity.m_9236_().m_5776_()) {
            // A positive spec value replaces the 30-tick default freeze length.
            int freezeDurationTicks = combatSpec.chilledFreezeTicks() > 0 ? combatSpec.chilledFreezeTicks() : 30;
            Player chillingPlayer = EffectApplications.getSourcePlayer(livingEntity, CoreEffects.CHILLED.get());
            // The synergy runs on every call while a source player exists and the aspects mod is
            // loaded, not only when the freeze happens.
            if (chillingPlayer != null && ModList.get().isLoaded("aspects")) {
                AspectsCompat.applyGlaciusTerraSynergy(chillingPlayer, amplifier);
            }
            // Enough stacks of chill turn into a freeze credited to the same source
            if (amplifier >= FREEZE_AMPLIFIER) {
                // Read before CHILLED is removed on the next line; the FROZEN instance below is
                // credited to this source.
                Entity chillingSource = EffectApplications.getSourceEntity(livingEntity, CoreEffects.CHILLED.get());
                livingEntity.m_21195_(CoreEffects.CHILLED.get());
                // Pinning depends on the spec and is set before FROZEN is added.
                if (combatSpec.pinFrozenPosition()) {
                    SpellStatusRules.setPinned(livingEntity, true);
                }
                livingEntity.m_147207_(new MobEffectInstance(
                        CoreEffects.FROZEN.get(),
                        freezeDurationTicks,
                        0
                ), chillingSource);
            }
        }
    }

    @Override
    public boolean m_6584_(int pDuration, int pAmplifier) {
        // The arguments are ignored; any throttling lives inside m_6742_, as with the five-step
        // particle check.
        return true;
    }

    @Override
    public void m_6385_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
        super.m_6385_(livingEntity, attributeMap, amplifier);
        if (livingEntity.m_9236_().m_5776_()) {
            return;
        }

        // Only players and mobs get the speed modifier; other living entities get only what the
        // super call applies.
        if (livingEntity instanceof Player || livingEntity instanceof Mob) {
            // The penalty grows with amplifier and is capped at -1: a player at amplifier 2 gets
            // -0.6, while a mob at amplifier 8 would get -1.125 and is held at -1.0, which under
            // MULTIPLY_TOTAL cancels the value fully.
            double basePenalty = livingEntity instanceof Player ? -0.2D : -0.125D;
            AttributeModifiers.applyPermanentModifier(
                    livingEntity,
                    Attributes.f_22279_,
                    MOVEMENT_MODIFIER,
                    Math.max(-1.0D, basePenalty * (1.0D + amplifier)),
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            );
        }
    }

    @Override
    public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(livingEntity, attributeMap, amplifier);
        if (!livingEntity.m_9236_().m_5776_()) {
            // Uses the same MOVEMENT_MODIFIER name applyPermanentModifier received, so this
            // removes that modifier.
            AttributeModifiers.removeModifier(livingEntity, Attributes.f_22279_, MOVEMENT_MODIFIER);
        }
    }
}
