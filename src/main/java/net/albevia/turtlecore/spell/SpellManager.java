/*
 * Holds the spell definitions of the current GameplayDefinitions snapshot and checks them before
 * and after they are loaded. Writers never change the live map in place: put copies it, while
 * clear and replaceAll hand a new map to GameplayDefinitions, and every lookup reads whichever
 * snapshot is current through getDefinitions. Checking runs in layers: validateLocal re-encodes a
 * spec through its codec, validateRegistries checks ids against Forge and mod registries,
 * validateRelations checks rules inside one spell, and validateReferences checks cast and
 * cloud-child links across the whole set, cycles included. The nested Overrides class decodes,
 * ranks and checks numeric per-spell overrides, and resolve applies them to build a derived
 * definition.
 */
package net.albevia.turtlecore.spell;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.data.JsonDefinitions;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonInput;
import net.albevia.turtlecore.data.json.JsonIssue;
import net.albevia.turtlecore.data.json.JsonValidationException;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.passive.TriggerType;
import net.albevia.turtlecore.resource.ResourceRegistry;
import net.albevia.turtlecore.spell.shapes.TrapSpell;
import net.albevia.turtlecore.spell.spec.ActionGroupSpec;
import net.albevia.turtlecore.spell.spec.ActionSpec;
import net.albevia.turtlecore.spell.spec.EmitterSpec;
import net.albevia.turtlecore.spell.spec.PresentationSpec;
import net.albevia.turtlecore.spell.spec.ProjectileSpec;
import net.albevia.turtlecore.spell.spec.SpellResourceCostSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;

/**
 * Central runtime validated in-memory registry of all spell definitions.
 */
public final class SpellManager {
    public static final float MAX_RANGE = 128f;
    /**
     * 20 * 60 * 10 = 12000 ticks, which is ten minutes at the game's standard 20 ticks per second.
     */
    public static final int MAX_DURATION_TICKS = 20 * 60 * 10;
    public static final int MAX_PULSES = 256;
    public static final int MAX_PROJECTILES = 128;
    public static final int MAX_EMITTER_COUNT = 256;
    public static final int MAX_PARTICLES_PER_PULSE = 256;
    public static final int MAX_RESOURCE_COSTS = 256;
    public static final int MAX_ACTION_GROUPS = 128;
    public static final int MAX_ACTIONS_PER_GROUP = 128;
    public static final int MAX_TARGETS = 256;
    public static final int MAX_BLOCK_RADIUS = 32;
    public static final int MAX_SUMMON_COUNT = 64;

    /**
     * One loaded spell: its id, the mask that matchByMask compares with a drawn mask, and its
     * parsed spec. Definitions built by createDefinitions start with classMask 0L.
     */
    public record SpellDefinition(ResourceLocation spellId, long classMask, SpellSpec spellSpec) {}

    /**
     * Reads the spell map from whichever snapshot is current at call time, so two calls can see
     * different maps if a new snapshot was published in between.
     */
    private static Map<ResourceLocation, SpellDefinition> getDefinitions() {
        return GameplayDefinitions.getCurrent().spells();
    }

    /**
     * Fails through requireCommonEnabled when the SPELLS module is off; otherwise publishes an
     * empty spell map.
     */
    public static void clear() {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        GameplayDefinitions.updateSpells(Map.of());
    }

    /**
     * Copy-on-write insert: the current map is copied, the entry is added or replaced under its
     * spellId, and the copy goes to updateSpells, so readers holding the old map never see it
     * change. A null definition or id fails before any copy is made.
     */
    public static void put(SpellDefinition spellDefinition) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        Objects.requireNonNull(spellDefinition, "spellDefinition");
        Objects.requireNonNull(spellDefinition.spellId(), "spellDefinition.spellId()");
        Map<ResourceLocation, SpellDefinition> updated = new HashMap<>(getDefinitions());
        updated.put(spellDefinition.spellId(), spellDefinition);
        GameplayDefinitions.updateSpells(updated);
    }

    /**
     * Publishes the given map as the new spell set together with the passives of the current
     * snapshot, so passives carry over unchanged. The map is passed through as given; none of the
     * validators in this class run here.
     */
    public static void replaceAll(Map<ResourceLocation, SpellDefinition> spellDefinitions) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        GameplayDefinitions.publish(spellDefinitions, GameplayDefinitions.getCurrent().passives());
    }

    /**
     * Read-only view over the values of the map current at call time; it stays tied to that map
     * object rather than to later snapshots.
     */
    public static Collection<SpellDefinition> getAllSpells() {
        return Collections.unmodifiableCollection(getDefinitions().values());
    }

    /**
     * Returns null for a null id as well as for an unknown one.
     */
    public static SpellDefinition getById(ResourceLocation resourceLocation) {
        if (resourceLocation == null) return null;
        return getDefinitions().get(resourceLocation);
    }

    /**
     * Linear scan that returns the first definition whose classMask equals drawnMask exactly, or
     * null. When several share a mask, the winner depends on the map's iteration order;
     * definitions from createDefinitions all carry 0L, so a drawn mask of 0 can match any of them.
     */
    public static SpellDefinition matchByMask(long drawnMask) {
        for (SpellDefinition spellDefinition : getDefinitions().values()) {
            if (spellDefinition.classMask() == drawnMask) return spellDefinition;
        }
        return null;
    }

    /**
     * Ids are sorted by their string form, e.g. mod:a_spell before mod:b_spell, which gives an
     * order that does not depend on hash order.
     */
    public static List<ResourceLocation> getAllSpellIds() {
        return getDefinitions().keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    /**
     * Builds display data for one spell and returns null when the id, the definition or its spec
     * is missing. The name comes from createDisplayName, and a null or blank description becomes
     * the m_237119_ component instead of text.
     */
    public static SpellView getClientView(ResourceLocation resourceLocation) {
        if (resourceLocation == null) return null;

        SpellDefinition spellDefinition = getById(resourceLocation);
        if (spellDefinition == null) return null;

        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (spellSpec == null) return null;

        Component displayName = Component.m_237113_(createDisplayName(resourceLocation));
        String descriptionString = spellSpec.description();
        Component description = (descriptionString == null || descriptionString.isBlank())
                ? Component.m_237119_()
                : Component.m_237113_(descriptionString);
        return new SpellView(resourceLocation, spellSpec.iconTexture(), displayName, description);
    }

    /**
     * Turns the string from m_135815_ into words: split on underscores, skip empty pieces,
     * upper-case the first character of each and join with single spaces. For example fire_ball
     * becomes Fire Ball and __ice__lance becomes Ice Lance; the rest of each word keeps its case.
     */
    private static String createDisplayName(ResourceLocation resourceLocation) {
        String path = resourceLocation.m_135815_();
        String[] parts = path.split("_");
        StringBuilder prettyName = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!prettyName.isEmpty()) {
                prettyName.append(' ');
            }
            prettyName.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                prettyName.append(part.substring(1));
            }
        }
        return prettyName.toString();
    }

    /**
     * Client-facing summary built by getClientView; the only spec data it carries is the icon
     * texture.
     */
    public record SpellView(ResourceLocation spellId,
                            ResourceLocation iconTexture,
                            Component displayName,
                            Component description) {}

    /**
     * Applies overrides to a definition after Overrides.validate has re-encoded them and checked
     * each key against this spec, which throws on unknown, unsupported or out-of-range entries.
     * Only range, cooldown_ticks and keys under actions. are written into the result; other
     * supported keys such as pierce_count pass validation without changing the spec here. When
     * nothing changes, the same definition object comes back, e.g. {range: 12} on a spec whose
     * range is 12.
     */
    public static SpellDefinition resolve(SpellDefinition definition, Map<String, Float> overrides) {
        SpellSpec originalSpellSpec = definition.spellSpec();
        Overrides.validate(overrides, originalSpellSpec);
        float range = overrides.getOrDefault(Overrides.RANGE, originalSpellSpec.range());
        // cooldown_ticks arrives as a float and intValue truncates it toward zero, so 39.9 becomes
        // 39.
        int cooldownTicks = overrides.containsKey(Overrides.COOLDOWN_TICKS)
                ? overrides.get(Overrides.COOLDOWN_TICKS).intValue() : originalSpellSpec.cooldownTicks();
        // Any actions.* key forces a rebuild of every action list, event groups included, because
        // a keyed action may sit in any of them.
        boolean hasActionOverrides = overrides.keySet().stream().anyMatch(key -> key.startsWith("actions."));
        if (range == originalSpellSpec.range() && cooldownTicks == originalSpellSpec.cooldownTicks() && !hasActionOverrides) {
            return definition;
        }
        // SpellSpec.from starts from a copy of the original, and only the listed parts are
        // replaced before build.
        return new SpellDefinition(definition.spellId(), definition.classMask(), SpellSpec.from(originalSpellSpec)
                .range(range)
                .cooldownTicks(cooldownTicks)
                .actionGroups(hasActionOverrides ? resolveActions(originalSpellSpec.actionGroups(), overrides)
                        : originalSpellSpec.actionGroups())
                .onCastGroups(hasActionOverrides ? resolveActions(originalSpellSpec.onCastGroups(), overrides)
                        : originalSpellSpec.onCastGroups())
                .onEndGroups(hasActionOverrides ? resolveActions(originalSpellSpec.onEndGroups(), overrides)
                        : originalSpellSpec.onEndGroups())
                .castEvent(hasActionOverrides ? resolvePresentation(originalSpellSpec.castEvent(), overrides)
                        : originalSpellSpec.castEvent())
                .projectile(hasActionOverrides ? originalSpellSpec.projectile()
                        .withEvents(resolveEvents(originalSpellSpec.projectile().events(), overrides)) : originalSpellSpec.projectile())
                .emitter(hasActionOverrides ? originalSpellSpec.emitter()
                        .withEvents(resolveEvents(originalSpellSpec.emitter().events(), overrides)) : originalSpellSpec.emitter())
                .build());
    }

    /**
     * Rebuilds each group with the same settings and a new action list in which keyed restore and
     * damage actions take override values for their amounts; unkeyed actions and other kinds are
     * kept as the same objects. Paths are actions.<key>.<property>, so actions.bolt.damage = 9
     * sets damage 9 on the action keyed bolt; once validateRelations has passed, keys are unique,
     * so a path reaches at most one action.
     */
    private static List<ActionGroupSpec> resolveActions(List<ActionGroupSpec> groups, Map<String, Float> overrides) {
        return groups.stream().map(group -> new ActionGroupSpec(group.target(), group.filter(), group.includeSelf(),
                group.radius(), group.maxTargets(), group.perTargetCooldownTicks(), group.actions().stream()
                .map(action -> {
                    // Restore actions only read restore and restore_percent, so a damage path with
                    // the same key leaves them unchanged.
                    if (action instanceof ActionSpec.RestoreActionSpec restore && restore.key() != null) {
                        String path = "actions." + restore.key() + '.';
                        return new ActionSpec.RestoreActionSpec(restore.key(), restore.chance(), restore.resource(),
                                overrides.containsKey(path + "restore") ? overrides.get(path + "restore").floatValue() : restore.restore(),
                                overrides.containsKey(path + "restore_percent") ? overrides.get(path + "restore_percent").floatValue() : restore.restorePercent());
                    }
                    // Only damage, percent_health_damage and attack_damage_multiplier can be
                    // overridden; every other field is copied across in constructor order, so a
                    // change to the DamageActionSpec components has to be mirrored here.
                    if (action instanceof ActionSpec.DamageActionSpec damage && damage.key() != null) {
                        String path = "actions." + damage.key() + '.';
                        return new ActionSpec.DamageActionSpec(damage.key(), damage.chance(), damage.damageType(), damage.fireType(),
                                overrides.getOrDefault(path + "damage", damage.damage()).floatValue(), overrides.getOrDefault(path + "percent_health_damage",
                                damage.percentHealthDamage()).floatValue(), overrides.getOrDefault(path + "attack_damage_multiplier", damage.attackDamageMultiplier()).floatValue(),
                                damage.ignoreArmor(), damage.missingHealthScaling(), damage.cooldownEffect(), damage.minimumDamage(), damage.scalingEffect(),
                                damage.perAmplifierMultiplier(), damage.resistanceAttribute(), damage.physicalFraction());
                    }
                    return action;
                }).toList())).toList();
    }

    /**
     * Keeps interval, particles and sounds and resolves only the presentation's action groups.
     */
    private static PresentationSpec resolvePresentation(PresentationSpec presentation, Map<String, Float> overrides) {
        return new PresentationSpec(presentation.intervalTicks(), presentation.particles(), presentation.sounds(),
                resolveActions(presentation.actionGroups(), overrides));
    }

    /**
     * Resolves each event's presentation and returns an unmodifiable map with the same event
     * names.
     */
    private static Map<String, PresentationSpec> resolveEvents(Map<String, PresentationSpec> events, Map<String, Float> overrides) {
        return events.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
                entry -> resolvePresentation(entry.getValue(), overrides)));
    }

    /**
     * Checks every id the spec points at against registries at call time and throws
     * JsonValidationException on the first unknown one, with a path such as
     * $.spell.on_cast[0].actions[2].effects[1]. Optional ids checked by registered or
     * validateFireType pass when null, while resource-cost and restore resources go to
     * validateResource, which passes any value, null included, to ResourceRegistry.isRegistered.
     */
    public static void validateRegistries(ResourceLocation id, SpellSpec spellSpec) {
        registered(id, "$.spell.particle", spellSpec.particle(), ForgeRegistries.PARTICLE_TYPES);
        for (int index = 0; index < spellSpec.resourceCosts().size(); index++) {
            SpellResourceCostSpec resourceCost = spellSpec.resourceCosts().get(index);
            validateResource(id, "$.resource_costs[" + index + "].resource", resourceCost.resourceLocation());
        }
        validateRegistryGroups(id, "$.spell.action_groups", spellSpec.actionGroups());
        validateRegistryGroups(id, "$.spell.on_cast", spellSpec.onCastGroups());
        validateRegistryGroups(id, "$.spell.on_end", spellSpec.onEndGroups());
        validateRegistryPresentation(id, "$.spell.cast_event", spellSpec.castEvent());
        spellSpec.projectile().events().forEach((event, value) -> validateRegistryPresentation(id,
                "$.spell.projectile.events." + event, value));
        spellSpec.emitter().events().forEach((event, value) -> validateRegistryPresentation(id,
                "$.spell.emitter.events." + event, value));

        // The appearance resource is checked as an item or a block id depending on its kind; other
        // kinds are not checked here.
        ProjectileSpec.Appearance appearance = spellSpec.projectile().appearance();
        if (appearance.kind() == ProjectileSpec.Appearance.Kind.ITEM) {
            registered(id, "$.spell.projectile.appearance.resource", appearance.resource(), ForgeRegistries.ITEMS);
        }
        if (appearance.kind() == ProjectileSpec.Appearance.Kind.BLOCK) {
            registered(id, "$.spell.projectile.appearance.resource", appearance.resource(), ForgeRegistries.BLOCKS);
        }
    }

    /**
     * Runs the codec's rules on a spec by encoding it, so specs built in code get the same range
     * and shape checks as parsed ones, with issues tagged by spell id.
     */
    public static void validateLocal(ResourceLocation spellId, SpellSpec spellSpec) {
        validateValue(spellId, SpellSpec.CODEC, spellSpec);
    }

    /**
     * Checks rules that span several fields of one spec, which a per-field codec cannot express,
     * throwing IllegalArgumentException on the first broken rule through requireValid. It covers
     * which fields each SpellType may use, recurring costs, trap and ground-spike timing, unique
     * action and cost keys, and that visual_action names a real action. Links to other spells are
     * left to validateReferences.
     */
    public static void validateRelations(ResourceLocation spellId, SpellSpec spellSpec) {
        if (spellSpec.type() == SpellType.TOGGLE) {
            requireValid(spellSpec.toggleCondition() != null, spellId,
                    "toggle_condition is required for toggle spells");
            // The returned value is unused; the call matters only for whatever fromString throws.
            TriggerType.fromString(spellSpec.toggleCondition());
        }

        if (spellSpec.type() == SpellType.INSTANT || spellSpec.type() == SpellType.BUFF || spellSpec.type() == SpellType.TOGGLE) {
            requireValid(!spellSpec.actionGroups().isEmpty(), spellId, "action_groups requires at least one group");
        }
        if (spellSpec.type() == SpellType.CHANNELED) {
            requireValid(!spellSpec.actionGroups().isEmpty() || !spellSpec.onCastGroups().isEmpty()
                    || !spellSpec.onEndGroups().isEmpty(), spellId, "channeled spell requires action_groups, on_cast, or on_end");
        }
        // Only channeled spells may have on_cast or on_end groups; with the rule above, a
        // channeled spell needs at least one of the three lists.
        if (spellSpec.type() != SpellType.CHANNELED) {
            requireValid(spellSpec.onCastGroups().isEmpty() && spellSpec.onEndGroups().isEmpty(), spellId,
                    "on_cast/on_end require a channeled spell");
        }
        // Recurring costs are allowed only for channeled and toggle spells.
        if (spellSpec.type() != SpellType.CHANNELED && spellSpec.type() != SpellType.TOGGLE) {
            requireValid(spellSpec.resourceCosts().stream().noneMatch(SpellResourceCostSpec::recurring), spellId,
                    "recurring costs require a channel or toggle");
        }
        // A duration of 0 is accepted as its own case; any other value must be strictly greater
        // than TrapSpell.ARMING_DELAY_TICKS, so a value equal to the delay fails.
        if (spellSpec.type() == SpellType.TRAP) {
            requireValid(spellSpec.durationTicks() == 0 || spellSpec.durationTicks() > TrapSpell.ARMING_DELAY_TICKS, spellId,
                    "trap duration must exceed its 30-tick arming delay");
        }
        if (spellSpec.type() == SpellType.EMITTER && spellSpec.emitter().mode() == EmitterSpec.Mode.GROUND_SPIKES) {
            // Counting from tick 1, the last spike lands after the spacing of the remaining
            // emissions plus the remaining stages: count 3, interval 10, stages 4 and
            // stageInterval 5 give 1 + 2*10 + 3*5 = 36, so durationTicks must be at least 36. The
            // sum is done in long so large counts cannot overflow int.
            long lastImpactTick = 1L + (long) (spellSpec.emitter().count() - 1) * spellSpec.emitter().intervalTicks()
                    + (long) (spellSpec.emitter().spikes().stages() - 1) * spellSpec.emitter().stageIntervalTicks();
            requireValid(lastImpactTick <= spellSpec.emitter().durationTicks(), spellId,
                    "ground emitter expires before its last spike impact");
        }
        if (spellSpec.type() == SpellType.EMITTER && spellSpec.emitter().mode() == EmitterSpec.Mode.CLOUD_PROJECTILES) {
            requireValid(spellSpec.emitter().childSpell() != null,
                    spellId, "cloud emitter requires child_spell");
        }
        // radius, beam, projectile and emitter settings must each stay null or equal to their
        // DEFAULT unless the spell type uses them.
        requireValid(spellSpec.radius() == null || spellSpec.type() == SpellType.BUFF,
                spellId, "radius controls buff aura sizing");
        requireValid((spellSpec.beamRadius() == null && spellSpec.beam().equals(SpellSpec.BeamSettings.DEFAULT))
                || spellSpec.type() == SpellType.BEAM,
                spellId, "beam settings require beam delivery");
        requireValid(spellSpec.projectile().equals(ProjectileSpec.DEFAULT)
                || spellSpec.type() == SpellType.PROJECTILE || spellSpec.type() == SpellType.ARROW,
                spellId, "projectile settings require projectile or arrow delivery");
        requireValid(spellSpec.emitter().equals(EmitterSpec.DEFAULT) || spellSpec.type() == SpellType.EMITTER,
                spellId, "emitter settings require emitter delivery");
        requireValid(spellSpec.beam().speed() <= spellSpec.beam().maxSpeed(), spellId,
                "beam.speed exceeds max_speed");
        // Spec-level damage or percent health damage is allowed only on the listed delivery types;
        // every other type must keep both at 0.
        requireValid((spellSpec.damage() == 0 && spellSpec.percentHealthDamage() == 0)
                        || Set.of(SpellType.PROJECTILE, SpellType.ARROW, SpellType.CIRCLE, SpellType.CONE,
                        SpellType.WALL, SpellType.TRAP, SpellType.BEAM).contains(spellSpec.type()), spellId,
                "body damage requires a delivery with fallback damage");
        if (spellSpec.type() == SpellType.ARROW || spellSpec.type() == SpellType.BEAM) {
            requireValid(spellSpec.range() > 0, spellId, "arrow/beam range must be positive");
        }
        validateResourceCosts(spellId, spellSpec.resourceCosts());
        // Keys of damage and restore actions must be unique across all action lists of the spell,
        // event groups included, since override paths address an action by key alone; other action
        // kinds have no key here.
        Set<String> actionKeys = new HashSet<>();
        for (List<ActionGroupSpec> groups : getActionGroups(spellSpec)) {
            for (ActionGroupSpec group : groups) {
                for (ActionSpec action : group.actions()) {
                    String key = action instanceof ActionSpec.DamageActionSpec damage ? damage.key()
                            : action instanceof ActionSpec.RestoreActionSpec restore ? restore.key() : null;
                    if (key != null) requireValid(actionKeys.add(key), spellId, "duplicate action key: " + key);
                }
            }
        }
        // visual_action is checked only against the main action_groups, so a key found only in
        // on_cast, on_end or an event group is rejected.
        if (spellSpec.visualAction() != null) {
            requireValid(spellSpec.actionGroups().stream().flatMap(group -> group.actions().stream()).anyMatch(action ->
                    action instanceof ActionSpec.DamageActionSpec damage && spellSpec.visualAction().equals(damage.key())
                            || action instanceof ActionSpec.RestoreActionSpec restore && spellSpec.visualAction().equals(restore.key())),
                    spellId, "visual_action must select a normal damage/restore action key");
        }
    }

    /**
     * Cross-checks a whole set of definitions and returns spell id to its first error message
     * instead of throwing. For each spell it records the spells it casts or uses as a cloud child,
     * counts those that exist, and flags missing or channel/toggle targets and bad child
     * overrides; then it finds cycles and finally fails every spell that depends on a failing one.
     * An empty result means every spell passed.
     */
    public static Map<ResourceLocation, String> validateReferences(Map<ResourceLocation, SpellDefinition> definitions) {
        Map<ResourceLocation, String> errors = new HashMap<>();
        // parents maps a referenced id to the spells that reference it, dependencies counts each
        // spell's references that exist in the set, and leaves starts with spells whose count is
        // 0.
        Map<ResourceLocation, Set<ResourceLocation>> parents = new HashMap<>();
        Map<ResourceLocation, Integer> dependencies = new HashMap<>();
        ArrayDeque<ResourceLocation> leaves = new ArrayDeque<>();
        definitions.forEach((id, definition) -> {
            SpellSpec spellSpec = definition.spellSpec();
            // A cloud emitter whose child exists must point at a projectile or arrow spell; a
            // missing child is reported by the reference loop below instead.
            if (spellSpec.type() == SpellType.EMITTER && spellSpec.emitter().mode() == EmitterSpec.Mode.CLOUD_PROJECTILES) {
                SpellDefinition childDefinition = definitions.get(spellSpec.emitter().childSpell());
                if (childDefinition != null && childDefinition.spellSpec().type() != SpellType.PROJECTILE
                        && childDefinition.spellSpec().type() != SpellType.ARROW) {
                    errors.put(id, "cloud child_spell must use projectile or arrow delivery");
                }
            }
            for (List<ActionGroupSpec> groups : getActionGroups(spellSpec)) {
                for (ActionGroupSpec group : groups) {
                    for (ActionSpec action : group.actions()) {
                        // A cast action's overrides are checked against the child spell's spec;
                        // for an unknown child this is skipped and the missing reference is
                        // reported later.
                        if (action instanceof ActionSpec.CastActionSpec cast && definitions.containsKey(cast.spellId())) {
                            try {
                                Overrides.validateTargets(cast.overrides(), definitions.get(cast.spellId()).spellSpec());
                            } catch (IllegalArgumentException exception) {
                                errors.putIfAbsent(id, "child override: " + exception.getMessage());
                            }
                        }
                    }
                }
            }

            // Missing references still enter parents but do not raise known, so they cannot hold a
            // spell back in the cycle pass; the spell itself is flagged for referencing a missing
            // spell.
            Set<ResourceLocation> references = collectReferences(spellSpec);
            int known = 0;
            for (ResourceLocation referenceId : references) {
                parents.computeIfAbsent(referenceId, unused -> new HashSet<>()).add(id);
                SpellDefinition referenceDefinition = definitions.get(referenceId);
                if (referenceDefinition == null) {
                    errors.putIfAbsent(id, "references missing spell '" + referenceId + "'");
                } else {
                    known++;
                    SpellType childType = referenceDefinition.spellSpec().type();
                    if (childType == SpellType.CHANNELED || childType == SpellType.TOGGLE) {
                        errors.putIfAbsent(id, "references spell '" + referenceId
                                + "' requiring channel or toggle lifecycle handling");
                    }
                }
            }
            dependencies.put(id, known);
            if (known == 0) leaves.add(id);
        });

        // Release spells once all their known references are released; whatever stays pending is part of a cycle.
        while (!leaves.isEmpty()) {
            // Releasing a spell lowers the pending count of each spell that references it.
            // Example: A casts B and B casts nothing, so B starts as a leaf, releasing it brings A
            // to 0 and A is released too. If B also cast A, neither would start at 0 and both stay
            // pending; a spell casting itself keeps a count of 1 the same way.
            ResourceLocation child = leaves.remove();
            for (ResourceLocation parent : parents.getOrDefault(child, Set.of())) {
                // Every parent is an id from definitions and each of those got a count in the
                // first pass, so count is never null here.
                int remaining = dependencies.compute(parent, (id, count) -> count - 1);
                if (remaining == 0) leaves.add(parent);
            }
        }
        // A count still above zero marks a spell on a cycle or waiting on one; an earlier error
        // for that spell is kept by putIfAbsent.
        dependencies.forEach((id, remainingCount) -> {
            if (remainingCount > 0) errors.putIfAbsent(id, "contains or depends on a cyclic cast/emitter reference");
        });

        // Spreads failure upward: each spell that references a failing spell, directly or through
        // a chain, fails too, with a message naming the child it came through. putIfAbsent returns
        // null only for a new entry, so each spell is queued at most once and the loop ends even
        // when references form cycles.
        ArrayDeque<ResourceLocation> invalid = new ArrayDeque<>(errors.keySet());
        while (!invalid.isEmpty()) {
            ResourceLocation child = invalid.remove();
            for (ResourceLocation parent : parents.getOrDefault(child, Set.of())) {
                if (errors.putIfAbsent(parent, "references invalid spell '" + child + "'") == null) {
                    invalid.add(parent);
                }
            }
        }
        return Map.copyOf(errors);
    }

    /**
     * Cost keys must be unique because resource_costs.<key>.amount overrides address a cost by
     * key; unkeyed costs are not compared.
     */
    private static void validateResourceCosts(ResourceLocation spellId, List<SpellResourceCostSpec> costs) {
        Set<String> keys = new HashSet<>();
        for (SpellResourceCostSpec cost : costs) {
            if (cost.key() != null) {
                requireValid(keys.add(cost.key()), spellId, "duplicate resource cost key: " + cost.key());
            }
        }
    }

    /**
     * Gathers every action-group list a spell can run, in this order: action_groups, on_cast,
     * on_end, cast_event's groups, then each projectile event's and each emitter event's groups.
     * The result is immutable, and a spec with no events yields exactly four lists.
     */
    public static List<List<ActionGroupSpec>> getActionGroups(SpellSpec spellSpec) {
        List<List<ActionGroupSpec>> groups = new ArrayList<>(List.of(spellSpec.actionGroups(),
                spellSpec.onCastGroups(), spellSpec.onEndGroups(), spellSpec.castEvent().actionGroups()));
        spellSpec.projectile().events().values().forEach(event -> groups.add(event.actionGroups()));
        spellSpec.emitter().events().values().forEach(event -> groups.add(event.actionGroups()));
        return List.copyOf(groups);
    }

    /**
     * Encodes the value only to trigger the codec's checks and discards the result. JSON issues
     * keep their paths with the spell id prefixed to each message; an IllegalArgumentException is
     * rethrown with the same prefix and the original as its cause.
     */
    public static <T> void validateValue(ResourceLocation id, JsonCodec<T> codec, T value) {
        try {
            codec.encodeValue(value);
        } catch (JsonValidationException error) {
            throw new JsonValidationException(error.getIssues().stream()
                    .map(issue -> new JsonIssue(issue.path(), "Spell '" + id + "': " + issue.message())).toList());
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Spell '" + id + "': " + error.getMessage(), error);
        }
    }

    /**
     * Checks particle and sound ids of one presentation, then its action groups; the particle and
     * sound paths name only the list, not the entry index.
     */
    private static void validateRegistryPresentation(ResourceLocation id, String path, PresentationSpec event) {
        for (PresentationSpec.Particle particle : event.particles()) {
            registered(id, path + ".particles", particle.particle(), ForgeRegistries.PARTICLE_TYPES);
        }
        for (PresentationSpec.Sound sound : event.sounds()) {
            registered(id, path + ".sounds", sound.sound(), ForgeRegistries.SOUND_EVENTS);
        }
        validateRegistryGroups(id, path + ".action_groups", event.actionGroups());
    }

    /**
     * Collects the distinct spell ids reached by cast actions in every action list, plus a cloud
     * emitter's child_spell, as an immutable set.
     */
    private static Set<ResourceLocation> collectReferences(SpellSpec spellSpec) {
        Set<ResourceLocation> references = new HashSet<>();
        for (List<ActionGroupSpec> groups : getActionGroups(spellSpec)) {
            collectReferences(groups, references);
        }
        if (spellSpec.type() == SpellType.EMITTER && spellSpec.emitter().mode() == EmitterSpec.Mode.CLOUD_PROJECTILES
                && spellSpec.emitter().childSpell() != null) {
            references.add(spellSpec.emitter().childSpell());
        }
        return Set.copyOf(references);
    }

    /**
     * Tolerates null lists, groups and action lists, and skips cast actions without a spellId.
     */
    private static void collectReferences(List<ActionGroupSpec> groups, Set<ResourceLocation> references) {
        if (groups == null) return;
        for (ActionGroupSpec group : groups) {
            if (group == null || group.actions() == null) continue;
            for (ActionSpec action : group.actions()) {
                if (action instanceof ActionSpec.CastActionSpec cast && cast.spellId() != null) {
                    references.add(cast.spellId());
                }
            }
        }
    }

    /**
     * Shared failure helper; for example it produces Spell 'mod:bolt': beam.speed exceeds
     * max_speed.
     */
    public static void requireValid(boolean condition, ResourceLocation spellId, String message) {
        if (!condition) throw new IllegalArgumentException("Spell '" + spellId + "': " + message);
    }

    /**
     * Builds an indexed path like $.spell.action_groups[1].actions[0] for each action, so a
     * failure points at the exact entry.
     */
    private static void validateRegistryGroups(ResourceLocation id, String path, List<ActionGroupSpec> actionGroups) {
        for (int groupIndex = 0; groupIndex < actionGroups.size(); groupIndex++) {
            List<ActionSpec> actions = actionGroups.get(groupIndex).actions();
            for (int actionIndex = 0; actionIndex < actions.size(); actionIndex++) {
                validateRegistryAction(id, path + '[' + groupIndex + "].actions[" + actionIndex + ']',
                        actions.get(actionIndex));
            }
        }
    }

    /**
     * Only effects, restore, ignite, damage and summon actions carry ids checked here; any other
     * action kind passes untouched.
     */
    private static void validateRegistryAction(ResourceLocation id, String path, ActionSpec actionSpec) {
        if (actionSpec instanceof ActionSpec.EffectsActionSpec effectsActionSpec) {
            for (int index = 0; index < effectsActionSpec.effects().size(); index++) {
                ActionSpec.EffectsActionSpec.EffectEntry effectEntry = effectsActionSpec.effects().get(index);
                registered(id, path + ".effects[" + index + ']', effectEntry.effectId(), ForgeRegistries.MOB_EFFECTS);
            }
        } else if (actionSpec instanceof ActionSpec.RestoreActionSpec restore) {
            validateResource(id, path + ".resource", restore.resource());
        } else if (actionSpec instanceof ActionSpec.IgniteActionSpec igniteActionSpec) {
            validateFireType(id, path + ".fire_type", igniteActionSpec.fireType());
        } else if (actionSpec instanceof ActionSpec.DamageActionSpec damageActionSpec) {
            validateFireType(id, path + ".fire_type", damageActionSpec.fireType());
            registered(id, path + ".scaling_effect", damageActionSpec.scalingEffect(), ForgeRegistries.MOB_EFFECTS);
            registered(id, path + ".resistance_attribute", damageActionSpec.resistanceAttribute(),
                    ForgeRegistries.ATTRIBUTES);
        } else if (actionSpec instanceof ActionSpec.SummonActionSpec summonActionSpec) {
            validateRegistrySummon(id, path, summonActionSpec);
        }
    }

    /**
     * Checks the spawn particle and sound, each entity type, and each item in both an entity's
     * direct equipment and the equipment of each of its loadouts.
     */
    private static void validateRegistrySummon(ResourceLocation id, String path, ActionSpec.SummonActionSpec summonActionSpec) {
        registered(id, path + ".spawn_particle", summonActionSpec.spawnParticle(), ForgeRegistries.PARTICLE_TYPES);
        registered(id, path + ".spawn_sound", summonActionSpec.spawnSound(), ForgeRegistries.SOUND_EVENTS);
        for (int entityIndex = 0; entityIndex < summonActionSpec.entities().size(); entityIndex++) {
            ActionSpec.SummonActionSpec.EntityChoice entityChoice = summonActionSpec.entities().get(entityIndex);
            String entityPath = path + ".entities[" + entityIndex + ']';
            registered(id, entityPath + ".entity_type", entityChoice.entityType(), ForgeRegistries.ENTITY_TYPES);
            for (int equipmentIndex = 0; equipmentIndex < entityChoice.equipment().size(); equipmentIndex++) {
                ActionSpec.SummonActionSpec.EquipmentChoice equipment = entityChoice.equipment().get(equipmentIndex);
                for (int itemIndex = 0; itemIndex < equipment.items().size(); itemIndex++) {
                    registered(id, entityPath + ".equipment[" + equipmentIndex + "].items[" + itemIndex + "].item",
                            equipment.items().get(itemIndex).item(), ForgeRegistries.ITEMS);
                }
            }
            for (int loadoutIndex = 0; loadoutIndex < entityChoice.loadouts().size(); loadoutIndex++) {
                ActionSpec.SummonActionSpec.LoadoutChoice loadoutChoice = entityChoice.loadouts().get(loadoutIndex);
                for (int equipmentIndex = 0; equipmentIndex < loadoutChoice.equipment().size(); equipmentIndex++) {
                    ActionSpec.SummonActionSpec.EquipmentChoice equipmentChoice =
                            loadoutChoice.equipment().get(equipmentIndex);
                    String equipmentPath = entityPath + ".loadouts[" + loadoutIndex + "].equipment["
                            + equipmentIndex + ']';
                    for (int itemIndex = 0; itemIndex < equipmentChoice.items().size(); itemIndex++) {
                        ActionSpec.SummonActionSpec.ItemChoice itemChoice = equipmentChoice.items().get(itemIndex);
                        registered(id, equipmentPath + ".items[" + itemIndex + "].item",
                                itemChoice.item(), ForgeRegistries.ITEMS);
                    }
                }
            }
        }
    }

    /**
     * Null means the field was left out and passes; a non-null id must be a key of the given Forge
     * registry.
     */
    private static <T> void registered(ResourceLocation id, String path, ResourceLocation value, IForgeRegistry<T> registry) {
        if (value != null && !registry.containsKey(value)) {
            throw new JsonValidationException(path, id + ": expected a registered ID; unknown '"
                    + value + "'");
        }
    }

    /**
     * Unlike registered, there is no null short-circuit here; the outcome rests on
     * ResourceRegistry.isRegistered alone.
     */
    private static void validateResource(ResourceLocation id, String path, ResourceLocation value) {
        if (!ResourceRegistry.isRegistered(value)) {
            throw new JsonValidationException(path, id + ": expected a registered resource; unknown '"
                    + value + "'");
        }
    }

    /**
     * Null passes; a non-null id must resolve through FireTypeRegistry.get.
     */
    private static void validateFireType(ResourceLocation id, String path, ResourceLocation value) {
        if (value != null && FireTypeRegistry.get(value) == null) {
            throw new JsonValidationException(path, id + ": expected a registered fire type; unknown '"
                    + value + "'");
        }
    }

    /**
     * Builds the JSON definition loader named spells: each entry is parsed by SpellSpec.fromJson
     * into a definition with classMask 0L and then checked by validateRegistries. The local,
     * relation and reference checks are not part of this builder.
     */
    public static JsonDefinitions<SpellDefinition> createDefinitions() {
        return JsonDefinitions.builder("spells", (id, json) -> new SpellDefinition(id, 0L, SpellSpec.fromJson(json)))
                .validate((id, definition) -> validateRegistries(id, definition.spellSpec())).build();
    }

    /**
     * Numeric overrides keyed by dotted paths. A key is either one of the fixed names below or an
     * amount path, actions.<key>.<property> or resource_costs.<key>.amount; each key has its own
     * codec that bounds the value, and isSupported also requires that the target exists in a given
     * spec. Accepted values are stored as floats.
     */
    public static final class Overrides {
        public static final String COOLDOWN_TICKS = "cooldown_ticks";
        public static final String RANGE = "range";
        public static final String PIERCE_COUNT = "pierce_count";
        public static final String EFFECT_AMPLIFIER = "effect.amplifier";
        public static final String LAUNCH_MOTION_X = "launch.motion_x";
        public static final String LAUNCH_MOTION_Y = "launch.motion_y";
        public static final String LAUNCH_MOTION_Z = "launch.motion_z";
        public static final String LAUNCH_HORIZONTAL = "launch.horizontal";
        public static final String LAUNCH_VERTICAL = "launch.vertical";
        public static final String DASH_RUSH_DAMAGE = "dash.rush_damage";
        /**
         * MAX_OVERRIDES caps the fields in one override object; MAX_RANK_VALUES caps the per-rank
         * lists read by resolveValues.
         */
        public static final int MAX_OVERRIDES = 256;
        public static final int MAX_RANK_VALUES = 256;
        /**
         * The whole key must match; group 1 is the key, which must fit JsonValues.KEY_PATTERN, and
         * group 2 the property.
         */
        private static final Pattern ACTION_AMOUNT = Pattern.compile(
                "actions\\.(" + JsonValues.KEY_PATTERN.pattern()
                        + ")\\.(damage|percent_health_damage|attack_damage_multiplier|restore|restore_percent)");
        private static final Pattern RESOURCE_COST_AMOUNT = Pattern.compile(
                "resource_costs\\.(" + JsonValues.KEY_PATTERN.pattern() + ")\\.amount");
        /**
         * JSON codec for an override object. decode checks the field count, then runs each member
         * through decodeValue so unknown keys and out-of-range values fail with their JSON path.
         * encodeValue accepts only String keys and Float values, checks each value the same way,
         * and returns the JSON together with the decoded map; a null map fails.
         */
        public static final JsonCodec<Map<String, Float>> CODEC = new JsonCodec<>() {
            @Override
            public Map<String, Float> decode(JsonElement value, String path) {
                JsonInput input = new JsonInput(value, path);
                Set<Map.Entry<String, JsonInput>> members = input.getMembers();
                if (members.size() > MAX_OVERRIDES) {
                    throw new JsonValidationException(path, "spell overrides exceed " + MAX_OVERRIDES + " fields");
                }
                Map<String, Float> result = new HashMap<>();
                for (Map.Entry<String, JsonInput> entry : members) {
                    result.put(entry.getKey(), decodeValue(entry.getKey(), entry.getValue().value(), entry.getValue().path()));
                }
                return Map.copyOf(result);
            }

            @Override
            public JsonElement encode(Map<String, Float> values) {
                return encodeValue(values).json();
            }

            @Override
            public Encoded<Map<String, Float>> encodeValue(Map<String, Float> values) {
                if (values == null || values.size() > MAX_OVERRIDES) {
                    throw new JsonValidationException("$", "spell overrides require at most " + MAX_OVERRIDES + " fields");
                }
                Map<String, Float> result = new HashMap<>();
                JsonObject json = new JsonObject();
                // Iterating as Map.Entry<?, ?> lets a map that arrived through an unchecked cast
                // be rejected with a validation error instead of a ClassCastException.
                for (Map.Entry<?, ?> entry : values.entrySet()) {
                    if (!(entry.getKey() instanceof String key)) {
                        throw new JsonValidationException("$", "spell override keys must be strings");
                    }
                    if (!(entry.getValue() instanceof Float number)) {
                        throw new JsonValidationException(JsonIssue.child("$", key),
                                "programmatic spell overrides must be floats");
                    }
                    JsonPrimitive raw = new JsonPrimitive(number);
                    result.put(key, decodeValue(key, raw, JsonIssue.child("$", key)));
                    json.add(key, raw);
                }
                return new Encoded<>(json, Map.copyOf(result));
            }
        };
        /**
         * Lazily built cache of fixed-key codecs; it is written and read only inside the
         * synchronized getFixedCodecs.
         */
        private static Map<String, JsonCodec<?>> fixedCodecs;

        private Overrides() { throw new UnsupportedOperationException("Utility class"); }

        /**
         * For key mana this gives resource_costs.mana.amount; a cost without a key has no override
         * key and yields null.
         */
        public static String getResourceCostOverrideKey(SpellResourceCostSpec cost) {
            return cost.key() == null ? null : "resource_costs." + cost.key() + ".amount";
        }

        /**
         * Decides whether a key can apply to this spec. dash.rush_damage is tested before the
         * fixed-key check because it only counts when some action list holds a DIRECTIONAL dash,
         * while other fixed keys are accepted for any spec. Amount keys must name an existing key
         * of the right kind: restore and restore_percent need a restore action, the three damage
         * properties a damage action, and amount a resource cost.
         */
        public static boolean isSupported(String key, SpellSpec spellSpec) {
            if (DASH_RUSH_DAMAGE.equals(key)) {
                return getActionGroups(spellSpec).stream()
                        .flatMap(List::stream)
                        .flatMap(group -> group.actions().stream())
                        .anyMatch(action -> action instanceof ActionSpec.DashActionSpec dash
                                && dash.mode() == ActionSpec.DashActionSpec.DashMode.DIRECTIONAL);
            }
            if (isFixedKey(key)) return true;
            if (key == null) return false;
            Matcher actionMatcher = ACTION_AMOUNT.matcher(key);
            if (actionMatcher.matches()) {
                for (List<ActionGroupSpec> groups : getActionGroups(spellSpec)) {
                    for (ActionGroupSpec group : groups) {
                        for (ActionSpec action : group.actions()) {
                            String property = actionMatcher.group(2);
                            boolean restoreProperty = property.equals("restore") || property.equals("restore_percent");
                            if (restoreProperty && action instanceof ActionSpec.RestoreActionSpec restore
                                    && actionMatcher.group(1).equals(restore.key())) return true;
                            if (!restoreProperty && action instanceof ActionSpec.DamageActionSpec damage
                                    && actionMatcher.group(1).equals(damage.key())) return true;
                        }
                    }
                }
                return false;
            }
            Matcher matcher = RESOURCE_COST_AMOUNT.matcher(key);
            if (!matcher.matches()) return false;
            return spellSpec.resourceCosts().stream().anyMatch(cost -> matcher.group(1).equals(cost.key()));
        }

        /**
         * Checks only the key's form, not whether a spec has a matching target; isSupported does
         * that.
         */
        public static boolean hasSupportedShape(String key) {
            return isFixedKey(key) || getAmountProperty(key) != null;
        }

        /**
         * Returns amount for a resource cost path, the property name for an action path, or null
         * for any other form.
         */
        static String getAmountProperty(String key) {
            if (key == null) return null;
            if (RESOURCE_COST_AMOUNT.matcher(key).matches()) return "amount";
            Matcher actionMatcher = ACTION_AMOUNT.matcher(key);
            return actionMatcher.matches() ? actionMatcher.group(2) : null;
        }

        /**
         * Checks one value against its key's codec and returns it as a float; a null key or number
         * fails with IllegalArgumentException, codec failures with JsonValidationException.
         */
        public static float validateValue(String key, Number number) {
            if (key == null || number == null) {
                throw new IllegalArgumentException("Unknown or missing spell override: " + key);
            }
            return decodeValue(key, new JsonPrimitive(number), JsonIssue.child("$", key));
        }

        /**
         * Looks up the key's codec, decodes the JSON value and narrows it to float, rejecting NaN
         * or infinite results after the narrowing.
         */
        private static float decodeValue(String key, JsonElement value, String path) {
            JsonCodec<?> codec = getOverrideCodec(key);
            if (codec == null) throw new JsonValidationException(path, "unknown spell override " + key);
            Number number = (Number) codec.decode(value, path);
            float result = number.floatValue();
            if (!Float.isFinite(result)) throw new JsonValidationException(path, "override exceeds the float range");
            return result;
        }

        /**
         * Turns a raw override object into floats for one rank. A value may be a number or a list
         * of per-rank numbers: rank 1 takes the first entry, ranks below 1 are clamped to it and
         * ranks past the end take the last. Example: [2, 4, 6] at rank 5 gives index min(max(4,
         * 0), 2) = 2, so 6. A null value gives an empty map.
         */
        public static Map<String, Float> resolveValues(Object value, int rank) {
            if (value == null) return Map.of();
            if (!(value instanceof Map<?, ?> entries) || entries.size() > MAX_OVERRIDES) {
                throw new IllegalArgumentException("Spell overrides require an object of at most "
                        + MAX_OVERRIDES + " fields");
            }
            Map<String, Float> resolved = new HashMap<>();
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                if (!(entry.getKey() instanceof String key)) {
                    throw new IllegalArgumentException("Spell override key must be text");
                }
                Object amount = entry.getValue();
                if (amount instanceof List<?> amounts) {
                    if (amounts.isEmpty() || amounts.size() > MAX_RANK_VALUES) {
                        throw new IllegalArgumentException("Spell override rank list must contain 1.."
                                + MAX_RANK_VALUES + " values");
                    }
                    amount = amounts.get(Math.min(Math.max(rank - 1, 0), amounts.size() - 1));
                }
                if (!(amount instanceof Number number)) {
                    throw new IllegalArgumentException("Spell override must be numeric: " + key);
                }
                resolved.put(key, validateValue(key, number));
            }
            return Map.copyOf(resolved);
        }

        /**
         * Runs the codec checks on every value first, then checks that each key has a target in
         * this spec.
         */
        public static void validate(Map<String, Float> overrides, SpellSpec spellSpec) {
            CODEC.encodeValue(overrides);
            validateTargets(overrides, spellSpec);
        }

        /**
         * Throws on the first key isSupported rejects; values are not examined.
         */
        public static void validateTargets(Map<String, Float> overrides, SpellSpec spellSpec) {
            overrides.forEach((key, value) -> {
                if (!isSupported(key, spellSpec)) {
                    throw new IllegalArgumentException("Unsupported spell override: " + key);
                }
            });
        }

        private static boolean isFixedKey(String key) {
            return getFixedOverrideCodec(key) != null;
        }

        /**
         * synchronized makes the lazy build happen once even when several threads ask at the same
         * time.
         */
        private static synchronized Map<String, JsonCodec<?>> getFixedCodecs() {
            if (fixedCodecs == null) fixedCodecs = createFixedOverrides();
            return fixedCodecs;
        }

        /**
         * Map.of takes at most ten pairs and this call uses all ten, so one more fixed key needs
         * Map.ofEntries. The three launch motion keys share one codec bounded from -128 to 128,
         * pierce_count uses an integer codec from -1 to 256, and the rest borrow the codecs of the
         * matching spec fields.
         */
        private static Map<String, JsonCodec<?>> createFixedOverrides() {
            JsonCodec<Float> motion = JsonCodecs.floatRange(-128.0, 128.0);
            return Map.of(COOLDOWN_TICKS, SpellSpec.getRootFieldCodec(COOLDOWN_TICKS),
                    RANGE, SpellSpec.getBodyFieldCodec(RANGE),
                    PIERCE_COUNT, JsonCodecs.integer(-1, 256),
                    EFFECT_AMPLIFIER, ActionSpec.getFieldCodec("effects", "defaults", "amplifier"),
                    LAUNCH_HORIZONTAL, ActionSpec.getFieldCodec("launch", "horizontal"),
                    LAUNCH_VERTICAL, ActionSpec.getFieldCodec("launch", "vertical"),
                    LAUNCH_MOTION_X, motion, LAUNCH_MOTION_Y, motion, LAUNCH_MOTION_Z, motion,
                    DASH_RUSH_DAMAGE, ActionSpec.getFieldCodec("dash", "rush_damage"));
        }

        private static JsonCodec<?> getFixedOverrideCodec(String key) {
            return key == null ? null : getFixedCodecs().get(key);
        }

        /**
         * Fixed keys win; otherwise the amount property picks the codec: amount takes the resource
         * cost amount codec, restore and restore_percent the restore action's field codec, and the
         * damage properties the damage action's field codec. Any other key form yields null.
         */
        private static JsonCodec<?> getOverrideCodec(String key) {
            JsonCodec<?> fixed = getFixedOverrideCodec(key);
            if (fixed != null) return fixed;
            String property = getAmountProperty(key);
            if (property == null) return null;
            if (property.equals("amount")) return SpellResourceCostSpec.AMOUNT_CODEC;
            return ActionSpec.getFieldCodec(
                    property.equals("restore") || property.equals("restore_percent") ? "restore" : "damage", property);
        }
    }
}
