/*
 * Rebuilds a player's passive contributions from the standalone passives and every registered
 * source, in two phases. reapplyAll first collects each source's passive instances and turns every
 * effect into a stat contribution, a trigger proc or a spell override/augment held only in local
 * collections, so a validation failure aborts before the player is touched. Only then does it
 * publish: spell contributions are replaced in one call, attribute modifiers of changed sources
 * are cleared by name prefix and all stats reapplied, and each source's triggers are pruned and
 * re-registered. The per-player APPLIED snapshot records the last fully published state and
 * decides which sources count as changed on the next refresh.
 */
package net.albevia.turtlecore.passive;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.attribute.AttributeModifiers;
import net.albevia.turtlecore.capabilities.passives.PlayerPassivesProvider;
import net.albevia.turtlecore.capabilities.spells.PlayerSpells;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.augment.ConfiguredSpellAugment;

import org.slf4j.Logger;

/**
 * Applies passive contributions from all passive sources to a player.
 *
 * <p>Every effect of every source is prepared and validated first; only then are the spell
 * contributions replaced, the attribute modifiers of changed sources cleared and reapplied,
 * and the source triggers registered. A failure during preparation keeps the previous
 * contributions; a failure during publication may leave them partially applied. Failures
 * are logged.</p>
 */
public final class PassiveEffects {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Last fully published source-to-instances map per player; the weak keys let an entry go once
     * the player object is no longer referenced elsewhere, and forgetPlayer drops one explicitly.
     */
    private static final Map<ServerPlayer, Map<ResourceLocation, List<PassiveInstance>>> APPLIED =
            new WeakHashMap<>();

    private PassiveEffects() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Throws before the try block if the passives module is disabled; every later RuntimeException
     * is caught and logged instead of propagating.
     */
    public static void reapplyAll(ServerPlayer serverPlayer) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        // Tells the catch block which phase failed, so the log says whether the old contributions
        // survived.
        boolean publishing = false;
        try {
            Map<ResourceLocation, List<PassiveInstance>> desired = collectPassives(serverPlayer);
            Map<ResourceLocation, List<PassiveInstance>> previous =
                    APPLIED.getOrDefault(serverPlayer, Map.of());

            // Managed sources are the union of previously applied, currently desired and those the
            // spell capability still holds, so a source that disappeared is still cleaned up
            // below.
            Set<ResourceLocation> managed = new HashSet<>(previous.keySet());
            managed.addAll(desired.keySet());
            PlayerSpells playerSpells = serverPlayer.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                    .orElse(null);
            // Without the spell capability nothing is prepared or published, and APPLIED keeps its
            // old snapshot.
            if (playerSpells == null) {
                return;
            }
            managed.addAll(playerSpells.getPassiveSources());

            // A source counts as changed unless the last snapshot holds an equal instance list;
            // e.g. a source whose only passive went from rank 2 to 3 compares unequal, and a
            // source known only to the capability is always changed.
            Set<ResourceLocation> changed = new HashSet<>(managed);
            changed.removeIf(sourceId -> previous.containsKey(sourceId)
                    && Objects.equals(previous.get(sourceId), desired.get(sourceId)));

            // Scratch container: spell changes collect here and reach the real capability only
            // through the single replaceContributions call.
            PlayerSpells prepared = new PlayerSpells();
            List<StatContribution> stats = new ArrayList<>();
            Map<ResourceLocation, List<PassiveProc>> triggers = new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, List<PassiveInstance>> sourceEntry : desired.entrySet()) {
                ResourceLocation sourceId = sourceEntry.getKey();
                List<PassiveProc> sourceTriggers = new ArrayList<>();
                Set<ResourceLocation> seenPassives = new HashSet<>();
                for (PassiveInstance instance : sourceEntry.getValue()) {
                    // A passive may appear once per source; the same passive in two sources is
                    // allowed because seenPassives is reset for each source.
                    if (!seenPassives.add(instance.passiveId())) {
                        throw new IllegalArgumentException("Duplicate passive "
                                + instance.passiveId() + " in source " + sourceId);
                    }
                    // Wraps the instance's effects as a definition so the definition-level augment
                    // preparation (at this rank) and validation run on them.
                    PassiveDefinitions.Definition definition =
                            new PassiveDefinitions.Definition(instance.passiveId(), instance.effects());
                    Map<Integer, PassiveDefinitions.PreparedAugment> augments =
                            PassiveDefinitions.prepareAugments(definition, instance.rank());
                    PassiveDefinitions.validateSpellReferences(definition);
                    PassiveDefinitions.validateRegistries(definition);
                    for (int index = 0; index < instance.effects().size(); index++) {
                        PassiveDefinitions.Definition.PassiveEffectSpec effect =
                                instance.effects().get(index);
                        // Stable reference used in modifier names and trigger keys: a keyed effect
                        // becomes "key:<key>", an unkeyed one its position, e.g. the third effect
                        // "index:2", so reordering unkeyed effects renames them.
                        String reference = effect.key() == null || effect.key().isBlank()
                                ? "index:" + index : "key:" + effect.key();
                        // Any effect type other than these three fails the whole refresh during
                        // preparation.
                        switch (effect.effectType()) {
                            case "stat_modifier" ->
                                    stats.add(resolveStatModifier(sourceId, instance.passiveId(),
                                            reference, effect.effectData(), instance.rank()));
                            case "passive_skill" -> sourceTriggers.add(
                                    resolvePassiveSkill(sourceId, instance.passiveId(), reference,
                                            effect.effectData(), instance.rank()));
                            case "modify_spell" ->
                                    applyModifySpellEffect(prepared, sourceId, effect.effectData(),
                                            instance.rank(), augments.get(index));
                            default -> throw new IllegalArgumentException(
                                    "Unknown passive effect " + effect.effectType());
                        }
                    }
                }
                // Sources without passive_skill effects still get an empty list, which later
                // prunes their old triggers.
                triggers.put(sourceId, List.copyOf(sourceTriggers));
            }

            // From here on the player's state is mutated; an exception now cannot roll back what
            // was already published.
            publishing = true;
            // Hands the capability all managed sources, the prepared spell contributions and the
            // desired source set in one call.
            playerSpells.replaceContributions(managed, prepared, desired.keySet());
            // Only changed sources lose their attribute modifiers, but the next loop reapplies the
            // stats of every desired source, unchanged ones included.
            for (ResourceLocation sourceId : changed) {
                clearSourceAttributeModifiers(serverPlayer, sourceId);
            }
            for (StatContribution stat : stats) {
                AttributeModifiers.applyPermanentModifier(serverPlayer, stat.attribute(),
                        stat.modifierName(), stat.amount(), stat.operation());
            }
            // For each managed source, prunes its registered triggers to the new key set and then
            // registers the new procs; a source no longer desired gets an empty key set.
            for (ResourceLocation sourceId : managed) {
                List<PassiveProc> sourceTriggers = triggers.getOrDefault(sourceId, List.of());
                Set<String> retainedTriggers = sourceTriggers.stream()
                        .map(PassiveProc::triggerKey)
                        .collect(Collectors.toSet());
                PassiveTriggerRegistry.retainSourceTriggers(
                        serverPlayer, getSourcePrefix(sourceId), retainedTriggers);
                sourceTriggers.forEach(
                        trigger -> PassiveTriggerRegistry.registerPrepared(serverPlayer, trigger));
            }
            // Stored only after full publication; after a failure the old snapshot stays, so the
            // next refresh treats the affected sources as changed again.
            APPLIED.put(serverPlayer, Map.copyOf(desired));
        } catch (RuntimeException exception) {
            LOGGER.error("[TurtleCore] Passive refresh failed for {} during {}; {}",
                    serverPlayer.m_20148_(),
                    publishing ? "publication" : "preparation",
                    publishing ? "contributions may be partially applied" : "previous contributions retained",
                    exception);
        }
    }

    private record StatContribution(Attribute attribute, String modifierName, double amount,
                                    AttributeModifier.Operation operation) {}

    /**
     * Without a snapshot, the next reapplyAll for this player treats every managed source as
     * changed.
     */
    static void forgetPlayer(ServerPlayer serverPlayer) {
        APPLIED.remove(serverPlayer);
    }

    /**
     * Same effect as forgetPlayer, for all players at once.
     */
    static void clearApplied() {
        APPLIED.clear();
    }

    /**
     * The result always starts with the standalone source holding the player's own passive ids at
     * rank 1, skipping ids with no loaded definition; registered sources follow in registration
     * order.
     */
    private static Map<ResourceLocation, List<PassiveInstance>> collectPassives(ServerPlayer serverPlayer) {
        Map<ResourceLocation, List<PassiveInstance>> result = new LinkedHashMap<>();
        List<PassiveInstance> standalonePassives = new ArrayList<>();
        Set<ResourceLocation> passiveIds = PlayerPassivesProvider.getPassiveIds(serverPlayer);
        for (ResourceLocation passiveId : passiveIds) {
            PassiveDefinitions.Definition definition = PassiveDefinitions.get(passiveId);
            if (definition != null) {
                standalonePassives.add(new PassiveInstance(
                        definition.passiveId(), 1, definition.effects()));
            }
        }
        // Put even when empty, so the standalone source stays desired and its old triggers are
        // pruned.
        result.put(PassiveSourceRegistry.STANDALONE_SOURCE, List.copyOf(standalonePassives));
        PassiveSourceRegistry.getSources().forEach((sourceId, source) -> {
            try {
                Collection<PassiveInstance> passives = source.getPassives(serverPlayer);
                // A null collection counts as no passives; copying detaches the list from the
                // source.
                result.put(sourceId, passives == null ? List.of() : List.copyOf(passives));
            } catch (RuntimeException exception) {
                // Wrapping as IllegalArgumentException names the failing source and lets
                // reapplyAll log it as a preparation failure.
                throw new IllegalArgumentException(
                        "Failed to collect passives from source " + sourceId, exception);
            }
        });
        return result;
    }

    /**
     * Resolves one stat_modifier effect; the attribute must exist in the Forge attribute registry
     * and the operation string goes through AttributeModifiers.parseOperation.
     */
    private static StatContribution resolveStatModifier(ResourceLocation sourceId,
                                                       ResourceLocation passiveId,
                                                       String effectReference,
                                                       Map<String, Object> effect,
                                                       int rank) {
        ResourceLocation attributeId = getRequiredResourceLocation(effect, "attribute");
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
        if (attribute == null) {
            throw new IllegalArgumentException("Unknown passive attribute " + attributeId);
        }
        AttributeModifier.Operation operation = AttributeModifiers.parseOperation(
                JsonValues.requireString(effect, "operation"));
        double amount = resolveAmount(effect, rank);
        // Rejects NaN, infinities and magnitudes above one million, which a large per-rank amount
        // at a high rank can reach.
        if (!Double.isFinite(amount) || Math.abs(amount) > 1_000_000.0d) {
            throw new IllegalArgumentException("Resolved stat modifier is out of range");
        }
        return new StatContribution(attribute,
                buildModifierName(sourceId, passiveId, effectReference, attributeId),
                amount, operation);
    }

    /**
     * Precedence: a rank-indexed "amounts" value, else amount_base (default 0) plus
     * amount_per_rank times rank, where a missing amount_per_rank falls back to the required
     * "amount"; e.g. amount_base 2, amount 0.5, rank 3 gives 2 + 0.5 × 3 = 3.5.
     */
    private static double resolveAmount(Map<String, Object> effect, int rank) {
        Double ranked = JsonValues.numberAtRank(effect.get("amounts"), rank);
        if (ranked != null) {
            return ranked;
        }
        double amountPerRank = JsonValues.getDouble(effect, "amount_per_rank", Double.NaN);
        if (Double.isNaN(amountPerRank)) {
            amountPerRank = JsonValues.requireDouble(effect, "amount");
        }
        return JsonValues.getDouble(effect, "amount_base", 0.0d)
                + amountPerRank * rank;
    }

    private static PassiveProc resolvePassiveSkill(ResourceLocation sourceId,
                                                   ResourceLocation passiveId,
                                                   String effectReference,
                                                   Map<String, Object> effect,
                                                   int rank) {
        TriggerType triggerType = TriggerType.fromString(
                JsonValues.requireString(effect, "trigger"));
        int cooldownTicks;
        // interval_ticks wins over cooldown_ticks and fractions are truncated, e.g. 12.7 becomes
        // 12; with neither, polling triggers default to 20 ticks and all others to 0.
        if (effect.get("interval_ticks") instanceof Number interval) {
            cooldownTicks = interval.intValue();
        } else {
            double defaultCooldown = triggerType.isPolling() ? 20.0d : 0.0d;
            cooldownTicks = (int) JsonValues.getDouble(
                    effect, "cooldown_ticks", defaultCooldown);
        }

        // The condition is the raw effect map minus the trigger, cooldown and action keys;
        // interval_ticks and any other keys stay in it.
        Map<String, Object> condition = new HashMap<>(effect);
        condition.remove("trigger");
        condition.remove("cooldown_ticks");
        condition.remove("effects");
        condition.remove("effect");
        List<Map<String, Object>> actions = PassiveDefinitions.getTriggerActions(effect);
        // E.g. source mymod:gear, passive mymod:fury and an unkeyed first effect give
        // "mymod:gear#mymod:fury#index:0", which falls under the source prefix used for pruning.
        String triggerKey = getSourcePrefix(sourceId) + passiveId + "#" + effectReference;
        return new PassiveProc(triggerKey, passiveId, triggerType,
                cooldownTicks, rank, Map.copyOf(condition), actions);
    }

    /**
     * Writes a modify_spell effect's rank-resolved overrides and optional augment into the scratch
     * PlayerSpells under the given source.
     */
    private static void applyModifySpellEffect(PlayerSpells playerSpells,
                                               ResourceLocation sourceId,
                                               Map<String, Object> effect,
                                               int rank,
                                               PassiveDefinitions.PreparedAugment prepared) {
        List<ResourceLocation> spellIds = resolveSpellIds(effect);
        // An effect naming no spell contributes nothing.
        if (spellIds.isEmpty()) {
            return;
        }

        Map<String, Float> resolvedOverrides =
                SpellManager.Overrides.resolveValues(effect.get("set"), rank);
        // An augment is attached only when some stage of the prepared augment has actions, and one
        // instance is shared by all listed spells.
        boolean hasActions = PassiveDefinitions.AUGMENT_STAGES.stream()
                .anyMatch(stage -> !prepared.getActions(stage).isEmpty());
        ConfiguredSpellAugment augment =
                hasActions ? new ConfiguredSpellAugment(prepared) : null;
        for (ResourceLocation spellId : spellIds) {
            // Merges with overrides set earlier in this refresh for the same source and spell:
            // re-setting a key to an equal value is accepted, a different value throws and aborts
            // preparation.
            if (!resolvedOverrides.isEmpty()) {
                Map<String, Float> mergedOverrides =
                        new HashMap<>(playerSpells.getSpellOverrides(sourceId, spellId));
                for (Map.Entry<String, Float> override : resolvedOverrides.entrySet()) {
                    Float existing = mergedOverrides.get(override.getKey());
                    if (existing != null
                            && Float.compare(existing, override.getValue()) != 0) {
                        throw new IllegalStateException("Conflicting override '"
                                + override.getKey() + "' for spell " + spellId
                                + " within passive source " + sourceId);
                    }
                }
                mergedOverrides.putAll(resolvedOverrides);
                playerSpells.setSpellOverrides(sourceId, spellId, mergedOverrides);
            }
            if (augment != null) {
                playerSpells.addAugment(sourceId, spellId, augment);
            }
        }
    }

    /**
     * A string "spell" takes precedence and "spells" is then ignored; non-string list entries are
     * skipped, and neither key yields an empty list.
     */
    private static List<ResourceLocation> resolveSpellIds(Map<String, Object> effect) {
        List<ResourceLocation> result = new ArrayList<>();
        Object spellObject = effect.get("spell");
        if (spellObject instanceof String spellString) {
            result.add(new ResourceLocation(spellString));
            return result;
        }
        Object spellsObject = effect.get("spells");
        if (spellsObject instanceof List<?> spellsList) {
            for (Object entry : spellsList) {
                if (entry instanceof String entryString) {
                    result.add(new ResourceLocation(entryString));
                }
            }
        }
        return result;
    }

    private static void clearSourceAttributeModifiers(ServerPlayer serverPlayer,
                                                      ResourceLocation sourceId) {
        String prefix = getSourcePrefix(sourceId);
        // Scans every registered attribute because only the name prefix identifies which modifiers
        // belong to the source.
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES.getValues()) {
            AttributeModifiers.removeModifiersByPrefix(serverPlayer, attribute, prefix);
        }
    }

    /**
     * Starts with the source prefix so clearSourceAttributeModifiers can find the modifier; the
     * effect reference and attribute id keep names distinct across effects and attributes of one
     * passive.
     */
    private static String buildModifierName(ResourceLocation sourceId,
                                           ResourceLocation passiveId,
                                           String effectReference,
                                           ResourceLocation attributeId) {
        return getSourcePrefix(sourceId)
                + passiveId.m_135827_() + "/" + passiveId.m_135815_()
                + "#" + effectReference + "/" + attributeId;
    }

    /**
     * The trailing '#' keeps prefix matches exact: "mymod:a#" is not a prefix of names under
     * "mymod:ab#".
     */
    private static String getSourcePrefix(ResourceLocation sourceId) {
        return sourceId + "#";
    }

    private static ResourceLocation getRequiredResourceLocation(Map<String, Object> effect, String key) {
        return new ResourceLocation(JsonValues.requireString(effect, key));
    }
}
