/*
 * Describes one group of actions together with how its targets are chosen: mode, filter, self
 * inclusion, radius, count cap and per-target cooldown. It also builds the JSON codec that reads a
 * group. Decoding fills each optional field with a default, then goes through the compact
 * constructor, which normalizes the action list.
 */
package net.albevia.turtlecore.spell.spec;

import java.util.List;

import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.spell.SpellManager;

/**
 * Simple grouped effect block:
 * one target (or target mode) -> list of actions.
 */
public record ActionGroupSpec(
        TargetMode target,
        TargetFilter filter,
        boolean includeSelf,
        double radius,
        int maxTargets,
        int perTargetCooldownTicks,
        List<ActionSpec> actions
) {
    public static final JsonCodec<ActionGroupSpec> CODEC = JsonCodecs.lazy(ActionGroupSpec::createCodec);
    /**
     * Reads a list of groups, bounded by SpellManager.MAX_ACTION_GROUPS entries.
     */
    public static final JsonCodec<List<ActionGroupSpec>> LIST_CODEC = JsonCodecs.list(CODEC, SpellManager.MAX_ACTION_GROUPS);

    public static final int DEFAULT_PER_TARGET_COOLDOWN_TICKS = 0;

    public ActionGroupSpec {
        // A null list becomes empty, and any other list is replaced by an unmodifiable copy, so
        // later changes to the caller's list do not reach the record. List.copyOf throws on null
        // elements.
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    private static JsonCodec<ActionGroupSpec> createCodec() {
        JsonSchema.Fields<ActionGroupSpec> fields = JsonSchema.fields();
        // Omitted keys take these defaults: target SELF, filter ALL, include_self true, radius 0,
        // max_targets 0 and cooldown 0.
        JsonSchema.Field<TargetMode> target = fields.optional(
                "target",
                JsonCodecs.enumeration(TargetMode.class),
                TargetMode.SELF,
                ActionGroupSpec::target
        );
        // Unlike target, the filter is read as a plain string, converted by enumValue and written
        // back with enumName.
        JsonSchema.Field<TargetFilter> filter = fields.optional(
                "filter",
                JsonCodecs.STRING.map(value -> JsonCodecs.enumValue(TargetFilter.class, value), JsonCodecs::enumName),
                TargetFilter.ALL,
                ActionGroupSpec::filter
        );
        JsonSchema.Field<Boolean> includeSelf = fields.optional("include_self", JsonCodecs.BOOLEAN, true, ActionGroupSpec::includeSelf);
        JsonSchema.Field<Double> radius = fields.optional("radius", JsonCodecs.decimal(0.0D, 128.0D), 0.0D, ActionGroupSpec::radius);
        JsonSchema.Field<Integer> maxTargets = fields.optional("max_targets", JsonCodecs.integer(0, SpellManager.MAX_TARGETS), 0, ActionGroupSpec::maxTargets);
        JsonSchema.Field<Integer> perTargetCooldownTicks = fields.optional(
                "per_target_cooldown_ticks",
                JsonCodecs.integer(0, 12_000),
                DEFAULT_PER_TARGET_COOLDOWN_TICKS,
                ActionGroupSpec::perTargetCooldownTicks
        );
        // The codec demands at least one action, although the constructor itself accepts an empty
        // list.
        JsonSchema.Field<List<ActionSpec>> actions = fields.required(
                "actions",
                JsonCodecs.nonemptyList(ActionSpec.CODEC, SpellManager.MAX_ACTIONS_PER_GROUP),
                ActionGroupSpec::actions
        );
        return fields.build(values -> new ActionGroupSpec(
                values.get(target),
                values.get(filter),
                values.get(includeSelf),
                values.get(radius),
                values.get(maxTargets),
                values.get(perTargetCooldownTicks),
                values.get(actions)
        ));
    }
}
