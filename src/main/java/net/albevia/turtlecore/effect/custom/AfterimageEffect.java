/*
 * Starts, cancels and resends an afterimage visual on living entities. Its state lives in the
 * entity's persistent data: an absolute expiry tick plus four style values, written by activate
 * and read back by syncToPlayer to send one player the time still left. Each public method
 * requires the VISUAL_EFFECTS module and sends AfterimageDataS2C either to the entity and those
 * tracking it or to a single player. dodge sends a one-off offset afterimage and touches no stored
 * state.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.effect.style.AfterimageStyle;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.effects.AfterimageDataS2C;
import net.albevia.turtlecore.util.PersistentDataKeys;

public final class AfterimageEffect {
    private static final String EXPIRES_AT_TAG = PersistentDataKeys.key("afterimage_expires_at");
    private static final String ALPHA_TAG = PersistentDataKeys.key("afterimage_alpha");
    private static final String MAX_SAMPLES_TAG = PersistentDataKeys.key("afterimage_max_samples");
    private static final String LIFETIME_TAG = PersistentDataKeys.key("afterimage_lifetime");
    private static final String MIN_DISTANCE_TAG = PersistentDataKeys.key("afterimage_min_distance");

    public static void activate(LivingEntity entity, int durationTicks) {
        // Uses AfterimageStyle.defaultStyle(); the longest-expiry rule in the three-argument form
        // still applies.
        activate(entity, durationTicks, AfterimageStyle.defaultStyle());
    }

    public static void dodge(LivingEntity entity) {
        // Returns before the module check when m_5776_() is true, so such calls send nothing.
        if (entity.m_9236_().m_5776_()) return;
        CoreModules.requireCommonEnabled(CoreModule.VISUAL_EFFECTS);
        // Random horizontal direction for the dodge afterimage
        double angle = entity.m_217043_().m_188500_() * Math.PI * 2.0;
        // The offset has length 0.45 in the x-z plane and no vertical part; an angle of π/2 gives
        // roughly (0, 0, 0.45).
        Vec3 offset = new Vec3(Math.cos(angle) * 0.45, 0.0, Math.sin(angle) * 0.45);
        CoreNetworking.sendToTrackingAndSelf(new AfterimageDataS2C(entity.m_19879_(), offset), entity);
    }

    public static void activate(LivingEntity entity, int durationTicks, AfterimageStyle style) {
        if (entity.m_9236_().m_5776_()) return;
        CoreModules.requireCommonEnabled(CoreModule.VISUAL_EFFECTS);
        // Zero or negative durations become one tick, so expiresAt always lies after the value
        // m_46467_() returns.
        int duration = Math.max(1, durationTicks);
        long expiresAt = entity.m_9236_().m_46467_() + duration;
        long existing = entity.getPersistentData().m_128454_(EXPIRES_AT_TAG);
        // A shorter activation never cuts an active longer one
        if (expiresAt < existing) return;
        // An equal expiry still passes: with 1200 stored, a new 1200 rewrites the style and
        // resends it, while a new 1100 returns above with nothing sent.
        writeStyle(entity, expiresAt, style);
        // The packet carries the relative duration rather than expiresAt.
        CoreNetworking.sendToTrackingAndSelf(new AfterimageDataS2C(entity.m_19879_(), duration, style), entity);
    }

    public static void clear(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) return;
        CoreModules.requireCommonEnabled(CoreModule.VISUAL_EFFECTS);
        CompoundTag data = entity.getPersistentData();
        // Removes every key writeStyle wrote, so no old expiry or style is left for activate or
        // syncToPlayer to read.
        data.m_128473_(EXPIRES_AT_TAG);
        data.m_128473_(ALPHA_TAG);
        data.m_128473_(MAX_SAMPLES_TAG);
        data.m_128473_(LIFETIME_TAG);
        data.m_128473_(MIN_DISTANCE_TAG);
        // One-tick, fully transparent style so clients stop drawing the afterimage
        CoreNetworking.sendToTrackingAndSelf(new AfterimageDataS2C(entity.m_19879_(), 1,
                new AfterimageStyle(0.0F, 1, 1.0F, 0.01F)), entity);
    }

    public static void syncToPlayer(ServerPlayer player, LivingEntity entity) {
        // Unlike the other entry points it has no early return on m_5776_(); it only reads stored
        // data and sends it.
        CoreModules.requireCommonEnabled(CoreModule.VISUAL_EFFECTS);
        long expiresAt = entity.getPersistentData().m_128454_(EXPIRES_AT_TAG);
        // For example, an expiry of 1500 at tick 1200 leaves 300 ticks to send, while at 1500 or
        // later nothing is sent.
        long remaining = expiresAt - entity.m_9236_().m_46467_();
        if (remaining <= 0L) return;
        // Math.min keeps the int cast from overflowing when the expiry is very far off.
        CoreNetworking.sendToPlayer(new AfterimageDataS2C(entity.m_19879_(),
                (int) Math.min(Integer.MAX_VALUE, remaining),
                readStyle(entity)), player);
    }

    private static void writeStyle(LivingEntity entity, long expiresAt, AfterimageStyle style) {
        CompoundTag data = entity.getPersistentData();
        // Each key written here must match the keys readStyle reads and clear removes.
        data.m_128356_(EXPIRES_AT_TAG, expiresAt);
        data.m_128350_(ALPHA_TAG, style.alpha());
        data.m_128405_(MAX_SAMPLES_TAG, style.maxSamples());
        data.m_128350_(LIFETIME_TAG, style.sampleLifetimeTicks());
        data.m_128350_(MIN_DISTANCE_TAG, style.minimumSampleDistance());
    }

    private static AfterimageStyle readStyle(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Only reached when syncToPlayer found positive remaining time, which needs the expiry
        // activate wrote together with these four values.
        return new AfterimageStyle(data.m_128457_(ALPHA_TAG), data.m_128451_(MAX_SAMPLES_TAG),
                data.m_128457_(LIFETIME_TAG), data.m_128457_(MIN_DISTANCE_TAG));
    }
}
