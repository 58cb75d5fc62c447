/*
 * Decodes, normalizes and validates passive definitions read from JSON, and publishes loaded sets
 * through GameplayDefinitions. Each effect is an envelope holding a type and an optional key. Its
 * other fields go to a per-type contract for stat_modifier, passive_skill or modify_spell. Trigger
 * and augment actions inside those payloads dispatch on their own type to contracts built from
 * field-name lists, with each field's codec picked by its name. Checks run in layers: shapes and
 * ranges in codecs, cross-field rules in contract validate hooks, then registry, spell-reference
 * and custom-handler checks that callers run separately.
 */
package net.albevia.turtlecore.passive;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.data.JsonDefinitions;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonInput;
import net.albevia.turtlecore.data.json.JsonIssue;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValidationException;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.resource.ResourceRegistry;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.spec.SpellSpec;

import org.jetbrains.annotations.Nullable;

public final class PassiveDefinitions {
    /**
     * Payload field names whose string value names a mob effect. validatePayload checks these
     * against the Forge mob-effect registry, while RESOURCE_FIELDS only requires that such fields
     * be resource-location text.
     */
    private static final Set<String> EFFECT_FIELDS = Set.of("effect", "mob_effect", "ready_effect", "progress_effect", "scaling_effect", "scaling_mob_effect", "block_if_has_effect", "missing_effect", "required_effect", "burst_mob_effect", "speed_effect", "added_effect", "duration_effect");
    /**
     * Shared size cap: document effect lists, augment action lists and trigger effects lists all
     * use it, and EFFECT passes it to its dictionary; prepareSyntax's message spells the same
     * bound out as 256.
     */
    private static final int MAX_EFFECTS = 256;
    /**
     * Equals the 12_000 upper bound that validateField and the condition checks apply to tick
     * values, which those checks write as a literal.
     */
    public static final int MAX_COOLDOWN_TICKS = 12_000;
    /**
     * Upper rank bound used by prepareAugments, prepareAugment and the min_rank/max_rank field
     * checks; ranks start at 1.
     */
    public static final int MAX_RANK = 1_000_000;
    /**
     * Order matters: PreparedAugment and prepareAugment store stages in this order, and
     * modify_spell accepts exactly these names as action-list fields.
     */
    public static final List<String> AUGMENT_STAGES = List.of("before_cast", "after_cast", "on_hit", "on_reach_destination", "after_completion");
    /**
     * Names accepted wherever an action or condition picks whom it reads or affects; SUBJECT
     * builds its choice codec from this same list, so codec checks and isSubject always agree.
     */
    private static final List<String> SUBJECT_NAMES = List.of("self", "player", "caster", "target", "enemy");
    private static final JsonCodec<String> SUBJECT = JsonCodecs.choice(SUBJECT_NAMES.toArray(String[]::new));
    /**
     * Keys are 1 to 128 characters, each a letter, digit, dot, underscore or hyphen.
     * validateEffectKey relies on this check also running on encode, so keys on specs built in
     * code are caught too.
     */
    private static final JsonCodec<String> EFFECT_KEY = JsonCodecs.STRING.validate(value -> {
        if (!value.matches("[a-zA-Z0-9_.-]{1,128}")) {
            throw new IllegalArgumentException("effect key must be 1 to 128 letters, digits, dots, underscores, or hyphens");
        }
    });
    /**
     * Built-in trigger action types. createContracts builds one contract per name, and
     * triggerFields must have a case for each one, or class initialization fails with its Unknown
     * passive operation error.
     */
    private static final Set<String> TRIGGER_EFFECT_TYPES = Set.of("apply_mob_effect", "remove_mob_effect", "restore",
            "temp_stat", "grow_size", "attack_speed_on_spend", "damage", "damage_modifier", "draw_speed_modifier",
            "cast_spell", "prevent_death", "cancel_damage", "deal_attack_damage", "track_consecutive_hits",
            "sync_mob_effect_with_resource", "sync_mob_effect", "proximity_stack_burst", "track_focused_target",
            "focused_target_damage", "reset_focused_target", "fire_trigger_if_effect_stacks",
            "resource_cost_modifier", "cancel_added_effect", "modify_added_effect_duration", "reset_spell_cooldown",
            "apply_mob_effect_to_allies", "apply_mob_effect_to_nearby", "heal_allies_with_effect",
            "damage_self_fraction", "reflect_damage", "critical_chance_modifier", "effect_stack_multiplier");
    /**
     * Built-in augment action types; as with triggers, augmentFields needs a case for every name
     * or static initialization throws.
     */
    private static final Set<String> CONFIGURED_AUGMENT_ACTIONS = Set.of("apply_mob_effect", "fire_trigger", "restore",
            "modify_cooldown", "add_absorption", "cleanse", "track_damage_modifier", "cast_spell",
            "spread_and_consume_effect", "ignite", "create_lingering_path", "refund_cooldown_if_no_targets",
            "health_cost_damage");

    // ── Field classification sets (used by validateField) ──────────────────
    private static final Set<String> BOOLEAN_FIELDS = Set.of(
            "ambient", "encode_rank", "scale_by_rank", "show_icon", "show_particles", "per_target", "replace", "per_target_cooldown");
    private static final Set<String> RADIUS_FIELDS = Set.of(
            "radius", "radii", "radius_per_rank", "attacker_radius", "length", "half_width", "kill_chain_radius");
    private static final Set<String> FRACTION_FIELDS = Set.of(
            "chance", "health_percent", "consume_fraction", "cooldown_reduction_fraction",
            "health_threshold", "health_threshold_amounts");
    private static final Set<String> NUMBER_FIELDS = Set.of(
            "restore", "restore_percent", "restore_per_rank", "restore_percent_per_rank",
            "restore_per_target", "restore_percent_per_target",
            "amount", "amounts", "amount_per_rank", "amount_per_target",
            "add", "add_per_rank", "multiplier", "multiplier_per_rank", "multiplier_per_stack",
            "fraction", "fraction_per_rank",
            "min_amount", "absorption", "absorption_per_rank", "absorption_per_removed",
            "minimum_absorption", "maximum_absorption", "maximum_absorption_per_rank",
            "heal", "heal_per_rank", "heal_amounts",
            "max_amount", "max_amount_per_rank", "max_multipliers", "per_resource_amounts", "speed_amounts",
            "damage", "damage_per_stack_per_second", "kill_resource_amount",
            "minimum_health", "missing_health_multiplier",
            "effect_stack_amounts", "effect_stack_multipliers",
            "flat_reduction", "flat_reduction_per_rank",
            "amount_per_effect_stack", "amount_per_effect_stack_per_rank",
            "multiplier_per_effect_stack", "multiplier_per_effect_stack_per_rank",
            "additive_multiplier_per_effect_stack", "additive_multiplier_per_effect_stack_per_rank");
    private static final Set<String> COUNT_FIELDS = Set.of(
            "skip_targets", "amplifier", "amplifier_per_rank", "amplifier_amounts", "amplifiers",
            "max_stacks", "stack_increment",
            "required_stacks", "hits_per_stack", "maximum_progress_stacks", "maximum_attackers",
            "ignored_entities", "tempo_counts_as", "maximum_effects",
            "minimum_targets", "kill_chain_stack_reduction");
    private static final Set<String> RESOURCE_FIELDS = Set.of(
            "attribute", "spell", "resource", "mob_effect", "effect", "ready_effect", "progress_effect",
            "scaling_effect", "scaling_mob_effect", "block_if_has_effect", "missing_effect",
            "required_effect", "burst_mob_effect", "speed_effect", "added_effect", "duration_effect",
            "upgrade_sound", "damage_type", "kill_resource");
    /**
     * Accepts a string only if TriggerType.fromString accepts it, but keeps the original text, so
     * payloads store the trigger as it was written.
     */
    private static final JsonCodec<String> TRIGGER_TEXT = JsonCodecs.STRING.validate(TriggerType::fromString);
    /**
     * Fallback for trigger actions whose type has a registered custom handler: any JSON values are
     * kept as a map, and the handler's own validateCustomEffect runs on the whole map, type
     * included.
     */
    private static final JsonCodec<Map<String, Object>> CUSTOM_ACTION = JsonCodecs.dictionary(JsonCodecs.VALUE, 64 * 1024)
            .validate(data -> PassiveTriggerRegistry.validateCustomEffect(JsonValues.requireString(data, "type"), data));
    /**
     * Accepts only the listed condition names, with values of any shape; value rules live in
     * validateConditions, which validateKnownValues reaches whenever a payload carries conditions.
     */
    public static final JsonCodec<Map<String, Object>> CONDITIONS = createConditionsSchema();
    /**
     * Declaration order here is load-bearing. Static fields initialize top to bottom, and each
     * builder reads the ones above it: trigger contracts use CONDITIONS through fieldCodec, the
     * action codecs read the contract maps, and passive contracts read the action codecs. Moving
     * one of them up would capture a null.
     */
    private static final Map<String, JsonCodec<Map<String, Object>>> TRIGGER_CONTRACTS =
            createContracts(TRIGGER_EFFECT_TYPES, false);
    private static final Map<String, JsonCodec<Map<String, Object>>> AUGMENT_CONTRACTS =
            createContracts(CONFIGURED_AUGMENT_ACTIONS, true);
    public static final JsonCodec<Map<String, Object>> TRIGGER_ACTION = createActionCodec(false);
    public static final JsonCodec<Map<String, Object>> AUGMENT_ACTION = createActionCodec(true);
    /**
     * Used by every modify_spell stage field and by prepareAugmentActions, allowing at most
     * MAX_EFFECTS actions per stage.
     */
    public static final JsonCodec<List<Map<String, Object>>> AUGMENT_ACTIONS =
            JsonCodecs.list(AUGMENT_ACTION, MAX_EFFECTS);
    private static final Map<String, JsonCodec<Map<String, Object>>> PASSIVE_CONTRACTS =
            createPassiveContracts();

    /**
     * Loose effect codec: it only splits type and key off the raw map and keeps every other field
     * untouched, without running the per-type contract that DOCUMENT_EFFECT applies.
     */
    public static final JsonCodec<Definition.PassiveEffectSpec> EFFECT = JsonCodecs.dictionary(JsonCodecs.VALUE, MAX_EFFECTS).map(effectData -> {
        Object type = effectData.get("type");
        // A missing, non-string or blank type is rejected. key may be absent, but if present it
        // must be a string; no EFFECT_KEY pattern check is made here.
        if (!(type instanceof String effectType) || effectType.isBlank()) {
            throw new IllegalArgumentException("type must be a non-empty string");
        }
        Object key = effectData.get("key");
        if (key != null && !(key instanceof String)) {
            throw new IllegalArgumentException("key must be a string");
        }
        // Copied so that removing the envelope fields leaves the decoded map alone; the remaining
        // fields keep their insertion order.
        Map<String, Object> payload = new LinkedHashMap<>(effectData);
        payload.remove("type");
        payload.remove("key");
        return new Definition.PassiveEffectSpec((String) key, effectType, payload);
    }, passiveEffect -> {
        // Encoding refuses payloads that already hold type or key, because those entries would be
        // overwritten by the envelope values put just below.
        validateEnvelope(passiveEffect);
        Map<String, Object> effectData = new LinkedHashMap<>(passiveEffect.effectData());
        effectData.put("type", passiveEffect.effectType());
        if (passiveEffect.key() != null) effectData.put("key", passiveEffect.key());
        return effectData;
    });
    private static final JsonCodec<Definition.PassiveEffectSpec> DOCUMENT_EFFECT =
            createDocumentEffectCodec();

    public record Document(@Nullable ResourceLocation identifier,
                           List<Definition.PassiveEffectSpec> effects) {
        /**
         * List.copyOf gives an unmodifiable list and throws on a null list or a null element, so a
         * document never holds null effects.
         */
        public Document {
            effects = List.copyOf(effects);
        }

        /**
         * The identifier is optional, but when present it must equal the file's ID. For example,
         * identifier mod:a inside file mod:b fails at $.identifier. The resulting Definition
         * always takes the file ID.
         */
        public Definition createDefinition(ResourceLocation fileId) {
            if (identifier != null && !identifier.equals(fileId)) {
                throw new JsonValidationException("$.identifier",
                        "identifier does not match file ID " + fileId);
            }
            return new Definition(fileId, effects);
        }
    }

    public static final JsonSchema<Document> DEFINITION = createDefinitionSchema();

    /**
     * Registers the passives loader: each file is decoded by fromJson, then validateRegistries
     * checks the mob effects, attributes, sounds and resources the definition names.
     */
    public static JsonDefinitions<PassiveDefinitions.Definition> createDefinitions() {
        return JsonDefinitions.builder("passives", PassiveDefinitions::fromJson)
                .validate((id, definition) -> validateRegistries(definition))
                .build();
    }

    /**
     * Decoding runs the full schema, including per-type contracts and duplicate-identity checks,
     * before the identifier is compared with the file ID.
     */
    public static Definition fromJson(ResourceLocation fileId, JsonObject json) {
        return DEFINITION.decode(json).createDefinition(fileId);
    }

    /**
     * Builds the document with a null identifier; fromJson takes the ID from the file and accepts
     * an absent identifier, so the result reloads under its file ID.
     */
    public static com.google.gson.JsonObject toJson(Definition def) {
        return DEFINITION.encode(new Document(null, def.effects()));
    }

    private static JsonSchema<Document> createDefinitionSchema() {
        JsonSchema.Fields<Document> fields = JsonSchema.fields();
        // Only version 1 is accepted. A missing field defaults to 1, and encoding always writes 1
        // whatever the document holds.
        fields.optional("schema_version", JsonCodecs.integer(1, 1), 1, ignored -> 1);
        JsonSchema.Field<ResourceLocation> identifier = fields.optional(
                "identifier", JsonCodecs.RESOURCE_LOCATION, null, Document::identifier);
        JsonSchema.Field<List<Definition.PassiveEffectSpec>> effects = fields.optional(
                "effects", JsonCodecs.list(DOCUMENT_EFFECT, MAX_EFFECTS), List.of(), Document::effects);
        // Effect identities are checked once all fields have decoded, so a duplicate key is
        // reported across the whole document, with a null passive ID in the message.
        return fields.build(values -> {
            Document document = new Document(values.get(identifier), values.get(effects));
            validateIdentities(document.identifier(), document.effects());
            return document;
        });
    }

    /**
     * Only built-in contracts count. Custom-handler types are not trigger types here, even though
     * TRIGGER_ACTION accepts them.
     */
    public static boolean isTriggerType(String type) {
        return TRIGGER_CONTRACTS.containsKey(type);
    }

    static boolean isSubject(String name) {
        return SUBJECT_NAMES.contains(name);
    }

    /**
     * A null key is allowed; otherwise encoding through EFFECT_KEY runs its pattern check and
     * throws for a bad key.
     */
    static void validateEffectKey(String key) {
        if (key != null) EFFECT_KEY.encodeValue(key);
    }

    /**
     * Strict effect codec used by documents: the payload is decoded by the contract for its type,
     * so unknown types and bad field values fail at decode time with paths under the effect.
     */
    private static JsonCodec<Definition.PassiveEffectSpec> createDocumentEffectCodec() {
        return new JsonCodec<>() {
            // type is required and must be a string; key is optional but must match EFFECT_KEY.
            // Every other member is copied into a fresh object, so the contract sees only payload
            // fields.
            @Override
            public Definition.PassiveEffectSpec decode(JsonElement value, String path) {
                JsonInput input = new JsonInput(value, path);
                String type = input.field("type").readString();
                String key = input.readField("key", EFFECT_KEY, null);
                com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
                value.getAsJsonObject().entrySet().forEach(entry -> {
                    if (!entry.getKey().equals("type") && !entry.getKey().equals("key")) {
                        payload.add(entry.getKey(), entry.getValue());
                    }
                });
                // getPassiveContract throws for any type other than stat_modifier, passive_skill
                // or modify_spell, placing the error at path.type.
                return new Definition.PassiveEffectSpec(key, type,
                        getPassiveContract(type, path).decode(payload, path));
            }

            @Override
            public JsonElement encode(Definition.PassiveEffectSpec value) {
                return encodeValue(value).json();
            }

            // Returns both the JSON and a spec rebuilt from the contract's normalized payload, so
            // callers can keep the normalized form. The key is checked last, and its errors are
            // moved to $.key.
            @Override
            public Encoded<Definition.PassiveEffectSpec> encodeValue(Definition.PassiveEffectSpec value) {
                validateEnvelope(value);
                Encoded<Map<String, Object>> payload =
                        getPassiveContract(value.effectType(), "$").encodeValue(value.effectData());
                com.google.gson.JsonObject json = payload.json().getAsJsonObject();
                json.addProperty("type", value.effectType());
                if (value.key() != null) {
                    try {
                        json.add("key", EFFECT_KEY.encodeValue(value.key()).json());
                    } catch (JsonValidationException ex) {
                        throw ex.at("$.key");
                    }
                }
                return new Encoded<>(json, new Definition.PassiveEffectSpec(
                        value.key(), value.effectType(), payload.value()));
            }
        };
    }

    /**
     * Null specs fail. A payload may not carry type or key itself, because both are written from
     * the spec's own fields on encode.
     */
    private static void validateEnvelope(Definition.PassiveEffectSpec value) {
        if (value == null) throw new JsonValidationException("$", "effect is required");
        if (value.effectData().containsKey("type") || value.effectData().containsKey("key")) {
            throw new JsonValidationException("$", "type and key belong to the effect envelope");
        }
    }

    /**
     * Never instantiated; every member is static.
     */
    private PassiveDefinitions() {
        throw new UnsupportedOperationException("Utility class");
    }

    /** Clears all passive definitions. */
    public static void clear() {
        // Throws through requireCommonEnabled when the passives module is off; otherwise the
        // published passive map is swapped for an empty one.
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        GameplayDefinitions.updatePassives(Map.of());
    }

    /** Stores a definition by ID. */
    public static void put(Definition def) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        // Copy-on-write: the published map is copied, the entry with the same passive ID is
        // replaced or added, and the new map is published whole.
        Map<ResourceLocation, Definition> next = new HashMap<>(getDefinitions());
        next.put(def.passiveId(), def);
        GameplayDefinitions.updatePassives(next);
    }

    /** Replaces all passive definitions, keeping the current spells. */
    public static void replaceAll(Map<ResourceLocation, Definition> definitions) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        // Spells are read from the current snapshot and republished unchanged alongside the new
        // passive map.
        GameplayDefinitions.publish(GameplayDefinitions.getCurrent().spells(), definitions);
    }

    /**
     * Retrieves a passive definition by ID.
     */
    public static @Nullable Definition get(ResourceLocation passiveId) {
        // Returns null when no definition with this ID is in the current snapshot.
        return getDefinitions().get(passiveId);
    }

    /**
     * Returns all definitions.
     */
    public static Collection<Definition> getAll() {
        return getDefinitions().values();
    }

    /**
     * Every read goes to the current GameplayDefinitions snapshot, so results follow whatever was
     * last published.
     */
    private static Map<ResourceLocation, Definition> getDefinitions() {
        return GameplayDefinitions.getCurrent().passives();
    }

    /**
     * Whether a passive effect type is a known trigger action type.
     */
    static boolean isBuiltInTriggerEffect(String effectType) {
        // Same answer as isTriggerType, so custom-handler types return false.
        return isTriggerType(effectType);
    }

    /**
     * Runs as the loader's validate step, walking each effect payload with validatePayload so that
     * registry lookups report paths such as $.effects[3].
     */
    public static void validateRegistries(PassiveDefinitions.Definition definition) {
        for (int i = 0; i < definition.effects().size(); i++) {
            Definition.PassiveEffectSpec effect = definition.effects().get(i);
            validatePayload(definition.passiveId(), "$.effects[" + i + "]", effect.effectData());
        }
    }

    /**
     * Only passive_skill effects hold trigger actions. Built-in action types are skipped, since
     * their contracts already checked them. That leaves custom types, which must have a registered
     * handler and pass that handler's own validation.
     */
    public static void validateHandlers(Definition def) {
        for (int i = 0; i < def.effects().size(); i++) {
            Definition.PassiveEffectSpec spec = def.effects().get(i);
            if (!spec.effectType().equals("passive_skill")) continue;
            List<Map<String, Object>> actions = getTriggerActions(spec.effectData());
            for (int a = 0; a < actions.size(); a++) {
                Map<String, Object> action = actions.get(a);
                String type = getEffectType(action);
                if (isTriggerType(type)) continue;
                // Paths follow the payload's shape: a single effect reports .effect, and a list
                // reports .effects[a].
                String path = "$.effects[" + i + "]" + (spec.effectData().containsKey("effect")
                        ? ".effect" : ".effects[" + a + "]");
                require(PassiveTriggerRegistry.hasCustomEffectHandler(type), def.passiveId(),
                        path + " has unknown effect type '" + type + "'");
                // Handler errors are re-rooted at the action path. Plain IllegalArgumentExceptions
                // become JsonValidationExceptions that carry the passive ID.
                try {
                    PassiveTriggerRegistry.validateCustomEffect(type, action);
                } catch (JsonValidationException ex) {
                    throw ex.at(path);
                } catch (IllegalArgumentException ex) {
                    throw new JsonValidationException(path, def.passiveId() + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Validates a proc using the passive_skill contract.
     */
    public static void validateProc(PassiveProc proc) {
        // A proc is rebuilt as a passive_skill payload from its conditions, trigger, cooldown and
        // effects, so the same contract, registry and spell-reference checks apply to it.
        Map<String, Object> skill = new HashMap<>(proc.conditionData());
        skill.put("trigger", JsonCodecs.enumName(proc.triggerType()));
        // cooldown_ticks is added only when the conditions lack interval_ticks, because
        // validatePassiveSkill rejects a payload that carries both.
        if (!skill.containsKey("interval_ticks")) skill.put("cooldown_ticks", proc.cooldownTicks());
        skill.put("effects", proc.triggerEffects());
        // Error paths use proc[triggerKey] in place of a document path.
        String path = "proc[" + proc.triggerKey() + "]";
        validatePassivePayload("passive_skill", skill, path);
        validatePayload(proc.sourceId(), path, skill);
        validateTriggerEffectReferences(proc.sourceId(), path, proc.triggerEffects(), SpellManager::getById);
    }

    /**
     * Validates the definition's self-contained rules.
     */
    public static void validateSyntax(Definition definition) {
        require(definition != null && definition.passiveId() != null, null, "definition is missing");
        validateSyntax(definition.passiveId(), definition.effects());
    }

    static void validateSyntax(ResourceLocation passiveId, List<Definition.PassiveEffectSpec> effects) {
        // Rank 1 and a null sink mean the effects are only checked, and no augments are collected.
        prepareSyntax(passiveId, effects, 1, null);
    }

    /**
     * Runs the same checks as validateSyntax, and also collects each modify_spell payload,
     * normalized by its contract, as a PreparedAugment for the given rank, keyed by the effect's
     * index in the definition.
     */
    public static Map<Integer, PreparedAugment> prepareAugments(Definition definition, int rank) {
        require(definition != null && definition.passiveId() != null, null, "definition is missing");
        // Only ranks from 1 to MAX_RANK are accepted; for example, rank 0 or 1_000_001 fails
        // before any effect is read.
        require(rank >= 1 && rank <= MAX_RANK, definition.passiveId(), "augment rank is out of range");
        Map<Integer, PreparedAugment> prepared = new LinkedHashMap<>();
        prepareSyntax(definition.passiveId(), definition.effects(), rank, prepared);
        // The result is immutable. For example, effects [stat_modifier, modify_spell] give a
        // single entry at key 1.
        return Map.copyOf(prepared);
    }

    private static void prepareSyntax(ResourceLocation passiveId, List<Definition.PassiveEffectSpec> effects,
                                      int rank, @Nullable Map<Integer, PreparedAugment> prepared) {
        // A null list and an over-size list are rejected before identities are checked, since
        // validateIdentities would fail on null.
        require(effects != null, passiveId, "effects is missing");
        require(effects.size() <= MAX_EFFECTS, passiveId, "effects exceeds 256 entries");
        validateIdentities(passiveId, effects);
        for (int i = 0; i < effects.size(); i++) {
            Definition.PassiveEffectSpec spec = effects.get(i);
            String path = "$.effects[" + i + "]";
            // Key errors are placed at .key under the effect; payload errors arrive re-rooted at
            // the effect path from preparePassivePayload.
            try { validateEffectKey(spec.key()); } catch (JsonValidationException ex) { throw ex.at(path + ".key"); }
            Map<String, Object> payload = preparePassivePayload(spec.effectType(), spec.effectData(), path);
            // Only modify_spell payloads become augments, and they are stored in their
            // contract-normalized form, not as the spec holds them.
            if (prepared != null && spec.effectType().equals("modify_spell")) {
                prepared.put(i, new PreparedAugment(rank, payload));
            }
        }
    }

    /**
     * An effect's identity is key:<key> when it has a non-blank key, and index:<i> otherwise. The
     * two prefixes can't collide, so only repeated keys fail. For example, keys a, none, a give
     * key:a, index:1, key:a, and the third is rejected.
     */
    static void validateIdentities(@Nullable ResourceLocation passiveId, List<Definition.PassiveEffectSpec> effects) {
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < effects.size(); i++) {
            Definition.PassiveEffectSpec spec = effects.get(i);
            String path = "$.effects[" + i + "]";
            String identity = spec.key() == null || spec.key().isBlank() ? "index:" + i : "key:" + spec.key();
            require(keys.add(identity), passiveId, path + " duplicates effect identity '" + identity + "'");
        }
    }

    static void validatePassiveRelations(ResourceLocation id, String path, String type, Map<String, Object> data) {
        // Called only from the validate hooks of the three passive contracts, so any other type
        // here means a contract was added without a matching case.
        switch (type) {
            case "stat_modifier" -> validateStatModifier(id, path, data);
            case "passive_skill" -> validatePassiveSkill(id, path, data);
            case "modify_spell" -> validateModifySpell(id, path, data);
            default -> throw new IllegalStateException("Unreachable passive effect type");
        }
    }

    /**
     * Validates modify_spell and cast_spell references against the spell registry.
     */
    public static void validateSpellReferences(Definition definition) {
        // Resolves spells through SpellManager; the overload below takes the resolver as a
        // parameter.
        validateSpellReferences(definition, SpellManager::getById);
    }

    /**
     * For modify_spell, every listed spell must resolve to a definition with a spell spec that
     * supports each set key; cast_spell actions in its stages are then checked the same way.
     * passive_skill checks its trigger actions. Other types are skipped, and paths start at
     * effects[i] without the $ root.
     */
    public static void validateSpellReferences(Definition definition,
                                               Function<ResourceLocation, SpellManager.SpellDefinition> resolver) {
        for (int i = 0; i < definition.effects().size(); i++) {
            Definition.PassiveEffectSpec spec = definition.effects().get(i);
            String path = "effects[" + i + "]";
            String type = spec.effectType();
            if ("modify_spell".equals(type)) {
                for (ResourceLocation spellId : readSpellIds(definition.passiveId(), path, spec.effectData())) {
                    SpellManager.SpellDefinition spell = resolver.apply(spellId);
                    require(spell != null && spell.spellSpec() != null, definition.passiveId(),
                            path + " references missing spell '" + spellId + "'");
                    validateOverrideIndexes(definition.passiveId(), path, spec.effectData(), spell.spellSpec());
                }
                validateConfiguredActionReferences(definition.passiveId(), path, spec.effectData(), resolver);
            } else if ("passive_skill".equals(type)) {
                validateTriggerEffectReferences(definition.passiveId(), path,
                        getTriggerActions(spec.effectData()), resolver);
            }
        }
    }

    private static void validateStatModifier(ResourceLocation id, String path, Map<String, Object> data) {
        // A stat modifier must carry amount, amount_per_rank or amounts; amount_base alone is not
        // enough.
        require(data.containsKey("amount") || data.containsKey("amount_per_rank")
                        || data.containsKey("amounts"), id,
                path + " requires amount, amount_per_rank, or amounts");
    }

    /**
     * Runs inside the passive_skill contract. It relies on the field codecs having made trigger a
     * string and interval_ticks or cooldown_ticks a single number, since validateField treats both
     * tick fields as scalar-only.
     */
    private static void validatePassiveSkill(ResourceLocation id, String path, Map<String, Object> data) {
        validateKnownValues(id, path, data);
        require(!data.containsKey("interval_ticks") || !data.containsKey("cooldown_ticks"), id,
                path + " cannot specify both interval_ticks and cooldown_ticks");
        require(!data.containsKey("effects") || !data.containsKey("effect"), id,
                path + " cannot specify both effect and effects");
        String trigger = (String) data.get("trigger");
        // When interval_ticks is present it supplies the cooldown value; the two can never both be
        // set.
        Object cooldown = data.containsKey("interval_ticks") ? data.get("interval_ticks")
                : data.get("cooldown_ticks");
        List<Map<String, Object>> triggerEffects = getTriggerActions(data);
        require(!triggerEffects.isEmpty(), id, path + " requires at least one trigger effect");
        for (int i = 0; i < triggerEffects.size(); i++) {
            String effectPath = data.containsKey("effect") ? path + ".effect"
                    : path + ".effects[" + i + "]";
            String effectType = JsonValues.requireString(triggerEffects.get(i), "type");
            validateTriggerEffect(id, effectPath, effectType, triggerEffects.get(i));
            // Some action types belong to one trigger only. For example, prevent_death under
            // trigger on_hit fails with "prevent_death requires on_would_die".
            String requiredTrigger = switch (effectType) {
                case "resource_cost_modifier" -> "on_resource_cost";
                case "modify_added_effect_duration", "cancel_added_effect" -> "on_effect_added";
                case "prevent_death" -> "on_would_die";
                default -> null;
            };
            require(requiredTrigger == null || requiredTrigger.equals(trigger), id,
                    path + ": " + effectType + " requires " + requiredTrigger);
            // Query modifiers answer a running query, so their trigger is fixed, and the checks
            // below forbid a cooldown or a per-target cooldown.
            String queryTrigger = switch (effectType) {
                case "critical_chance_modifier" -> "on_critical_roll";
                case "effect_stack_multiplier" -> "on_effect_application";
                case "draw_speed_modifier" -> "on_bow_draw_start";
                default -> null;
            };
            // This is the reverse direction: on_critical_roll and on_effect_application accept
            // only their matching modifier, so a damage action there, whose query trigger is null,
            // fails. on_bow_draw_start is not in this set, so it may also hold other actions.
            if (Set.of("on_critical_roll", "on_effect_application").contains(trigger)) {
                require(trigger.equals(queryTrigger), id,
                        path + ": query triggers only accept their query modifier");
            }
            if (queryTrigger != null) {
                require(queryTrigger.equals(trigger), id, path + ": " + effectType
                        + " requires " + queryTrigger);
                // An absent cooldown or a cooldown of zero passes; for example, cooldown_ticks 20
                // on a critical_chance_modifier fails.
                require(cooldown == null || ((Number) cooldown).doubleValue() == 0.0D, id,
                        path + ": query modifiers are continuous and require zero cooldown");
                require(!Boolean.TRUE.equals(data.get("per_target_cooldown")), id,
                        path + ": query modifiers cannot have per-target cooldowns");
            }
        }
    }

    /**
     * Checks the spell/spells shape without resolving any spell, then the shape of the set
     * overrides, then each augment stage's actions.
     */
    private static void validateModifySpell(ResourceLocation id, String path, Map<String, Object> data) {
        readSpellIds(id, path, data);
        validateOverrideMapShape(id, path + ".set", data.get("set"));
        for (String stage : AUGMENT_STAGES) {
            validateConfiguredActions(id, path + "." + stage,
                    JsonValues.getObjectList(data, stage));
        }
    }

    private static void validateConfiguredActions(ResourceLocation id,
                                                  String basePath,
                                                  List<Map<String, Object>> actions) {
        // The stage is read from the path suffix, so callers must end basePath with the stage
        // name, as validateModifySpell and prepareAugmentActions do.
        boolean beforeCast = basePath.endsWith(".before_cast");
        for (int i = 0; i < actions.size(); i++) {
            Map<String, Object> actionMap = actions.get(i);
            String actionPath = basePath + "[" + i + "]";
            String type = JsonValues.requireString(actionMap, "type");
            validateKnownValues(id, actionPath, actionMap);
            if ("restore".equals(type)) validateRestorePayload(id, actionPath, actionMap);
            // Augment apply_mob_effect has fewer stack fields than the trigger form: no
            // hits_per_stack, no decay fields and no initial_duration_ticks.
            if ("apply_mob_effect".equals(type)) {
                validateEffectApplicationFields(id, actionPath, actionMap,
                        Set.of("max_stacks", "stack_increment", "scale_by_rank"),
                        Set.of("extension_ticks", "max_duration_ticks", "max_extension_ticks"));
            }
            if ("fire_trigger".equals(type)) {
                require(actionMap.containsKey("trigger"), id, actionPath + " requires trigger");
            }
            // health_cost_damage is accepted only in before_cast; for example, $.on_hit[0] with
            // that type fails.
            require(!"health_cost_damage".equals(type) || beforeCast, id,
                    actionPath + ": health_cost_damage requires before_cast");
            // These action types need mob_effect, and cast_spell needs spell. Augment contracts
            // list these fields but require only type, so presence is enforced here.
            if (Set.of("apply_mob_effect", "spread_and_consume_effect", "ignite").contains(type)) {
                requireField(id, actionPath, actionMap, "mob_effect");
            } else if ("cast_spell".equals(type)) {
                requireField(id, actionPath, actionMap, "spell");
                validateOverrideMapShape(id, actionPath + ".set", actionMap.get("set"));
            }
        }
    }

    /**
     * Stage names outside AUGMENT_STAGES fail, and a null list counts as empty. Actions are
     * encoded through AUGMENT_ACTIONS, so the returned list is the normalized form. Cross-field
     * rules then run with a null passive ID, which shows as Passive 'null' in messages.
     */
    public static List<Map<String, Object>> prepareAugmentActions(String stage, List<Map<String, Object>> actions) {
        require(AUGMENT_STAGES.contains(stage), null, "unknown augment stage " + stage);
        List<Map<String, Object>> prepared;
        try {
            prepared = AUGMENT_ACTIONS.encodeValue(actions == null ? List.of() : actions).value();
        } catch (JsonValidationException ex) {
            // Contract errors are re-rooted under $.<stage>, matching the base path that
            // validateConfiguredActions then uses.
            throw ex.at("$." + stage);
        }
        validateConfiguredActions(null, "$." + stage, prepared);
        return prepared;
    }

    public static PreparedAugment prepareAugment(int rank,
                                                 List<Map<String, Object>> beforeCast,
                                                 List<Map<String, Object>> afterCast,
                                                 List<Map<String, Object>> onHit,
                                                 List<Map<String, Object>> onReachDestination,
                                                 List<Map<String, Object>> afterCompletion) {
        // Ranks below 1 are raised to 1 rather than rejected, so 0 becomes 1; ranks above MAX_RANK
        // fail.
        rank = Math.max(1, rank);
        require(rank <= MAX_RANK, null, "augment rank exceeds " + MAX_RANK);
        // Each stage is prepared separately so that an error names its stage; the map then feeds
        // the private PreparedAugment constructor.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("before_cast", prepareAugmentActions("before_cast", beforeCast));
        data.put("after_cast", prepareAugmentActions("after_cast", afterCast));
        data.put("on_hit", prepareAugmentActions("on_hit", onHit));
        data.put("on_reach_destination", prepareAugmentActions("on_reach_destination", onReachDestination));
        data.put("after_completion", prepareAugmentActions("after_completion", afterCompletion));
        return new PreparedAugment(rank, data);
    }

    /**
     * Immutable pairing of a rank with the action lists of all five stages. It is built only
     * inside this class, from actions that have already passed the augment checks.
     */
    public static final class PreparedAugment {
        private final int rank;
        private final Map<String, List<Map<String, Object>>> stages;

        private PreparedAugment(int rank, Map<String, Object> data) {
            this.rank = rank;
            Map<String, List<Map<String, Object>>> stages = new LinkedHashMap<>();
            // Every stage in AUGMENT_STAGES gets an entry, so getActions fails only for names
            // outside that list.
            for (String stage : AUGMENT_STAGES) stages.put(stage, JsonValues.getObjectList(data, stage));
            this.stages = Map.copyOf(stages);
        }

        public int getRank() { return rank; }

        public List<Map<String, Object>> getActions(String stage) {
            List<Map<String, Object>> actions = stages.get(stage);
            // Unknown stage names throw instead of returning an empty list.
            if (actions == null) throw new IllegalArgumentException("Unknown augment stage " + stage);
            return actions;
        }
    }

    /**
     * A restore needs a resource and at least one amount field, either scalar or rank list; for
     * example, a resource with no restore field fails.
     */
    private static void validateRestorePayload(ResourceLocation id, String path, Map<String, Object> data) {
        require(data.containsKey("resource"), id, path + " requires resource");
        require(data.keySet().stream().anyMatch(Set.of("restore", "restores",
                "restore_percent", "restore_percents", "restore_per_rank",
                "restore_percent_per_rank", "restore_per_target", "restore_percent_per_target")::contains), id,
                path + " requires a restoration amount");
    }

    /**
     * Type-specific checks for built-in types run in the first block. The later blocks key on type
     * or field names, so they also see custom actions; for example, the require_attacker_debuff
     * and scale_by_rank rules apply to any action.
     */
    private static void validateTriggerEffect(ResourceLocation id, String path, String type,
                                              Map<String, Object> effect) {
        if (isTriggerType(type)) {
            validateKnownValues(id, path, effect);
            if (Set.of("track_focused_target", "focused_target_damage",
                    "reset_focused_target").contains(type)) {
                // Focused-target actions share state under state_key, so it must be a non-blank
                // string, and their tuning fields must be single numbers, not rank lists.
                require(effect.get("state_key") instanceof String key && !key.isBlank(), id,
                        path + ".state_key is required for a shared focused-target group");
                for (String field : List.of("duration_ticks", "max_stacks", "multiplier_per_stack")) {
                    if (effect.containsKey(field)) {
                        require(effect.get(field) instanceof Number, id, path + "." + field + " must be scalar");
                    }
                }
            }
            if ("restore".equals(type)) {
                validateRestorePayload(id, path, effect);
            }
        }
        // Each of these types works on a named mob effect, which its contract does not require by
        // itself.
        if (Set.of("sync_mob_effect", "sync_mob_effect_with_resource", "proximity_stack_burst",
                "track_focused_target", "focused_target_damage", "reset_focused_target",
                "fire_trigger_if_effect_stacks",
                "apply_mob_effect", "remove_mob_effect",
                "apply_mob_effect_to_allies", "apply_mob_effect_to_nearby").contains(type)) {
            requireField(id, path, effect, "mob_effect");
        }
        if ("sync_mob_effect_with_resource".equals(type)) requireField(id, path, effect, "resource");
        if ("temp_stat".equals(type)) {
            requireField(id, path, effect, "attribute");
            require(effect.containsKey("amount") || effect.containsKey("amounts")
                    || effect.containsKey("amount_per_rank"), id,
                    path + " requires a stat amount");
        }
        // A present but empty or non-list value fails; an absent field is fine.
        if (effect.containsKey("require_attacker_debuff")) {
            require(effect.get("require_attacker_debuff") instanceof List<?> effects
                    && !effects.isEmpty(), id,
                    path + ".require_attacker_debuff requires a nonempty effect list");
        }
        // A consecutive-hit tracker needs something to apply, and hit_thresholds only work with
        // ready_effect; for example, progress_effect plus hit_thresholds fails.
        if ("track_consecutive_hits".equals(type)) {
            require(effect.containsKey("ready_effect") || effect.containsKey("progress_effect"), id,
                    path + " requires ready_effect or progress_effect");
            require(effect.containsKey("ready_effect") || !effect.containsKey("hit_thresholds"), id,
                    path + ": hit_thresholds require ready_effect");
        }
        if ("fire_trigger_if_effect_stacks".equals(type)) {
            require(effect.containsKey("trigger"), id, path + " requires trigger");
        }
        // When rank is encoded into stacks, a stack cap must be given. This covers application
        // stack as well as timed stack progress through hits_per_stack.
        if (Boolean.TRUE.equals(effect.get("scale_by_rank"))
                && ("stack".equals(effect.get("application")) || effect.containsKey("hits_per_stack"))) {
            require(effect.containsKey("max_stacks"), id,
                    path + ".max_stacks is required for rank-encoded stacks");
        }
        if ("apply_mob_effect".equals(type)) {
            // application defaults to refresh when absent, matching
            // validateEffectApplicationFields.
            String application = effect.get("application") instanceof String value ? value : "refresh";
            validateEffectApplicationFields(id, path, effect,
                    Set.of("max_stacks", "stack_increment", "scale_by_rank", "hits_per_stack",
                            "require_attacker_debuff", "upgrade_sound",
                            "decay_out_of_combat_ticks", "decay_interval_ticks"),
                    Set.of("extension_ticks", "max_duration_ticks", "max_extension_ticks", "initial_duration_ticks"));
            // hits_per_stack and decay_out_of_combat_ticks each govern stack lifetime, so only one
            // of them may be set.
            require(!effect.containsKey("hits_per_stack") || !effect.containsKey("decay_out_of_combat_ticks"), id,
                    path + ": timed stack progress and managed decay cannot be combined");
            // Bleeding applied as stacks may not set any of the listed stack-tuning fields, since
            // by its error text its stacking follows fixed five-stack rules.
            if ("turtlecore:bleeding".equals(effect.get("mob_effect")) && "stack".equals(application)) {
                require(effect.keySet().stream().noneMatch(Set.of("max_stacks", "scale_by_rank",
                                "hits_per_stack", "require_attacker_debuff",
                                "upgrade_sound", "decay_out_of_combat_ticks",
                                "decay_interval_ticks")::contains), id,
                        path + ": Bleeding uses its centralized five-stack rules");
            }
        }
        // cast_spell must name its spell, and any set overrides must have a valid shape; resolving
        // the spell happens later, in validateSpellReferences.
        if ("cast_spell".equals(type)) {
            validatePassiveCastOverrides(id, path, effect);
        }
    }

    /**
     * Each condition name has its own value shape. A name added to createConditionsSchema must
     * also get a case here, or it reaches the default and throws.
     */
    private static void validateConditions(ResourceLocation id, String path, Map<String, Object> conditions) {
        for (Map.Entry<String, Object> entry : conditions.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            switch (key) {
                // Health conditions take [subject, fraction], and effect conditions take [subject,
                // effect ID].
                case "below_health_percent", "above_health_percent" -> validateSubjectPair(id, path, key, value, false);
                case "has_effect", "missing_effect" -> validateSubjectPair(id, path, key, value, true);
                case "is_crouching" -> validateCrouchPair(id, path, key, value);
                case "is_on_fire" -> require(value instanceof String subject && isSubject(subject), id,
                        path + ".conditions." + key + " requires a subject");
                case "resource_above_percent", "resource_below_percent", "resource_at_least",
                     "resource_above", "resource_below" -> validateResourcePair(id, path, key, value);
                case "resource_full", "resource", "resource_source_id" ->
                        requireResource(id, path + ".conditions." + key, value);
                case "resource_source" -> require(value instanceof String source
                        && Set.of("spell", "passive", "system").contains(source), id,
                        path + ".conditions." + key + " must be spell, passive, or system");
                // Resource amount bounds must lie from 0 to 1_000_000_000 and need not be whole
                // numbers.
                case "resource_amount_min", "resource_amount_max" ->
                        requireRankRange(id, path + ".conditions." + key, value, 0.0D, 1_000_000_000.0D, false);
                case "resource_recurring" -> require(value instanceof Boolean, id,
                        path + ".conditions." + key + " must be boolean");
                case "spell", "added_effect" -> validateResourceOrResourceList(id, path + ".conditions." + key, value);
                // Must be a single whole number of ticks from 1 to 12_000; the Number check comes
                // first, so a rank list is ruled out.
                case "taunted_by_self_within_ticks" -> {
                    require(value instanceof Number, id, path + ".conditions." + key + " must be scalar ticks");
                    requireRankRange(id, path + ".conditions." + key, value, 1.0D, 12_000.0D, true);
                }
                case "context_within_radius" -> requireRankRange(id, path + ".conditions." + key,
                        value, 0.0D, 128.0D, false);
                case "resulting_below_health_percent", "chance" -> requireRankRange(id, path + ".conditions." + key,
                        value, 0.0D, 1.0D, false);
                // A map from trigger name to a tick window, for example {on_hit: 40}. Each key
                // must parse as a TriggerType, and each value must be a single whole number from 1
                // to 12_000.
                case "not_triggered_within_ticks" -> {
                    require(value instanceof Map<?, ?> map && !map.isEmpty(), id,
                            path + ".conditions." + key + " requires a nonempty trigger map");
                    for (Map.Entry<?, ?> trigger : ((Map<?, ?>) value).entrySet()) {
                        TriggerType.fromString((String) trigger.getKey());
                        require(trigger.getValue() instanceof Number, id,
                                path + ".conditions." + key + " requires scalar ticks");
                        requireRankRange(id, path + ".conditions." + key,
                                trigger.getValue(), 1.0D, 12_000.0D, true);
                    }
                }
                default -> throw new IllegalStateException("Unreachable passive condition type");
            }
        }
    }

    /**
     * For example, below_health_percent [self, 0.3] passes, while [target, 1.5] fails because keys
     * ending in _percent cap the value at 1. Other numeric pairs allow up to 1_000_000_000, and
     * resourceSecond pairs need an ID in the second slot.
     */
    private static void validateSubjectPair(ResourceLocation id, String path, String key,
                                            Object value, boolean resourceSecond) {
        require(value instanceof List<?> pair && pair.size() == 2, id,
                path + ".conditions." + key + " must be [subject, value]");
        List<?> list = (List<?>) value;
        require(list.get(0) instanceof String subject && isSubject(subject), id,
                path + ".conditions." + key + " has unknown subject");
        if (resourceSecond) requireResource(id, path + ".conditions." + key + "[1]", list.get(1));
        else requireRankRange(id, path + ".conditions." + key + "[1]", list.get(1),
                0.0D, key.endsWith("_percent") ? 1.0D : 1_000_000_000.0D, false);
    }

    /**
     * Expects [subject, boolean], for example [target, true].
     */
    private static void validateCrouchPair(ResourceLocation id, String path, String key, Object value) {
        require(value instanceof List<?> pair && pair.size() == 2, id,
                path + ".conditions." + key + " must be [subject, boolean]");
        List<?> list = (List<?>) value;
        require(list.get(0) instanceof String subject && isSubject(subject) && list.get(1) instanceof Boolean,
                id, path + ".conditions." + key + " is malformed");
    }

    /**
     * Here the resource comes first, unlike subject pairs: for example, resource_below_percent
     * [ns:mana, 0.25]. The value is capped at 1 for _percent keys.
     */
    private static void validateResourcePair(ResourceLocation id, String path, String key, Object value) {
        require(value instanceof List<?> pair && pair.size() == 2, id,
                path + ".conditions." + key + " must be [resource, value]");
        List<?> list = (List<?>) value;
        requireResource(id, path + ".conditions." + key + "[0]", list.get(0));
        requireRankRange(id, path + ".conditions." + key + "[1]", list.get(1),
                0.0D, key.endsWith("_percent") ? 1.0D : 1_000_000_000.0D, false);
    }

    /**
     * Accepts spell as one ID or spells as a nonempty list, never both. A non-string spell falls
     * through and fails the spells requirement. IDs are returned parsed, in list order.
     */
    private static List<ResourceLocation> readSpellIds(ResourceLocation id, String path, Map<String, Object> data) {
        require(!data.containsKey("spell") || !data.containsKey("spells"), id,
                path + " cannot specify both spell and spells");
        if (data.get("spell") instanceof String value) {
            return List.of(requireResource(id, path + ".spell", value));
        }
        require(data.get("spells") instanceof List<?> spells && !spells.isEmpty(), id,
                path + " requires spell or a non-empty spells list");
        return ((List<?>) data.get("spells")).stream().map(value -> requireResource(id, path + ".spells", value)).toList();
    }

    /**
     * Skips when set is absent or not a map. Its shape was checked earlier; here each key must be
     * supported by the resolved spell's spec.
     */
    private static void validateOverrideIndexes(ResourceLocation id, String path,
                                                Map<String, Object> data, SpellSpec spec) {
        Object rawSet = data.get("set");
        if (!(rawSet instanceof Map<?, ?> set)) return;
        for (Object key : set.keySet()) {
            require(SpellManager.Overrides.isSupported((String) key, spec), id,
                    path + ".set key '" + key + "' is not valid for the selected spell");
        }
    }

    /**
     * Non-list stages are skipped. Each stage entry must be an object, and only cast_spell actions
     * are resolved.
     */
    private static void validateConfiguredActionReferences(ResourceLocation id, String path,
                                                           Map<String, Object> data,
                                                           Function<ResourceLocation, SpellManager.SpellDefinition> resolver) {
        for (String stage : AUGMENT_STAGES) {
            Object raw = data.get(stage);
            if (!(raw instanceof List<?> actions)) continue;
            for (Object rawAction : actions) {
                Map<String, Object> action = requireStringMap(id, path + "." + stage, rawAction);
                if ("cast_spell".equals(getEffectType(action))) {
                    ResourceLocation spellId = requireResource(id, path + "." + stage + ".spell", action.get("spell"));
                    SpellManager.SpellDefinition spell = resolver.apply(spellId);
                    require(spell != null && spell.spellSpec() != null, id,
                            path + "." + stage + " references missing spell '" + spellId + "'");
                    validateOverrideIndexes(id, path + "." + stage, action, spell.spellSpec());
                }
            }
        }
    }

    /**
     * Built-in cast_spell actions are resolved here. Every action, built-in or custom, is also
     * passed to PassiveTriggerRegistry for its own reference checks.
     */
    private static void validateTriggerEffectReferences(ResourceLocation id, String path,
                                                        List<Map<String, Object>> effects,
                                                        Function<ResourceLocation, SpellManager.SpellDefinition> resolver) {
        for (Map<String, Object> action : effects) {
            String actionType = getEffectType(action);
            if ("cast_spell".equals(actionType)) {
                ResourceLocation spellId = requireResource(id, path + ".spell", action.get("spell"));
                SpellManager.SpellDefinition spell = resolver.apply(spellId);
                require(spell != null && spell.spellSpec() != null, id,
                        path + " references missing spell '" + spellId + "'");
                validateOverrideIndexes(id, path, action, spell.spellSpec());
            }
            PassiveTriggerRegistry.validateCustomEffectReferences(actionType, action, resolver);
        }
    }

    /**
     * An absent set is allowed; otherwise it must be an object with at most 256 keys, and each
     * value is checked by validateOverrideValue.
     */
    private static void validateOverrideMapShape(ResourceLocation id, String path, Object rawSet) {
        if (rawSet == null) return;
        require(rawSet instanceof Map<?, ?>, id, path + " must be an object");
        Map<?, ?> set = (Map<?, ?>) rawSet;
        require(set.size() <= 256, id, path + " contains too many overrides");
        for (Map.Entry<?, ?> entry : set.entrySet()) {
            validateOverrideValue(id, path, (String) entry.getKey(), entry.getValue());
        }
    }

    private static void validatePassiveCastOverrides(ResourceLocation id, String path, Map<String, Object> effect) {
        requireField(id, path, effect, "spell");
        validateOverrideMapShape(id, path + ".set", effect.get("set"));
    }

    private static void validateResourceOrResourceList(ResourceLocation id, String path, Object value) {
        if (value instanceof List<?> list) {
            require(!list.isEmpty(), id, path + " must not be empty");
            list.forEach(item -> requireResource(id, path, item));
            return;
        }
        requireResource(id, path, value);
    }

    /**
     * A single number is treated as a one-rank list, so 5 and [5] are checked alike. Lists must
     * hold 1 to 256 numbers, and each one goes to SpellManager.Overrides.validateValue for its
     * key's own range.
     */
    private static void validateOverrideValue(ResourceLocation id, String path, String key, Object value) {
        List<?> values = value instanceof List<?> list ? list : List.of(value);
        require(!values.isEmpty() && values.size() <= 256, id, path + "." + key + " has an invalid rank list length");
        for (Object item : values) {
            require(item instanceof Number, id, path + "." + key + " must be numeric");
            try {
                SpellManager.Overrides.validateValue(key, (Number) item);
            } catch (IllegalArgumentException ex) {
                throw requireException(id, path + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Wraps range failures with the passive ID and path, for checks that run outside codecs.
     */
    private static void requireRankRange(ResourceLocation id, String path, Object value, double min, double max,
                                         boolean integer) {
        try {
            JsonValues.validateRankRange(value, min, max, integer);
        } catch (IllegalArgumentException ex) {
            throw requireException(id, path + ": " + ex.getMessage());
        }
    }

    /**
     * Converts a raw value to a string-keyed map, turning failures into errors scoped to the
     * passive.
     */
    private static Map<String, Object> requireStringMap(ResourceLocation id, String path, Object raw) {
        try {
            return JsonValues.getObject(raw);
        } catch (IllegalArgumentException ex) {
            throw requireException(id, path + ": " + ex.getMessage());
        }
    }

    /**
     * The type must be a string and pass JsonValues.validateName before it is used for lookups.
     */
    private static String getEffectType(Map<String, Object> action) {
        String type = JsonValues.requireString(action, "type");
        JsonValues.validateName(type);
        return type;
    }

    /**
     * stat_modifier requires attribute and operation and accepts four amount forms: amounts must
     * be a list, the others single numbers, all within ±1_000_000. passive_skill and modify_spell
     * are built from field-name lists. Every contract is then wrapped so that
     * validatePassiveRelations runs on the decoded map, with a null passive ID and $ as the base
     * path.
     */
    private static Map<String, JsonCodec<Map<String, Object>>> createPassiveContracts() {
        Map<String, JsonCodec<Map<String, Object>>> contracts = new LinkedHashMap<>();
        Map<String, JsonCodec<?>> statFields = new LinkedHashMap<>();
        statFields.put("attribute", JsonCodecs.RESOURCE_TEXT);
        statFields.put("operation", JsonCodecs.choice("add_value", "multiply_base", "multiply_total"));
        for (String amount : List.of("amount", "amount_per_rank", "amount_base", "amounts")) {
            // The loop variable is captured per iteration, so each validator checks and reports
            // its own field name.
            statFields.put(amount, JsonCodecs.VALUE.validate(value -> {
                if (amount.equals("amounts") ? !(value instanceof List<?>) : !(value instanceof Number)) {
                    throw new IllegalArgumentException("wrong scalar/rank-list shape");
                }
                numeric(amount, value, -1_000_000.0D, 1_000_000.0D, false);
            }));
        }
        contracts.put("stat_modifier", JsonSchema.object(statFields, Set.of("attribute", "operation")));
        contracts.put("passive_skill", payloadContract(
                "trigger interval_ticks cooldown_ticks conditions effects effect "
                        + "required_previous_triggers per_target_cooldown combat_reset_ticks min_amount "
                        + "block_if_has_effect trigger_window_ticks cooldown_reduction_per_rank "
                        + "health_threshold_amounts health_threshold", Set.of("trigger")));
        // modify_spell requires no field at codec level; spell presence is enforced by
        // readSpellIds in validateModifySpell.
        contracts.put("modify_spell", payloadContract(
                "spell spells set " + String.join(" ", AUGMENT_STAGES), Set.of()));
        contracts.replaceAll((type, contract) -> contract.validate(data ->
                validatePassiveRelations(null, "$", type, data)));
        return Map.copyOf(contracts);
    }

    /**
     * Builds one object schema per operation. The allowed fields come from triggerFields or
     * augmentFields, and each gets a codec from actionFieldCodec.
     */
    private static Map<String, JsonCodec<Map<String, Object>>> createContracts(Set<String> operations,
                                                                              boolean augment) {
        Map<String, JsonCodec<Map<String, Object>>> contracts = new LinkedHashMap<>();
        for (String operation : operations) {
            Set<String> allowed = augment ? augmentFields(operation) : triggerFields(operation);
            Map<String, JsonCodec<?>> fields = new LinkedHashMap<>();
            // Fields are added in sorted order, so the schema's field order does not depend on set
            // iteration order.
            allowed.stream().sorted().forEach(field -> fields.put(field, actionFieldCodec(field, operation, augment)));
            // type accepts only this operation's name and is required, so a contract never accepts
            // another type.
            fields.put("type", JsonCodecs.choice(operation));
            contracts.put(operation, JsonSchema.object(fields, Set.of("type")));
        }
        return Map.copyOf(contracts);
    }

    private static JsonCodec<Map<String, Object>> createActionCodec(boolean augment) {
        Map<String, JsonCodec<Map<String, Object>>> contracts = augment
                ? AUGMENT_CONTRACTS : TRIGGER_CONTRACTS;
        // The lookup runs on each decode, so custom handlers registered after class initialization
        // are still recognized. Built-in contracts win over a custom handler with the same name.
        // Augments never fall back, so an unknown augment type yields null.
        return JsonCodecs.dispatch("type", data -> JsonValues.requireString(data, "type"), type -> {
            JsonCodec<Map<String, Object>> contract = contracts.get(type);
            if (contract != null) return contract;
            return !augment && PassiveTriggerRegistry.hasCustomEffectHandler(type) ? CUSTOM_ACTION : null;
        });
    }

    /**
     * Field names come from a space-separated list. Augment stage names get the action-list codec,
     * a few names get fixed codecs, and the rest go through fieldCodec's name-based checks.
     */
    private static JsonCodec<Map<String, Object>> payloadContract(String fieldText, Set<String> required) {
        Map<String, JsonCodec<?>> fields = new LinkedHashMap<>();
        for (String field : fieldText.split(" ")) {
            JsonCodec<?> codec = AUGMENT_STAGES.contains(field) ? AUGMENT_ACTIONS : switch (field) {
                case "trigger" -> TRIGGER_TEXT;
                case "effects" -> JsonCodecs.list(TRIGGER_ACTION, MAX_EFFECTS);
                case "effect" -> TRIGGER_ACTION;
                case "spell", "block_if_has_effect" -> JsonCodecs.RESOURCE_TEXT;
                case "spells" -> JsonCodecs.list(JsonCodecs.RESOURCE_TEXT, 64 * 1024);
                case "required_previous_triggers" -> JsonCodecs.list(TRIGGER_TEXT, 64 * 1024);
                default -> fieldCodec(field);
            };
            fields.put(field, codec);
        }
        return JsonSchema.object(fields, required);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonCodec<Object> fieldCodec(String field) {
        // conditions keeps its schema-checked map, exposed as an Object codec; getObject converts
        // it back on encode.
        if (field.equals("conditions")) {
            return CONDITIONS.map(value -> value, JsonValues::getObject);
        }
        return JsonCodecs.VALUE.validate(value -> validateField(field, value));
    }

    @SuppressWarnings("unchecked")
    private static JsonCodec<?> actionFieldCodec(String field, String type, boolean augment) {
        // Resource fields win over every other rule, so effect and mob_effect, for instance, are
        // always resource-location text.
        if (RESOURCE_FIELDS.contains(field)) return JsonCodecs.RESOURCE_TEXT;
        // For restore actions, restore amounts must be non-negative and at most 1_000_000, and
        // per-rank forms must be single numbers. This branch runs before the switch, so
        // validateField's ±1_000_000 rule never applies to them.
        if (type.equals("restore") && field.startsWith("restore")) {
            return JsonCodecs.VALUE.validate(value -> {
                if (field.endsWith("_per_rank") && !(value instanceof Number)) {
                    throw new IllegalArgumentException(field + " must be scalar");
                }
                numeric(field, value, 0.0D, 1_000_000.0D, false);
            });
        }
        return switch (field) {
            case "trigger", "success_trigger" -> TRIGGER_TEXT;
            // target means different things by context: augment cleanse picks caster or allies,
            // other augments pick self, caster or targets, and trigger actions accept any SUBJECT
            // name.
            case "target" -> augment
                    ? (type.equals("cleanse")
                    ? JsonCodecs.choice("caster", "allies")
                    : JsonCodecs.choice("self", "caster", "targets"))
                    : SUBJECT;
            case "scaling_subject" -> SUBJECT;
            case "application" ->
                    JsonCodecs.choice("refresh", "stack", "extend");
            // On augments, operation is modify_cooldown's reduce or reset; on trigger actions it
            // is an attribute operation.
            case "operation" -> augment
                    ? JsonCodecs.choice("reduce", "reset")
                    : JsonCodecs.choice("add_value", "multiply_base", "multiply_total");
            case "filter" -> JsonCodecs.choice("all", "hostile", "enemies");
            case "rounding" -> JsonCodecs.choice("nearest", "floor", "ceil", "none");
            case "applies_to" -> JsonCodecs.choice("incoming", "outgoing");
            case "source" -> JsonCodecs.choice("any", "melee", "ranged", "projectile", "magic", "spell", "explosion", "thorns");
            case "school" -> JsonCodecs.choice("physical", "magic");
            case "audience" -> JsonCodecs.choice("caster", "caster_and_allies", "all");
            case "require_attacker_debuff" -> JsonCodecs.list(JsonCodecs.RESOURCE_TEXT, 64 * 1024);
            case "state_key" -> JsonCodecs.STRING;
            default -> fieldCodec(field);
        };
    }

    private static JsonCodec<Map<String, Object>> createConditionsSchema() {
        Map<String, JsonCodec<?>> fields = new LinkedHashMap<>();
        for (String field : List.of(
                "below_health_percent", "above_health_percent", "has_effect", "missing_effect",
                "is_crouching", "is_on_fire", "not_triggered_within_ticks", "chance",
                "resource_full", "resource_above_percent", "resource_below_percent",
                "resource_at_least", "resource_above", "resource_below",
                "spell", "resource", "resource_source", "resource_amount_min",
                "resource_amount_max", "resource_source_id", "resource_recurring",
                "added_effect", "taunted_by_self_within_ticks",
                "context_within_radius", "resulting_below_health_percent")) {
            // Values are taken as they are here; their shapes are enforced by validateConditions.
            fields.put(field, JsonCodecs.VALUE);
        }
        return JsonSchema.object(fields, Set.of());
    }

    /**
     * Rules apply in order and the first match wins: booleans, then the scalar-only check, then
     * one numeric range chosen by name. Fields that match no rule are not checked. For example,
     * radius_per_rank must be a single number (it ends with _per_rank) from 0 to 128, and
     * duration_ticks a whole number from 0 to 12_000.
     */
    private static void validateField(String field, Object value) {
        boolean scalarOnly = field.endsWith("_per_rank") || Set.of("min_amount", "health_threshold",
                "combat_reset_ticks", "trigger_window_ticks", "interval_ticks", "cooldown_ticks",
                "cooldown_reduction_per_rank", "reset_window_ticks", "tempo_counts_as",
                "ready_duration_ticks", "maximum_progress_stacks", "maximum_attackers",
                "attacker_radius", "stack_interval_ticks", "stack_duration_ticks",
                "decay_out_of_combat_ticks", "decay_interval_ticks", "speed_duration_ticks"
        ).contains(field);
        if (BOOLEAN_FIELDS.contains(field)) {
            if (!(value instanceof Boolean)) throw new IllegalArgumentException(field + " must be boolean");
            return;
        }
        if (scalarOnly && !(value instanceof Number)) throw new IllegalArgumentException(field + " must be scalar");
        // Rank bounds must be single whole numbers from 1 to MAX_RANK.
        if (field.equals("min_rank") || field.equals("max_rank")) {
            if (!(value instanceof Number)) throw new IllegalArgumentException(field + " must be scalar");
            numeric(field, value, 1.0D, MAX_RANK, true);
        } else if (field.equals("hit_thresholds")) numeric(field, value, 1.0D, 1_000_000.0D, true);
        else if (Set.of("reduction_percent", "reduction_percent_per_rank", "reduction_percents").contains(field)
                || FRACTION_FIELDS.contains(field)) numeric(field, value, 0.0D, 1.0D, false);
        else if (RADIUS_FIELDS.contains(field)) numeric(field, value, 0.0D, 128.0D, false);
        else if (field.endsWith("_ticks") || field.endsWith("_ticks_per_rank") || Set.of(
                "ticks", "durations", "duration_amounts", "burst_durations", "duration_per_rank",
                "cooldown_reduction_per_rank").contains(field)) numeric(field, value, 0.0D, 12_000.0D, true);
        else if (COUNT_FIELDS.contains(field)) numeric(field, value, 0.0D, 256.0D, true);
        else if (NUMBER_FIELDS.contains(field) || field.endsWith("s") && NUMBER_FIELDS.contains(field.substring(0, field.length() - 1))) {
            // Plural names fall back to their singular, so heals checks as heal and max_amounts as
            // max_amount, both within ±1_000_000.
            numeric(field, value, -1_000_000.0D, 1_000_000.0D, false);
        }
    }

    /**
     * Prefixes range errors with the field name but no passive ID, because codec validators run
     * before one is known.
     */
    private static void numeric(String field, Object value, double min, double max, boolean integer) {
        try {
            JsonValues.validateRankRange(value, min, max, integer);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(field + ": " + ex.getMessage());
        }
    }

    /**
     * Empty field text splits into a single empty string, which is removed here. Types such as
     * cancel_damage therefore allow only the common fields: type, min_rank and max_rank, plus
     * chance for triggers.
     */
    private static Set<String> operationFields(String fieldText, boolean augment) {
        Set<String> fields = new HashSet<>(List.of(fieldText.split(" ")));
        fields.remove("");
        fields.addAll(augment ? Set.of("type", "min_rank", "max_rank")
                : Set.of("type", "chance", "min_rank", "max_rank"));
        return fields;
    }

    /**
     * Shared fragments keep related field groups aligned across types. Each case returns a
     * space-separated list that operationFields turns into a set.
     */
    private static Set<String> triggerFields(String type) {
        String duration = "duration_ticks duration_amounts duration_per_rank";
        String modifier = "amplifier amplifier_amounts amplifier_per_rank ambient show_particles show_icon";
        String attributes = "amount amounts amount_per_rank";
        String multiplier = "multiplier multipliers multiplier_per_rank";
        String range = "radius radius_per_rank";
        String fields = switch (type) {
            // Trigger apply_mob_effect carries every stack and extension field;
            // validateEffectApplicationFields then limits them by application mode.
            case "apply_mob_effect" -> "mob_effect target " + duration + " " + modifier + " application required_effect replace max_stacks stack_increment scale_by_rank hits_per_stack require_attacker_debuff upgrade_sound decay_out_of_combat_ticks decay_interval_ticks extension_ticks max_duration_ticks max_extension_ticks initial_duration_ticks";
            case "remove_mob_effect" -> "mob_effect target";
            case "apply_mob_effect_to_allies" -> "mob_effect " + duration + " " + modifier + " " + range;
            case "apply_mob_effect_to_nearby" -> "mob_effect " + duration + " " + modifier + " " + range + " filter";
            case "temp_stat" -> attributes + " attribute operation " + duration;
            // Unlike the augment form, trigger restore has no per-target amounts.
            case "restore" -> "resource restore restores restore_percent restore_percents restore_per_rank restore_percent_per_rank";
            case "grow_size" -> attributes + " max_amount max_amounts max_amount_per_rank " + duration + " duration_effect";
            case "heal_allies_with_effect" -> range + " required_effect heal heals heal_per_rank absorption absorptions absorption_per_rank maximum_absorption maximum_absorptions maximum_absorption_per_rank";
            case "damage_self_fraction", "reflect_damage" -> "fraction fractions fraction_per_rank";
            case "critical_chance_modifier" -> attributes + " school";
            case "attack_speed_on_spend" -> "per_resource_amounts max_multipliers duration_ticks";
            case "damage" -> attributes + " " + multiplier
                    + " source damage_type target scaling_mob_effect scaling_subject "
                    + "effect_stack_amounts effect_stack_multipliers amount_per_effect_stack "
                    + "amount_per_effect_stacks amount_per_effect_stack_per_rank multiplier_per_effect_stack "
                    + "multiplier_per_effect_stacks multiplier_per_effect_stack_per_rank "
                    + "additive_multiplier_per_effect_stack additive_multiplier_per_effect_stacks "
                    + "additive_multiplier_per_effect_stack_per_rank";
            case "damage_modifier" -> "multiplier multipliers multiplier_per_rank source damage_type target applies_to flat_reduction flat_reductions flat_reduction_per_rank reduction_percent reduction_percents reduction_percent_per_rank";
            case "deal_attack_damage" -> attributes + " " + multiplier + " success_trigger";
            case "draw_speed_modifier" -> "speed_amounts";
            case "cast_spell" -> "spell set";
            case "prevent_death" -> "heal_amounts speed_effect speed_duration_ticks";
            case "track_consecutive_hits" -> "ready_effect progress_effect state_key reset_window_ticks tempo_counts_as hit_thresholds ready_duration_ticks maximum_progress_stacks encode_rank";
            // The two sync types differ only in their last field: sync_mob_effect carries
            // conditions, and the resource form carries a resource.
            case "sync_mob_effect", "sync_mob_effect_with_resource" -> type.equals("sync_mob_effect")
                    ? "mob_effect " + duration + " " + modifier + " conditions"
                    : "mob_effect " + duration + " " + modifier + " resource";
            case "proximity_stack_burst" -> "mob_effect burst_mob_effect radii ignored_entities max_stacks burst_durations cooldown_reduction_fraction stack_duration_ticks";
            case "track_focused_target" -> "mob_effect state_key maximum_attackers attacker_radius stack_interval_ticks max_stacks duration_ticks";
            case "focused_target_damage" -> "mob_effect state_key multiplier_per_stack";
            case "reset_focused_target" -> "mob_effect state_key";
            case "fire_trigger_if_effect_stacks" -> "mob_effect required_stacks trigger";
            case "resource_cost_modifier" -> multiplier + " add adds add_per_rank rounding resource";
            case "modify_added_effect_duration" -> multiplier;
            case "reset_spell_cooldown" -> "spell";
            // These types have no type-specific fields; operationFields still adds the common
            // ones.
            case "cancel_damage", "cancel_added_effect" -> "";
            case "effect_stack_multiplier" -> multiplier + " effect";
            // Reached only by a type in TRIGGER_EFFECT_TYPES that lacks a case, which fails during
            // static initialization.
            default -> throw new IllegalArgumentException("Unknown passive operation " + type);
        };
        return operationFields(fields, false);
    }

    /**
     * Augment field lists are separate from trigger ones; for example, augment apply_mob_effect
     * allows missing_effect but not hits_per_stack.
     */
    private static Set<String> augmentFields(String type) {
        String fields = switch (type) {
            case "apply_mob_effect" -> "mob_effect duration_ticks amplifier ambient show_particles show_icon target replace application max_stacks scale_by_rank stack_increment extension_ticks max_duration_ticks max_extension_ticks required_effect missing_effect";
            case "fire_trigger" -> "trigger per_target";
            case "restore" -> "resource restore restore_percent restore_per_target restore_percent_per_target skip_targets required_effect missing_effect";
            case "modify_cooldown" -> "minimum_targets operation ticks";
            case "add_absorption" -> "amount amount_per_target skip_targets";
            case "cleanse" -> "radius maximum_effects absorption_per_removed minimum_absorption target";
            case "track_damage_modifier" -> "multiplier duration_ticks audience";
            case "cast_spell" -> "spell set";
            case "spread_and_consume_effect" -> "mob_effect consume_fraction damage_per_stack_per_second duration_ticks kill_chain_radius kill_chain_stack_reduction";
            case "ignite" -> "mob_effect duration_ticks";
            case "create_lingering_path" -> "length half_width duration_ticks interval_ticks damage kill_resource kill_resource_amount";
            case "refund_cooldown_if_no_targets" -> "fraction";
            case "health_cost_damage" -> "health_percent minimum_health missing_health_multiplier";
            default -> throw new IllegalArgumentException("Unknown augment operation " + type);
        };
        return operationFields(fields, true);
    }

    /**
     * Encodes through the type's contract, which validates and normalizes, and returns the
     * normalized map. Contract errors are reported relative to $ and then moved under path.
     */
    static Map<String, Object> preparePassivePayload(String type, Map<String, Object> data, String path) {
        try {
            return getPassiveContract(type, "$").encodeValue(data).value();
        } catch (JsonValidationException ex) {
            throw ex.at(path);
        }
    }

    /**
     * An unknown type is reported at path.type, for example $.effects[2].type.
     */
    private static JsonCodec<Map<String, Object>> getPassiveContract(String type, String path) {
        JsonCodec<Map<String, Object>> contract = PASSIVE_CONTRACTS.get(type);
        if (contract == null) {
            throw new JsonValidationException(
                    net.albevia.turtlecore.data.json.JsonIssue.child(path, "type"),
                    "unknown passive type: " + type);
        }
        return contract;
    }

    /**
     * Runs the same checks as preparePassivePayload and discards the normalized result.
     */
    public static void validatePassivePayload(String type, Map<String, Object> data, String path) {
        preparePassivePayload(type, data, path);
    }

    /** Returns the ordered trigger action payloads from effects or a single effect. */
    public static List<Map<String, Object>> getTriggerActions(Map<String, Object> data) {
        // effects wins when present. A missing or null single effect gives an empty list, which
        // validatePassiveSkill rejects.
        if (data.containsKey("effects")) return JsonValues.getObjectList(data, "effects");
        Object single = data.get("effect");
        return single == null ? List.of() : List.of(JsonValues.getObject(single));
    }

    /**
     * A plural field holds a per-rank list and may not appear alongside its singular base. For
     * example, multipliers with multiplier fails; duration_amounts pairs with duration_ticks, and
     * amplifier_amounts with amplifier.
     */
    private static void validateKnownValues(ResourceLocation id, String path, Map<String, Object> data) {
        for (String field : List.of("amounts", "multipliers", "max_amounts", "restores", "restore_percents", "fractions", "heals", "absorptions", "maximum_absorptions", "reduction_percents", "flat_reductions", "amount_per_effect_stacks", "multiplier_per_effect_stacks", "additive_multiplier_per_effect_stacks", "duration_amounts", "amplifier_amounts", "health_threshold_amounts")) {
            if (!data.containsKey(field)) continue;
            require(data.get(field) instanceof List<?>, id, path + "." + field + " must be a rank list");
            String base = switch (field) {
                case "duration_amounts" -> "duration_ticks";
                case "amplifier_amounts" -> "amplifier";
                case "health_threshold_amounts" -> "health_threshold";
                default -> field.substring(0, field.length() - 1);
            };
            require(!data.containsKey(base), id, path + ": cannot combine " + base + " and " + field);
        }
        // Conditions are validated wherever known values are, so trigger actions that carry
        // conditions, such as sync_mob_effect, follow the same rules as passive_skill.
        if (data.containsKey("conditions")) validateConditions(id, path, JsonValues.getObject(data.get("conditions")));
        // min_rank and max_rank are compared only when both are numbers; for example, min 5 with
        // max 3 fails.
        if (data.get("min_rank") instanceof Number min && data.get("max_rank") instanceof Number max) {
            require(min.intValue() <= max.intValue(), id, path + ": min_rank exceeds max_rank");
        }
    }

    /**
     * application defaults to refresh. Stack fields need stack, extension fields need extend, and
     * replace needs refresh. For example, extension_ticks with no application fails, because the
     * default is refresh.
     */
    private static void validateEffectApplicationFields(ResourceLocation id, String path,
                                                        Map<String, Object> data,
                                                        Set<String> stackFields,
                                                        Set<String> extensionFields) {
        String application = data.get("application") instanceof String value ? value : "refresh";
        require("stack".equals(application) || data.keySet().stream().noneMatch(stackFields::contains), id,
                path + ": stack fields require application stack");
        require("extend".equals(application) || data.keySet().stream().noneMatch(extensionFields::contains), id,
                path + ": extension fields require application extend");
        require(!Boolean.TRUE.equals(data.get("replace")) || "refresh".equals(application), id,
                path + ": replace is only supported for refresh application");
    }

    /**
     * Only presence is checked here; the value's shape comes from the field's codec.
     */
    private static void requireField(ResourceLocation id, String path, Map<String, Object> data, String field) {
        require(data.containsKey(field), id, path + "." + field + " is required");
    }

    /**
     * Must be a string that JsonValues.parseResource accepts; the parsed ID is returned for
     * registry lookups.
     */
    private static ResourceLocation requireResource(ResourceLocation id, String path, Object raw) {
        require(raw instanceof String, id, path + " must be a resource-location string");
        try {
            return JsonValues.parseResource((String) raw);
        } catch (IllegalArgumentException ex) {
            throw requireException(id, path + ": " + ex.getMessage());
        }
    }

    /**
     * Every rule failure surfaces as an IllegalArgumentException whose message begins with Passive
     * '<id>'; a null id prints as null.
     */
    private static void require(boolean valid, @Nullable ResourceLocation id, String message) {
        if (!valid) throw requireException(id, message);
    }

    private static IllegalArgumentException requireException(@Nullable ResourceLocation id, String message) {
        return new IllegalArgumentException("Passive '" + id + "': " + message);
    }

    /**
     * Recursively checks that named IDs exist: sounds, mob effects and attributes in Forge
     * registries, resources in ResourceRegistry. Maps whose type has a custom handler are skipped
     * entirely. The same name is routed by value type, so a string under effect is checked as a
     * mob effect, while a map under effect is walked as a trigger action.
     */
    private static void validatePayload(ResourceLocation id, String path, Map<?, ?> data) {
        if (data.get("type") instanceof String type && PassiveTriggerRegistry.hasCustomEffectHandler(type)) {
            return;
        }
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String name = entry.getKey().toString();
            String entryPath = JsonIssue.child(path, name);
            Object raw = entry.getValue();
            if (raw instanceof String text) {
                // upgrade_sound is checked against sound events. It is not an effect or resource
                // name, so the next check leaves it alone.
                if ("upgrade_sound".equals(name)) {
                    validateRegisteredId(
                            id,
                            entryPath,
                            requireResource(id, entryPath, text),
                            ForgeRegistries.SOUND_EVENTS
                    );
                }
                // resource_full arrives as a plain string condition value, so it is checked here
                // just like resource and kill_resource.
                if (EFFECT_FIELDS.contains(name) || name.equals("attribute")
                        || name.equals("resource") || name.equals("kill_resource")
                        || name.equals("resource_full")) {
                    ResourceLocation referenceId = requireResource(id, entryPath, text);
                    if (EFFECT_FIELDS.contains(name)) {
                        validateRegisteredId(id, entryPath, referenceId, ForgeRegistries.MOB_EFFECTS);
                    } else if (name.equals("attribute")) {
                    validateRegisteredId(
                            id,
                            entryPath,
                            referenceId,
                            ForgeRegistries.ATTRIBUTES
                    );
                } else {
                    validateResourceId(id, entryPath, referenceId);
                }
            }
            } else if (raw instanceof Map<?, ?> nested) {
                validatePayload(id, entryPath, nested);
            } else if (raw instanceof List<?> list) {
                // Each attacker-debuff entry must be a registered mob effect ID.
                if ("require_attacker_debuff".equals(name)) {
                    for (int i = 0; i < list.size(); i++) {
                        String effectPath = entryPath + "[" + i + "]";
                        validateRegisteredId(id, effectPath,
                                requireResource(id, effectPath, list.get(i)),
                                ForgeRegistries.MOB_EFFECTS);
                    }
                }
                // In condition pairs, effect conditions hold the effect second, and resource
                // conditions hold the resource first.
                if (Set.of("has_effect", "missing_effect").contains(name) && list.size() >= 2) {
                    ResourceLocation referenceId = requireResource(id, entryPath + "[1]", list.get(1));
                    validateRegisteredId(id, entryPath + "[1]", referenceId, ForgeRegistries.MOB_EFFECTS);
                } else if (Set.of("resource_above_percent", "resource_below_percent",
                        "resource_at_least", "resource_above", "resource_below").contains(name)
                        && !list.isEmpty()) {
                    ResourceLocation resourceId = requireResource(id, entryPath + "[0]", list.get(0));
                    validateResourceId(id, entryPath + "[0]", resourceId);
                }
                // Map items, such as actions in effects or augment stage lists, are walked; bare
                // strings are checked only under added_effect.
                for (int i = 0; i < list.size(); i++) {
                    String itemPath = entryPath + "[" + i + "]";
                    if (list.get(i) instanceof Map<?, ?> nested) {
                        validatePayload(id, itemPath, nested);
                    } else if (name.equals("added_effect")) {
                        ResourceLocation referenceId = requireResource(id, itemPath, list.get(i));
                        validateRegisteredId(id, itemPath, referenceId, ForgeRegistries.MOB_EFFECTS);
                    }
                }
            }
        }
    }

    /**
     * A null ID is skipped; otherwise the registry must contain it, and the error carries the
     * source passive and the path.
     */
    private static <T> void validateRegisteredId(ResourceLocation source,
                                                 String path,
                                                 ResourceLocation id,
                                                 IForgeRegistry<T> registry) {
        if (id != null && !registry.containsKey(id)) {
            throw new JsonValidationException(path, source + ": expected a registered ID; unknown '" + id + "'");
        }
    }

    /**
     * Resources are looked up in ResourceRegistry, not in a Forge registry.
     */
    private static void validateResourceId(ResourceLocation source, String path, ResourceLocation id) {
        if (!ResourceRegistry.isRegistered(id)) {
            throw new JsonValidationException(path, source + ": expected a registered resource; unknown '" + id + "'");
        }
    }

    // ── Passive Skill Definition ───────────────────────────────────────

    /**
     * A passive definition: its ID and its ordered effect specs.
     */
    public record Definition(ResourceLocation passiveId, List<Definition.PassiveEffectSpec> effects) {
        /**
         * passiveId is required, and effects are copied into an unmodifiable list.
         */
        public Definition {
            Objects.requireNonNull(passiveId, "passiveId");
            effects = List.copyOf(effects);
        }

        public record PassiveEffectSpec(@Nullable String key, String effectType,
                                        Map<String, Object> effectData) {
            /**
             * effectType is required; effectData passes through JsonCodecs.copyFiniteObject before
             * it is stored.
             */
            public PassiveEffectSpec {
                effectType = Objects.requireNonNull(effectType, "effectType");
                effectData = JsonCodecs.copyFiniteObject(effectData);
            }
            /**
             * Convenience form for an effect with no key, which then gets an index-based identity.
             */
            public PassiveEffectSpec(String effectType, Map<String, Object> effectData) {
                this(null, effectType, effectData);
            }
        }
    }
}
