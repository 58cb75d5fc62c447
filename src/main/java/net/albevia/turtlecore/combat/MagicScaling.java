/*
 * Scales magic amounts and effect durations by the caster's or target's MAGIC_AMP attribute value.
 * applyEffectDuration rewrites a newly added effect's duration through scaleDuration.
 * addScaledEffect marks an already scaled instance in a thread-local so that rewrite skips it and
 * the effect is not scaled twice. Exemption predicates are kept in one static set and consulted
 * before any duration is scaled.
 */
package net.albevia.turtlecore.combat;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.module.CombatPolicy;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

public final class MagicScaling {
    /**
     * Holds the instance that addScaledEffect is currently adding on this thread.
     * applyEffectDuration compares against it by identity.
     */
    private static final ThreadLocal<MobEffectInstance> SCALED_EFFECT = new ThreadLocal<>();
    /**
     * Insertion order is kept, and adding the same predicate object twice stores it once.
     */
    private static final Set<Predicate<MobEffect>> DURATION_EXEMPTIONS = new LinkedHashSet<>();

    public static void registerDurationExemption(Predicate<MobEffect> exemption) {
        DURATION_EXEMPTIONS.add(Objects.requireNonNull(exemption, "exemption"));
    }

    public static double getMultiplier(@Nullable LivingEntity caster) {
        if (!CoreModules.isCommonEnabled(CoreModule.ATTRIBUTES)) return 1.0;
        // A missing caster, or one without the attribute, counts as neutral.
        if (caster == null || caster.getAttribute(CoreAttributes.MAGIC_AMP.get()) == null) return 1.0;

        double multiplier = caster.getAttributeValue(CoreAttributes.MAGIC_AMP.get());
        // Negative values clamp to 0 and NaN or infinite values fall back to 1.0. For example,
        // -0.2 becomes 0.0 and 1.5 stays 1.5.
        return Double.isFinite(multiplier)
                ? Math.max(0.0, multiplier)
                : 1.0;
    }

    public static float scaleAmount(@Nullable LivingEntity caster, float amount) {
        if (!Float.isFinite(amount)) throw new IllegalArgumentException("Magic amount must be finite");
        // The product is taken in double and then clamped to the float range, so a huge multiplier
        // yields ±Float.MAX_VALUE instead of infinity. For example, an amount of 4 with a
        // multiplier of 1.5 gives 6.0.
        double scaled = (double) amount * getMultiplier(caster);
        return (float) Math.max(-Float.MAX_VALUE, Math.min(Float.MAX_VALUE, scaled));
    }

    public static double getHealingMultiplier(LivingEntity target, @Nullable Entity source) {
        LivingEntity caster = getCaster(source);
        return getBeneficialMultiplier(target, caster);
    }

    public static void applyEffectDuration(MobEffectEvent.Added event) {
        if (!CoreModules.isPolicyEnabled(CombatPolicy.EFFECT_DURATION)) return;

        // Canceled events and client-side additions are left alone, so scaling happens once, on
        // the server.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        MobEffectInstance effect = event.getEffectInstance();
        // This identity match is set by addScaledEffect, so an effect it adds keeps the duration
        // its caller chose.
        if (effect == SCALED_EFFECT.get()) return;

        int scaledDuration = scaleDuration(event.getEntity(), effect.getEffect(), effect.getDuration(),
                event.getEffectSource());
        // An unchanged duration leaves the instance untouched.
        if (scaledDuration == effect.getDuration()) return;

        // The replacement copies the amplifier and display flags and changes only the duration.
        // scaleDuration never shortens a duration, so the new value is always longer.
        effect.update(new MobEffectInstance(effect.getEffect(), scaledDuration, effect.getAmplifier(),
                effect.isAmbient(), effect.isVisible(), effect.showIcon()));
    }

    public static int scaleDuration(LivingEntity target, MobEffect effect, int duration, @Nullable Entity source) {
        // Client-side calls, non-positive durations and effects matched by any exemption keep
        // their duration.
        if (target.level().isClientSide() || duration <= 0
                || DURATION_EXEMPTIONS.stream().anyMatch(exemption -> exemption.test(effect))) {
            return duration;
        }

        LivingEntity caster = getCaster(source);
        // Beneficial effects use the better of the target's own multiplier and an allied caster's.
        // Harmful effects use the caster's multiplier only when a caster exists and is not an
        // ally; otherwise they use 1.0.
        double multiplier = effect.isBeneficial()
                ? getBeneficialMultiplier(target, caster)
                : caster != null && !Parties.isAlly(caster, target) ? getMultiplier(caster) : 1.0;

        // A multiplier at or below 1 never shortens the duration. For example, 200 ticks at 1.5
        // becomes 300, and the result is capped at Integer.MAX_VALUE.
        return multiplier <= 1.0
                ? duration
                : (int) Math.min(Integer.MAX_VALUE, Math.round(duration * multiplier));
    }

    /**
     * The previous marker is saved and restored, so nested calls on one thread each see their own
     * instance. The marker is released even if addEffect throws.
     */
    public static boolean addScaledEffect(LivingEntity target, MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance previous = SCALED_EFFECT.get();
        SCALED_EFFECT.set(effect);
        try {
            return target.addEffect(effect, source);
        } finally {
            // The marker is removed rather than set to null when nothing was stored before, so no
            // value lingers on the thread.
            if (previous == null) SCALED_EFFECT.remove();
            else SCALED_EFFECT.set(previous);
        }
    }

    /**
     * The target's own multiplier always counts, and the caster's counts only for allies. For
     * example, a target at 1.2 with an allied caster at 1.5 gives 1.5, and with a non-allied
     * caster gives 1.2. A target at 0.5 with no caster still gives 1.0.
     */
    private static double getBeneficialMultiplier(LivingEntity target, @Nullable LivingEntity caster) {
        return Math.max(getMultiplier(target),
                caster != null && Parties.isAlly(caster, target) ? getMultiplier(caster) : 1.0);
    }

    @Nullable
    private static LivingEntity getCaster(@Nullable Entity source) {
        // The responsible entity comes from EffectApplications, and a non-living result is treated
        // as no caster.
        Entity owner = EffectApplications.getResponsibleEntity(source);
        return owner instanceof LivingEntity entity ? entity : null;
    }
}
