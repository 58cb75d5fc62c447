package net.albevia.turtlecore.effect.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.combat.MagicScaling;
import net.albevia.turtlecore.util.PersistentDataKeys;

import org.jetbrains.annotations.Nullable;

/// Effect source attribution and in-place duration extensions.
///
/// Extension records are kept in a WeakHashMap so dead entities are not retained.
public final class EffectApplications {
    /**
     * Extension records apply only while the target still holds the exact same MobEffectInstance,
     * compared by identity.
     */
    private static final Map<LivingEntity, Map<MobEffect, ExtendedEffect>> EXTENDED_EFFECTS = new WeakHashMap<>();
    /**
     * Bounds owner-chain walking so chains that loop back through several entities still end.
     */
    private static final int MAX_OWNER_DEPTH = 16;
    private static final String EFFECT_SOURCES_KEY = PersistentDataKeys.key("effect_sources");

    /// Record the source of an effect under the effect's registry ID.
    public static void recordSource(LivingEntity target, MobEffect effect, @Nullable Entity source) {
        ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (effectId != null) {
            recordSource(target, effectId, source);
        }
    }

    /// Record the responsible entity UUID directly on the affected entity's persistent data.
    /// Projectile and cloud owners are unwrapped; nothing is stored when no responsible entity is found.
    public static void recordSource(LivingEntity target, ResourceLocation effectId, @Nullable Entity source) {
        Entity responsibleSource = getResponsibleEntity(source);
        if (responsibleSource != null) {
            recordSourceUuid(target, effectId, responsibleSource.m_20148_());
        }
    }

    /// Low-level write of an already resolved source UUID.
    public static void recordSourceUuid(LivingEntity target, ResourceLocation effectId, UUID sourceUuid) {
        CompoundTag data = target.getPersistentData();
        // One source UUID per effect ID per target; a later record replaces the earlier one.
        CompoundTag sources = data.m_128469_(EFFECT_SOURCES_KEY);
        sources.m_128362_(effectId.toString(), sourceUuid);
        // Putting the compound back under the key keeps the write effective even if the fetched
        // compound was not already stored in data.
        data.m_128365_(EFFECT_SOURCES_KEY, sources);
    }

    /// Record an already resolved source UUID under the effect's registry ID.
    public static void recordSourceUuid(LivingEntity target, MobEffect effect, UUID sourceUuid) {
        ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (effectId != null) {
            recordSourceUuid(target, effectId, sourceUuid);
        }
    }

    /// Read the recorded source UUID for one effect on one specific target.
    public static @Nullable UUID getSourceUuid(LivingEntity target, MobEffect effect) {
        ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return effectId == null ? null : getSourceUuid(target, effectId);
    }

    /// Read the recorded source UUID for one effect on one specific target.
    public static @Nullable UUID getSourceUuid(LivingEntity target, ResourceLocation effectId) {
        CompoundTag data = target.getPersistentData();
        // 10 is the compound tag type
        if (data.m_128425_(EFFECT_SOURCES_KEY, 10)) {
            CompoundTag sources = data.m_128469_(EFFECT_SOURCES_KEY);
            if (sources.m_128403_(effectId.toString())) {
                return sources.m_128342_(effectId.toString());
            }
        }
        return null;
    }

    /// Resolve the recorded source through all loaded levels and the player list on the server,
    /// or through the level's players on the client. Returns null when the source is not found.
    public static @Nullable Entity getSourceEntity(LivingEntity target, MobEffect effect) {
        ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return effectId == null ? null : getSourceEntity(target, effectId);
    }

    /// Resolve the recorded source through all loaded levels and the player list on the server,
    /// or through the level's players on the client. Returns null when the source is not found.
    public static @Nullable Entity getSourceEntity(LivingEntity target, ResourceLocation effectId) {
        UUID sourceUuid = getSourceUuid(target, effectId);
        if (sourceUuid == null) {
            return null;
        }

        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            for (ServerLevel level : serverLevel.m_7654_().m_129785_()) {
                Entity source = level.m_8791_(sourceUuid);
                if (source != null) {
                    return source;
                }
            }
            // Only reached when no loaded level has the entity.
            return serverLevel.m_7654_().m_6846_().m_11259_(sourceUuid);
        }

        return target.m_9236_().m_46003_(sourceUuid);
    }

    /// Get the recorded source if it is a player.
    public static @Nullable Player getSourcePlayer(LivingEntity target, MobEffect effect) {
        return getSourceEntity(target, effect) instanceof Player player ? player : null;
    }

    /// Get the recorded source if it is a player.
    public static @Nullable Player getSourcePlayer(LivingEntity target, ResourceLocation effectId) {
        return getSourceEntity(target, effectId) instanceof Player player ? player : null;
    }

    /// True when an attribution entry exists.
    public static boolean hasSource(LivingEntity target, MobEffect effect) {
        return getSourceUuid(target, effect) != null;
    }

    /// True when an attribution entry exists.
    public static boolean hasSource(LivingEntity target, ResourceLocation effectId) {
        return getSourceUuid(target, effectId) != null;
    }

    /// Remove one effect-source attribution without touching any other effect entries.
    public static void clearSource(LivingEntity target, MobEffect effect) {
        ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (effectId != null) {
            clearSource(target, effectId);
        }
    }

    /// Remove one effect-source attribution and its in-place extension record.
    public static void clearSource(LivingEntity target, ResourceLocation effectId) {
        // The extension record is removed before the persistent entry. An ID with no registered
        // effect still clears its persistent entry.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
        Map<MobEffect, ExtendedEffect> extensions = EXTENDED_EFFECTS.get(target);
        if (extensions != null) {
            extensions.remove(effect);
            if (extensions.isEmpty()) {
                EXTENDED_EFFECTS.remove(target);
            }
        }

        CompoundTag data = target.getPersistentData();
        if (data.m_128425_(EFFECT_SOURCES_KEY, 10)) {
            CompoundTag sources = data.m_128469_(EFFECT_SOURCES_KEY);
            sources.m_128473_(effectId.toString());
            // An empty sources compound is removed rather than left in persistent data.
            if (sources.m_128456_()) {
                data.m_128473_(EFFECT_SOURCES_KEY);
            } else {
                data.m_128365_(EFFECT_SOURCES_KEY, sources);
            }
        }
    }

    /// Remove extension records for expired effects and source attributions for inactive effects.
    public static void clearInactiveSources(LivingEntity target) {
        Map<MobEffect, ExtendedEffect> extensions = EXTENDED_EFFECTS.get(target);
        if (extensions != null) {
            // Drops records whose instance was replaced or expired, found by an identity
            // comparison with the target's current instance.
            extensions.entrySet().removeIf(entry -> target.m_21124_(entry.getKey()) != entry.getValue().instance());
            if (extensions.isEmpty()) {
                EXTENDED_EFFECTS.remove(target);
            }
        }

        CompoundTag data = target.getPersistentData();
        if (!data.m_128425_(EFFECT_SOURCES_KEY, 10)) {
            return;
        }

        CompoundTag sources = data.m_128469_(EFFECT_SOURCES_KEY);
        // Iterates a copy because keys are removed during the loop.
        for (String sourceEffect : Set.copyOf(sources.m_128431_())) {
            ResourceLocation effectId = ResourceLocation.m_135820_(sourceEffect);
            // Keys that do not parse are dropped.
            if (effectId == null) {
                sources.m_128473_(sourceEffect);
                continue;
            }

            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            // An ID with no registered effect counts as inactive.
            boolean active = effect != null && target.m_21023_(effect);
            if (!active) {
                sources.m_128473_(sourceEffect);
            }
        }

        if (sources.m_128456_()) {
            data.m_128473_(EFFECT_SOURCES_KEY);
        } else {
            data.m_128365_(EFFECT_SOURCES_KEY, sources);
        }
    }

    /// Extend an effect's remaining duration without increasing its amplifier.
    /// Both the total duration cap and the per-effect extension cap are enforced.
    public static boolean extendDuration(LivingEntity target, MobEffect effect, int extensionTicks,
                                         int maxDurationTicks, int maxExtensionTicks,
                                         @Nullable Entity source) {
        MobEffectInstance current = target.m_21124_(effect);
        // Refuses when m_5776_ is true, when the effect is absent, when m_267577_ is true, and
        // when any tick count or cap is not positive.
        if (target.m_9236_().m_5776_() || current == null || current.m_267577_()
                || extensionTicks <= 0 || maxDurationTicks <= 0 || maxExtensionTicks <= 0) {
            return false;
        }

        Map<MobEffect, ExtendedEffect> extensions = EXTENDED_EFFECTS.computeIfAbsent(
                target,
                ignored -> new HashMap<>()
        );
        extensions.entrySet().removeIf(entry -> target.m_21124_(entry.getKey()) != entry.getValue().instance());
        ExtendedEffect previous = extensions.get(effect);
        // The extension budget restarts at 0 when the stored instance is no longer the current
        // one.
        int alreadyExtended = previous != null && previous.instance() == current ? previous.extendedTicks() : 0;
        // Uses long so that subtracting from the caps cannot overflow int. Example: cap 600,
        // remaining 500, request 200, extension cap 150, already 100 gives min(200, 100, 50) = 50.
        // A remaining duration above the cap gives 0.
        long remainingByEffectCap = (long) maxDurationTicks - current.m_19557_();
        long remainingByTargetCap = (long) maxExtensionTicks - alreadyExtended;
        int actualExtension = (int) Math.max(0L, Math.min(extensionTicks, Math.min(remainingByEffectCap, remainingByTargetCap)));
        if (actualExtension == 0) {
            return false;
        }

        // Only the duration grows; the other values are copied from current.
        MobEffectInstance extendedEffect = new MobEffectInstance(
                effect,
                current.m_19557_() + actualExtension,
                current.m_19564_(),
                current.m_19571_(),
                current.m_19572_(),
                current.m_19575_()
        );
        // If this call reports failure, nothing is recorded.
        if (!MagicScaling.addScaledEffect(target, extendedEffect, source)) {
            return false;
        }
        MobEffectInstance resulting = target.m_21124_(effect);
        // No record is kept if the applied effect vanished, has m_267577_ true, or has a changed
        // amplifier.
        if (resulting == null || resulting.m_267577_() || resulting.m_19564_() != current.m_19564_()) {
            return false;
        }
        // Stores the instance the target now holds, since later identity checks compare against
        // it.
        extensions.put(effect, new ExtendedEffect(resulting, alreadyExtended + actualExtension));
        return true;
    }

    /// Clear all in-memory extension state.
    public static void clearRuntimeState() {
        EXTENDED_EFFECTS.clear();
    }

    /// Follow owner links from projectiles and area effect clouds to their responsible entity.
    /// Returns null for self-owned entities or owner chains deeper than the limit.
    public static @Nullable Entity getResponsibleEntity(@Nullable Entity source) {
        Entity current = source;
        for (int depth = 0; depth < MAX_OWNER_DEPTH; depth++) {
            // Anything other than a projectile or a cloud is its own responsible entity. A null
            // source returns null.
            Entity owner = current instanceof Projectile projectile ? projectile.m_19749_()
                    : current instanceof AreaEffectCloud cloud ? cloud.m_19749_()
                    : null;
            if (owner == null) {
                return current;
            }
            // A self-owned entity has no responsible entity.
            if (owner == current) {
                return null;
            }
            current = owner;
        }
        // Reaching the depth limit yields null instead of a partial owner.
        return null;
    }

    private record ExtendedEffect(MobEffectInstance instance, int extendedTicks) {
    }
}
