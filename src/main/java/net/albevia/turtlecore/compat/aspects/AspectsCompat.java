package net.albevia.turtlecore.compat.aspects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.effect.CoreEffects;

/**
 * Bridge to the "aspects" mod, reached only when it is loaded. An entity's level in an aspect is
 * read from that mod's registry entries: the attribute aspects:<name> if the entity has it, else
 * the mob effect aspects:<name> (amplifier + 1). Without those entries every level is 0, factors
 * are 1 and the synergies do nothing.
 */
public final class AspectsCompat {
    private static final String NAMESPACE = "aspects";
    private static final double ARCANI_FACTOR_PER_LEVEL = 0.25D;
    private static final int SYNERGY_TICKS = 40;

    public static int getAspectLevel(LivingEntity entity, String aspect) {
        ResourceLocation id = new ResourceLocation(NAMESPACE, aspect);
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
        AttributeInstance instance = attribute != null ? entity.m_21051_(attribute) : null;
        if (instance != null) return Math.max(0, (int) Math.floor(instance.m_22135_()));
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
        MobEffectInstance active = effect != null ? entity.m_21124_(effect) : null;
        return active != null ? active.m_19564_() + 1 : 0;
    }

    /** 1.0 plus 0.25 per arcani level; never below 1, since callers divide by it. */
    public static double getArcaniFactor(LivingEntity entity) {
        return 1.0D + ARCANI_FACTOR_PER_LEVEL * getAspectLevel(entity, "arcani");
    }

    public static int getGlaciusAmplifier(LivingEntity entity) {
        return getAspectLevel(entity, "glacius");
    }

    /** While a glacius and tempestus player's stun lasts, the target is chilled once a second. */
    public static void applyGlaciusTempestusSynergy(Player player, LivingEntity target) {
        int level = Math.min(getAspectLevel(player, "glacius"), getAspectLevel(player, "tempestus"));
        if (level <= 0 || target.f_19797_ % 20 != 0) return;
        target.m_147207_(new MobEffectInstance(CoreEffects.CHILLED.get(), SYNERGY_TICKS, level - 1), player);
    }

    /** When a tempestus and umbre player's stun ends, the target is left blinded. */
    public static void applyTempestusUmbreSynergy(Player player, LivingEntity target) {
        int level = Math.min(getAspectLevel(player, "tempestus"), getAspectLevel(player, "umbre"));
        if (level <= 0) return;
        target.m_147207_(new MobEffectInstance(MobEffects.BLINDNESS, SYNERGY_TICKS * level, 0), player);
    }

    /** When a tempestus, arcani and infernum player's stun ends, the target catches fire. */
    public static void applyTempestusArcaniInfernumSynergy(Player player, LivingEntity target) {
        int level = Math.min(getAspectLevel(player, "tempestus"),
                Math.min(getAspectLevel(player, "arcani"), getAspectLevel(player, "infernum")));
        if (level <= 0) return;
        target.m_20254_((int) Math.ceil(2 * level * getArcaniFactor(player)));
    }

    /** A glacius and terra player chilling a target gains resistance that grows with the chill. */
    public static void applyGlaciusTerraSynergy(Player player, int chillAmplifier) {
        int level = Math.min(getAspectLevel(player, "glacius"), getAspectLevel(player, "terra"));
        if (level <= 0) return;
        int amplifier = Math.min(level - 1, Math.max(0, chillAmplifier) / 2);
        player.m_147207_(new MobEffectInstance(MobEffects.f_19606_, SYNERGY_TICKS, amplifier, false, false), player);
    }
}
