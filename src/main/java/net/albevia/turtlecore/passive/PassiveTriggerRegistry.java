/*
 * Runs data-driven passive procs and armed toggle spells for each online player. register and the
 * unregister variants keep an ordered per-player list of PassiveProc entries, along with the
 * cooldown, stack and tracking state each proc owns. fireTrigger and its variants, tick and the
 * narrow query methods evaluate those procs whenever a matching TriggerType is reported. A
 * candidate proc must pass its cooldown and condition checks in tryApplyTrigger;
 * applyTriggerActions then walks its effect entries and dispatches each on its "type" string to a
 * built-in action or a registered custom EffectHandler. Thread-local stacks carry the event being
 * handled (damage event, resource transaction, effect being added, spell id, trigger amount) so
 * actions can read and change it, while a depth counter and an in-flight set bound re-entrant
 * firing and mob effect removals requested during evaluation wait for the outermost evaluation to
 * end.
 */
package net.albevia.turtlecore.passive;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.albevia.turtlecore.api.IMobEffectInstanceAccessor;
import net.albevia.turtlecore.attribute.AttributeModifiers;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.MagicScaling;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.BleedEffect;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.event.custom.ResourceChangedEvent;
import net.albevia.turtlecore.event.custom.ResourceCostEvent;
import net.albevia.turtlecore.event.custom.ResourceGainedEvent;
import net.albevia.turtlecore.event.custom.ResourceSpentEvent;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.ToggleSpellStateS2C;
import net.albevia.turtlecore.resource.ResourceContext;
import net.albevia.turtlecore.resource.ResourceTransactionResult;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.resource.VanillaResources;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.MobTargetTracker;
import net.albevia.turtlecore.spell.action.SpellActions;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class PassiveTriggerRegistry {
    /**
     * Callback for a custom action type. A true result counts the action as applied, which lets
     * tryApplyTrigger stamp the trigger's cooldown.
     */
    @FunctionalInterface
    public interface EffectHandler {
        boolean apply(EffectContext context);
    }

    /**
     * Arguments handed to custom handlers: the firing player, the trigger's definition fields, the
     * single effect entry being run with its index, and the fire's time, amount and context
     * entity. Cleanup calls from removeCustomEffects build it with triggerAmount 0 and a null
     * context entity.
     */
    public record EffectContext(
            ServerPlayer serverPlayer,
            String triggerKey,
            TriggerType triggerType,
            int cooldownTicks,
            int rank,
            Map<String, Object> conditionData,
            Map<String, Object> effectData,
            int effectIndex,
            long gameTime,
            float triggerAmount,
            @Nullable LivingEntity contextEntity
    ) {
        @Nullable
        public LivingEntity contextEntity() {
            return this.contextEntity;
        }
    }

    /**
     * Mutable record of a mob effect instance currently passing through canApplyEffect. The
     * cancel_added_effect action sets cancelled, and modify_added_effect_duration rewrites the
     * instance's duration in place, so both only work while this object is the current
     * application.
     */
    private static final class EffectApplication {
        private final MobEffectInstance mobEffectInstance;
        private boolean cancelled;

        private EffectApplication(MobEffectInstance mobEffectInstance) {
            this.mobEffectInstance = mobEffectInstance;
        }
    }
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Player UUID to trigger key to the count of consecutive ticks an interval-style trigger has
     * been ready. tick increments it up to 12000, resets it to 0 after a successful fire and drops
     * the key whenever the trigger is not ready, so the count measures an unbroken ready streak.
     */
    private static final Map<UUID, Map<String, Integer>> pollingTicksByPlayer = new HashMap<>();
    /**
     * Ordered procs per player. registerPrepared keeps at most one entry per trigger key, and fire
     * order follows list order.
     */
    private static final Map<UUID, List<PassiveProc>> triggersByPlayer = new HashMap<>();
    /**
     * Spell id to armed toggle, per player. Toggles are one-shot: fireToggle disarms an entry
     * before dispatching its spell, and disarmToggle drops the player's map once it empties.
     */
    private static final Map<UUID, Map<ResourceLocation, ArmedToggle>> armedTogglesByPlayer = new HashMap<>();
    /**
     * Trigger key to the game time at which that trigger last applied at least one action;
     * tryApplyTrigger compares it with getEffectiveCooldown.
     */
    private static final Map<UUID, Map<String, Long>> cooldownsByPlayer = new HashMap<>();
    /**
     * One flat list across all players of timed attribute modifiers waiting to be removed.
     * scheduleTempStat keeps at most one entry per player, attribute and modifier name, and
     * expireTempStats scans the list every tick.
     */
    private static final List<TempStatEntry> pendingTempStats = new ArrayList<>();
    /**
     * Game time of the most recent notifyCombatEvent per player, read by isInCombat and by stack
     * decay scheduling.
     */
    private static final Map<UUID, Long> lastCombatTimeByPlayer = new HashMap<>();
    /**
     * Sprint state seen on the previous tick, so tick can detect the false-to-true edge for
     * ON_SPRINT_START.
     */
    private static final Map<UUID, Boolean> wasSprintingByPlayer = new HashMap<>();
    /**
     * Per player and trigger key, the last fire time against each target UUID, for triggers with
     * per_target_cooldown. Entries older than 12000 ticks are pruned each tick.
     */
    private static final Map<UUID, Map<String, Map<UUID, Long>>> perTargetCooldownsByPlayer = new HashMap<>();
    /**
     * Per player, per action key and per effect, the hit counter and stack count used by
     * hits_per_stack stacking.
     */
    private static final Map<UUID, Map<String, Map<MobEffect, TimedStackState>>> timedStackStateByPlayer = new HashMap<>();
    /**
     * Per player, stacking effects the player put on themself that lose one level at a time once
     * combat has been over long enough; tickDecayingStacks drives them.
     */
    private static final Map<UUID, Map<MobEffect, StackDecayEntry>> decayingStacksByPlayer = new HashMap<>();
    /**
     * Last game time each trigger type was fired for a player. It is written whenever the type is
     * fired, even if no proc applies, and is read by required_previous_triggers,
     * not_triggered_within_ticks and wasTriggerFiredAt.
     */
    private static final Map<UUID, Map<TriggerType, Long>> lastTriggerTypeFireTimeByPlayer = new HashMap<>();
    /**
     * Tick of the last hit recorded as in tempo. Any out-of-tempo hit clears it, so a match means
     * the hit at that exact tick counted.
     */
    private static final Map<UUID, Long> naturalTempoHitTickByPlayer = new HashMap<>();
    /**
     * Consecutive-hit progress keyed by state key. The key defaults to the action key but may be
     * shared between triggers through state_key.
     */
    private static final Map<UUID, Map<String, ConsecutiveHitState>> consecutiveHitsByPlayer = new HashMap<>();
    /**
     * Focused-target progress keyed by state key, which defaults to the shared key "default".
     */
    private static final Map<UUID, Map<String, FocusedTargetState>> focusedTargetsByPlayer = new HashMap<>();
    /**
     * Custom action types by name; built-in names are refused at registration.
     */
    private static final Map<String, CustomEffect> customEffects = new HashMap<>();
    /**
     * Spell id being cast during fireSpellTrigger, read by the "spell" condition.
     */
    private static final ThreadLocal<ResourceLocation> currentSpellTrigger = new ThreadLocal<>();
    /**
     * Amount of the fire currently being evaluated, read by reflect_damage and the resource_amount
     * conditions. Each fire saves and restores the previous value, so nested fires do not leak
     * theirs.
     */
    private static final ThreadLocal<Float> currentTriggerAmount = new ThreadLocal<>();
    /**
     * Top of damageEventStack, cached so actions can read and change the damage event being
     * processed.
     */
    private static final ThreadLocal<LivingHurtEvent> currentDamageEvent = new ThreadLocal<>();
    /**
     * Nested damage events on this thread. pushDamageEvent and popDamageEvent must be called in
     * pairs so that the top stays the event currently being handled.
     */
    private static final ThreadLocal<List<LivingHurtEvent>> damageEventStack =
            ThreadLocal.withInitial(ArrayList::new);
    /**
     * Nested resource transactions on this thread, pushed by the fireResource methods around their
     * fire.
     */
    private static final ThreadLocal<List<ResourceTriggerContext>> resourceTriggerStack =
            ThreadLocal.withInitial(ArrayList::new);
    /**
     * Innermost effect application being decided by canApplyEffect; the previous one is restored
     * after a nested call.
     */
    private static final ThreadLocal<EffectApplication> currentEffectApplication = new ThreadLocal<>();
    /**
     * Mob effect removals queued by remove_mob_effect while a trigger evaluation is running. The
     * list exists only between the outermost beginTriggerEvaluation and its endTriggerEvaluation.
     */
    private static final ThreadLocal<List<PendingEffectRemoval>> pendingEffectRemovals = new ThreadLocal<>();
    /**
     * Nesting depth of trigger evaluation on this thread. Fires stop entering new evaluation once
     * it reaches MAX_TRIGGER_EVALUATION_DEPTH.
     */
    private static final ThreadLocal<Integer> triggerEvaluationDepth = ThreadLocal.withInitial(() -> 0);
    /**
     * Player and trigger pairs whose actions are running on this thread, used by applyEffects to
     * refuse direct re-entry.
     */
    private static final ThreadLocal<Set<TriggerInvocation>> inFlightTriggers =
            ThreadLocal.withInitial(HashSet::new);
    /**
     * Cache of parsed ids shared across threads. parseResourceLocation clears it entirely when it
     * reaches MAX_PARSED_IDS entries instead of evicting single keys.
     */
    private static final Map<String, ResourceLocation> PARSED_IDS = new ConcurrentHashMap<>();
    private static final int MAX_PARSED_IDS = 2048;
    /**
     * Ticks after the last combat event during which isInCombat stays true. Also used as the
     * default combat_reset_ticks and as the fixed re-entry gap for combat-enter toggles.
     */
    private static final long COMBAT_TIMEOUT_TICKS = 100L;
    private static final int MAX_TRIGGER_EVALUATION_DEPTH = 32;
    /**
     * Mob categories not counted as hostile by proximity_stack_burst and by the hostile and
     * enemies filters. A Mob in any other category counts as hostile.
     */
    private static final Set<MobCategory> NON_HOSTILE_CATEGORIES = Set.of(
            MobCategory.AMBIENT, MobCategory.CREATURE, MobCategory.AXOLOTLS,
            MobCategory.UNDERGROUND_WATER_CREATURE, MobCategory.WATER_CREATURE);
    /**
     * Per player and action key, the effect instances an action created or changed, with amplifier
     * and projected expiry, so removeManagedEffects can later remove just those.
     */
    private static final Map<UUID, Map<String, Map<MobEffect, ManagedEffect>>> managedEffectsByPlayer =
            new HashMap<>();

    /**
     * Callbacks for one custom type: the action itself, a data validator, a validator for spell
     * references, and a cleanup run when a trigger using the type is removed.
     */
    private record CustomEffect(
            EffectHandler handler,
            Consumer<Map<String, Object>> validator,
            BiConsumer<Map<String, Object>, Function<ResourceLocation, SpellManager.SpellDefinition>> referenceValidator,
            Consumer<EffectContext> removalHandler) {
    }
    /**
     * An armed toggle spell and the tick at which it was armed.
     */
    public record ArmedToggle(SpellManager.SpellDefinition spellDefinition, long activatedTick) {}
    /**
     * Snapshot of an effect instance. expiresAt is the game time at capture plus the instance's
     * remaining duration, so comparing it with a later projection shows whether the effect was
     * extended.
     */
    private record ManagedEffect(MobEffectInstance instance, int amplifier, long expiresAt) {}

    /**
     * A timed attribute modifier. With durationEffect set, it ends when the player no longer has
     * that effect or cannot be found; otherwise it ends once game time reaches expireGameTime.
     */
    private record TempStatEntry(UUID playerUUID, String actionKey, ResourceLocation attributeId, String modifierName,
                                 long expireGameTime, @Nullable MobEffect durationEffect) {
        @Nullable
        public MobEffect durationEffect() {
            return this.durationEffect;
        }
    }

    /**
     * A removal waiting for the outermost trigger evaluation to end.
     */
    private record PendingEffectRemoval(LivingEntity livingEntity, MobEffect mobEffect) {
    }

    /**
     * Decay schedule for one effect: the wait after combat ends, the gap between later decays, and
     * the next tick at which a level is lost.
     */
    private record StackDecayEntry(
            String actionKey,
            int delayTicks,
            int intervalTicks,
            long nextDecayTick
    ) {
        /**
         * Returns a copy with nextDecayTick set to the argument. Callers pass the tick of the next
         * decay, not the current time.
         */
        StackDecayEntry schedule(long gameTime) {
            return new StackDecayEntry(actionKey, delayTicks, intervalTicks, gameTime);
        }
    }

    /**
     * Hits counted toward the next stack and stacks held against one target; changing target
     * resets both.
     */
    private record TimedStackState(UUID targetId, int hitCount, int stackCount) {
    }

    /**
     * Target and count of an unbroken hit sequence, plus the tick of its latest hit.
     */
    private record ConsecutiveHitState(UUID targetId, int hitCount, long lastHitTick) {
    }

    /**
     * Focused target, the tick it was last hit and the tick it last gained a stack. The two ticks
     * differ because stacks are rate-limited by stack_interval_ticks.
     */
    private record FocusedTargetState(UUID targetId, long lastHitTick, long lastStackTick) {
    }

    /**
     * One resource transaction being fired. costEvent is set only for cost events, which are the
     * only ones resource_cost_modifier can change.
     */
    private record ResourceTriggerContext(
            ResourceLocation resourceId,
            ResourceContext transactionContext,
            @Nullable ResourceCostEvent costEvent
    ) {
        @Nullable
        public ResourceCostEvent costEvent() {
            return this.costEvent;
        }
    }

    /**
     * Identity of a running trigger for the re-entry check; two invocations are equal when player
     * and key match.
     */
    private record TriggerInvocation(UUID playerUUID, String triggerKey) {
    }
    /**
     * Only static members are used; the constructor throws if it is ever invoked.
     */
    private PassiveTriggerRegistry() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Public entry point. The PASSIVES module check and validateProc run before storage, so a
     * definition they reject is not stored; registerPrepared skips both checks.
     */
    public static void register(ServerPlayer serverPlayer, PassiveProc trigger) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        PassiveDefinitions.validateProc(trigger);
        registerPrepared(serverPlayer, trigger);
    }

    /**
     * Adds or replaces by trigger key. An equal proc under the same key leaves everything
     * untouched, keeping its cooldown and stacks. A different proc under the same key goes through
     * a full unregister, which clears the old proc's state and runs its custom cleanup. The new
     * proc is then appended at the end of the list, not placed at the old position.
     */
    static void registerPrepared(ServerPlayer serverPlayer, PassiveProc trigger) {
        List<PassiveProc> triggers = triggersByPlayer.computeIfAbsent(
                serverPlayer.m_20148_(), playerUUID -> new ArrayList<>());

        for (int index = 0; index < triggers.size(); index++) {
            if (triggers.get(index).triggerKey().equals(trigger.triggerKey())) {
                PassiveProc previous = triggers.get(index);
                if (previous.equals(trigger)) {
                    return;
                }
                unregister(serverPlayer, previous.triggerKey());
                // Looks the list up again because unregister drops the player's list when it
                // becomes empty, which would leave the local triggers list detached.
                triggersByPlayer.computeIfAbsent(serverPlayer.m_20148_(), playerUUID -> new ArrayList<>())
                        .add(trigger);
                return;
            }
        }
        triggers.add(trigger);
    }

    /**
     * Removes every trigger whose key starts with prefix and is not in retained. Keys are
     * collected first because unregister edits the same list that is being streamed.
     */
    public static void retainSourceTriggers(ServerPlayer serverPlayer, String prefix, Set<String> retained) {
        List<PassiveProc> triggers = triggersByPlayer.get(serverPlayer.m_20148_());
        if (triggers == null) {
            return;
        }
        List<String> removed = triggers.stream()
                .map(PassiveProc::triggerKey)
                .filter(key -> key.startsWith(prefix) && !retained.contains(key))
                .toList();
        removed.forEach(key -> unregister(serverPlayer, key));
    }

    /**
     * Disarms all of the player's toggles and tells the client each one is off. unregister does
     * not touch armed toggles; they are cleared here, by clearPlayerState and by firing.
     */
    public static void clearToggles(ServerPlayer serverPlayer) {
        Map<ResourceLocation, ArmedToggle> toggles =
                armedTogglesByPlayer.remove(serverPlayer.m_20148_());
        if (toggles != null) {
            toggles.keySet().forEach(id -> CoreNetworking.sendToPlayer(
                    new ToggleSpellStateS2C(id, false), serverPlayer));
        }
    }

    /**
     * Removes every proc with this key, along with the state it owns. Shared tracking state is
     * removed only when no remaining proc still names the same state key. Cooldown, polling,
     * per-target and timed stack entries are dropped by key even when the player has no proc list.
     */
    public static void unregister(ServerPlayer serverPlayer, String triggerKey) {
        List<PassiveProc> triggers = triggersByPlayer.get(serverPlayer.m_20148_());
        if (triggers != null) {
            // State keys must be read before removal, because getTrackedStateKeys needs the proc's
            // effect entries.
            Set<String> consecutiveKeys = new HashSet<>();
            Set<String> focusedKeys = new HashSet<>();
            for (PassiveProc trigger : triggers) {
                if (trigger.triggerKey().equals(triggerKey)) {
                    consecutiveKeys.addAll(getTrackedStateKeys(trigger, false));
                    focusedKeys.addAll(getTrackedStateKeys(trigger, true));
                }
            }
            List<PassiveProc> removed = triggers.stream()
                    .filter(trigger -> trigger.triggerKey().equals(triggerKey))
                    .toList();
            triggers.removeIf(trigger -> trigger.triggerKey().equals(triggerKey));
            // Custom cleanup and owned-state removal run after the procs are already off the list,
            // so fires started during cleanup no longer see them.
            removed.forEach(trigger -> {
                removeCustomEffects(serverPlayer, trigger);
                removeOwnedState(serverPlayer, trigger);
            });
            // State keys still used by another remaining trigger are kept.
            for (PassiveProc trigger : triggers) {
                consecutiveKeys.removeAll(getTrackedStateKeys(trigger, false));
                focusedKeys.removeAll(getTrackedStateKeys(trigger, true));
            }
            Map<String, ConsecutiveHitState> consecutive =
                    consecutiveHitsByPlayer.get(serverPlayer.m_20148_());
            if (consecutive != null) {
                consecutiveKeys.forEach(consecutive::remove);
            }
            Map<String, FocusedTargetState> focused =
                    focusedTargetsByPlayer.get(serverPlayer.m_20148_());
            if (focused != null) {
                focusedKeys.forEach(focused::remove);
            }
        }
        Map<String, Integer> pollingTicks = pollingTicksByPlayer.get(serverPlayer.m_20148_());
        if (pollingTicks != null) {
            pollingTicks.remove(triggerKey);
        }
        Map<String, Long> cooldowns = cooldownsByPlayer.get(serverPlayer.m_20148_());
        if (cooldowns != null) {
            cooldowns.remove(triggerKey);
        }
        Map<String, Map<UUID, Long>> perTarget =
                perTargetCooldownsByPlayer.get(serverPlayer.m_20148_());
        if (perTarget != null) {
            perTarget.remove(triggerKey);
        }
        Map<String, Map<MobEffect, TimedStackState>> timed =
                timedStackStateByPlayer.get(serverPlayer.m_20148_());
        if (timed != null) {
            // Timed stack state is keyed by action key, so every action of this trigger is matched
            // by prefix.
            timed.keySet().removeIf(actionKey -> ownsAction(triggerKey, actionKey));
        }
        // Only an emptied list is dropped; a null list means nothing was registered for the
        // player.
        if (triggers != null && triggers.isEmpty()) {
            triggersByPlayer.remove(serverPlayer.m_20148_());
        }
    }

    /**
     * Key of one effect entry: trigger key "x" with index 2 gives "x#action:2". Temp stats,
     * managed effects, decay entries and timed stacks are all keyed this way.
     */
    private static String getActionKey(PassiveProc trigger, int effectIndex) {
        return trigger.triggerKey() + "#action:" + effectIndex;
    }

    /**
     * Matches every action key that getActionKey builds for this trigger key.
     */
    private static boolean ownsAction(String triggerKey, String actionKey) {
        return actionKey.startsWith(triggerKey + "#action:");
    }

    /**
     * Undoes what a trigger left on the player. Its pending temp-stat modifiers are removed now
     * rather than at expiry, effects its actions still own are removed, and its decaying stacks
     * are dropped, with m_21195_ called on each of those effects.
     */
    private static void removeOwnedState(ServerPlayer serverPlayer, PassiveProc trigger) {
        UUID playerUUID = serverPlayer.m_20148_();
        Iterator<TempStatEntry> iterator = pendingTempStats.iterator();
        while (iterator.hasNext()) {
            TempStatEntry entry = iterator.next();
            if (entry.playerUUID().equals(playerUUID)
                    && ownsAction(trigger.triggerKey(), entry.actionKey())) {
                // A modifier whose attribute is no longer registered cannot be removed, but its
                // entry is still dropped.
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(entry.attributeId());
                if (attribute != null) {
                    AttributeModifiers.removeModifier(serverPlayer, attribute, entry.modifierName());
                }
                iterator.remove();
            }
        }
        removeManagedEffects(serverPlayer, trigger.triggerKey());
        Map<MobEffect, StackDecayEntry> decayingStacks =
                decayingStacksByPlayer.get(playerUUID);
        if (decayingStacks != null) {
            List<MobEffect> removedEffects = decayingStacks.entrySet().stream()
                    .filter(entry -> ownsAction(trigger.triggerKey(), entry.getValue().actionKey()))
                    .map(Map.Entry::getKey)
                    .toList();
            removedEffects.forEach(decayingStacks::remove);
            removedEffects.forEach(serverPlayer::m_21195_);
        }
    }

    /**
     * Collects the state keys a trigger uses, either for focused-target actions or for
     * consecutive-hit tracking. The defaults differ: focused actions share "default", while
     * consecutive tracking falls back to the action key, which is unique to this trigger.
     */
    private static Set<String> getTrackedStateKeys(PassiveProc trigger, boolean focused) {
        Set<String> stateKeys = new HashSet<>();
        for (int effectIndex = 0; effectIndex < trigger.triggerEffects().size(); effectIndex++) {
            Map<String, Object> effectData = trigger.triggerEffects().get(effectIndex);
            String effectType = JsonValues.getString(effectData, "type", "");
            if (focused ? Set.of(
                            "track_focused_target",
                            "focused_target_damage",
                            "reset_focused_target")
                    .contains(effectType)
                    : effectType.equals("track_consecutive_hits")) {
                stateKeys.add(JsonValues.getString(
                        effectData,
                        "state_key",
                        focused ? "default" : getActionKey(trigger, effectIndex)));
            }
        }
        return stateKeys;
    }

    /**
     * An empty retain set keeps nothing, so every trigger whose key begins with the prefix is
     * removed.
     */
    public static void unregisterByPrefix(ServerPlayer serverPlayer, String triggerKeyPrefix) {
        retainSourceTriggers(serverPlayer, triggerKeyPrefix, Set.of());
    }

    /**
     * Full reset that also tells the client its toggles are off.
     */
    public static void clearForPlayer(ServerPlayer serverPlayer) {
        clearPlayerState(serverPlayer, true);
    }

    /**
     * Drops all per-player state. Custom cleanup and owned-state removal run first, while the
     * procs and their managed-effect records still exist. With syncToggleState false no toggle
     * packets are sent; onPlayerLeave and clearAllRuntimeState use that mode.
     */
    private static void clearPlayerState(ServerPlayer serverPlayer, boolean syncToggleState) {
        UUID playerUUID = serverPlayer.m_20148_();
        List<PassiveProc> removed = triggersByPlayer.remove(playerUUID);
        if (removed != null) {
            removed.forEach(trigger -> {
                removeCustomEffects(serverPlayer, trigger);
                removeOwnedState(serverPlayer, trigger);
            });
        }
        pollingTicksByPlayer.remove(playerUUID);
        Map<ResourceLocation, ArmedToggle> armedToggles =
                armedTogglesByPlayer.remove(playerUUID);
        if (syncToggleState && armedToggles != null) {
            for (ResourceLocation spellId : armedToggles.keySet()) {
                CoreNetworking.sendToPlayer(
                        new ToggleSpellStateS2C(spellId, false), serverPlayer);
            }
        }
        cooldownsByPlayer.remove(playerUUID);
        lastCombatTimeByPlayer.remove(playerUUID);
        wasSprintingByPlayer.remove(playerUUID);
        perTargetCooldownsByPlayer.remove(playerUUID);
        timedStackStateByPlayer.remove(playerUUID);
        decayingStacksByPlayer.remove(playerUUID);
        managedEffectsByPlayer.remove(playerUUID);
        lastTriggerTypeFireTimeByPlayer.remove(playerUUID);
        naturalTempoHitTickByPlayer.remove(playerUUID);
        consecutiveHitsByPlayer.remove(playerUUID);
        focusedTargetsByPlayer.remove(playerUUID);
        // Every temp stat of this player is removed here, including any entry not tied to a
        // currently listed proc.
        Iterator<TempStatEntry> iterator = pendingTempStats.iterator();
        while (iterator.hasNext()) {
            TempStatEntry entry = iterator.next();
            if (!entry.playerUUID().equals(playerUUID)) {
                continue;
            }
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(entry.attributeId());
            if (attribute != null) {
                AttributeModifiers.removeModifier(serverPlayer, attribute, entry.modifierName());
            }
            iterator.remove();
        }
    }

    /**
     * Registers an action with no validation and no cleanup.
     */
    public static void registerEffectHandler(String typeName, EffectHandler effectHandler) {
        registerEffectHandler(typeName, effectHandler, data -> {});
    }

    /**
     * Adds a data validator; reference validation and cleanup do nothing.
     */
    public static void registerEffectHandler(
            String typeName, EffectHandler effectHandler, Consumer<Map<String, Object>> validator) {
        registerEffectHandler(
                typeName, effectHandler, validator, (data, lookup) -> {}, context -> {});
    }

    /**
     * Registers or replaces a custom action type. Arguments are null-checked before anything is
     * removed, so a failed call leaves a previous handler in place. After that, the old handler's
     * cleanup runs on online players' triggers before the replacement is stored.
     */
    public static void registerEffectHandler(String typeName, EffectHandler effectHandler,
            Consumer<Map<String, Object>> validator,
            BiConsumer<Map<String, Object>, Function<ResourceLocation, SpellManager.SpellDefinition>>
                    referenceValidator,
            Consumer<EffectContext> removalHandler) {
        JsonValues.validateName(typeName);
        // Names that match a built-in switch case in applyTriggerActions never reach the custom
        // default branch, so registration refuses built-in names.
        if (PassiveDefinitions.isBuiltInTriggerEffect(typeName)) {
            throw new IllegalArgumentException("Cannot replace built-in passive effect " + typeName);
        }
        CustomEffect replacement = new CustomEffect(
                Objects.requireNonNull(effectHandler),
                Objects.requireNonNull(validator),
                Objects.requireNonNull(referenceValidator),
                Objects.requireNonNull(removalHandler));
        removeRegisteredCustomEffects(typeName);
        customEffects.put(typeName, replacement);
    }

    /**
     * Runs the handler's cleanup for online players before removing it, while the handler can
     * still undo what it left behind.
     */
    public static void unregisterEffectHandler(String typeName) {
        removeRegisteredCustomEffects(typeName);
        customEffects.remove(typeName);
    }

    /**
     * Null-tolerant lookup.
     */
    public static boolean hasCustomEffectHandler(String typeName) {
        return typeName != null && customEffects.containsKey(typeName);
    }

    /**
     * Runs the type's validator; types with no custom handler are not checked here.
     */
    static void validateCustomEffect(String type, Map<String, Object> data) {
        CustomEffect customEffect = customEffects.get(type);
        if (customEffect != null) {
            customEffect.validator().accept(data);
        }
    }

    /**
     * Runs the type's spell-reference validator with the given lookup; unknown types are not
     * checked here.
     */
    static void validateCustomEffectReferences(String type, Map<String, Object> data,
            Function<ResourceLocation, SpellManager.SpellDefinition> lookup) {
        CustomEffect customEffect = customEffects.get(type);
        if (customEffect != null) {
            customEffect.referenceValidator().accept(data, lookup);
        }
    }

    /**
     * Runs the named type's cleanup on every online player's triggers. A running server is needed
     * to find the players; with no server, or when the type is not registered, nothing runs.
     */
    private static void removeRegisteredCustomEffects(String type) {
        if (!customEffects.containsKey(type) || ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }
        for (ServerPlayer serverPlayer : ServerLifecycleHooks.getCurrentServer()
                .m_6846_().m_11314_()) {
            for (PassiveProc trigger : getTriggers(serverPlayer)) {
                removeCustomEffects(serverPlayer, trigger, type);
            }
        }
    }

    private static void removeCustomEffects(ServerPlayer serverPlayer, PassiveProc trigger) {
        removeCustomEffects(serverPlayer, trigger, null);
    }

    /**
     * Calls the removal handler of each custom-typed effect entry, optionally limited to
     * requiredType. A failing handler is logged, and the remaining entries still get their
     * cleanup.
     */
    private static void removeCustomEffects(
            ServerPlayer serverPlayer, PassiveProc trigger, @Nullable String requiredType) {
        for (int index = 0; index < trigger.triggerEffects().size(); index++) {
            Map<String, Object> data = trigger.triggerEffects().get(index);
            String type = JsonValues.getString(data, "type", "");
            if (requiredType != null && !requiredType.equals(type)) {
                continue;
            }
            CustomEffect effect = customEffects.get(type);
            if (effect != null) {
                try {
                    effect.removalHandler().accept(new EffectContext(
                            serverPlayer, trigger.triggerKey(), trigger.triggerType(),
                            trigger.cooldownTicks(), trigger.rank(), trigger.conditionData(),
                            data, index, serverPlayer.m_9236_().m_46467_(), 0F, null));
                } catch (RuntimeException exception) {
                    LOGGER.error("[TurtleCore] Custom passive cleanup failed: {} / {}",
                            trigger.triggerKey(), type, exception);
                }
            }
        }
    }

    /**
     * Sums critical_chance_modifier amounts from ON_CRITICAL_ROLL procs whose conditions match and
     * whose school equals the given one, case-insensitively, with "physical" as the default
     * school. No cooldown is checked or set, while per-entry rank limits and chance are applied
     * through acceptsAction. The type is recorded as fired even when no proc contributed, but not
     * when the player has no procs at all.
     */
    public static double getCriticalChanceBonus(
            ServerPlayer serverPlayer, @Nullable LivingEntity targetEntity, CombatHandler.School school) {
        List<PassiveProc> triggers = getTriggers(serverPlayer);
        if (triggers.isEmpty()) {
            return 0.0;
        }
        double bonus = 0.0;
        for (PassiveProc trigger : triggers) {
            if (trigger.triggerType() != TriggerType.ON_CRITICAL_ROLL
                    || !matchesTriggerConditions(
                            trigger, serverPlayer, serverPlayer.m_9236_().m_46467_(),
                            0F, targetEntity)) {
                continue;
            }
            for (Map<String, Object> effectData : trigger.triggerEffects()) {
                if (!acceptsAction(serverPlayer, trigger.rank(), effectData)) {
                    continue;
                }
                if (!"critical_chance_modifier".equalsIgnoreCase(
                        JsonValues.getString(effectData, "type", ""))
                        || !school.name().equalsIgnoreCase(
                        JsonValues.getString(effectData, "school", "physical"))) {
                    continue;
                }
                bonus += JsonValues.getRankValue(
                        effectData, trigger.rank(), "amount", "amount_per_rank", 0.0);
            }
        }
        recordTrigger(serverPlayer, TriggerType.ON_CRITICAL_ROLL,
                serverPlayer.m_9236_().m_46467_());
        return bonus;
    }

    /**
     * Scales an effect's stack count by the product of matching effect_stack_multiplier entries,
     * each optionally limited to one effect id. The result is rounded and clamped to 0..256. For
     * example, 3 base stacks with a multiplier of 1.5 give 4.5, which rounds to 5; multipliers 1.5
     * and 0.5 together give 2.25, which rounds to 2.
     */
    public static int modifyEffectApplicationStacks(ServerPlayer serverPlayer, ResourceLocation effectId,
            LivingEntity targetEntity, int baseStacks) {
        List<PassiveProc> triggers = getTriggers(serverPlayer);
        // Non-positive input returns 0 without recording the trigger type.
        if (triggers.isEmpty() || baseStacks <= 0) {
            return Math.max(0, baseStacks);
        }
        double multiplier = 1.0;
        for (PassiveProc trigger : triggers) {
            if (trigger.triggerType() != TriggerType.ON_EFFECT_APPLICATION
                    || !matchesTriggerConditions(
                            trigger, serverPlayer, serverPlayer.m_9236_().m_46467_(),
                            0F, targetEntity)) {
                continue;
            }
            for (Map<String, Object> effectData : trigger.triggerEffects()) {
                if (!acceptsAction(serverPlayer, trigger.rank(), effectData)
                        || !"effect_stack_multiplier".equalsIgnoreCase(
                                JsonValues.getString(effectData, "type", ""))) {
                    continue;
                }
                String configuredEffect = JsonValues.getString(effectData, "effect", null);
                if (configuredEffect != null && !effectId.toString().equals(configuredEffect)) {
                    continue;
                }
                multiplier *= JsonValues.getRankValue(
                        effectData, trigger.rank(), "multiplier", "multiplier_per_rank", 1.0);
            }
        }
        recordTrigger(serverPlayer, TriggerType.ON_EFFECT_APPLICATION,
                serverPlayer.m_9236_().m_46467_());
        return (int) Math.max(0L, Math.min(256L,
                Math.round((double) baseStacks * multiplier)));
    }

    /**
     * Makes event the current damage event for actions and conditions on this thread. Each push
     * must be matched by popDamageEvent, or later fires on this thread keep seeing a stale event.
     */
    public static void pushDamageEvent(LivingHurtEvent event) {
        damageEventStack.get().add(event);
        currentDamageEvent.set(event);
    }

    /**
     * Restores the enclosing event as current. When the stack empties, the thread-locals are
     * removed rather than left holding an empty list.
     */
    public static void popDamageEvent() {
        List<LivingHurtEvent> stack = damageEventStack.get();
        if (!stack.isEmpty()) {
            stack.remove(stack.size() - 1);
        }
        if (stack.isEmpty()) {
            damageEventStack.remove();
            currentDamageEvent.remove();
        } else {
            currentDamageEvent.set(stack.get(stack.size() - 1));
        }
    }

    /**
     * Fires ON_RESOURCE_COST with the transaction pushed as context, so resource conditions and
     * resource_cost_modifier can see it; the cost event is kept so modifyResourceCost can change
     * its amount. The pop sits in finally so a throwing action cannot leave the context behind.
     */
    public static void fireResourceCost(ResourceCostEvent event) {
        pushResourceContext(new ResourceTriggerContext(
                event.getResourceId(), event.getContext(), event));
        try {
            fireTrigger(TriggerType.ON_RESOURCE_COST, event.getPlayer(),
                    event.getPlayer().m_9236_().m_46467_(),
                    (float) event.getAmount(), null);
        } finally {
            popResourceContext();
        }
    }

    /**
     * Same pattern for spent resources. No cost event is attached, so cost modifiers do nothing
     * during this fire.
     */
    public static void fireResourceSpent(ResourceSpentEvent event) {
        pushResourceContext(new ResourceTriggerContext(
                event.getResourceId(), event.getContext(), null));
        try {
            fireTrigger(TriggerType.ON_RESOURCE_SPENT, event.getPlayer(),
                    event.getPlayer().m_9236_().m_46467_(),
                    (float) event.getAmount(), null);
        } finally {
            popResourceContext();
        }
    }

    public static void fireResourceGained(ResourceGainedEvent event) {
        pushResourceContext(new ResourceTriggerContext(
                event.getResourceId(), event.getContext(), null));
        try {
            fireTrigger(TriggerType.ON_RESOURCE_GAINED, event.getPlayer(),
                    event.getPlayer().m_9236_().m_46467_(),
                    (float) event.getAmount(), null);
        } finally {
            popResourceContext();
        }
    }

    /**
     * Uses the signed delta as the trigger amount, so min_amount and the resource_amount
     * conditions compare against the change, which can be negative.
     */
    public static void fireResourceChanged(ResourceChangedEvent event) {
        pushResourceContext(new ResourceTriggerContext(
                event.getResourceId(), event.getContext(), null));
        try {
            fireTrigger(TriggerType.ON_RESOURCE_CHANGED, event.getPlayer(),
                    event.getPlayer().m_9236_().m_46467_(),
                    (float) event.getDelta(), null);
        } finally {
            popResourceContext();
        }
    }

    /**
     * Contexts nest like the damage stack; the top entry is the current transaction.
     */
    private static void pushResourceContext(ResourceTriggerContext resourceTriggerContext) {
        resourceTriggerStack.get().add(resourceTriggerContext);
    }

    private static void popResourceContext() {
        List<ResourceTriggerContext> stack = resourceTriggerStack.get();
        if (!stack.isEmpty()) {
            stack.remove(stack.size() - 1);
        }
        if (stack.isEmpty()) {
            resourceTriggerStack.remove();
        }
    }

    /**
     * Null when no resource fire is in progress on this thread; resource conditions fail in that
     * case.
     */
    @Nullable
    private static ResourceTriggerContext getResourceContext() {
        List<ResourceTriggerContext> stack = resourceTriggerStack.get();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Lets passives veto or alter a mob effect about to be added to a player. ON_EFFECT_ADDED
     * fires with the instance's m_19557_ value as amount and the player as context entity, and the
     * result is false once a cancel_added_effect action has run. Non-players pass without a fire.
     * The previous application is restored afterwards, so nested additions during the fire each
     * see their own instance.
     */
    public static boolean canApplyEffect(LivingEntity livingEntity, MobEffectInstance mobEffectInstance) {
        if (livingEntity instanceof ServerPlayer serverPlayer) {
            EffectApplication previousApplication = currentEffectApplication.get();
            EffectApplication application = new EffectApplication(mobEffectInstance);
            currentEffectApplication.set(application);
            try {
                fireTrigger(TriggerType.ON_EFFECT_ADDED, serverPlayer,
                        serverPlayer.m_9236_().m_46467_(),
                        mobEffectInstance.m_19557_(), serverPlayer);
                return !application.cancelled;
            } finally {
                if (previousApplication == null) {
                    currentEffectApplication.remove();
                } else {
                    currentEffectApplication.set(previousApplication);
                }
            }
        }
        return true;
    }
    /**
     * Arms a spell whose spec has a toggleCondition. Re-arming the same spell replaces the entry
     * and its armed tick, and definitions without a toggle condition are ignored.
     */
    public static void armToggle(ServerPlayer serverPlayer, SpellManager.SpellDefinition spellDefinition) {
        if (spellDefinition == null
                || spellDefinition.spellSpec() == null
                || spellDefinition.spellSpec().toggleCondition() == null) {
            return;
        }

        UUID playerUUID = serverPlayer.m_20148_();
        Map<ResourceLocation, ArmedToggle> toggleMap =
                armedTogglesByPlayer.computeIfAbsent(playerUUID, key-> new HashMap<>());

        toggleMap.put(
                spellDefinition.spellId(),
                new ArmedToggle(spellDefinition, serverPlayer.m_9236_().m_46467_())
        );
    }

    /**
     * Removes one toggle and drops the player's map once it is empty. The client is not notified
     * here; fireToggle sends that packet itself.
     */
    public static void disarmToggle(UUID playerUUID, ResourceLocation spellId) {
        Map<ResourceLocation, ArmedToggle> toggleMap = armedTogglesByPlayer.get(playerUUID);
        if (toggleMap == null) {
            return;
        }

        toggleMap.remove(spellId);
        if (toggleMap.isEmpty()) {
            armedTogglesByPlayer.remove(playerUUID);
        }
    }
    public static boolean isToggleArmed(UUID playerUUID, ResourceLocation spellId) {
        Map<ResourceLocation, ArmedToggle> toggleMap = armedTogglesByPlayer.get(playerUUID);
        return toggleMap != null && toggleMap.containsKey(spellId);
    }
    /**
     * Returns a copy so fire loops can disarm toggles while iterating.
     */
    public static List<ArmedToggle> getArmedToggles(UUID playerUUID) {
        Map<ResourceLocation, ArmedToggle> toggleMap = armedTogglesByPlayer.get(playerUUID);
        if (toggleMap == null || toggleMap.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(toggleMap.values());
    }

    /**
     * Silent cleanup for a departing player: no toggle packets are sent, then PassiveEffects
     * forgets the player.
     */
    public static void onPlayerLeave(ServerPlayer serverPlayer) {
        clearPlayerState(serverPlayer, false);
        PassiveEffects.forgetPlayer(serverPlayer);
    }

    /**
     * Resets everything. Per-player cleanup runs first for online players so their modifiers and
     * owned effects are removed, then every map is cleared, which also covers leftovers from
     * offline players. The ThreadLocal removals affect only the calling thread.
     */
    public static void clearAllRuntimeState() {
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            for (ServerPlayer serverPlayer : ServerLifecycleHooks.getCurrentServer()
                    .m_6846_().m_11314_()) {
                clearPlayerState(serverPlayer, false);
            }
        }
        pollingTicksByPlayer.clear();
        PassiveEffects.clearApplied();
        PARSED_IDS.clear();
        triggersByPlayer.clear();
        armedTogglesByPlayer.clear();
        cooldownsByPlayer.clear();
        pendingTempStats.clear();
        lastCombatTimeByPlayer.clear();
        wasSprintingByPlayer.clear();
        perTargetCooldownsByPlayer.clear();
        timedStackStateByPlayer.clear();
        decayingStacksByPlayer.clear();
        lastTriggerTypeFireTimeByPlayer.clear();
        managedEffectsByPlayer.clear();
        naturalTempoHitTickByPlayer.clear();
        consecutiveHitsByPlayer.clear();
        focusedTargetsByPlayer.clear();
        currentSpellTrigger.remove();
        currentTriggerAmount.remove();
        currentDamageEvent.remove();
        damageEventStack.remove();
        resourceTriggerStack.remove();
        currentEffectApplication.remove();
        pendingEffectRemovals.remove();
        triggerEvaluationDepth.remove();
        inFlightTriggers.remove();
    }

    /**
     * True while gameTime is within COMBAT_TIMEOUT_TICKS after the last combat event, inclusive. A
     * combat event at 1000 keeps this true through 1100 and false from 1101 on. A gameTime earlier
     * than the recorded tick returns false.
     */
    public static boolean isInCombat(UUID playerUUID, long gameTime) {
        Long lastCombatTick = lastCombatTimeByPlayer.get(playerUUID);
        return lastCombatTick != null
                && gameTime >= lastCombatTick
                && gameTime - lastCombatTick <= COMBAT_TIMEOUT_TICKS;
    }

    /**
     * Sums draw_speed_modifier values from ON_BOW_DRAW_START procs whose conditions match, reading
     * speed_amounts at the proc's rank. This is a query only: no cooldown is used and no fire is
     * recorded.
     */
    public static float getBowDrawSpeedPercent(ServerPlayer serverPlayer) {
        List<PassiveProc> triggers = getTriggers(serverPlayer);
        if (triggers.isEmpty()) {
            return 0.0f;
        }
        float totalPercent = 0.0f;
        for (PassiveProc trigger : triggers) {
            if (trigger.triggerType() != TriggerType.ON_BOW_DRAW_START) {
                continue;
            }

            if (!matchesTriggerConditions(trigger,
                    serverPlayer,
                    serverPlayer.m_9236_().m_46467_(),
                    0.0f,
                    null)) {
                continue;
            }
            for (Map<String, Object> effectData : trigger.triggerEffects()) {
                if (!acceptsAction(serverPlayer, trigger.rank(), effectData)) {
                    continue;
                }

                Object typeObject = effectData.get("type");
                String typeString = typeObject instanceof String
                        ? (String) typeObject : "";

                if (!"draw_speed_modifier".equalsIgnoreCase(typeString)) {
                    continue;
                }
                totalPercent += (float) JsonValues.getRankDouble(
                        effectData, "speed_amounts", trigger.rank(), 0.0);
            }
        }
        return totalPercent;
    }

    public static void fireTrigger(TriggerType triggerType, ServerPlayer serverPlayer,
                                   long gameTime, float triggerAmount) {
        fireTrigger(triggerType, serverPlayer, gameTime, triggerAmount, null);
    }

    /**
     * True only when the type's last recorded fire time equals this exact tick. A player with no
     * record compares against Long.MIN_VALUE, which gives false for real game times.
     */
    public static boolean wasTriggerFiredAt(ServerPlayer serverPlayer, TriggerType triggerType,
                                            long gameTime) {
        return lastTriggerTypeFireTimeByPlayer
                .getOrDefault(serverPlayer.m_20148_(), Map.of())
                .getOrDefault(triggerType, Long.MIN_VALUE) == gameTime;
    }

    /**
     * Records or clears the in-tempo marker. trackConsecutiveHits reads it through
     * isNaturalTempoHitAt for the same tick.
     */
    public static void recordNaturalTempoHit(
            ServerPlayer serverPlayer, long gameTime, boolean inTempo) {
        if (inTempo) {
            naturalTempoHitTickByPlayer.put(serverPlayer.m_20148_(), gameTime);
        } else {
            naturalTempoHitTickByPlayer.remove(serverPlayer.m_20148_());
        }
    }

    public static boolean isNaturalTempoHitAt(ServerPlayer serverPlayer, long gameTime) {
        return naturalTempoHitTickByPlayer.getOrDefault(
                serverPlayer.m_20148_(), Long.MIN_VALUE) == gameTime;
    }

    /**
     * Fires triggerType but runs only effect entries of effectTypeName, stopping at the first proc
     * that applies one, and returns whether any did. Unlike fireTrigger, armed toggles are not
     * checked. Past the depth limit it returns false without recording the type.
     */
    public static boolean fireCustomTriggerEffect(TriggerType triggerType, ServerPlayer serverPlayer,
                                                  long gameTime, float triggerAmount, @Nullable LivingEntity contextEntity,
                                                  String effectTypeName) {
        if (triggerEvaluationDepth.get() >= MAX_TRIGGER_EVALUATION_DEPTH) {
            return false;
        }
        Float previousAmount = currentTriggerAmount.get();
        currentTriggerAmount.set(triggerAmount);
        beginTriggerEvaluation();
        try {
            recordTrigger(serverPlayer, triggerType, gameTime);
            // Stops at the first trigger that applies the requested effect type.
            for (PassiveProc trigger : getTriggers(serverPlayer)) {
                if (trigger.triggerType() == triggerType) {
                    if (tryApplyTrigger(serverPlayer, trigger, gameTime, triggerAmount,
                            contextEntity, effectTypeName)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            try {
                endTriggerEvaluation();
            } finally {
                if (previousAmount == null) {
                    currentTriggerAmount.remove();
                } else {
                    currentTriggerAmount.set(previousAmount);
                }
            }
        }
    }

    /**
     * Main entry point. Records the type, runs every matching proc in list order through
     * tryApplyTrigger, then fires each armed toggle whose toggleCondition names this type.
     */
    public static void fireTrigger(TriggerType triggerType, ServerPlayer serverPlayer,
                                   long gameTime, float triggerAmount, @Nullable LivingEntity contextEntity) {
        // Past the depth limit the fire is dropped silently, which bounds chains where actions
        // fire further triggers.
        if (triggerEvaluationDepth.get() >= MAX_TRIGGER_EVALUATION_DEPTH) {
            return;
        }
        // The previous amount is restored in finally, so a nested fire started by an action does
        // not replace the amount seen by the rest of the outer fire.
        Float previousAmount = currentTriggerAmount.get();
        currentTriggerAmount.set(triggerAmount);
        beginTriggerEvaluation();
        try {
            // Recorded before evaluation, so a proc that lists this same type in
            // required_previous_triggers sees it as fired now.
            recordTrigger(serverPlayer, triggerType, gameTime);
            // getTriggers returns a copy, so actions that register or unregister procs during the
            // loop do not disturb it; procs removed mid-loop are still visited.
            for (PassiveProc trigger : getTriggers(serverPlayer)) {
                if (trigger.triggerType() == triggerType) {
                    tryApplyTrigger(serverPlayer, trigger, gameTime, triggerAmount, contextEntity, null);

                }
            }
            // Toggles fire with no cooldown or condition check here. fireToggle disarms each one,
            // so a toggle fires at most once per arming.
            for (ArmedToggle armedToggle : getArmedToggles(serverPlayer.m_20148_())) {
                if (TriggerType.fromString(armedToggle.spellDefinition().spellSpec().toggleCondition()) == triggerType) {
                    fireToggle(serverPlayer, armedToggle, contextEntity);
                }
            }
        } finally {
            // The nested finally blocks restore the trigger amount even if endTriggerEvaluation
            // throws while applying deferred removals.
            try {
                endTriggerEvaluation();
            } finally {
                if (previousAmount == null) {
                    currentTriggerAmount.remove();
                } else {
                    currentTriggerAmount.set(previousAmount);
                }
            }
        }
    }

    /**
     * Immutable snapshot of the player's procs; an empty list for players with none.
     */
    private static List<PassiveProc> getTriggers(ServerPlayer serverPlayer) {
        return List.copyOf(triggersByPlayer.getOrDefault(serverPlayer.m_20148_(), List.of()));
    }

    private static void recordTrigger(ServerPlayer serverPlayer, TriggerType triggerType, long gameTime) {
        lastTriggerTypeFireTimeByPlayer
                .computeIfAbsent(serverPlayer.m_20148_(), playerUUID -> new HashMap<>())
                .put(triggerType, gameTime);
    }

    /**
     * Gate and apply for one proc. The cooldown check uses the per-target map when
     * per_target_cooldown is true and a context entity exists, otherwise the trigger's own entry.
     * With an effective cooldown of 40 and a last fire at 100, a fire at 130 is rejected and one
     * at 140 passes. The cooldown is stamped only when at least one action applied, so failed or
     * chance-skipped attempts do not start it.
     */
    private static boolean tryApplyTrigger(ServerPlayer serverPlayer, PassiveProc trigger,
                                           long gameTime, float triggerAmount,
                                           @Nullable LivingEntity contextEntity,
                                           @Nullable String effectType) {
        Map<String, Long> cooldowns = cooldownsByPlayer.computeIfAbsent(
                serverPlayer.m_20148_(), playerUUID -> new HashMap<>());
        boolean perTarget = Boolean.TRUE.equals(trigger.conditionData().get("per_target_cooldown"))
                && contextEntity != null;
        Map<UUID, Long> targetCooldowns = perTarget
                ? perTargetCooldownsByPlayer.computeIfAbsent(
                serverPlayer.m_20148_(), playerUUID -> new HashMap<>())
                .computeIfAbsent(trigger.triggerKey(), triggerKey -> new HashMap<>())
                : null;
        Long lastFired = perTarget
                ? targetCooldowns.get(contextEntity.m_20148_())
                : cooldowns.get(trigger.triggerKey());
        // In per-target mode the trigger-wide timestamp is not consulted here, although a success
        // still writes both timestamps.
        if (lastFired != null && gameTime - lastFired < getEffectiveCooldown(trigger)) {
            return false;
        }
        // Cooldown is checked before conditions, so a proc on cooldown does not roll its chance
        // condition.
        if (!matchesTriggerConditions(trigger, serverPlayer, gameTime, triggerAmount, contextEntity)) {
            return false;
        }
        boolean applied = applyEffects(serverPlayer, trigger, gameTime, triggerAmount, contextEntity, effectType);
        if (applied) {
            cooldowns.put(trigger.triggerKey(), gameTime);
            if (perTarget) {
                targetCooldowns.put(contextEntity.m_20148_(), gameTime);
            }
        }
        return applied;
    }

    /**
     * Fires with spellId as the current spell for the "spell" condition. A null spellId hides any
     * outer spell for the duration of the fire, and the outer value is restored afterwards.
     */
    public static void fireSpellTrigger(TriggerType triggerType, ServerPlayer serverPlayer,
                                        long gameTime, float triggerAmount, @Nullable LivingEntity contextEntity, @Nullable ResourceLocation spellId) {
        ResourceLocation previous = currentSpellTrigger.get();
        if (spellId != null) {
            currentSpellTrigger.set(spellId);
        } else {
            currentSpellTrigger.remove();
        }
        try {
            fireTrigger(triggerType, serverPlayer, gameTime, triggerAmount, contextEntity);
        } finally {
            if (previous != null) {
                currentSpellTrigger.set(previous);
            } else {
                currentSpellTrigger.remove();
            }
        }
    }

    /**
     * ON_CAST uses the resource spent as the trigger amount.
     */
    public static void notifyCast(ServerPlayer serverPlayer, ResourceLocation spellId,
                                  long gameTime, float resourceSpent) {
        fireSpellTrigger(TriggerType.ON_CAST, serverPlayer, gameTime, resourceSpent, null, spellId);
    }

    /**
     * Gives ON_WOULD_DIE procs and toggles a chance to save the player. Returns true only when
     * something applied and m_21223_ on the player is above zero afterwards, so a proc that
     * applies without changing that value does not report a save. Any matching toggle counts as
     * applied once it is fired.
     */
    public static boolean fireWouldDie(ServerPlayer serverPlayer, long gameTime) {
        if (triggerEvaluationDepth.get() >= MAX_TRIGGER_EVALUATION_DEPTH) {
            return false;
        }
        Float previousAmount = currentTriggerAmount.get();
        currentTriggerAmount.set(0F);
        beginTriggerEvaluation();
        try {
            recordTrigger(serverPlayer, TriggerType.ON_WOULD_DIE, gameTime);
            boolean applied = false;
            for (PassiveProc trigger : getTriggers(serverPlayer)) {
                if (trigger.triggerType() == TriggerType.ON_WOULD_DIE) {
                    applied |= tryApplyTrigger(serverPlayer, trigger, gameTime, 0F, null, null);
                }
            }
            for (ArmedToggle armedToggle : getArmedToggles(serverPlayer.m_20148_())) {
                if (TriggerType.fromString(
                        armedToggle.spellDefinition().spellSpec().toggleCondition())
                        == TriggerType.ON_WOULD_DIE) {
                    fireToggle(serverPlayer, armedToggle, null);
                    applied = true;
                }
            }
            return applied && serverPlayer.m_21223_() > 0.0F;
        } finally {
            try {
                endTriggerEvaluation();
            } finally {
                if (previousAmount == null) {
                    currentTriggerAmount.remove();
                } else {
                    currentTriggerAmount.set(previousAmount);
                }
            }
        }
    }

    /**
     * Stamps the combat time and fires ON_COMBAT_ENTER procs when the gap since the previous
     * combat event reaches their combat_reset_ticks (100 by default), or when there was no
     * previous event. With events at 1000 and 1080, a proc with combat_reset_ticks 60 fires again
     * at 1080 while a default one does not. Toggles use the fixed COMBAT_TIMEOUT_TICKS gap.
     */
    public static void notifyCombatEvent(ServerPlayer serverPlayer, long gameTime) {
        UUID playerUUID = serverPlayer.m_20148_();
        // put returns the previous stamp; that earlier value, not the new one, is what the gap
        // checks below compare against.
        Long lastCombatTick = lastCombatTimeByPlayer.put(playerUUID, gameTime);

        for (PassiveProc trigger : getTriggers(serverPlayer)) {
            long resetTicks = JsonValues.getInteger(
                    trigger.conditionData(), "combat_reset_ticks", (int) COMBAT_TIMEOUT_TICKS);
            if (trigger.triggerType() == TriggerType.ON_COMBAT_ENTER
                    && (lastCombatTick == null || gameTime - lastCombatTick >= resetTicks)) {
                // The type is recorded only when a proc qualifies, unlike fireTrigger, which
                // records unconditionally.
                recordTrigger(serverPlayer, TriggerType.ON_COMBAT_ENTER, gameTime);
                tryApplyTrigger(serverPlayer, trigger, gameTime, 0F, null, null);
            }
        }

        if (lastCombatTick == null || gameTime - lastCombatTick >= COMBAT_TIMEOUT_TICKS) {
            for (ArmedToggle armedToggle : getArmedToggles(playerUUID)) {
                if (TriggerType.fromString(
                        armedToggle.spellDefinition().spellSpec().toggleCondition())
                        == TriggerType.ON_COMBAT_ENTER) {
                    fireToggle(serverPlayer, armedToggle, null);
                }
            }
        }
    }

    /**
     * Per-tick driver. It expires temp stats, advances stack decay and prunes per-target
     * cooldowns, then evaluates polling procs and tick-based toggles for every player in the
     * server's list.
     */
    public static void tick(ServerLevel serverLevel) {
        // Returns for every level except the one m_7654_().m_129783_() gives, so the server-wide
        // work below is not repeated for other levels.
        if (serverLevel != serverLevel.m_7654_().m_129783_()) {
            return;
        }
        long gameTime = serverLevel.m_46467_();
        expireTempStats(serverLevel, gameTime);
        tickDecayingStacks(serverLevel, gameTime);
        pruneTargetCooldowns(gameTime);

        for (ServerPlayer serverPlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
            UUID playerUUID = serverPlayer.m_20148_();

            // Sprint state is stored before the m_6084_ check, so the edge detection is current
            // when the player resumes.
            boolean isSprinting = serverPlayer.m_20142_();
            boolean wasSprinting = wasSprintingByPlayer.getOrDefault(playerUUID, false);
            wasSprintingByPlayer.put(playerUUID, isSprinting);

            boolean justStartedSprinting = isSprinting && !wasSprinting;

            // While m_6084_ is false the polling counters are dropped, so interval triggers
            // restart their count afterwards.
            if (!serverPlayer.m_6084_()) {
                pollingTicksByPlayer.remove(playerUUID);
                continue;
            }
            for (PassiveProc trigger : getTriggers(serverPlayer)) {
                // Trigger types with no case in canFireOnTick get false here, so event-driven
                // procs are skipped and their counter key is removed.
                boolean ready = canFireOnTick(serverPlayer, trigger.triggerType(),
                        trigger.conditionData(), trigger.rank(), gameTime, justStartedSprinting);
                // Interval mode counts ready ticks against the cooldown. It applies to
                // ON_COMBAT_TICK always, and to other polling types only when interval_ticks is
                // present. Other polling procs attempt on every ready tick and rely on the
                // cooldown in tryApplyTrigger.
                boolean interval = trigger.triggerType() == TriggerType.ON_COMBAT_TICK
                        || (trigger.triggerType().isPolling()
                        && trigger.conditionData().containsKey("interval_ticks"));
                Map<String, Integer> elapsed = pollingTicksByPlayer.computeIfAbsent(
                        playerUUID, ignored -> new HashMap<>());
                // For interval procs, the structured conditions are pre-checked without chance and
                // not_triggered_within_ticks, so only lasting conditions break a streak. The full
                // check still runs inside tryApplyTrigger.
                if (!ready || (interval && !checkStructuredConditions(
                        serverPlayer, trigger.rank(), trigger.conditionData(), null, false))) {
                    elapsed.remove(trigger.triggerKey());
                    continue;
                }
                if (interval) {
                    // With an effective cooldown of 20, a proc ready every tick reaches 20 on its
                    // twentieth tick and attempts. Success resets the count to 0; failure leaves
                    // it at or above 20, so it retries on the next tick. The 12000 cap stops the
                    // count growing while failures continue.
                    int ticks = Math.min(12_000,
                            elapsed.getOrDefault(trigger.triggerKey(), 0) + 1);
                    elapsed.put(trigger.triggerKey(), ticks);
                    if (ticks < getEffectiveCooldown(trigger)) {
                        continue;
                    }
                }
                // Recorded on every attempt, even when cooldown or conditions then reject it.
                recordTrigger(serverPlayer, trigger.triggerType(), gameTime);
                if (tryApplyTrigger(serverPlayer, trigger, gameTime, 0F, null, null) && interval) {
                    elapsed.put(trigger.triggerKey(), 0);
                }
            }
            // Toggles with a tick condition are checked at rank 1 with no extra conditions, so
            // health thresholds use their defaults.
            for (ArmedToggle armedToggle : getArmedToggles(playerUUID)) {
                TriggerType triggerType = TriggerType.fromString(
                        armedToggle.spellDefinition().spellSpec().toggleCondition());
                if (canFireOnTick(
                        serverPlayer, triggerType, Map.of(), 1, gameTime, justStartedSprinting)) {
                    fireToggle(serverPlayer, armedToggle, null);
                }
            }
        }
    }

    /**
     * Tick-time readiness per polling type. The health types compare the ratio of m_21223_ to
     * maximumHealth: at a ratio of 0.2, ON_LOW_HEALTH passes its default threshold of 0.25 while
     * ON_NEAR_DEATH fails at 0.1. A maximumHealth of zero fails both ratio checks instead of
     * dividing by zero. Non-polling types return false.
     */
    private static boolean canFireOnTick(ServerPlayer serverPlayer, TriggerType triggerType,
                                         Map<String, Object> conditions, int rank, long gameTime,
                                         boolean justStartedSprinting) {
        float maximumHealth = serverPlayer.m_21233_();
        return switch (triggerType) {
            case ON_TICK -> true;
            case ON_FULL_HEALTH -> serverPlayer.m_21223_() >= maximumHealth;
            case ON_NEAR_DEATH -> maximumHealth > 0.0F
                    && serverPlayer.m_21223_() / maximumHealth
                    <= JsonValues.getDouble(conditions, "health_threshold", 0.1);
            // health_threshold_amounts at rank comes first, with health_threshold (default 0.25)
            // as the fallback handed to getRankDouble.
            case ON_LOW_HEALTH -> maximumHealth > 0.0F
                    && serverPlayer.m_21223_() / maximumHealth
                    <= JsonValues.getRankDouble(conditions, "health_threshold_amounts",
                    rank, JsonValues.getDouble(conditions, "health_threshold", 0.25));
            case ON_COMBAT_TICK -> isInCombat(serverPlayer.m_20148_(), gameTime);
            case ON_SPRINT_START -> justStartedSprinting;
            case ON_CROUCH_TICK -> serverPlayer.m_6047_();
            default -> false;
        };
    }

    /**
     * Drops target entries not refreshed within the last 12000 ticks; empty inner maps are left in
     * place.
     */
    private static void pruneTargetCooldowns(long gameTime) {
        for (Map<String, Map<UUID, Long>> triggerCooldowns
                : perTargetCooldownsByPlayer.values()) {
            for (Map<UUID, Long> targetCooldowns : triggerCooldowns.values()) {
                targetCooldowns.values().removeIf(lastFired ->
                        gameTime - lastFired > 12_000L);
            }
        }
    }

    /**
     * Removes temp-stat modifiers whose time or duration effect has ended. An entry tied to a
     * duration effect also ends when the player is not found; in that case the modifier itself is
     * not touched and only the entry is dropped.
     */
    private static void expireTempStats(ServerLevel serverLevel, long gameTime) {
        Iterator<TempStatEntry> iterator = pendingTempStats.iterator();
        while (iterator.hasNext()) {
            TempStatEntry entry = iterator.next();
            ServerPlayer serverPlayer = serverLevel.m_7654_().m_6846_()
                    .m_11259_(entry.playerUUID());
            boolean expired = entry.durationEffect() != null
                    ? serverPlayer == null
                    || !serverPlayer.m_21023_(entry.durationEffect())
                    : entry.expireGameTime() <= gameTime;
            if (!expired) {
                continue;
            }
            if (serverPlayer != null) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(entry.attributeId());
                if (attribute != null) {
                    AttributeModifiers.removeModifier(
                            serverPlayer, attribute, entry.modifierName());
                }
            }
            iterator.remove();
        }
    }

    /**
     * Wraps applyTriggerActions with the depth limit and the re-entry guard. A trigger already
     * running for this player returns false instead of recursing, even when reached through a
     * different trigger type. The in-flight set's thread-local is removed once the set is empty.
     */
    private static boolean applyEffects(ServerPlayer serverPlayer, PassiveProc trigger, long gameTime,
                                        float triggerAmount, @Nullable LivingEntity contextEntity,
                                        @Nullable String effectType) {
        if (triggerEvaluationDepth.get() >= MAX_TRIGGER_EVALUATION_DEPTH) return false;
        TriggerInvocation invocation =
                new TriggerInvocation(serverPlayer.m_20148_(), trigger.triggerKey());
        Set<TriggerInvocation> activeInvocations = inFlightTriggers.get();
        // Prevents a trigger from re-entering itself while it is still running.
        if (!activeInvocations.add(invocation)) return false;
        Float previousAmount = currentTriggerAmount.get();
        currentTriggerAmount.set(triggerAmount);
        beginTriggerEvaluation();
        try {
            return applyTriggerActions(
                    serverPlayer, trigger, gameTime, triggerAmount, contextEntity, effectType);
        } finally {
            try {
                endTriggerEvaluation();
            } finally {
                activeInvocations.remove(invocation);
                if (activeInvocations.isEmpty()) inFlightTriggers.remove();
                if (previousAmount == null) {
                    currentTriggerAmount.remove();
                } else {
                    currentTriggerAmount.set(previousAmount);
                }
            }
        }
    }

    /**
     * Per-entry gate. The rank must lie in min_rank..max_rank, defaulting to
     * 1..PassiveDefinitions.MAX_RANK. Then, if a chance is readable at this rank, a draw from
     * m_217043_().m_188500_() must be below it. Entries without a chance skip the roll.
     */
    private static boolean acceptsAction(
            ServerPlayer serverPlayer, int rank, Map<String, Object> effectData) {
        if (rank < JsonValues.getInteger(effectData, "min_rank", 1)
                || rank > JsonValues.getInteger(effectData, "max_rank", PassiveDefinitions.MAX_RANK)) {
            return false;
        }
        Double chance = JsonValues.numberAtRank(effectData.get("chance"), rank);
        return chance == null || serverPlayer.m_217043_().m_188500_() < chance;
    }

    /**
     * Runs the proc's effect entries in order, each gated by acceptsAction, and returns whether
     * any of them reported success. When effectType is set, only entries of exactly that type run.
     * Types with no case and no custom handler are skipped silently.
     */
    private static boolean applyTriggerActions(ServerPlayer serverPlayer, PassiveProc trigger, long gameTime,
                                               float triggerAmount, @Nullable LivingEntity contextEntity,
                                               @Nullable String effectType) {
        boolean applied = false;
        for (int effectIndex = 0; effectIndex < trigger.triggerEffects().size(); effectIndex++) {
            Map<String, Object> effectData = trigger.triggerEffects().get(effectIndex);
            String typeString = JsonValues.getString(effectData, "type", "");
            if (effectType != null && !effectType.equals(typeString)) {
                continue;
            }
            if (!acceptsAction(serverPlayer, trigger.rank(), effectData)) {
                continue;
            }
            String actionKey = getActionKey(trigger, effectIndex);
            // Captures the managed effects this type touches before the action runs.
            // retainManagedEffects compares against this afterwards to learn what the action
            // created or changed.
            Map<MobEffect, ManagedEffect> previousEffects =
                    snapshotManagedEffects(serverPlayer, effectData, typeString);
            switch (typeString) {
                case "restore" -> applied |= restoreResource(
                        serverPlayer, effectData, trigger.rank(), trigger.sourceId());
                case "temp_stat" -> applied |= addTempStat(
                        serverPlayer, actionKey, effectData, gameTime, trigger.rank());
                case "grow_size" -> {
                    if (applyGrowthSize(
                            serverPlayer, actionKey, effectData, gameTime, trigger.rank())) {
                        applied = true;
                    }
                }
                case "attack_speed_on_spend" -> applied |= applyAttackSpeedOnSpend(
                        serverPlayer, actionKey, effectData, trigger.rank(), triggerAmount, gameTime);
                case "apply_mob_effect" -> {
                    if (applyConfiguredMobEffect(
                            serverPlayer, actionKey, effectData, trigger.rank(), contextEntity)) {
                        applied = true;
                    }
                }
                case "remove_mob_effect" -> {
                    if (removeMobEffect(serverPlayer, effectData, contextEntity)) {
                        applied = true;
                    }
                }
                case "damage" -> {
                    if (applyDamageEffect(trigger, serverPlayer, effectData, contextEntity)) {
                        applied = true;
                    }
                }
                case "damage_modifier" -> {
                    if (applyDamageModifierEffect(trigger, serverPlayer, effectData, contextEntity)) {
                        applied = true;
                    }
                }
                // Counts as applied so the proc's cooldown starts; the bonus itself is read
                // separately by getBowDrawSpeedPercent.
                case "draw_speed_modifier" -> applied = true;
                case "cast_spell" -> {
                    if (castPassiveSpell(serverPlayer, effectData, trigger.rank(), contextEntity)) {
                        applied = true;
                    }
                }
                // Always counts as applied, whatever heal_amounts resolves to, which is why
                // fireWouldDie also checks the resulting health.
                case "prevent_death" -> {
                    applyPreventDeath(serverPlayer, effectData, trigger.rank());
                    applied = true;
                }
                case "cancel_damage" -> {
                    if (cancelCurrentDamage(serverPlayer)) {
                        applied = true;
                    }
                }
                case "deal_attack_damage" -> {
                    if (dealAttackDamage(
                            serverPlayer, effectData, trigger.rank(), gameTime, contextEntity)) {
                        applied = true;
                    }
                }
                case "track_consecutive_hits" -> {
                    if (trackConsecutiveHits(
                            serverPlayer, actionKey, effectData, trigger.rank(), gameTime, contextEntity)) {
                        applied = true;
                    }
                }
                case "sync_mob_effect_with_resource" -> {
                    if (syncMobEffectWithResource(serverPlayer, actionKey, effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                case "sync_mob_effect" -> {
                    if (syncMobEffect(
                            serverPlayer, actionKey, effectData, trigger.rank(), contextEntity)) {
                        applied = true;
                    }
                }
                case "proximity_stack_burst" -> {
                    if (applyProximityStackBurst(serverPlayer, effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                case "track_focused_target" -> {
                    if (trackFocusedTarget(serverPlayer, effectData, gameTime, contextEntity)) {
                        applied = true;
                    }
                }
                case "focused_target_damage" -> {
                    if (applyFocusedTargetDamage(serverPlayer, effectData, contextEntity)) {
                        applied = true;
                    }
                }
                case "reset_focused_target" -> {
                    if (resetFocusedTarget(serverPlayer, effectData, contextEntity)) {
                        applied = true;
                    }
                }
                case "fire_trigger_if_effect_stacks" -> {
                    if (fireTriggerIfEffectStacks(
                            serverPlayer, effectData, trigger.rank(), gameTime, triggerAmount, contextEntity)) {
                        applied = true;
                    }
                }
                case "resource_cost_modifier" -> {
                    if (modifyResourceCost(effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                // Only has an effect during canApplyEffect; elsewhere the entry does nothing and
                // does not count.
                case "cancel_added_effect" -> {
                    EffectApplication application = currentEffectApplication.get();
                    if (application != null) {
                        application.cancelled = true;
                        applied = true;
                    }
                }
                case "modify_added_effect_duration" -> {
                    if (modifyAddedEffectDuration(serverPlayer, effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                case "reset_spell_cooldown" -> {
                    if (resetSpellCooldown(serverPlayer, effectData)) {
                        applied = true;
                    }
                }
                case "apply_mob_effect_to_allies" -> {
                    if (applyMobEffectToAllies(serverPlayer, effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                case "apply_mob_effect_to_nearby" -> {
                    if (applyMobEffectToNearby(serverPlayer, effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                case "heal_allies_with_effect" -> {
                    if (healAlliesWithEffect(
                            serverPlayer, effectData, trigger.rank(), trigger.sourceId())) {
                        applied = true;
                    }
                }
                case "damage_self_fraction" -> {
                    if (damageSelfFraction(serverPlayer, effectData, trigger.rank())) {
                        applied = true;
                    }
                }
                case "reflect_damage" -> {
                    if (reflectDamage(serverPlayer, effectData, trigger.rank(), contextEntity)) {
                        applied = true;
                    }
                }
                // Custom types get a fresh context. A thrown RuntimeException is logged, the entry
                // counts as not applied, and the remaining entries still run.
                default -> {
                    CustomEffect customEffect = customEffects.get(typeString);
                    EffectHandler effectHandler = customEffect == null ? null : customEffect.handler();
                    if (effectHandler != null) {
                        try {
                            applied |= effectHandler.apply(new EffectContext(
                                    serverPlayer, trigger.triggerKey(), trigger.triggerType(),
                                    trigger.cooldownTicks(), trigger.rank(), trigger.conditionData(),
                                    effectData, effectIndex, gameTime, triggerAmount, contextEntity));
                        } catch (RuntimeException exception) {
                            LOGGER.error(
                                    "[TurtleCore] Custom passive action failed: {} / {}",
                                    trigger.triggerKey(), typeString, exception);
                        }
                    }
                }
            }
            // Runs after each entry that passed acceptsAction, whatever its type, so effects any
            // action added are recorded under that action's key.
            retainManagedEffects(serverPlayer, actionKey, previousEffects);
        }
        return applied;
    }

    /**
     * For each effect named by the type's fields, stores the current instance snapshot, or null
     * when the effect is absent. The null values matter because retainManagedEffects treats an
     * effect that appears from nothing as created by this action. Types outside the listed ones
     * yield an empty map.
     */
    private static Map<MobEffect, ManagedEffect> snapshotManagedEffects(
            ServerPlayer serverPlayer, Map<String, Object> data, String type) {
        List<String> fields = switch (type) {
            case "sync_mob_effect", "sync_mob_effect_with_resource",
                    "track_focused_target" -> List.of("mob_effect");
            case "track_consecutive_hits" -> List.of("ready_effect", "progress_effect");
            case "proximity_stack_burst" -> List.of("mob_effect", "burst_mob_effect");
            default -> List.of();
        };
        Map<MobEffect, ManagedEffect> effects = new HashMap<>();
        long currentGameTime = serverPlayer.m_9236_().m_46467_();
        for (String field : fields) {
            MobEffect effect = resolveNamedMobEffect(data, field);
            if (effect == null) continue;
            MobEffectInstance instance = serverPlayer.m_21124_(effect);
            effects.put(effect, instance == null ? null : new ManagedEffect(
                    instance, instance.m_19564_(), currentGameTime + instance.m_19557_()));
        }
        return effects;
    }

    /**
     * Records under actionKey every snapshot effect now present whose instance, amplifier or
     * projected expiry differs from before. An effect that is present but unchanged, or absent, is
     * not recorded. An existing record for the same effect under the same action is overwritten.
     */
    private static void retainManagedEffects(
            ServerPlayer serverPlayer, String actionKey,
            Map<MobEffect, ManagedEffect> previous) {
        long currentGameTime = serverPlayer.m_9236_().m_46467_();
        for (Map.Entry<MobEffect, ManagedEffect> entry : previous.entrySet()) {
            MobEffectInstance instance = serverPlayer.m_21124_(entry.getKey());
            ManagedEffect before = entry.getValue();
            // Only effects this action created or changed are tracked as owned.
            if (instance == null || before != null
                    && before.instance() == instance
                    && before.amplifier() == instance.m_19564_()
                    && before.expiresAt()
                    == currentGameTime + instance.m_19557_()) continue;
            managedEffectsByPlayer
                    .computeIfAbsent(serverPlayer.m_20148_(), ignored -> new HashMap<>())
                    .computeIfAbsent(actionKey, ignored -> new HashMap<>())
                    .put(entry.getKey(), new ManagedEffect(
                            instance, instance.m_19564_(),
                            currentGameTime + instance.m_19557_()));
        }
    }

    private static void removeManagedEffects(ServerPlayer serverPlayer, String triggerKey) {
        removeManagedEffects(serverPlayer, triggerKey, false);
    }

    /**
     * Removes effects recorded for one action key (exactAction) or for every action of a trigger
     * key. Effects also recorded by another remaining action are kept. An effect is removed only
     * if it is still the recorded instance at the recorded amplifier, m_267577_ is false, and its
     * projected end is no later than the recorded end plus one tick. With a recorded end of 500,
     * at tick 450 with 50 left it is removed; with 200 left (end 650) it is kept.
     */
    private static boolean removeManagedEffects(
            ServerPlayer serverPlayer, String triggerKey, boolean exactAction) {
        Map<String, Map<MobEffect, ManagedEffect>> actions =
                managedEffectsByPlayer.get(serverPlayer.m_20148_());
        if (actions == null) return false;
        Map<MobEffect, ManagedEffect> removed = new HashMap<>();
        actions.entrySet().removeIf(entry -> {
            if (exactAction ? !triggerKey.equals(entry.getKey())
                    : !ownsAction(triggerKey, entry.getKey())) return false;
            removed.putAll(entry.getValue());
            return true;
        });
        for (Map<MobEffect, ManagedEffect> retained : actions.values()) {
            retained.keySet().forEach(removed::remove);
        }
        // The player's map is dropped once no action records remain.
        if (actions.isEmpty()) managedEffectsByPlayer.remove(serverPlayer.m_20148_());
        long currentGameTime = serverPlayer.m_9236_().m_46467_();
        // Single-element array so the lambda can accumulate the result.
        final boolean[] applied = {false};
        // Effects replaced or extended by something else are left in place.
        removed.forEach((effect, managed) -> {
            MobEffectInstance current = serverPlayer.m_21124_(effect);
            if (current == managed.instance()
                    && current.m_19564_() == managed.amplifier()
                    && !current.m_267577_()
                    && currentGameTime + current.m_19557_()
                    <= managed.expiresAt() + 1L) {
                applied[0] |= serverPlayer.m_21195_(effect);
            }
        });
        return applied[0];
    }

    /**
     * Cancels the current damage event only when it targets this player, so damage the player
     * deals is not cancelled by this action.
     */
    private static boolean cancelCurrentDamage(ServerPlayer serverPlayer) {
        LivingHurtEvent event = currentDamageEvent.get();
        if (event != null && event.getEntity() == serverPlayer) {
            event.setCanceled(true);
            return true;
        }
        return false;
    }

    /**
     * Hits the context entity for m_21133_ of Attributes.f_22281_ times multiplier plus amount,
     * floored at zero; an attribute value of 8, multiplier 0.5 and amount 2 deal 6. Nothing
     * happens for a missing target or one with m_6084_ false. After a hit, an optional
     * success_trigger fires with the health lost as amount and the target as context, and an
     * unknown trigger name is ignored.
     */
    private static boolean dealAttackDamage(ServerPlayer serverPlayer, Map<String, Object> effectData,
                                            int rank, long gameTime, @Nullable LivingEntity targetEntity) {
        if (targetEntity == null || !targetEntity.m_6084_()) return false;
        double multiplier = JsonValues.getRankValue(
                effectData, rank, "multiplier", "multiplier_per_rank", 1.0);
        double flatAmount = JsonValues.getRankValue(
                effectData, rank, "amount", "amount_per_rank", 0.0);
        float damage = (float) Math.max(0.0,
                serverPlayer.m_21133_(Attributes.f_22281_)
                        * multiplier + flatAmount);
        if (!Float.isFinite(damage) || damage <= 0.0F) return false;
        CombatHandler.AppliedHit appliedHit = CombatHandler.hurt(
                targetEntity,
                serverPlayer.m_9236_().m_269111_().m_269075_(serverPlayer),
                damage, CombatHandler.Origin.PROC);
        // A null AppliedHit from CombatHandler.hurt means no hit landed, and the action does not
        // count.
        if (appliedHit == null) return false;
        String successTrigger = JsonValues.getString(effectData, "success_trigger", null);
        if (successTrigger != null) {
            try {
                fireTrigger(TriggerType.fromString(successTrigger), serverPlayer,
                        gameTime, appliedHit.healthLost(), targetEntity);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return true;
    }

    /**
     * Counts hits on one target within reset_window_ticks (default 60) of the previous hit. A
     * different target or a longer gap restarts the count at one, and an in-tempo hit adds
     * tempo_counts_as. With threshold 3 and a ready effect, hits at 100, 130 and 150 give counts
     * 1, 2 and 3; the third adds the ready effect, calls m_21195_ on the progress effect and
     * forgets the state. While m_21023_ holds for the ready effect, nothing is counted.
     */
    private static boolean trackConsecutiveHits(ServerPlayer serverPlayer, String actionKey,
                                                Map<String, Object> effectData, int rank,
                                                long gameTime, @Nullable LivingEntity targetEntity) {
        if (targetEntity == null) {
            return false;
        }
        MobEffect readyEffect = resolveNamedMobEffect(effectData, "ready_effect");
        MobEffect progressEffect = resolveNamedMobEffect(effectData, "progress_effect");
        if (readyEffect != null && serverPlayer.m_21023_(readyEffect)) {
            return false;
        }

        String stateKey = JsonValues.getString(effectData, "state_key", actionKey);
        Map<String, ConsecutiveHitState> states = consecutiveHitsByPlayer
                .computeIfAbsent(serverPlayer.m_20148_(), ignored -> new HashMap<>());
        ConsecutiveHitState state = states.get(stateKey);
        long resetWindowTicks = JsonValues.getInteger(
                effectData, "reset_window_ticks", 60);
        boolean sameSequence = state != null
                && state.targetId().equals(targetEntity.m_20148_())
                && gameTime - state.lastHitTick() <= resetWindowTicks;

        int tempoWeight = JsonValues.getInteger(effectData, "tempo_counts_as", 1);
        int increment = isNaturalTempoHitAt(serverPlayer, gameTime)
                ? Math.max(1, tempoWeight)
                : 1;
        // Summed as a long and capped, so a large tempo weight cannot overflow.
        int hitCount = (int) Math.min(
                Integer.MAX_VALUE,
                (sameSequence ? state.hitCount() : 0L) + increment);
        int threshold = JsonValues.getRankInteger(
                effectData, "hit_thresholds", rank, 1);
        if (readyEffect != null && hitCount >= threshold) {
            int durationTicks = JsonValues.getInteger(
                    effectData, "ready_duration_ticks", 60);
            // If the ready effect is not accepted, the state is left as it was and the next hit
            // tries again from the same count.
            if (!serverPlayer.m_147207_(new MobEffectInstance(
                    readyEffect, durationTicks,
                    Math.min(255, rank - 1), false, false, true), serverPlayer)) {
                return false;
            }
            if (progressEffect != null) {
                serverPlayer.m_21195_(progressEffect);
            }
            states.remove(stateKey);
            return true;
        }

        if (readyEffect == null) {
            hitCount = Math.min(hitCount, Math.max(1,
                    JsonValues.getInteger(effectData, "maximum_progress_stacks", 256)));
        }
        states.put(stateKey, new ConsecutiveHitState(
                targetEntity.m_20148_(), hitCount, gameTime));
        if (progressEffect != null) {
            if (!sameSequence) {
                serverPlayer.m_21195_(progressEffect);
            }
            // The progress effect shows min(count, maximum_progress_stacks) levels, and
            // encode_rank gives each rank its own band: maximum 3, rank 2 and 2 hits give
            // amplifier 1 + 3 = 4, capped at 255. The effect lasts reset_window_ticks, the same
            // time a sequence stays alive.
            int maximumProgressStacks = Math.max(1, JsonValues.getInteger(
                    effectData, "maximum_progress_stacks", threshold));
            int visibleStacks = Math.min(hitCount, maximumProgressStacks);
            int amplifier = Math.min(255, Math.max(0, visibleStacks - 1));
            if (JsonValues.getBoolean(effectData, "encode_rank", false)) {
                amplifier = (int) Math.min(255L, amplifier
                        + (long) (rank - 1) * maximumProgressStacks);
            }
            serverPlayer.m_147207_(new MobEffectInstance(
                    progressEffect, (int) resetWindowTicks, amplifier,
                    false, false, false), serverPlayer);
        }
        return true;
    }

    /**
     * Keeps an effect present while a resource is full. When resource names a full resource the
     * effect is applied; otherwise this exact action's owned effects are removed. Without a
     * resource key, the removal branch always runs.
     */
    private static boolean syncMobEffectWithResource(ServerPlayer serverPlayer,
                                                     String actionKey,
                                                     Map<String, Object> effectData,
                                                     int rank) {
        MobEffect effect = resolveMobEffect(effectData);
        if (effect == null) return false;
        ResourceLocation resource = getOptionalResourceLocation(effectData, "resource");
        if (resource != null && ResourceTransactions.isFull(serverPlayer, resource)) {
            return applyMobEffect(serverPlayer, effectData, rank);
        }
        return removeManagedEffects(serverPlayer, actionKey, true);
    }

    /**
     * Applies the effect while the entry's own conditions, including any chance, hold; otherwise
     * removes what this action owns.
     */
    private static boolean syncMobEffect(ServerPlayer serverPlayer,
                                         String actionKey,
                                         Map<String, Object> effectData,
                                         int rank,
                                         @Nullable LivingEntity contextEntity) {
        MobEffect effect = resolveMobEffect(effectData);
        if (effect == null) return false;
        if (checkStructuredConditions(serverPlayer, rank, effectData, contextEntity)) {
            return applyMobEffect(serverPlayer, effectData, rank);
        }
        return removeManagedEffects(serverPlayer, actionKey, true);
    }

    /**
     * Builds stacks from hostile mobs nearby and bursts at the maximum. Gained stacks are the
     * hostile count minus ignored_entities (default 1): 4 hostiles give 3, so an effect at
     * amplifier 5 (6 stacks) becomes 9 stacks, amplifier 8, below a maximum of 10. Reaching the
     * maximum removes the stacks, applies the burst effect and optionally reduces all spell
     * cooldowns. While the burst effect is present, the stack effect is removed and nothing is
     * gained.
     */
    private static boolean applyProximityStackBurst(ServerPlayer serverPlayer,
                                                    Map<String, Object> effectData,
                                                    int rank) {
        MobEffect stackEffect = resolveMobEffect(effectData);
        MobEffect burstEffect = resolveNamedMobEffect(effectData, "burst_mob_effect");
        if (stackEffect == null) return false;
        if (burstEffect != null && serverPlayer.m_21023_(burstEffect)) {
            serverPlayer.m_21195_(stackEffect);
            return false;
        }
        double radius = JsonValues.getRankDouble(effectData, "radii", rank, 6.0);
        // Only Mob instances count, so players never add stacks.
        long nearby = findNearby(serverPlayer, radius).stream()
                .filter(livingEntity -> livingEntity instanceof Mob mob
                        && !NON_HOSTILE_CATEGORIES.contains(
                                mob.m_6095_().m_20674_()))
                .count();
        int ignoredEntities = JsonValues.getInteger(effectData, "ignored_entities", 1);
        int gainedStacks = (int) Math.max(0L, nearby - ignoredEntities);
        if (gainedStacks <= 0) return false;
        int maximumStacks = Math.max(1, JsonValues.getRankInteger(
                effectData, "max_stacks", rank, 10));
        MobEffectInstance existing = serverPlayer.m_21124_(stackEffect);
        int currentStacks = existing != null ? existing.m_19564_() + 1 : 0;
        int newStacks = Math.min(maximumStacks, currentStacks + gainedStacks);
        if (newStacks >= maximumStacks) {
            serverPlayer.m_21195_(stackEffect);
            if (burstEffect != null) {
                int durationTicks = JsonValues.getRankInteger(
                        effectData, "burst_durations", rank, 120);
                serverPlayer.m_147207_(new MobEffectInstance(
                        burstEffect, durationTicks,
                        Math.min(255, rank - 1), false, false, true), serverPlayer);
            }
            double cooldownReduction = JsonValues.getDouble(
                    effectData, "cooldown_reduction_fraction", 0.0);
            if (cooldownReduction > 0.0) {
                SpellDispatcher.reduceAllSpellCooldowns(serverPlayer, cooldownReduction);
            }
            return true;
        }
        int stackDurationTicks = JsonValues.getInteger(
                effectData, "stack_duration_ticks", 80);
        serverPlayer.m_147207_(new MobEffectInstance(stackEffect, stackDurationTicks,
                newStacks - 1, false, false, true), serverPlayer);
        return true;
    }

    /**
     * Builds stacks while the player keeps hitting one target and few enough mobs are attacking.
     * Mobs whose m_5448_ is the player are counted, stopping at maximum_attackers + 1 because that
     * is enough to decide; more than the maximum wipes stacks and state. A new target restarts at
     * one stack. The same target gains one stack once stack_interval_ticks have passed since the
     * last gain: with interval 20 and a gain at 100, there is no gain at 110 and one at 125.
     */
    private static boolean trackFocusedTarget(ServerPlayer serverPlayer,
                                              Map<String, Object> effectData,
                                              long gameTime,
                                              @Nullable LivingEntity targetEntity) {
        MobEffect stackEffect = resolveMobEffect(effectData);
        if (stackEffect == null || targetEntity == null) {
            return false;
        }
        String stateKey = JsonValues.getString(effectData, "state_key", "default");
        Map<String, FocusedTargetState> states = focusedTargetsByPlayer
                .computeIfAbsent(serverPlayer.m_20148_(), ignored -> new HashMap<>());
        FocusedTargetState state = states.get(stateKey);
        int maximumAttackers = JsonValues.getInteger(
                effectData, "maximum_attackers", Integer.MAX_VALUE);
        double attackerRadius = JsonValues.getDouble(effectData, "attacker_radius", 32.0);
        long attackers = findNearby(serverPlayer, attackerRadius).stream()
                .filter(livingEntity -> livingEntity instanceof Mob mob
                        && mob.m_5448_() == serverPlayer)
                .limit((long) maximumAttackers + 1L)
                .count();
        if (attackers > maximumAttackers) {
            serverPlayer.m_21195_(stackEffect);
            states.remove(stateKey);
            return false;
        }

        int stackIntervalTicks = JsonValues.getInteger(
                effectData, "stack_interval_ticks", 20);
        int durationTicks = JsonValues.getInteger(effectData, "duration_ticks", 80);
        int maximumStacks = Math.max(1, JsonValues.getInteger(
                effectData, "max_stacks", 15));
        boolean sameTarget = state != null
                && state.targetId().equals(targetEntity.m_20148_());
        int currentStacks = sameTarget && serverPlayer.m_21023_(stackEffect)
                ? serverPlayer.m_21124_(stackEffect).m_19564_() + 1
                : 0;
        if (!sameTarget) {
            serverPlayer.m_21195_(stackEffect);
            currentStacks = 1;
        } else if (gameTime - state.lastStackTick() >= stackIntervalTicks) {
            currentStacks = Math.min(maximumStacks, currentStacks + 1);
        }
        // The last-gain tick advances only when a stack was eligible, so frequent hits do not keep
        // pushing the next gain further away.
        long lastStackTick = sameTarget
                && gameTime - state.lastStackTick() < stackIntervalTicks
                ? state.lastStackTick()
                : gameTime;
        serverPlayer.m_147207_(new MobEffectInstance(stackEffect, durationTicks,
                Math.max(0, currentStacks - 1), false, false, true), serverPlayer);
        states.put(stateKey, new FocusedTargetState(
                targetEntity.m_20148_(), gameTime, lastStackTick));
        return true;
    }

    /**
     * Raises the current damage event against the focused target by multiplier_per_stack for each
     * stack held: 10 damage with 3 stacks at 0.05 becomes 10 × 1.15 = 11.5. Requires matching
     * state, the stack effect present and a damage event. An unchanged or non-finite amount does
     * not count.
     */
    private static boolean applyFocusedTargetDamage(ServerPlayer serverPlayer,
                                                    Map<String, Object> effectData,
                                                    @Nullable LivingEntity targetEntity) {
        if (targetEntity == null) {
            return false;
        }
        String stateKey = JsonValues.getString(effectData, "state_key", "default");
        FocusedTargetState state = focusedTargetsByPlayer
                .getOrDefault(serverPlayer.m_20148_(), Map.of())
                .get(stateKey);
        MobEffect stackEffect = resolveMobEffect(effectData);
        MobEffectInstance instance = stackEffect != null
                ? serverPlayer.m_21124_(stackEffect)
                : null;
        if (state == null || !state.targetId().equals(targetEntity.m_20148_())
                || instance == null) {
            return false;
        }
        LivingHurtEvent event = currentDamageEvent.get();
        if (event == null) {
            return false;
        }
        int stacks = instance.m_19564_() + 1;
        double damagePerStack = JsonValues.getDouble(
                effectData, "multiplier_per_stack", 0.0);
        float updated = (float) (event.getAmount() * (1.0 + stacks * damagePerStack));
        if (!Float.isFinite(updated) || updated < 0.0F
                || updated == event.getAmount()) {
            return false;
        }
        event.setAmount(updated);
        return true;
    }

    /**
     * Clears the focused state and stack effect when the context entity is not the focused target.
     * Context from the focused target itself keeps the state.
     */
    private static boolean resetFocusedTarget(ServerPlayer serverPlayer,
                                              Map<String, Object> effectData,
                                              @Nullable LivingEntity attacker) {
        if (attacker == null) {
            return false;
        }
        String stateKey = JsonValues.getString(effectData, "state_key", "default");
        Map<String, FocusedTargetState> states =
                focusedTargetsByPlayer.get(serverPlayer.m_20148_());
        FocusedTargetState state = states != null ? states.get(stateKey) : null;
        if (state == null || state.targetId().equals(attacker.m_20148_())) {
            return false;
        }
        MobEffect effect = resolveMobEffect(effectData);
        if (effect != null) {
            serverPlayer.m_21195_(effect);
        }
        states.remove(stateKey);
        return true;
    }

    /**
     * Chains into another trigger type when the player holds at least required_stacks of an
     * effect, counted as amplifier plus one. The nested fire passes the same amount and target and
     * goes through the normal depth limit. An unknown trigger name fails quietly.
     */
    private static boolean fireTriggerIfEffectStacks(ServerPlayer serverPlayer,
                                                     Map<String, Object> effectData,
                                                     int rank,
                                                     long gameTime,
                                                     float triggerAmount,
                                                     @Nullable LivingEntity targetEntity) {
        MobEffect effect = resolveMobEffect(effectData);
        MobEffectInstance instance = effect != null ? serverPlayer.m_21124_(effect) : null;
        int requiredStacks = JsonValues.getRankInteger(effectData, "required_stacks", rank, 1);
        if (instance == null || instance.m_19564_() + 1 < requiredStacks) return false;
        String triggerName = JsonValues.getString(effectData, "trigger", null);
        if (triggerName == null) return false;
        try {
            TriggerType triggerType = TriggerType.fromString(triggerName);
            fireTrigger(triggerType, serverPlayer, gameTime, triggerAmount, targetEntity);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Looks up an effect id stored under key; a missing key gives null without touching the
     * registry.
     */
    @Nullable
    private static MobEffect resolveNamedMobEffect(Map<String, Object> effectData, String key) {
        String effectId = JsonValues.getString(effectData, key, null);
        return effectId != null
                ? ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId))
                : null;
    }

    /**
     * Rewrites the amount of the cost event being fired, provided the top resource context has one
     * and resource, if given, matches. The value amount × multiplier + add is rounded according to
     * rounding: 10 × 0.75 − 1 = 6.5 gives 7 by nearest (also used for unknown names), 6 by floor,
     * 7 by ceil and 6.5 by none. A result equal to the old amount does not count.
     */
    private static boolean modifyResourceCost(Map<String, Object> effectData, int rank) {
        ResourceTriggerContext resourceContext = getResourceContext();
        ResourceCostEvent event = resourceContext != null ? resourceContext.costEvent() : null;
        if (event == null) return false;

        ResourceLocation resource = getOptionalResourceLocation(effectData, "resource");
        if (resource != null && !resource.equals(event.getResourceId())) {
            return false;
        }
        double multiplier = JsonValues.getRankValue(
                effectData, rank, "multiplier", "multiplier_per_rank", 1.0);
        double addedAmount = JsonValues.getRankValue(
                effectData, rank, "add", "add_per_rank", 0.0);
        double value = event.getAmount() * multiplier + addedAmount;

        String rounding = JsonValues.getString(effectData, "rounding", "nearest");
        double resolved = switch (rounding.toLowerCase(Locale.ROOT)) {
            case "ceil", "ceiling" -> Math.ceil(value);
            case "floor" -> Math.floor(value);
            case "none" -> value;
            default -> Math.round(value);
        };

        if (!Double.isFinite(resolved) || resolved == event.getAmount()) {
            return false;
        }
        event.setAmount(resolved);
        return true;
    }

    /**
     * Scales the duration of the effect currently being added, rounding up and keeping at least 1
     * tick: 100 ticks at 1.25 give 125. It is skipped when the application is already cancelled or
     * m_267577_ is true on the instance. The instance is mutated through
     * IMobEffectInstanceAccessor, so the change reaches the code that called canApplyEffect.
     */
    private static boolean modifyAddedEffectDuration(
            ServerPlayer serverPlayer, Map<String, Object> effectData, int rank) {
        EffectApplication application = currentEffectApplication.get();
        if (application == null
                || application.cancelled
                || application.mobEffectInstance.m_267577_()) {
            return false;
        }
        double multiplier = JsonValues.getRankValue(
                effectData, rank, "multiplier", "multiplier_per_rank", 1.0);
        int durationTicks = Math.max(1, (int) Math.ceil(
                application.mobEffectInstance.m_19557_() * multiplier));
        ((IMobEffectInstanceAccessor) application.mobEffectInstance)
                .setDurationTicks(durationTicks);
        return true;
    }

    /**
     * Counts as applied whenever a spell id is given, whether or not a cooldown was running.
     */
    private static boolean resetSpellCooldown(
            ServerPlayer serverPlayer, Map<String, Object> effectData) {
        String spellId = JsonValues.getString(effectData, "spell", null);
        if (spellId == null) {
            return false;
        }
        SpellDispatcher.resetSpellCooldown(
                serverPlayer, new ResourceLocation(spellId));
        return true;
    }

    /**
     * Living entities within radius of the player. A box grown by radius is queried, then the
     * predicate keeps entries with m_6084_ true and an m_20280_ value no more than radius squared.
     * A radius that is not finite, is negative or is above 128 gives an empty list.
     */
    private static List<LivingEntity> findNearby(ServerPlayer serverPlayer, double radius) {
        if (!Double.isFinite(radius) || radius < 0.0 || radius > 128.0) {
            return List.of();
        }
        return SpellActions.findLivingEntities(
                serverPlayer.m_284548_(),
                serverPlayer.m_20191_().m_82400_(radius),
                livingEntity -> livingEntity.m_6084_()
                        && livingEntity.m_20280_(serverPlayer) <= radius * radius
        );
    }

    /**
     * Players only. The caster counts as its own ally; others are checked through Parties.isAlly.
     */
    private static boolean isAlliedPlayer(
            ServerPlayer serverPlayer, LivingEntity livingEntity) {
        return livingEntity instanceof Player
                && (livingEntity == serverPlayer
                || Parties.isAlly(serverPlayer, livingEntity));
    }

    /**
     * Applies the configured effect to allied players in radius, caster included, with the caster
     * as source.
     */
    private static boolean applyMobEffectToAllies(
            ServerPlayer serverPlayer, Map<String, Object> effectData, int rank) {
        double radius = JsonValues.getRankValue(
                effectData, rank, "radius", "radius_per_rank", 0.0);
        boolean applied = false;
        for (LivingEntity livingEntity : findNearby(serverPlayer, radius)) {
            if (isAlliedPlayer(serverPlayer, livingEntity)) {
                applied |= applyMobEffect(
                        livingEntity, effectData, rank, serverPlayer);
            }
        }
        return applied;
    }

    /**
     * Applies the effect around the caster, excluding the caster, according to filter. "hostile"
     * takes only hostile mobs, "enemies" (the default) also takes players outside the caster's
     * party, and any other value takes everyone in range.
     */
    private static boolean applyMobEffectToNearby(
            ServerPlayer serverPlayer, Map<String, Object> effectData, int rank) {
        double radius = JsonValues.getRankValue(
                effectData, rank, "radius", "radius_per_rank", 0.0);
        String filter = JsonValues.getString(effectData, "filter", "enemies");
        boolean applied = false;
        for (LivingEntity livingEntity : findNearby(serverPlayer, radius)) {
            if (livingEntity == serverPlayer) continue;
            boolean isHostile = livingEntity instanceof Mob mob
                    && !NON_HOSTILE_CATEGORIES.contains(
                    mob.m_6095_().m_20674_());
            // "enemies" covers hostile mobs and players outside the caster's party.
            if ("hostile".equals(filter) && !isHostile
                    || "enemies".equals(filter)
                    && !(isHostile || livingEntity instanceof Player player
                    && !Parties.isAlly(serverPlayer, player))) continue;
            applied |= applyMobEffect(
                    livingEntity, effectData, rank, serverPlayer);
        }
        return applied;
    }

    /**
     * Heals allied players in range, optionally only those with required_effect, and turns the
     * part of the heal beyond their missing health into absorption. With 4 missing, heal 6,
     * absorption 2 and a current absorption of 1, the overflow is 2 and the new absorption is
     * min(maximum, 1 + 2 + 2) = 5. Absorption is never lowered by this action. A target counts
     * when the restore moved health or absorption rose.
     */
    private static boolean healAlliesWithEffect(
            ServerPlayer serverPlayer, Map<String, Object> effectData,
            int rank, @Nullable ResourceLocation sourceId) {
        MobEffect requiredEffect = resolveNamedMobEffect(
                effectData, "required_effect");
        double radius = JsonValues.getRankValue(
                effectData, rank, "radius", "radius_per_rank", 0.0);
        float healing = (float) JsonValues.getRankValue(
                effectData, rank, "heal", "heal_per_rank", 0.0);
        float absorption = (float) JsonValues.getRankValue(
                effectData, rank, "absorption", "absorption_per_rank", 0.0);
        float maximumAbsorption = (float) JsonValues.getRankValue(
                effectData, rank, "maximum_absorption",
                "maximum_absorption_per_rank", Float.MAX_VALUE);
        boolean applied = false;
        for (LivingEntity livingEntity : findNearby(serverPlayer, radius)) {
            if (!isAlliedPlayer(serverPlayer, livingEntity)
                    || requiredEffect != null
                    && !livingEntity.m_21023_(requiredEffect)) continue;
            float missingHealth = Math.max(
                    0.0F, livingEntity.m_21233_() - livingEntity.m_21223_());
            // Healing beyond missing health turns into absorption.
            float overflow = Math.max(0.0F, healing - missingHealth);
            ResourceTransactionResult result = ResourceTransactions.restore(
                    livingEntity, VanillaResources.HEALTH,
                    healing, 0.0,
                    ResourceContext.passive(sourceId));
            float previousAbsorption = livingEntity.m_6103_();
            float nextAbsorption = Math.max(previousAbsorption,
                    Math.min(maximumAbsorption,
                            previousAbsorption + absorption + overflow));
            livingEntity.m_7911_(nextAbsorption);
            applied |= result.actualAmount() > 0.0
                    || nextAbsorption > previousAbsorption;
        }
        return applied;
    }

    /**
     * Moves part of the current damage event, when it is aimed at someone other than the player,
     * onto the player. The fraction, clamped to 0..1, of the event amount is dealt to the player
     * through CombatHandler.hurt and removed from the event: 10 damage at 0.3 hurts the player for
     * 3 and leaves 7. Cancelled events and zero damage are skipped. If the self-hit does not land,
     * the event is left unchanged.
     */
    private static boolean damageSelfFraction(
            ServerPlayer serverPlayer, Map<String, Object> effectData, int rank) {
        LivingHurtEvent event = currentDamageEvent.get();
        if (event == null || event.getEntity() == serverPlayer
                || event.isCanceled()) {
            return false;
        }
        double fraction = Math.max(0.0, Math.min(1.0, JsonValues.getRankValue(
                effectData, rank, "fraction", "fraction_per_rank", 0.0)));
        float originalAmount = event.getAmount();
        float damage = (float) (originalAmount * fraction);
        if (damage <= 0.0F) {
            return false;
        }
        if (CombatHandler.hurt(
                serverPlayer,
                serverPlayer.m_9236_().m_269111_().m_269264_(),
                damage,
                CombatHandler.Origin.PROC) == null) {
            return false;
        }
        event.setAmount(Math.max(0.0F, originalAmount - damage));
        return true;
    }

    /**
     * Deals a fraction of the current trigger amount to the context entity with origin REFLECTED:
     * 8 at 0.25 deals 2. Without a trigger amount, or when the product is not positive, nothing
     * happens.
     */
    private static boolean reflectDamage(
            ServerPlayer serverPlayer, Map<String, Object> effectData, int rank,
            @Nullable LivingEntity targetEntity) {
        if (targetEntity == null) {
            return false;
        }
        double fraction = JsonValues.getRankValue(
                effectData, rank, "fraction", "fraction_per_rank", 0.0);
        Float triggerAmount = currentTriggerAmount.get();
        float damage = (float) Math.max(0.0,
                (triggerAmount == null ? 0.0F : triggerAmount) * fraction);
        return damage > 0.0F && CombatHandler.hurt(
                targetEntity,
                serverPlayer.m_9236_().m_269111_().m_269374_(serverPlayer),
                damage, CombatHandler.Origin.REFLECTED)
                != null;
    }

    /**
     * Proc-level gate, checked in this order: min_amount against the trigger amount, required
     * previous triggers, block_if_has_effect on the player, then the structured conditions, which
     * may roll chance last.
     */
    private static boolean matchesTriggerConditions(PassiveProc trigger, ServerPlayer serverPlayer,
                                                    long gameTime, float triggerAmount,
                                                    @Nullable LivingEntity contextEntity) {
        Object minimumAmountObject = trigger.conditionData().get("min_amount");
        if (minimumAmountObject instanceof Number minimumAmount && triggerAmount < minimumAmount.floatValue()) {
            return false;
        }

        if (!checkRequiredTriggers(trigger, serverPlayer.m_20148_(), gameTime)) {
            return false;
        }

        Object blockEffectObject = trigger.conditionData().get("block_if_has_effect");
        if (blockEffectObject instanceof String blockEffectId) {
            MobEffect blockEffect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(blockEffectId));
            if (blockEffect != null && serverPlayer.m_21023_(blockEffect)) {
                return false;
            }
        }

        return checkStructuredConditions(serverPlayer, trigger.rank(), trigger.conditionData(), contextEntity);
    }

    /**
     * Applies a configured effect to self or the context entity, optionally requiring
     * required_effect on that entity. application picks the mode: stack builds levels (the
     * bleeding effect is handed to BleedEffect), extend lengthens an existing effect, and anything
     * else, "refresh" by default, adds it again.
     */
    private static boolean applyConfiguredMobEffect(ServerPlayer serverPlayer, String actionKey,
                                                    Map<String, Object> effectData, int rank,
                                                    @Nullable LivingEntity contextEntity) {
        LivingEntity livingEntity = resolveEffectTarget(serverPlayer, effectData, contextEntity);
        if (livingEntity == null) return false;
        MobEffect requiredEffect = resolveNamedMobEffect(effectData, "required_effect");
        if (requiredEffect != null && !livingEntity.m_21023_(requiredEffect)) {
            return false;
        }

        String application = resolveEffectApplication(effectData);
        if ("stack".equals(application)) {
            MobEffect configuredEffect = resolveMobEffect(effectData);
            if (configuredEffect == CoreEffects.BLEEDING.get()) {
                int durationTicks = resolveDurationTicks(effectData, rank);
                int stackIncrement = Math.max(
                        1, JsonValues.getRankInteger(
                                effectData, "stack_increment",
                                rank, 1));
                return BleedEffect.applyOrAmplifyBleed(livingEntity,
                        durationTicks, stackIncrement - 1, serverPlayer);
            }
            return applyStackingMobEffect(
                    serverPlayer, actionKey, livingEntity,
                    effectData, rank, contextEntity);
        }
        if ("extend".equals(application)) {
            return extendMobEffect(serverPlayer, livingEntity, effectData, rank);
        }
        return applyMobEffect(livingEntity, effectData, rank, serverPlayer);
    }

    /**
     * Maps target names to the player or the context entity. Unknown names give null, so the
     * action does not run.
     */
    @Nullable
    private static LivingEntity resolveEffectTarget(
            ServerPlayer serverPlayer, Map<String, Object> effectData,
            @Nullable LivingEntity contextEntity) {
        String targetName = JsonValues.getString(effectData, "target", "self");
        return switch (targetName.toLowerCase(Locale.ROOT)) {
            case "self", "player", "caster" -> serverPlayer;
            case "target", "enemy" -> contextEntity;
            default -> null;
        };
    }

    private static String resolveEffectApplication(Map<String, Object> effectData) {
        String explicitApplication = JsonValues.getString(
                effectData, "application", null);
        if (explicitApplication != null) {
            return explicitApplication.toLowerCase(Locale.ROOT);
        }
        return "refresh";
    }

    /**
     * Uses the target itself as source when it is a server player, otherwise no source.
     */
    private static boolean applyMobEffect(LivingEntity livingEntity, Map<String, Object> effectData, int rank) {
        return applyMobEffect(livingEntity, effectData, rank,
                livingEntity instanceof ServerPlayer serverPlayer ? serverPlayer : null);
    }

    /**
     * Builds the instance from the rank-resolved duration and amplifier plus display flags.
     * replace true calls m_21195_ first. With a source m_147207_ is used, otherwise m_7292_, and
     * its result is returned.
     */
    private static boolean applyMobEffect(LivingEntity livingEntity, Map<String, Object> effectData, int rank,
                                          @Nullable LivingEntity sourceEntity) {
        MobEffect mobEffect = resolveMobEffect(effectData);
        if (mobEffect == null) {
            return false;
        }
        int durationTicks = resolveDurationTicks(effectData, rank);
        int amplifier = resolveAmplifier(effectData, rank);
        boolean ambient = JsonValues.getBoolean(effectData, "ambient", false);
        boolean showParticles = JsonValues.getBoolean(effectData, "show_particles", true);
        boolean showIcon = JsonValues.getBoolean(effectData, "show_icon", true);
        MobEffect requiredEffect = resolveNamedMobEffect(effectData, "required_effect");
        if (requiredEffect != null && !livingEntity.m_21023_(requiredEffect)) {
            return false;
        }
        if (JsonValues.getBoolean(effectData, "replace", false)) {
            livingEntity.m_21195_(mobEffect);
        }
        MobEffectInstance instance = new MobEffectInstance(
                mobEffect, durationTicks, amplifier, ambient, showParticles, showIcon);
        return sourceEntity != null
                ? livingEntity.m_147207_(instance, sourceEntity)
                : livingEntity.m_7292_(instance);
    }

    /**
     * Adds stack_increment levels to an existing instance, capped by max_stacks (1..256).
     * scale_by_rank gives each rank its own amplifier band: max 5 at rank 3 starts at amplifier
     * 10, so an instance at 12 is stack index 2 and becomes 3, amplifier 13. An instance below the
     * band counts from index 0. require_attacker_debuff demands any listed effect on the context
     * entity, and hits_per_stack switches to applyTimedStackingMobEffect.
     */
    private static boolean applyStackingMobEffect(
            ServerPlayer serverPlayer, String actionKey, LivingEntity livingEntity,
            Map<String, Object> effectData, int rank, @Nullable LivingEntity contextEntity) {
        MobEffect mobEffect = resolveMobEffect(effectData);
        if (mobEffect == null) {
            return false;
        }
        Object requiredDebuffsObject = effectData.get("require_attacker_debuff");
        if (requiredDebuffsObject instanceof List<?> requiredDebuffs
                && !requiredDebuffs.isEmpty()
                && (contextEntity == null
                || !hasAnyRequiredEffect(contextEntity, requiredDebuffs))) {
            return false;
        }
        int durationTicks = resolveDurationTicks(effectData, rank);
        int maxStacks = Math.max(
                1, Math.min(256, JsonValues.getRankInteger(
                        effectData, "max_stacks", rank, 256)));
        boolean scaleByRank = JsonValues.getBoolean(effectData, "scale_by_rank", false);
        int rankOffset = scaleByRank ? (int) Math.min(255L, (long) (rank - 1) * maxStacks) : 0;
        MobEffectInstance existing = livingEntity.m_21124_(mobEffect);

        Object hitsPerStackObject = effectData.get("hits_per_stack");
        if (hitsPerStackObject instanceof List<?> || hitsPerStackObject instanceof Number) {
            return applyTimedStackingMobEffect(serverPlayer, actionKey, livingEntity,
                    mobEffect, effectData, rank, durationTicks, maxStacks, rankOffset, existing);
        }

        // With no instance the index starts at -1, so a single increment yields index 0, the first
        // stack.
        int currentStackIndex = existing != null ? existing.m_19564_() - rankOffset : -1;
        int stackIncrement = Math.max(
                1, JsonValues.getRankInteger(
                        effectData, "stack_increment", rank, 1));
        int nextStackIndex = (int) Math.max(0L, Math.min(maxStacks - 1L,
                (long) currentStackIndex + (long) stackIncrement));
        int nextAmplifier = (int) Math.min(255L, (long) rankOffset + (long) nextStackIndex);
        boolean ambient = JsonValues.getBoolean(effectData, "ambient", false);
        boolean showParticles = JsonValues.getBoolean(effectData, "show_particles", true);
        boolean showIcon = JsonValues.getBoolean(effectData, "show_icon", true);
        if (!livingEntity.m_147207_(new MobEffectInstance(
                mobEffect, durationTicks, nextAmplifier, ambient, showParticles, showIcon),
                serverPlayer)) {
            return false;
        }
        // Decay applies only to stacks the player put on themself. The first decay is scheduled
        // after the combat timeout plus the delay, and tickDecayingStacks pushes it further out
        // while combat continues.
        if (livingEntity == serverPlayer && effectData.get(
                "decay_out_of_combat_ticks") instanceof Number delayNumber) {
            int delayTicks = Math.max(1, delayNumber.intValue());
            int intervalTicks = Math.max(1, JsonValues.getInteger(
                    effectData, "decay_interval_ticks", delayTicks));
            decayingStacksByPlayer
                    .computeIfAbsent(serverPlayer.m_20148_(), ignored -> new HashMap<>())
                    .put(mobEffect, new StackDecayEntry(actionKey, delayTicks, intervalTicks,
                            serverPlayer.m_9236_().m_46467_()
                                    + COMBAT_TIMEOUT_TICKS + delayTicks));
        }
        // The upgrade sound plays only when the stack index actually rose, not on refreshes at the
        // cap.
        if (nextStackIndex > currentStackIndex) {
            playUpgradeSound(serverPlayer, effectData, nextAmplifier);
        }
        return true;
    }

    /**
     * Each tick, for every player with decaying stacks: absent players and vanished effects are
     * dropped. In combat the next decay moves to last combat + 100 + delay, so delay 40 and a
     * combat event at 1000 give 1140, with later decays every interval after that. Until a decay
     * is due, refreshManagedStack keeps the stack topped up. When due, amplifier 0 is removed;
     * otherwise the effect is added again one level lower through m_147215_, keeping its flags and
     * curative items.
     */
    private static void tickDecayingStacks(ServerLevel serverLevel, long gameTime) {
        Iterator<Map.Entry<UUID, Map<MobEffect, StackDecayEntry>>> playerIterator =
                decayingStacksByPlayer.entrySet().iterator();
        while (playerIterator.hasNext()) {
            Map.Entry<UUID, Map<MobEffect, StackDecayEntry>> playerEntry = playerIterator.next();
            ServerPlayer serverPlayer = serverLevel.m_7654_().m_6846_()
                    .m_11259_(playerEntry.getKey());
            if (serverPlayer == null) {
                playerIterator.remove();
                continue;
            }
            Iterator<Map.Entry<MobEffect, StackDecayEntry>> effectIterator =
                    playerEntry.getValue().entrySet().iterator();
            while (effectIterator.hasNext()) {
                Map.Entry<MobEffect, StackDecayEntry> effectEntry = effectIterator.next();
                MobEffectInstance existing = serverPlayer.m_21124_(effectEntry.getKey());
                if (existing == null) {
                    effectIterator.remove();
                    continue;
                }
                StackDecayEntry decay = effectEntry.getValue();
                // While in combat the decay is pushed back to after combat ends.
                if (isInCombat(serverPlayer.m_20148_(), gameTime)) {
                    long combatEndTick = lastCombatTimeByPlayer.getOrDefault(
                            serverPlayer.m_20148_(), gameTime) + COMBAT_TIMEOUT_TICKS;
                    long nextDecayTick = combatEndTick + decay.delayTicks();
                    effectEntry.setValue(decay.schedule(nextDecayTick));
                    refreshManagedStack(serverPlayer, existing, decay);
                    continue;
                }
                if (gameTime < decay.nextDecayTick()) {
                    refreshManagedStack(serverPlayer, existing, decay);
                    continue;
                }
                if (existing.m_19564_() <= 0) {
                    serverPlayer.m_21195_(effectEntry.getKey());
                    effectIterator.remove();
                    continue;
                }
                MobEffectInstance reducedEffect = new MobEffectInstance(effectEntry.getKey(),
                        getManagedStackDuration(decay), existing.m_19564_() - 1,
                        existing.m_19571_(), existing.m_19572_(), existing.m_19575_());
                reducedEffect.setCurativeItems(new ArrayList<>(existing.getCurativeItems()));
                serverPlayer.m_147215_(reducedEffect, serverPlayer);
                effectEntry.setValue(decay.schedule(
                        gameTime + decay.intervalTicks()));
            }
            if (playerEntry.getValue().isEmpty()) {
                playerIterator.remove();
            }
        }
    }

    /**
     * Adds the same level again at full managed duration once less than half remains, so the stack
     * does not time out before decay takes it down.
     */
    private static void refreshManagedStack(ServerPlayer serverPlayer,
            MobEffectInstance existing, StackDecayEntry decay) {
        int managedDurationTicks = getManagedStackDuration(decay);
        if (existing.m_19557_() < managedDurationTicks / 2) {
            serverPlayer.m_147207_(new MobEffectInstance(
                    existing.m_19544_(), managedDurationTicks,
                    existing.m_19564_(), existing.m_19571_(),
                    existing.m_19572_(), existing.m_19575_()), serverPlayer);
        }
    }

    /**
     * Spans the combat timeout, the decay delay and one interval, plus 40 ticks: delay 40 and
     * interval 20 give 200.
     */
    private static int getManagedStackDuration(StackDecayEntry decay) {
        return (int) Math.min(Integer.MAX_VALUE,
                COMBAT_TIMEOUT_TICKS + decay.delayTicks()
                        + decay.intervalTicks() + 40L);
    }

    /**
     * Hits build toward stacks on one target: every hits_per_stack hits add stack_increment
     * stacks, up to maxStacks. With hits_per_stack 3, the first two hits only store counts 1 and 2
     * and return true without an effect; the third adds a stack and resets the hit count. State
     * resets on a new target, or when the effect is gone while stacks were recorded. At the cap,
     * hits still cycle but add nothing.
     */
    private static boolean applyTimedStackingMobEffect(
            ServerPlayer serverPlayer, String actionKey, LivingEntity livingEntity,
            MobEffect mobEffect, Map<String, Object> effectData, int rank, int durationTicks,
            int maxStacks, int rankOffset, @Nullable MobEffectInstance existingEffect) {
        int hitsPerStack = Math.max(
                1, JsonValues.getRankInteger(
                        effectData, "hits_per_stack", rank, 1));
        Map<MobEffect, TimedStackState> states = timedStackStateByPlayer
                .computeIfAbsent(serverPlayer.m_20148_(), playerUUID -> new HashMap<>())
                .computeIfAbsent(actionKey, ignored -> new HashMap<>());
        TimedStackState stackState = states.get(mobEffect);
        if (stackState == null
                || !stackState.targetId().equals(livingEntity.m_20148_())
                || existingEffect == null && stackState.stackCount() > 0) {
            stackState = new TimedStackState(livingEntity.m_20148_(), 0, 0);
        }
        boolean ambient = JsonValues.getBoolean(effectData, "ambient", false);
        boolean showParticles = JsonValues.getBoolean(effectData, "show_particles", true);
        boolean showIcon = JsonValues.getBoolean(effectData, "show_icon", true);

        int hitCount = stackState.hitCount() + 1;
        int stackCount = stackState.stackCount();
        boolean gainedStack = hitCount >= hitsPerStack && stackCount < maxStacks;
        if (hitCount >= hitsPerStack) {
            if (gainedStack) {
                stackCount = (int) Math.min(maxStacks, (long) stackCount
                        + (long) Math.max(
                                1, JsonValues.getRankInteger(
                                        effectData, "stack_increment", rank, 1)));
            }
            hitCount = 0;
        }

        // With no stack yet, the count is stored and the call still reports success, which starts
        // the proc's cooldown.
        if (stackCount <= 0) {
            states.put(mobEffect, new TimedStackState(livingEntity.m_20148_(), hitCount, stackCount));
            return true;
        }
        int amplifier = (int) Math.min(255L, (long) rankOffset + (long) stackCount - 1L);
        if (!livingEntity.m_147207_(new MobEffectInstance(
                mobEffect, durationTicks, amplifier, ambient, showParticles, showIcon),
                serverPlayer)) {
            return false;
        }
        states.put(mobEffect, new TimedStackState(livingEntity.m_20148_(), hitCount, stackCount));
        if (gainedStack) {
            playUpgradeSound(serverPlayer, effectData, amplifier);
        }
        return true;
    }

    /**
     * With an instance present, EffectApplications.extendDuration adds extension_ticks within
     * max_duration_ticks and max_extension_ticks, and a higher configured amplifier is added again
     * at the current m_19557_ value. Without one, a new instance starts at initial_duration_ticks
     * (default extension_ticks), scaled by MagicScaling and capped at max_duration_ticks.
     * Non-positive settings do nothing.
     */
    private static boolean extendMobEffect(ServerPlayer serverPlayer, LivingEntity livingEntity,
                                           Map<String, Object> effectData, int rank) {
        MobEffect mobEffect = resolveMobEffect(effectData);
        if (mobEffect == null) return false;
        int extensionTicks = JsonValues.getRankInteger(
                effectData, "extension_ticks", rank, 100);
        int maximumDurationTicks = JsonValues.getRankInteger(
                effectData, "max_duration_ticks", rank, 1_200);
        int initialDurationTicks = JsonValues.getRankInteger(
                effectData, "initial_duration_ticks", rank, extensionTicks);
        int amplifier = resolveAmplifier(effectData, rank);
        MobEffectInstance existing = livingEntity.m_21124_(mobEffect);
        if (existing != null) {
            boolean extended = EffectApplications.extendDuration(
                    livingEntity, mobEffect, extensionTicks, maximumDurationTicks,
                    JsonValues.getRankInteger(effectData, "max_extension_ticks", rank,
                            Integer.MAX_VALUE),
                    serverPlayer);
            if (amplifier > existing.m_19564_()) {
                return MagicScaling.addScaledEffect(livingEntity, new MobEffectInstance(
                        mobEffect, existing.m_19557_(), amplifier,
                        existing.m_19571_(), existing.m_19572_(),
                        existing.m_19575_()), serverPlayer) || extended;
            }
            return extended;
        }
        boolean ambient = JsonValues.getBoolean(effectData, "ambient", false);
        boolean showParticles = JsonValues.getBoolean(effectData, "show_particles", true);
        boolean showIcon = JsonValues.getBoolean(effectData, "show_icon", true);
        if (initialDurationTicks <= 0 || maximumDurationTicks <= 0) return false;
        int durationTicks = Math.min(maximumDurationTicks, MagicScaling.scaleDuration(
                livingEntity, mobEffect, initialDurationTicks, serverPlayer));
        return MagicScaling.addScaledEffect(livingEntity, new MobEffectInstance(
                mobEffect, durationTicks, amplifier, ambient,
                showParticles, showIcon), serverPlayer);
    }

    /**
     * Adjusts the current damage event as (amount + flat) × multiplier, optionally scaled by
     * stacks of scaling_mob_effect on the scaling subject. Amount 10, flat 2, and three stacks
     * with amount_per_effect_stack 1 and additive_multiplier_per_effect_stack 0.1 give (10 + 5) ×
     * 1.3 = 19.5. Per-stack and list amounts add to flat; the per-stack multiplier is raised to
     * the stack count; the additive and list multipliers multiply in. The result is floored at
     * zero.
     */
    private static boolean applyDamageEffect(PassiveProc trigger, ServerPlayer serverPlayer,
                                             Map<String, Object> effectData, @Nullable LivingEntity contextEntity) {
        LivingHurtEvent event = currentDamageEvent.get();
        if (event == null) {
            return false;
        }
        if (!matchesDamageFilters(trigger, serverPlayer, effectData, contextEntity, event)) {
            return false;
        }

        float currentAmount = event.getAmount();
        double flatAmount = JsonValues.getRankValue(
                effectData, trigger.rank(), "amount", "amount_per_rank", 0.0);
        double multiplier = JsonValues.getRankValue(
                effectData, trigger.rank(), "multiplier", "multiplier_per_rank", 1.0);
        int effectStackCount = resolveScalingEffectStackCount(serverPlayer, effectData, contextEntity);
        if (effectStackCount > 0) {
            flatAmount += JsonValues.getRankValue(effectData, trigger.rank(), "amount_per_effect_stack",
                    "amount_per_effect_stack_per_rank", 0.0) * effectStackCount;
            multiplier *= Math.pow(JsonValues.getRankValue(
                    effectData, trigger.rank(), "multiplier_per_effect_stack",
                    "multiplier_per_effect_stack_per_rank", 1.0), effectStackCount);
            multiplier *= 1.0 + JsonValues.getRankValue(
                    effectData, trigger.rank(), "additive_multiplier_per_effect_stack",
                    "additive_multiplier_per_effect_stack_per_rank", 0.0)
                    * effectStackCount;
            multiplier *= resolveEffectStackMultiplier(effectData, effectStackCount);
            flatAmount += resolveEffectStackAmount(effectData, effectStackCount);
        }
        float updatedAmount = (float) ((currentAmount + flatAmount) * multiplier);
        // An unchanged amount does not count, so a no-op entry cannot start the cooldown.
        if (!Float.isFinite(updatedAmount) || updatedAmount == currentAmount) {
            return false;
        }
        event.setAmount(Math.max(0.0F, updatedAmount));
        return true;
    }

    /**
     * Reduces or scales the damage event as (amount − flat_reduction, floored at 0) × (1 −
     * reduction_percent) × multiplier: 10 with flat 2 and 0.25 gives 8 × 0.75 = 6. For
     * BEFORE_DAMAGE_TAKEN procs applies_to must be incoming (the default), and for
     * BEFORE_DAMAGE_DEALT it must be outgoing; other trigger types ignore it.
     */
    private static boolean applyDamageModifierEffect(PassiveProc trigger, ServerPlayer serverPlayer,
                                                     Map<String, Object> effectData, @Nullable LivingEntity contextEntity) {
        LivingHurtEvent event = currentDamageEvent.get();
        if (event == null) {
            return false;
        }
        if (!matchesDamageFilters(trigger, serverPlayer, effectData, contextEntity, event)) {
            return false;
        }

        String appliesTo = JsonValues.getString(effectData, "applies_to", "incoming").toLowerCase(Locale.ROOT);
        if (trigger.triggerType() == TriggerType.BEFORE_DAMAGE_TAKEN && !"incoming".equals(appliesTo)) {
            return false;
        }
        if (trigger.triggerType() == TriggerType.BEFORE_DAMAGE_DEALT && !"outgoing".equals(appliesTo)) {
            return false;
        }

        float currentAmount = event.getAmount();
        double flatReduction = JsonValues.getRankValue(
                effectData, trigger.rank(), "flat_reduction", "flat_reduction_per_rank", 0.0);
        double reductionPercent = JsonValues.getRankValue(
                effectData, trigger.rank(), "reduction_percent", "reduction_percent_per_rank", 0.0);
        double multiplier = JsonValues.getRankValue(
                effectData, trigger.rank(), "multiplier", "multiplier_per_rank", 1.0);
        float reducedAmount = (float) Math.max(0.0, currentAmount - flatReduction);
        float updatedAmount = (float) (reducedAmount * (1.0 - reductionPercent) * multiplier);
        if (!Float.isFinite(updatedAmount) || updatedAmount == currentAmount) {
            return false;
        }
        event.setAmount(Math.max(0.0F, updatedAmount));
        return true;
    }

    /**
     * Shared filters for the damage actions: an optional source category, an exact damage type id,
     * and a named target that must be the event's entity. BEFORE_DAMAGE_TAKEN procs also require
     * the event to target the player.
     */
    private static boolean matchesDamageFilters(PassiveProc trigger, ServerPlayer serverPlayer,
                                                Map<String, Object> effectData,
                                                @Nullable LivingEntity contextEntity,
                                                LivingHurtEvent event) {
        String sourceCategory = JsonValues.getString(effectData, "source", null);
        if (sourceCategory != null && !matchesDamageSourceCategory(event.getSource(), serverPlayer, sourceCategory)) {
            return false;
        }
        String damageType = JsonValues.getString(effectData, "damage_type", null);
        if (damageType != null && !matchesDamageType(event.getSource(), damageType)) {
            return false;
        }

        String targetName = JsonValues.getString(effectData, "target", null);
        if (targetName != null) {
            LivingEntity targetEntity = switch (targetName.toLowerCase(Locale.ROOT)) {
                case "self", "player", "caster" -> serverPlayer;
                case "target", "enemy" -> contextEntity;
                default -> null;
            };
            if (targetEntity == null || targetEntity != event.getEntity()) {
                return false;
            }
        }

        if (trigger.triggerType() == TriggerType.BEFORE_DAMAGE_TAKEN) {
            return event.getEntity() == serverPlayer;
        }

        return true;
    }

    /**
     * Unknown category names match nothing.
     */
    private static boolean matchesDamageSourceCategory(DamageSource damageSource, ServerPlayer serverPlayer,
                                                       String sourceCategory) {
        return switch (sourceCategory.toLowerCase(Locale.ROOT)) {
            case "any" -> true;
            case "melee" -> CombatHandler.isMelee(damageSource);
            case "ranged", "projectile" -> CombatHandler.isProjectile(damageSource);
            case "magic", "spell" -> CombatHandler.isMagic(damageSource);
            case "explosion" -> CombatHandler.isExplosion(damageSource);
            case "thorns" -> damageSource.m_276093_(DamageTypes.f_268440_);
            default -> false;
        };
    }

    /**
     * Compares the id parsed from damageType with the key of the source's damage type holder.
     * Unparsable text or an unkeyed holder gives false.
     */
    private static boolean matchesDamageType(DamageSource damageSource, String damageType) {
        ResourceLocation damageId = ResourceLocation.m_135820_(damageType);
        return damageId != null && damageSource.m_269150_().m_203543_()
                .map(key -> key.m_135782_().equals(damageId))
                .orElse(false);
    }

    /**
     * Plays upgrade_sound at the player, with the pitch rising per tier; tier 12 gives about 2.0.
     * Unknown sound ids and a missing key do nothing.
     */
    private static void playUpgradeSound(ServerPlayer serverPlayer, Map<String, Object> effectData, int tier) {
        String soundId = JsonValues.getString(effectData, "upgrade_sound", null);
        if (soundId == null) {
            return;
        }
        SoundEvent soundEvent = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(soundId));
        if (soundEvent == null) {
            return;
        }
        // Roughly one semitone higher per tier.
        float pitch = 1.0F * (float) Math.pow(1.0594600439071655, tier);
        serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(), soundEvent, SoundSource.PLAYERS, 1.0F, pitch);
    }

    /**
     * True if the entity has any listed effect; non-string entries and unknown ids are skipped.
     */
    private static boolean hasAnyRequiredEffect(LivingEntity livingEntity, List<?> requiredDebuffs) {
        for (Object debuffEntry : requiredDebuffs) {
            if (debuffEntry instanceof String debuffId) {
                MobEffect debuffEffect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(debuffId));
                if (debuffEffect != null && livingEntity.m_21023_(debuffEffect)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the effect id from the mob_effect key.
     */
    @Nullable
    private static MobEffect resolveMobEffect(Map<String, Object> effectData) {
        String effectId = JsonValues.getString(effectData, "mob_effect", null);
        if (effectId == null) return null;
        return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId));
    }

    /**
     * Removes the configured effect from self or the context entity, returning false when m_21023_
     * says it is absent. The result is true even when the removal is only queued.
     */
    private static boolean removeMobEffect(ServerPlayer serverPlayer, Map<String, Object> effectData,
                                           @Nullable LivingEntity contextEntity) {
        LivingEntity livingEntity = resolveEffectTarget(serverPlayer, effectData, contextEntity);
        if (livingEntity == null) return false;
        MobEffect mobEffect = resolveMobEffect(effectData);
        if (mobEffect == null || !livingEntity.m_21023_(mobEffect)) return false;
        // During trigger evaluation the removal waits until the outermost evaluation ends.
        List<PendingEffectRemoval> effectRemovals = pendingEffectRemovals.get();
        if (effectRemovals != null) effectRemovals.add(new PendingEffectRemoval(livingEntity, mobEffect));
        else livingEntity.m_21195_(mobEffect);
        return true;
    }

    /**
     * The outermost evaluation creates the removal queue; inner evaluations only increase the
     * depth.
     */
    private static void beginTriggerEvaluation() {
        int depth = triggerEvaluationDepth.get();
        if (depth == 0) pendingEffectRemovals.set(new ArrayList<>());
        triggerEvaluationDepth.set(depth + 1);
    }

    /**
     * Inner exits decrement the depth. The outermost exit clears the queue and depth before
     * running the queued removals, so if a removal leads to another fire, that fire starts at
     * depth zero with its own queue.
     */
    private static void endTriggerEvaluation() {
        int depth = triggerEvaluationDepth.get() - 1;
        if (depth > 0) {
            triggerEvaluationDepth.set(depth);
            return;
        }
        List<PendingEffectRemoval> effectRemovals = pendingEffectRemovals.get();
        pendingEffectRemovals.remove();
        triggerEvaluationDepth.remove();
        if (effectRemovals != null) {
            for (PendingEffectRemoval effectRemoval : effectRemovals) {
                effectRemoval.livingEntity().m_21195_(effectRemoval.mobEffect());
            }
        }
    }

    /**
     * Stack count of scaling_mob_effect on the scaling subject, taken as amplifier plus one; zero
     * when any part is missing.
     */
    private static int resolveScalingEffectStackCount(ServerPlayer serverPlayer,
                                                      Map<String, Object> effectData,
                                                      @Nullable LivingEntity contextEntity) {
        String effectId = JsonValues.getString(effectData, "scaling_mob_effect", null);
        if (effectId == null) {
            return 0;
        }
        LivingEntity scalingTarget = resolveScalingTarget(serverPlayer, effectData, contextEntity);
        if (scalingTarget == null) {
            return 0;
        }
        MobEffect mobEffect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId));
        if (mobEffect == null) {
            return 0;
        }
        MobEffectInstance effectInstance = scalingTarget.m_21124_(mobEffect);
        if (effectInstance == null) {
            return 0;
        }
        return effectInstance.m_19564_() + 1;
    }

    /**
     * The scaling subject defaults to the player; unknown names give null.
     */
    @Nullable
    private static LivingEntity resolveScalingTarget(ServerPlayer serverPlayer,
                                                     Map<String, Object> effectData,
                                                     @Nullable LivingEntity contextEntity) {
        String subjectName = JsonValues.getString(effectData, "scaling_subject", "self");
        return switch (subjectName.toLowerCase(Locale.ROOT)) {
            case "self", "player", "caster" -> serverPlayer;
            case "target", "enemy" -> contextEntity;
            default -> null;
        };
    }

    /**
     * List entry for the current stack count, indexed by stacks − 1 and clamped to the list's
     * ends: [1.1, 1.2, 1.5] with 5 stacks gives 1.5. A missing or empty list, or a non-numeric
     * entry, gives 1.
     */
    private static double resolveEffectStackMultiplier(Map<String, Object> effectData, int effectStackCount) {
        Object multiplierObject = effectData.get("effect_stack_multipliers");
        if (!(multiplierObject instanceof List<?> multiplierList) || multiplierList.isEmpty()) {
            return 1.0;
        }
        int stackIndex = Math.max(0, Math.min(effectStackCount - 1, multiplierList.size() - 1));
        Object listElement = multiplierList.get(stackIndex);
        return listElement instanceof Number elementNumber ? elementNumber.doubleValue() : 1.0;
    }

    /**
     * Same indexing as the multiplier list, with 0 as the neutral value.
     */
    private static double resolveEffectStackAmount(Map<String, Object> effectData, int effectStackCount) {
        Object amountObject = effectData.get("effect_stack_amounts");
        if (!(amountObject instanceof List<?> amountList) || amountList.isEmpty()) {
            return 0.0;
        }
        int stackIndex = Math.max(0, Math.min(effectStackCount - 1, amountList.size() - 1));
        Object listElement = amountList.get(stackIndex);
        return listElement instanceof Number elementNumber ? elementNumber.doubleValue() : 0.0;
    }

    /**
     * Casts the named spell as a passive through SpellDispatcher, passing the entry data, rank and
     * context entity. Unknown spells return false.
     */
    private static boolean castPassiveSpell(ServerPlayer serverPlayer, Map<String, Object> effectData,
                                            int rank, @Nullable LivingEntity contextEntity) {
        String spellIdString = JsonValues.getString(effectData, "spell", null);
        if (spellIdString == null) {
            return false;
        }
        SpellManager.SpellDefinition spellDefinition = SpellManager.getById(new ResourceLocation(spellIdString));
        if (spellDefinition == null) {
            return false;
        }
        return SpellDispatcher.castPassive(serverPlayer, spellDefinition, effectData, rank, contextEntity);
    }

    /**
     * Disarms before dispatching, so a trigger fired while the toggle spell runs cannot fire the
     * same toggle again, and tells the client the toggle is off.
     */
    private static void fireToggle(ServerPlayer serverPlayer, ArmedToggle armedToggle, @Nullable LivingEntity contextEntity) {
        SpellManager.SpellDefinition definition = armedToggle.spellDefinition();
        if (definition == null || definition.spellSpec() == null) {
            return;
        }

        disarmToggle(serverPlayer.m_20148_(), definition.spellId());
        CoreNetworking.sendToPlayer(new ToggleSpellStateS2C(definition.spellId(), false), serverPlayer);

        SpellDispatcher.triggerToggle(serverPlayer, definition, contextEntity);
    }

    /**
     * Writes through m_21153_ the value of m_21223_, floored at zero, plus heal_amounts at rank,
     * capped at m_21233_: −2 with heal 10 and a cap of 20 gives 10. An optional speed_effect is
     * added at amplifier 0 for speed_duration_ticks.
     */
    private static void applyPreventDeath(ServerPlayer serverPlayer, Map<String, Object> effectData, int rank) {
        int healAmount = JsonValues.getRankInteger(effectData, "heal_amounts", rank, 10);
        serverPlayer.m_21153_(Math.min(
                serverPlayer.m_21233_(),
                Math.max(0.0F, serverPlayer.m_21223_()) + Math.max(0, healAmount)));

        String speedEffectId = JsonValues.getString(effectData, "speed_effect", null);
        if (speedEffectId != null) {
            MobEffect speedEffect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(speedEffectId));
            if (speedEffect != null) {
                int durationTicks = JsonValues.getInteger(effectData, "speed_duration_ticks", 200);
                serverPlayer.m_147207_(new MobEffectInstance(speedEffect, durationTicks, 0), serverPlayer);
            }
        }
    }

    /**
     * Adds to a per-action PLAYER_SIZE modifier. Positive amounts grow up to max_amount and never
     * pull an existing larger value down; negative amounts subtract without a floor. Current 0.3,
     * amount 0.2 and max 0.4 give 0.4, and a repeat gives 0.4 again, which is unchanged and does
     * not count. The modifier is replaced and its removal rescheduled, ending on time or when
     * duration_effect is gone.
     */
    private static boolean applyGrowthSize(ServerPlayer serverPlayer, String actionKey,
                                           Map<String, Object> effectData, long gameTime, int rank) {
        if (serverPlayer.m_21051_(CoreAttributes.PLAYER_SIZE.get()) == null) {
            return false;
        }

        double addedAmount = JsonValues.getRankValue(effectData, rank, "amount", "amount_per_rank", 0.0);
        if (addedAmount == 0.0) {
            return false;
        }
        double maximumAmount = JsonValues.getRankValue(
                effectData, rank, "max_amount", "max_amount_per_rank", Double.POSITIVE_INFINITY);
        String modifierName = "turtlecore:trigger/size/" + actionKey;
        AttributeModifier existingModifier = serverPlayer.m_21051_(CoreAttributes.PLAYER_SIZE.get())
                .m_22111_(AttributeModifiers.getModifierUuid(modifierName));
        double currentAmount = existingModifier != null
                ? existingModifier.m_22218_()
                : 0.0;
        double totalAmount = addedAmount > 0.0
                ? Math.max(currentAmount,
                        Math.min(currentAmount + addedAmount, maximumAmount))
                : currentAmount + addedAmount;
        if (!Double.isFinite(totalAmount) || totalAmount == currentAmount) return false;
        int durationTicks = resolveDurationTicks(effectData, rank);
        ResourceLocation playerSizeId = ForgeRegistries.ATTRIBUTES.getKey(CoreAttributes.PLAYER_SIZE.get());
        if (playerSizeId == null) return false;
        AttributeModifiers.removeModifier(serverPlayer, CoreAttributes.PLAYER_SIZE.get(), modifierName);
        AttributeModifiers.applyTransientModifier(
                serverPlayer, CoreAttributes.PLAYER_SIZE.get(), modifierName, totalAmount,
                AttributeModifier.Operation.ADDITION
        );
        MobEffect durationEffect = resolveNamedMobEffect(effectData, "duration_effect");
        scheduleTempStat(serverPlayer, actionKey, playerSizeId, modifierName, gameTime + durationTicks, durationEffect);
        return true;
    }

    /**
     * Applies a timed modifier under a name tied to the action, so repeated fires of one action
     * share a name. scheduleTempStat replaces the earlier entry, so each fire restarts the timer.
     * A zero or non-finite amount, an unregistered attribute, or an attribute the player lacks
     * does nothing.
     */
    private static boolean addTempStat(ServerPlayer serverPlayer, String actionKey,
                                       Map<String, Object> effectData, long gameTime, int rank) {
        Object attributeIdObject = effectData.get("attribute");
        if (!(attributeIdObject instanceof String attributeIdString)) {
            return false;
        }
        ResourceLocation attributeId = new ResourceLocation(attributeIdString);
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
        if (attribute == null) {
            return false;
        }

        String operationString = JsonValues.getString(effectData, "operation", "add_value");
        AttributeModifier.Operation operation = AttributeModifiers.parseOperation(operationString);
        double totalAmount = JsonValues.getRankValue(effectData, rank, "amount", "amount_per_rank", 0.0);

        if (totalAmount == 0.0 || !Double.isFinite(totalAmount)) {
            return false;
        }

        if (serverPlayer.m_21051_(attribute) == null) {
            return false;
        }

        int durationTicks = resolveDurationTicks(effectData, rank);
        String modifierName = "turtlecore:trigger/temp/" + actionKey;
        AttributeModifiers.applyTransientModifier(serverPlayer, attribute, modifierName, totalAmount, operation);
        scheduleTempStat(serverPlayer, actionKey, attributeId, modifierName, gameTime + durationTicks);
        return true;
    }

    private static void scheduleTempStat(ServerPlayer serverPlayer, String actionKey, ResourceLocation attributeId,
                                         String modifierName, long expireGameTime) {
        scheduleTempStat(serverPlayer, actionKey, attributeId, modifierName, expireGameTime, null);
    }

    /**
     * Replaces any entry for the same player, attribute and modifier name, so the expiry reflects
     * the latest application.
     */
    private static void scheduleTempStat(ServerPlayer serverPlayer, String actionKey, ResourceLocation attributeId,
                                         String modifierName, long expireGameTime,
                                         @Nullable MobEffect durationEffect) {
        UUID playerUUID = serverPlayer.m_20148_();
        pendingTempStats.removeIf(entry -> entry.playerUUID().equals(playerUUID)
                && entry.attributeId().equals(attributeId)
                && entry.modifierName().equals(modifierName));
        pendingTempStats.add(new TempStatEntry(
                playerUUID, actionKey, attributeId, modifierName, expireGameTime, durationEffect));
    }

    /**
     * Restores a flat plus percent amount of a resource through ResourceTransactions, with a
     * passive context naming the proc's source. It counts only when something was actually
     * restored.
     */
    private static boolean restoreResource(ServerPlayer serverPlayer, Map<String, Object> effectData,
                                           int rank, @Nullable ResourceLocation sourceId) {
        ResourceLocation resource = getOptionalResourceLocation(effectData, "resource");
        if (resource == null) return false;
        double restore = JsonValues.getRankValue(
                effectData, rank, "restore", "restore_per_rank", 0.0);
        double restorePercent = JsonValues.getRankValue(
                effectData, rank, "restore_percent", "restore_percent_per_rank", 0.0);
        ResourceTransactionResult result = ResourceTransactions.restore(
                serverPlayer, resource, restore, restorePercent, ResourceContext.passive(sourceId));
        return result.success() && result.actualAmount() > 0.0;
    }

    /**
     * Multiplies attack speed by resource spent × per_resource_amounts, capped at max_multipliers:
     * spending 10 at 0.01 gives 0.1, and spending 30 gives 0.3, capped to the default 0.15. The
     * modifier is replaced each time and expires after duration_ticks.
     */
    private static boolean applyAttackSpeedOnSpend(ServerPlayer serverPlayer, String actionKey,
                                                   Map<String, Object> effectData, int rank,
                                                   float resourceSpent, long gameTime) {
        double perSpendAmount = JsonValues.getRankDouble(effectData, "per_resource_amounts", rank, 0.01);
        double maxMultiplier = JsonValues.getRankDouble(effectData, "max_multipliers", rank, 0.15);
        double attackSpeedBonus = Math.min(resourceSpent * perSpendAmount, maxMultiplier);
        if (attackSpeedBonus <= 0.0) {
            return false;
        }
        int durationTicks = JsonValues.getRankInteger(effectData, "duration_ticks", rank, 80);
        String modifierName = "turtlecore:trigger/adrenaline/" + actionKey;
        ResourceLocation attackSpeedId = ForgeRegistries.ATTRIBUTES.getKey(Attributes.f_22283_);
        if (attackSpeedId == null) return false;
        AttributeModifiers.removeModifier(serverPlayer, Attributes.f_22283_, modifierName);
        AttributeModifiers.applyTransientModifier(
                serverPlayer,
                Attributes.f_22283_,
                modifierName,
                attackSpeedBonus,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
        scheduleTempStat(serverPlayer, actionKey, attackSpeedId, modifierName, gameTime + durationTicks);
        return true;
    }

    /**
     * Every listed trigger type must have fired within trigger_window_ticks (default 200) of now:
     * with ON_CAST at 1000, a check at 1150 passes and one at 1201 fails. A non-string or unknown
     * entry, or a player with no history, fails the check.
     */
    private static boolean checkRequiredTriggers(PassiveProc trigger, UUID playerUUID, long gameTime) {
        Object requiredTriggersObject = trigger.conditionData().get("required_previous_triggers");
        if (!(requiredTriggersObject instanceof List<?> requiredTriggersList) || requiredTriggersList.isEmpty()) {
            return true;
        }

        Object windowTicksObject = trigger.conditionData().get("trigger_window_ticks");
        long windowTicks = windowTicksObject instanceof Number windowTicksNumber
                ? windowTicksNumber.longValue() : 200L;

        Map<TriggerType, Long> fireTimes = lastTriggerTypeFireTimeByPlayer.get(playerUUID);
        if (fireTimes == null) {
            return false;
        }

        for (Object entry : requiredTriggersList) {
            if (!(entry instanceof String entryString)) {
                return false;
            }

            TriggerType requiredTriggerType;
            try {
                requiredTriggerType = TriggerType.fromString(entryString);
            } catch (IllegalArgumentException illegalArgumentException) {
                return false;
            }

            Long lastFired = fireTimes.get(requiredTriggerType);
            if (lastFired == null || gameTime - lastFired > windowTicks) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkStructuredConditions(ServerPlayer serverPlayer, int rank,
                                                     Map<String, Object> conditionData,
                                                     @Nullable LivingEntity contextEntity) {
        return checkStructuredConditions(
                serverPlayer, rank, conditionData, contextEntity, true);
    }

    /**
     * Every entry of the conditions map must pass, and a missing map passes. Non-string keys are
     * skipped and unknown names fail. With evaluateTransientConditions false, chance and
     * not_triggered_within_ticks are skipped, which lets tick pre-check lasting conditions without
     * rolling or consulting history.
     */
    private static boolean checkStructuredConditions(ServerPlayer serverPlayer, int rank,
                                                     Map<String, Object> conditionData,
                                                     @Nullable LivingEntity contextEntity,
                                                     boolean evaluateTransientConditions) {
        Object conditionsObject = conditionData.get("conditions");
        if (!(conditionsObject instanceof Map<?, ?> rawConditions)) {
            return true;
        }
        for (Map.Entry<?, ?> conditionEntry : rawConditions.entrySet()) {
            if (!(conditionEntry.getKey() instanceof String conditionName)) {
                continue;
            }
            Object conditionValue = conditionEntry.getValue();

            switch (conditionName) {
                case "below_health_percent" -> {
                    if (!checkHealthPercentCondition(serverPlayer, rank, contextEntity, conditionValue, true)) {
                        return false;
                    }
                }
                case "above_health_percent" -> {
                    if (!checkHealthPercentCondition(serverPlayer, rank, contextEntity, conditionValue, false)) {
                        return false;
                    }
                }
                case "has_effect" -> {
                    if (!checkEffectCondition(serverPlayer, contextEntity, conditionValue, true)) {
                        return false;
                    }
                }
                case "missing_effect" -> {
                    if (!checkEffectCondition(serverPlayer, contextEntity, conditionValue, false)) {
                        return false;
                    }
                }
                case "is_crouching" -> {
                    if (!checkCrouchCondition(serverPlayer, contextEntity, conditionValue)) {
                        return false;
                    }
                }
                case "is_on_fire" -> {
                    // The subject name picks self or the context entity, and m_6060_ must be true
                    // for it.
                    LivingEntity subject = conditionValue instanceof String name
                            ? resolveSubject(serverPlayer, contextEntity, name) : null;
                    if (subject == null || !subject.m_6060_()) {
                        return false;
                    }
                }
                // Maps trigger type names to a quiet period. The condition fails if any listed
                // type fired fewer than that many ticks ago, measured from the player's level time
                // rather than a gameTime argument. Types that never fired pass.
                case "not_triggered_within_ticks" -> {
                    if (evaluateTransientConditions
                            && conditionValue instanceof Map<?, ?> quietTriggers) {
                        Map<TriggerType, Long> history =
                                lastTriggerTypeFireTimeByPlayer.getOrDefault(
                                        serverPlayer.m_20148_(), Map.of());
                        for (Map.Entry<?, ?> entry : quietTriggers.entrySet()) {
                            TriggerType type =
                                    TriggerType.fromString((String) entry.getKey());
                            Long lastFired = history.get(type);
                            long ticks = ((Number) entry.getValue()).longValue();
                            if (lastFired != null && serverPlayer.m_9236_()
                                    .m_46467_() - lastFired < ticks) {
                                return false;
                            }
                        }
                    }
                }
                // A chance that cannot be read fails the condition instead of passing it.
                case "chance" -> {
                    if (!evaluateTransientConditions) continue;
                    Double chance = JsonValues.numberAtRank(conditionValue, rank);
                    if (chance == null || serverPlayer.m_217043_().m_188500_()
                            >= chance) {
                        return false;
                    }
                }
                case "resource_full" -> {
                    ResourceLocation resourceId = conditionValue instanceof String resource
                            ? parseResourceLocation(resource) : null;
                    if (resourceId == null
                            || !ResourceTransactions.isFull(serverPlayer, resourceId)) {
                        return false;
                    }
                }
                case "resource_above_percent", "resource_below_percent" -> {
                    if (!checkResourcePercentCondition(
                            serverPlayer, rank, conditionName, conditionValue)) {
                        return false;
                    }
                }
                case "resource_at_least", "resource_above", "resource_below" -> {
                    if (!checkResourceAmountCondition(
                            serverPlayer, rank, conditionName, conditionValue)) {
                        return false;
                    }
                }
                // Needs a spell set by fireSpellTrigger, and matches one id or any id in a list.
                case "spell" -> {
                    ResourceLocation currentSpell = currentSpellTrigger.get();
                    if (currentSpell == null
                            || !matchesResourceLocationCondition(currentSpell, conditionValue)) {
                        return false;
                    }
                }
                // This and the following resource conditions read the innermost resource fire;
                // outside one they fail.
                case "resource" -> {
                    ResourceTriggerContext resourceContext = getResourceContext();
                    ResourceLocation resourceId = conditionValue instanceof String resource
                            ? parseResourceLocation(resource) : null;
                    if (resourceId == null || resourceContext == null
                            || !resourceId.equals(resourceContext.resourceId())) {
                        return false;
                    }
                }
                case "resource_source" -> {
                    ResourceTriggerContext resourceContext = getResourceContext();
                    if (!(conditionValue instanceof String sourceName)
                            || resourceContext == null
                            || !sourceName.equalsIgnoreCase(
                            resourceContext.transactionContext().source().name())) {
                        return false;
                    }
                }
                // Bounds on the current trigger amount, both inclusive: a min of 5 and a max of 5
                // each pass an amount of 5.
                case "resource_amount_min", "resource_amount_max" -> {
                    Double threshold = JsonValues.numberAtRank(conditionValue, rank);
                    Float triggerAmount = currentTriggerAmount.get();
                    if (triggerAmount == null || threshold == null) {
                        return false;
                    }
                    double amount = triggerAmount;
                    if (conditionName.equalsIgnoreCase("resource_amount_min")
                            ? amount < threshold : amount > threshold) {
                        return false;
                    }
                }
                case "resource_source_id" -> {
                    ResourceTriggerContext resourceContext = getResourceContext();
                    ResourceLocation sourceId = conditionValue instanceof String source
                            ? parseResourceLocation(source) : null;
                    if (sourceId == null || resourceContext == null
                            || !sourceId.equals(
                            resourceContext.transactionContext().sourceId())) {
                        return false;
                    }
                }
                case "resource_recurring" -> {
                    ResourceTriggerContext resourceContext = getResourceContext();
                    if (!(conditionValue instanceof Boolean recurring)
                            || resourceContext == null
                            || recurring != resourceContext.transactionContext()
                            .recurring()) {
                        return false;
                    }
                }
                case "added_effect" -> {
                    if (!matchesAddedEffect(conditionValue)) {
                        return false;
                    }
                }
                // Passes when MobTargetTracker reports the context entity was taunted by this
                // player no more than the given number of ticks ago. A zero or missing limit
                // fails.
                case "taunted_by_self_within_ticks"
                        -> {
                    int maximumTicks = conditionValue instanceof Number number
                            ? number.intValue() : 0;
                    if (contextEntity == null
                            || maximumTicks <= 0
                            || MobTargetTracker.getTauntElapsedTicks(
                            serverPlayer.m_284548_(), contextEntity.m_20148_(),
                            serverPlayer.m_20148_()) > maximumTicks) {
                        return false;
                    }
                }
                // The context entity must be within the radius, compared against the squared
                // m_20280_ value.
                case "context_within_radius"
                        -> {
                    Double radius = JsonValues.numberAtRank(conditionValue, rank);
                    if (contextEntity == null || radius == null
                            || serverPlayer.m_20280_(contextEntity)
                            > radius * radius) {
                        return false;
                    }
                }
                // Projects the fraction left after the current damage event: with m_21223_ at 10,
                // m_21233_ at 20 and 6 in the event, (10 − 6) / 20 = 0.2 passes a threshold of
                // 0.25. Without a damage event nothing is subtracted.
                case "resulting_below_health_percent"
                        -> {
                    Double threshold = JsonValues.numberAtRank(conditionValue, rank);
                    LivingHurtEvent damageEvent = currentDamageEvent.get();
                    if (threshold == null
                            || serverPlayer.m_21233_() <= 0.0F
                            || (serverPlayer.m_21223_()
                            - (damageEvent == null ? 0.0F : damageEvent.getAmount()))
                            / serverPlayer.m_21233_() > threshold) {
                        return false;
                    }
                }
                // Unknown condition names fail, so a misspelt condition blocks the proc instead of
                // being ignored.
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Expects [resource id, threshold] and compares current / maximum strictly against the
     * threshold at rank. 30 of 100 passes below_percent 0.5 and fails above_percent 0.3.
     * Unreadable ids, non-finite values or a maximum of zero or less fail.
     */
    private static boolean checkResourcePercentCondition(ServerPlayer serverPlayer, int rank,
                                                         String conditionName, Object conditionValue) {
        if (!(conditionValue instanceof List<?> parts) || parts.size() < 2
                || !(parts.get(0) instanceof String resourceText)) {
            return false;
        }
        ResourceLocation resourceId = parseResourceLocation(resourceText);
        Double threshold = JsonValues.numberAtRank(parts.get(1), rank);
        if (resourceId == null || threshold == null) {
            return false;
        }
        double current = ResourceTransactions.getCurrentAmount(serverPlayer, resourceId);
        double maximum = ResourceTransactions.getMaximumAmount(serverPlayer, resourceId);
        if (!Double.isFinite(current) || !Double.isFinite(maximum) || maximum <= 0.0) {
            return false;
        }
        double fraction = current / maximum;
        return conditionName.equalsIgnoreCase("resource_above_percent")
                ? fraction > threshold
                : fraction < threshold;
    }

    /**
     * Same [resource id, threshold] shape, but compares the absolute current amount: at_least is
     * inclusive, while above and below are strict.
     */
    private static boolean checkResourceAmountCondition(ServerPlayer serverPlayer, int rank,
                                                        String conditionName, Object conditionValue) {
        if (!(conditionValue instanceof List<?> parts) || parts.size() < 2
                || !(parts.get(0) instanceof String resourceText)) {
            return false;
        }
        ResourceLocation resourceId = parseResourceLocation(resourceText);
        Double threshold = JsonValues.numberAtRank(parts.get(1), rank);
        if (resourceId == null || threshold == null) {
            return false;
        }
        double current = ResourceTransactions.getCurrentAmount(serverPlayer, resourceId);
        if (!Double.isFinite(current)) {
            return false;
        }
        return switch (conditionName) {
            case "resource_at_least" -> current >= threshold;
            case "resource_above" -> current > threshold;
            default -> current < threshold;
        };
    }

    /**
     * Accepts a string or a list of strings, compared with the id's text form.
     */
    private static boolean matchesResourceLocationCondition(ResourceLocation actual, Object expected) {
        if (expected instanceof String text) {
            return actual.toString().equals(text);
        }
        if (expected instanceof List<?> values) {
            return values.stream().anyMatch(value -> value instanceof String text
                    && actual.toString().equals(text));
        }
        return false;
    }

    /**
     * Matches the effect being added in canApplyEffect against one id or any id in a list; outside
     * an application it fails.
     */
    private static boolean matchesAddedEffect(Object conditionValue) {
        EffectApplication application = currentEffectApplication.get();
        if (application == null) {
            return false;
        }
        ResourceLocation addedEffectId = ForgeRegistries.MOB_EFFECTS.getKey(
                application.mobEffectInstance.m_19544_());
        if (addedEffectId == null) {
            return false;
        }
        if (conditionValue instanceof String effectId) {
            return addedEffectId.toString().equals(effectId);
        }
        if (conditionValue instanceof List<?> effectIds) {
            return effectIds.stream().anyMatch(value ->
                    addedEffectId.toString().equals(value));
        }
        return false;
    }

    /**
     * Shared name mapping; unknown names give null, which fails the calling condition.
     */
    @Nullable
    private static LivingEntity resolveSubject(ServerPlayer serverPlayer,
                                               @Nullable LivingEntity contextEntity,
                                               String subjectName) {
        return switch (subjectName.toLowerCase(Locale.ROOT)) {
            case "self", "player", "caster" -> serverPlayer;
            case "target", "enemy" -> contextEntity;
            default -> null;
        };
    }

    /**
     * Expects [subject, threshold]. Both bounds are inclusive, so a ratio of exactly 0.5 passes
     * both below and above at 0.5. A subject with m_21233_ of zero or less fails.
     */
    private static boolean checkHealthPercentCondition(ServerPlayer serverPlayer, int rank,
                                                       @Nullable LivingEntity contextEntity,
                                                       Object conditionValue, boolean requiresBelow) {
        if (!(conditionValue instanceof List<?> conditionParts) || conditionParts.size() < 2) {
            return false;
        }
        Object subjectObject = conditionParts.get(0);
        Object thresholdObject = conditionParts.get(1);
        Double thresholdValue = JsonValues.numberAtRank(thresholdObject, rank);
        if (!(subjectObject instanceof String subjectName) || thresholdValue == null) {
            return false;
        }
        LivingEntity conditionTarget = resolveSubject(serverPlayer, contextEntity, subjectName);
        if (conditionTarget == null || conditionTarget.m_21233_() <= 0.0F) {
            return false;
        }
        double healthPercent = conditionTarget.m_21223_() / conditionTarget.m_21233_();
        double threshold = thresholdValue;
        return requiresBelow ? healthPercent <= threshold : healthPercent >= threshold;
    }

    /**
     * Expects [subject, effect id]. An unknown effect fails both has_effect and missing_effect.
     */
    private static boolean checkEffectCondition(ServerPlayer serverPlayer, @Nullable LivingEntity contextEntity,
                                                Object conditionValue, boolean requiresPresent) {
        if (!(conditionValue instanceof List<?> conditionParts) || conditionParts.size() < 2) {
            return false;
        }
        Object subjectObject = conditionParts.get(0);
        Object effectObject = conditionParts.get(1);
        if (!(subjectObject instanceof String subjectName) || !(effectObject instanceof String effectId)) {
            return false;
        }
        LivingEntity conditionTarget = resolveSubject(serverPlayer, contextEntity, subjectName);
        if (conditionTarget == null) {
            return false;
        }
        ResourceLocation parsedEffectId = parseResourceLocation(effectId);
        MobEffect effect = parsedEffectId == null
                ? null : ForgeRegistries.MOB_EFFECTS.getValue(parsedEffectId);
        if (effect == null) return false;
        boolean hasEffect = conditionTarget.m_21023_(effect);
        return requiresPresent == hasEffect;
    }

    /**
     * Expects [subject, boolean] and compares m_6047_ on the subject with the boolean.
     */
    private static boolean checkCrouchCondition(ServerPlayer serverPlayer, @Nullable LivingEntity contextEntity,
                                                Object conditionValue) {
        if (!(conditionValue instanceof List<?> conditionParts) || conditionParts.size() < 2) {
            return false;
        }
        Object subjectObject = conditionParts.get(0);
        Object expectedObject = conditionParts.get(1);
        if (!(subjectObject instanceof String subjectName) || !(expectedObject instanceof Boolean expectedValue)) {
            return false;
        }
        LivingEntity conditionTarget = resolveSubject(serverPlayer, contextEntity, subjectName);
        if (conditionTarget == null) {
            return false;
        }
        return conditionTarget.m_6047_() == expectedValue;
    }

    /**
     * Subtracts cooldown_reduction_per_rank for every rank above 1, floored: cooldown 100,
     * reduction 12.5 and rank 3 give 100 − 25 = 75. The result does not go below zero.
     */
    @Nullable
    private static long getEffectiveCooldown(PassiveProc trigger) {
        Object reductionObject = trigger.conditionData().get("cooldown_reduction_per_rank");
        if (reductionObject instanceof Number reductionNumber) {
            double reductionTicks = reductionNumber.doubleValue() * (trigger.rank() - 1);
            return (long) Math.max(0.0, trigger.cooldownTicks() - Math.floor(reductionTicks));
        }
        return trigger.cooldownTicks();
    }

    /**
     * A non-empty duration_amounts list is indexed by rank − 1 and clamped to its ends: [60, 80,
     * 100] gives 100 at rank 5. A non-numeric entry falls through to duration_ticks (default 100)
     * plus duration_per_rank for each rank above 1, so 100 with 20 per rank gives 140 at rank 3,
     * capped at Integer.MAX_VALUE.
     */
    private static int resolveDurationTicks(Map<String, Object> effectData, int rank) {
        Object durationAmountsObject = effectData.get("duration_amounts");
        if (durationAmountsObject instanceof List<?> durationList && !durationList.isEmpty()) {
            int rankIndex = Math.max(0, Math.min(rank - 1, durationList.size() - 1));
            Object listElement = durationList.get(rankIndex);
            if (listElement instanceof Number elementNumber) {
                return elementNumber.intValue();
            }
        }

        int durationTicks = JsonValues.getRankInteger(effectData, "duration_ticks", rank, 100);
        int durationPerRank = JsonValues.getInteger(effectData, "duration_per_rank", 0);
        return (int) Math.min(Integer.MAX_VALUE,
                (long) durationTicks + (long) (rank - 1) * (long) durationPerRank);
    }

    /**
     * Same list rule, using amplifier_amounts. Otherwise the result is amplifier plus floor((rank
     * − 1) × amplifier_per_rank), capped at 255: 0.5 per rank at rank 4 adds floor(1.5) = 1.
     */
    private static int resolveAmplifier(Map<String, Object> effectData, int rank) {
        Object amplifierAmountsObject = effectData.get("amplifier_amounts");
        if (amplifierAmountsObject instanceof List<?> amplifierList && !amplifierList.isEmpty()) {
            int rankIndex = Math.max(0, Math.min(rank - 1, amplifierList.size() - 1));
            Object listElement = amplifierList.get(rankIndex);
            if (listElement instanceof Number elementNumber) {
                return elementNumber.intValue();
            }
        }

        int amplifier = JsonValues.getRankInteger(effectData, "amplifier", rank, 0);
        double amplifierPerRank = JsonValues.getDouble(effectData, "amplifier_per_rank", 0.0);
        return (int) Math.min(255.0,
                amplifier + Math.floor((rank - 1) * amplifierPerRank));
    }

    /**
     * Null when the key is missing or its text does not parse.
     */
    @Nullable
    private static ResourceLocation getOptionalResourceLocation(Map<String, Object> effectData, String key) {
        String value = JsonValues.getString(effectData, key, null);
        return value != null ? parseResourceLocation(value) : null;
    }

    /**
     * Caches successful parses. Text for which m_135820_ gives null is not cached and returns
     * null. Reaching MAX_PARSED_IDS clears the whole cache before the new entry is inserted.
     */
    @Nullable
    private static ResourceLocation parseResourceLocation(String resourceText) {
        ResourceLocation cached = PARSED_IDS.get(resourceText);
        if (cached != null) {
            return cached;
        }
        ResourceLocation parsed = ResourceLocation.m_135820_(resourceText);
        if (parsed != null) {
            if (PARSED_IDS.size() >= MAX_PARSED_IDS) {
                PARSED_IDS.clear();
            }
            PARSED_IDS.put(resourceText, parsed);
        }
        return parsed;
    }


}
