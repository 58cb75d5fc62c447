package net.albevia.turtlecore.effect.custom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.combat.CoreDamageSources;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

import org.jetbrains.annotations.Nullable;

/**
 * Bleeding deals 1 damage per stack each second, credited to whoever applied it. Stacks are the
 * amplifier plus one and are capped at five; each application adds one stack (plus any extra
 * levels) and keeps the longer of the two durations.
 */
@CoreFeature(CoreModule.STATUS_EFFECTS)
public class BleedEffect extends MobEffect {
    public static final int MAX_STACKS = 5;
    public static final int DAMAGE_INTERVAL_TICKS = 20;
    public static final float DAMAGE_PER_STACK = 1.0F;

    public BleedEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * A fresh bleed starts at extraAmplifier; an existing one gains 1 + extraAmplifier levels.
     * Example: 2 stacks (amplifier 1) hit with extraAmplifier 1 become 4 stacks. Returns whether
     * the target took the effect.
     */
    public static boolean applyOrAmplifyBleed(LivingEntity target, int duration, int extraAmplifier,
                                              @Nullable Entity source) {
        if (target == null || duration <= 0 || target.m_9236_().m_5776_()) return false;
        MobEffect bleeding = CoreEffects.BLEEDING.get();
        MobEffectInstance existing = target.m_21124_(bleeding);
        int extra = Math.max(0, extraAmplifier);
        int amplifier = existing == null ? extra : existing.m_19564_() + 1 + extra;
        amplifier = Math.min(MAX_STACKS - 1, amplifier);
        int newDuration = existing == null || existing.m_267577_() ? duration : Math.max(duration, existing.m_19557_());
        // Neither level nor time can drop, so the host's merge of a same-effect instance takes
        // both values as computed here.
        boolean applied = target.m_147207_(new MobEffectInstance(bleeding, newDuration, amplifier), source);
        if (applied && source != null) EffectApplications.recordSource(target, bleeding, source);
        return applied;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        MobEffectInstance instance = entity.m_21124_(this);
        if (instance == null) return;
        int clock = instance.m_267577_() ? entity.f_19797_ : instance.m_19557_();
        if (clock % DAMAGE_INTERVAL_TICKS != 0) return;
        int stacks = Math.min(MAX_STACKS, Math.max(0, amplifier) + 1);
        Entity source = EffectApplications.getSourceEntity(entity, this);
        entity.m_6469_(CoreDamageSources.createBleedDamage(level, source, null), DAMAGE_PER_STACK * stacks);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
