/*
 * Gives an entity an outline style that lives in its persistent data and is mirrored to clients
 * with LuminousDataS2C. apply and setStyle write a chosen style, and when none is stored a
 * full-body style in a random vivid hue is created. getOrCreateStyle rebuilds a LuminousStyle from
 * the stored keys. m_6385_ and m_6742_ send it to tracking players and the entity itself, m_6386_
 * wipes the keys and sends an off packet, and syncToPlayer sends the current style to one player.
 * Every write and send sits behind the m_5776_ guard.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.style.ColorGradient;
import net.albevia.turtlecore.effect.style.LuminousStyle;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.effects.LuminousDataS2C;
import net.albevia.turtlecore.util.PersistentDataKeys;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class LuminousEffect extends MobEffect {
    /**
     * Presence of this key alone marks a stored style; m_6742_ and getOrCreateStyle test only it,
     * relying on writeStyle to set all keys together.
     */
    private static final String COLOR_TAG = PersistentDataKeys.key("luminous_color");
    private static final String OUTLINE_WIDTH_TAG = PersistentDataKeys.key("luminous_outline_width");
    private static final String SECONDARY_COLOR_TAG = PersistentDataKeys.key("luminous_secondary_color");
    private static final String SECONDARY_WIDTH_TAG = PersistentDataKeys.key("luminous_secondary_width");
    private static final String SEE_THROUGH_TAG = PersistentDataKeys.key("luminous_see_through");
    private static final String OCCLUDED_FILL_TAG = PersistentDataKeys.key("luminous_occluded_fill");
    private static final String FADE_START_TAG = PersistentDataKeys.key("luminous_fade_start");
    private static final String FADE_END_TAG = PersistentDataKeys.key("luminous_fade_end");
    private static final String FLICKER_STRENGTH_TAG = PersistentDataKeys.key("luminous_flicker_strength");
    private static final String FLICKER_SPEED_TAG = PersistentDataKeys.key("luminous_flicker_speed");
    private static final String SECONDARY_FLICKER_STRENGTH_TAG = PersistentDataKeys.key("luminous_secondary_flicker_strength");
    private static final String SECONDARY_FLICKER_SPEED_TAG = PersistentDataKeys.key("luminous_secondary_flicker_speed");
    private static final String GRADIENT_TAG = PersistentDataKeys.key("luminous_gradient");
    private static final String SECONDARY_GRADIENT_TAG = PersistentDataKeys.key("luminous_secondary_gradient");
    /**
     * Fixed saturation and value for randomVividColor; only the first colour argument varies.
     */
    private static final float COLOR_SATURATION = 0.8f;
    private static final float COLOR_VALUE = 1.0f;

    public LuminousEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6385_(entity, attributeMap, amplifier);
        // getOrCreateStyle may create and save a random style here when none was stored before the
        // effect began.
        if (!entity.m_9236_().m_5776_()) {
            LuminousStyle style = getOrCreateStyle(entity);
            CoreNetworking.sendToTrackingAndSelf(
                    new LuminousDataS2C(entity.m_19879_(), true, style),
                    entity
            );
        }
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Acts only while no colour is stored, for example after clearStyle; once the key exists,
        // every later run does nothing.
        if (!entity.m_9236_().m_5776_() && !entity.getPersistentData().m_128441_(COLOR_TAG)) {
            LuminousStyle style = LuminousStyle.fullBody(randomVividColor(entity));
            writeStyle(entity, style);
            CoreNetworking.sendToTrackingAndSelf(
                    new LuminousDataS2C(entity.m_19879_(), true, style),
                    entity
            );
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // True for every duration and amplifier, so the missing-style check in m_6742_ is never
        // skipped.
        return true;
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(entity, attributeMap, amplifier);
        if (!entity.m_9236_().m_5776_()) {
            // Because the keys are erased, a later m_6385_ without apply or setStyle starts from a
            // fresh random colour.
            clearStyle(entity);
            CoreNetworking.sendToTrackingAndSelf(
                    new LuminousDataS2C(entity.m_19879_(), false, 0),
                    entity
            );
        }
    }

    public static void syncToPlayer(ServerPlayer player, LivingEntity entity) {
        // Entities without the effect get no packet at all, unlike FrozenEffect.syncToPlayer,
        // which sends an off state.
        if (!entity.m_21023_(CoreEffects.LUMINOUS.get())) {
            return;
        }
        CoreNetworking.sendToPlayer(
                new LuminousDataS2C(entity.m_19879_(), true, getOrCreateStyle(entity)),
                player
        );
    }

    public static void apply(LivingEntity entity, int durationTicks, LuminousStyle style) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        // Read before m_7292_ to tell a fresh add from an update of an existing instance.
        boolean wasLuminous = entity.m_21023_(CoreEffects.LUMINOUS.get());
        // Written before m_7292_ so that, on a fresh add, m_6385_ reads and announces this style
        // rather than a random one.
        writeStyle(entity, style);
        // -1 passes through unchanged; any other value is raised to at least 1, so 0 or -5 becomes
        // a duration of 1.
        int visibleDuration = durationTicks == -1 ? durationTicks : Math.max(1, durationTicks);
        // Amplifier 0, with all three boolean flags false.
        entity.m_7292_(new MobEffectInstance(CoreEffects.LUMINOUS.get(), visibleDuration, 0, false, false, false));
        // Only an instance that existed before and still exists takes this path; a fresh add is
        // announced by m_6385_ itself.
        if (wasLuminous && entity.m_21023_(CoreEffects.LUMINOUS.get())) {
            // An updated instance runs m_6386_ then m_6385_, which replaces the stored style, so
            // it is written again here.
            writeStyle(entity, style);
            CoreNetworking.sendToTrackingAndSelf(
                    new LuminousDataS2C(entity.m_19879_(), true, style),
                    entity
            );
        }
    }

    public static void setStyle(LivingEntity entity, LuminousStyle style) {
        // Delegates with a transition of 0 ticks.
        setStyle(entity, style, 0);
    }

    public static void setStyle(LivingEntity entity, LuminousStyle style, int transitionTicks) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        // The style is stored even when the effect is absent; a later m_6385_ then announces it
        // instead of a random colour.
        writeStyle(entity, style);
        if (entity.m_21023_(CoreEffects.LUMINOUS.get())) {
            CoreNetworking.sendToTrackingAndSelf(
                    new LuminousDataS2C(entity.m_19879_(), true, style, transitionTicks),
                    entity
            );
        }
    }

    public static LuminousStyle getStyle(LivingEntity entity) {
        // Same as getOrCreateStyle, so a call on an unstyled entity saves a random style as a side
        // effect.
        return getOrCreateStyle(entity);
    }

    private static LuminousStyle getOrCreateStyle(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // On a missing colour the whole style is written first, so the reads below find values
        // from the generated style.
        if (!data.m_128441_(COLOR_TAG)) {
            writeStyle(entity, LuminousStyle.fullBody(randomVividColor(entity)));
        }
        // Missing keys read as CompoundTag defaults (0, 0.0 or false). The heartbeat and
        // negative-tint keys are literals rather than constants, so a rename must change
        // writeStyle, getOrCreateStyle and clearStyle together.
        return new LuminousStyle(
                data.m_128451_(COLOR_TAG),
                data.m_128457_(OUTLINE_WIDTH_TAG),
                data.m_128451_(SECONDARY_COLOR_TAG),
                data.m_128457_(SECONDARY_WIDTH_TAG),
                data.m_128471_(SEE_THROUGH_TAG),
                data.m_128471_(OCCLUDED_FILL_TAG),
                data.m_128457_(FADE_START_TAG),
                data.m_128457_(FADE_END_TAG),
                data.m_128457_(FLICKER_STRENGTH_TAG),
                data.m_128457_(FLICKER_SPEED_TAG),
                data.m_128457_(SECONDARY_FLICKER_STRENGTH_TAG),
                data.m_128457_(SECONDARY_FLICKER_SPEED_TAG),
                ColorGradient.loadOptional(data, GRADIENT_TAG),
                ColorGradient.loadOptional(data, SECONDARY_GRADIENT_TAG),
                data.m_128457_("turtlecore:luminous_heartbeat_period"),
                data.m_128471_("turtlecore:luminous_negative_tint")
        );
    }

    private static void writeStyle(LivingEntity entity, LuminousStyle style) {
        CompoundTag data = entity.getPersistentData();
        data.m_128350_("turtlecore:luminous_heartbeat_period", style.heartbeatPeriodTicks());
        data.m_128379_("turtlecore:luminous_negative_tint", style.negativeTint());
        data.m_128405_(COLOR_TAG, style.colorRgb());
        data.m_128350_(OUTLINE_WIDTH_TAG, style.outlineWidth());
        data.m_128405_(SECONDARY_COLOR_TAG, style.secondaryColorArgb());
        data.m_128350_(SECONDARY_WIDTH_TAG, style.secondaryOutlineWidth());
        data.m_128379_(SEE_THROUGH_TAG, style.seeThrough());
        data.m_128379_(OCCLUDED_FILL_TAG, style.occludedFill());
        data.m_128350_(FADE_START_TAG, style.fadeStart());
        data.m_128350_(FADE_END_TAG, style.fadeEnd());
        data.m_128350_(FLICKER_STRENGTH_TAG, style.flickerStrength());
        data.m_128350_(FLICKER_SPEED_TAG, style.flickerSpeed());
        data.m_128350_(SECONDARY_FLICKER_STRENGTH_TAG, style.secondaryFlickerStrength());
        data.m_128350_(SECONDARY_FLICKER_SPEED_TAG, style.secondaryFlickerSpeed());
        // A null gradient removes any saved one, so a gradient from an earlier style is not loaded
        // back.
        if (style.gradient() == null) {
            data.m_128473_(GRADIENT_TAG);
        } else {
            data.m_128365_(GRADIENT_TAG, style.gradient().save());
        }
        if (style.secondaryGradient() == null) {
            data.m_128473_(SECONDARY_GRADIENT_TAG);
        } else {
            data.m_128365_(SECONDARY_GRADIENT_TAG, style.secondaryGradient().save());
        }
    }

    /**
     * Removes every key that writeStyle sets, including the two literal keys, so getOrCreateStyle
     * treats the entity as unstyled afterwards.
     */
    private static void clearStyle(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.m_128473_("turtlecore:luminous_heartbeat_period");
        data.m_128473_("turtlecore:luminous_negative_tint");
        data.m_128473_(COLOR_TAG);
        data.m_128473_(OUTLINE_WIDTH_TAG);
        data.m_128473_(SECONDARY_COLOR_TAG);
        data.m_128473_(SECONDARY_WIDTH_TAG);
        data.m_128473_(SEE_THROUGH_TAG);
        data.m_128473_(OCCLUDED_FILL_TAG);
        data.m_128473_(FADE_START_TAG);
        data.m_128473_(FADE_END_TAG);
        data.m_128473_(FLICKER_STRENGTH_TAG);
        data.m_128473_(FLICKER_SPEED_TAG);
        data.m_128473_(SECONDARY_FLICKER_STRENGTH_TAG);
        data.m_128473_(SECONDARY_FLICKER_SPEED_TAG);
        data.m_128473_(GRADIENT_TAG);
        data.m_128473_(SECONDARY_GRADIENT_TAG);
    }

    private static int randomVividColor(LivingEntity entity) {
        // The mask keeps the low 24 bits and drops the top byte, so 0xFF12AB34 becomes 0x12AB34.
        return Mth.m_14169_(entity.m_217043_().m_188501_(), COLOR_SATURATION, COLOR_VALUE) & 0x00ffffff;
    }
}
