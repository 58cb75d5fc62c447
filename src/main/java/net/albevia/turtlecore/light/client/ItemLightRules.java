/*
 * Works out how brightly, and in what color, an item stack lights its surroundings. In
 * sampleEmission the sources rank in this order: per-item overrides parsed from the client config,
 * then rules decoded from JSON definitions under turtlecore/light/item, then providers in
 * DynamicLightRegistry. Config color entries recolor the result last. refreshConfig reparses each
 * config list only when it differs from the copy seen last time, so lookups can call it every
 * time. The reload listener replaces the resource map whole and resets the set of providers that
 * have already logged a failure.
 */
package net.albevia.turtlecore.light.client;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.data.JsonDefinitions;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValidationException;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.light.LightEmission;
import net.albevia.turtlecore.light.LightProfile;

public final class ItemLightRules {
    /**
     * Built once and used in both directions: parse and the reload listener decode with it, and
     * its field getters encode a definition back to JSON.
     */
    private static final JsonCodec<RuleDefinition> DEFINITION_CODEC = createDefinitionCodec();
    /**
     * Only ever replaced by a whole immutable map from the reload publish step, so sampleEmission
     * sees either the old rules or the new ones and never a partly filled map.
     */
    private static volatile Map<ResourceLocation, Rule> resources = Map.of();
    private static Map<ResourceLocation, Rule> overrides = Map.of();
    /**
     * Copies of the config lists parsed most recently, compared with equals so unchanged config
     * skips reparsing; lastColors plays the same role for the color list.
     */
    private static List<? extends String> lastOverrides = List.of();
    private static List<? extends String> lastColors = List.of();
    private static Map<ResourceLocation, Integer> colors = Map.of();
    /**
     * Ids of providers that have already thrown once; add returns false for a repeat, so each
     * failing provider logs a single error until this set is cleared by clearProviderWarnings or a
     * reload.
     */
    private static final Set<ResourceLocation> warnedProviders = new HashSet<>();

    /**
     * Only constant brightness is allowed, with water mode ANY or DRY; flickering or SUBMERGED
     * profiles throw on construction.
     */
    public record Rule(LightProfile profile, @Nullable BlockState mimic) {
        public Rule {
            Objects.requireNonNull(profile);
            if (profile.flicker() || profile.water() == LightProfile.Water.SUBMERGED) {
                throw new IllegalArgumentException("Item rules require constant brightness and optional dry-only lighting");
            }
        }
        /**
         * Maps waterSensitive true to Water.DRY and false to Water.ANY, with flicker always off.
         */
        public Rule(double brightness, @Nullable BlockState mimic, boolean waterSensitive, int color) {
            this(createProfile(brightness, waterSensitive, color), mimic);
        }
        /**
         * Defaults the color to 0xFFFFFF.
         */
        public Rule(double brightness, @Nullable BlockState mimic, boolean waterSensitive) {
            this(brightness, mimic, waterSensitive, 0xFFFFFF);
        }

        public double brightness() { return profile.brightness(); }
        public boolean waterSensitive() { return profile.water() == LightProfile.Water.DRY; }
        public int color() { return profile.color(); }

        private static LightProfile createProfile(double brightness, boolean waterSensitive, int color) {
            try {
                return new LightProfile(
                        brightness,
                        color,
                        waterSensitive ? LightProfile.Water.DRY : LightProfile.Water.ANY,
                        false
                );
            } catch (IllegalArgumentException invalid) {
                // Rethrown against the JSON path so a bad brightness from a definition is reported
                // at the luminance field.
                throw new JsonValidationException("$.luminance", invalid.getMessage());
            }
        }

        /**
         * Without a mimic this is the fixed brightness; with one it is the block value that
         * getBlockBrightness gives for the stack's tagged state.
         */
        double sample(ItemStack itemStack) {
            return mimic == null ? brightness() : ItemLightRules.getBlockBrightness(itemStack, mimic);
        }
    }
    /**
     * Returns the config rule recolored by any color entry, building a new Rule only when the
     * colors differ. For example, override brightness 10 in white plus a color entry 0xFF0000
     * gives Rule(10, null, same water flag, 0xFF0000).
     */
    @Nullable
    public static Rule getOverride(ResourceLocation itemId) {
        refreshConfig();
        Rule rule = overrides.get(itemId);
        if (rule == null) return null;
        int color = colors.getOrDefault(itemId, rule.color());
        return color == rule.color() ? rule : new Rule(rule.brightness(), rule.mimic(), rule.waterSensitive(), color);
    }

    @Nullable
    public static Integer getColorOverride(ResourceLocation itemId) {
        refreshConfig();
        return colors.get(itemId);
    }

    /**
     * Entries that fail to parse are skipped silently. When two entries name the same item, the
     * later one replaces the earlier in the HashMap.
     */
    public static void refreshConfig() {
        List<? extends String> entries = TurtleClientConfig.ITEM_LIGHT_OVERRIDES.get();
        if (!entries.equals(lastOverrides)) {
            Map<ResourceLocation, Rule> next = new HashMap<>();
            for (String entry : entries) {
                try {
                    TurtleClientConfig.ItemLightOverride parsed = TurtleClientConfig.parseItemLightOverride(entry);
                    next.put(parsed.item(), new Rule(parsed.profile(), null));
                } catch (IllegalArgumentException ignored) {}
            }
            overrides = Map.copyOf(next);
            lastOverrides = List.copyOf(entries);
        }
        List<? extends String> colorEntries = TurtleClientConfig.ITEM_LIGHT_COLORS.get();
        if (!colorEntries.equals(lastColors)) {
            Map<ResourceLocation, Integer> next = new HashMap<>();
            for (String entry : colorEntries) {
                try {
                    TurtleClientConfig.ItemColorOverride parsed =
                            TurtleClientConfig.parseItemColorOverride(entry);
                    next.put(parsed.item(), parsed.color());
                } catch (IllegalArgumentException ignored) {}
            }
            colors = Map.copyOf(next);
            lastColors = List.copyOf(colorEntries);
        }
    }

    /**
     * Package-private hook to re-enable one error log per provider.
     */
    static void clearProviderWarnings() { warnedProviders.clear(); }

    public static double getBrightness(ItemStack itemStack, boolean submerged) {
        return sampleEmission(itemStack, submerged).getBrightness();
    }

    public static LightEmission sampleEmission(ItemStack itemStack, boolean submerged) {
        return sampleEmission(itemStack, submerged, 0.0, 0L);
    }

    /**
     * seconds and seed reach only block and item providers. Rules from config or JSON ignore them
     * because their profiles cannot flicker.
     */
    public static LightEmission sampleEmission(ItemStack itemStack, boolean submerged,
                                               double seconds, long seed) {
        if (itemStack.m_41619_()) return LightEmission.DARK;
        refreshConfig();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(itemStack.m_41720_());
        Rule configRule = overrides.get(id);
        // A config override returns at once, so JSON rules and every registry provider are ignored
        // for that item.
        if (configRule != null) return colorOverride(id, evaluate(configRule, itemStack, submerged));
        Rule resourceRule = resources.get(id);
        LightEmission value = resourceRule == null
                ? LightEmission.DARK : evaluate(resourceRule, itemStack, submerged);
        // The block provider fallback runs only when the item has no JSON rule and no item
        // providers, and only for BlockItems whose block has a registry entry.
        if (resourceRule == null
                && DynamicLightRegistry.getItems(itemStack.m_41720_()).isEmpty()
                && itemStack.m_41720_()
                instanceof BlockItem blockItem) {
            DynamicLightRegistry.StateEntry entry =
                    DynamicLightRegistry.getBlocks().get(blockItem.m_40614_());
            if (entry != null) {
                // The provider's profile is taken for the block state rebuilt from the stack's
                // BlockStateTag, not just the block's default state.
                try {
                    value = entry.provider().getLightProfile(
                                    getBlockState(itemStack, blockItem.m_40614_().m_49966_()))
                            .sample(submerged, seconds, seed);
                } catch (RuntimeException error) {
                    if (warnedProviders.add(entry.id())) {
                        LogUtils.getLogger().error(
                                "Block item light provider {} failed", entry.id(), error);
                    }
                }
            }
        }
        for (DynamicLightRegistry.ItemEntry entry
                : DynamicLightRegistry.getItems(itemStack.m_41720_())) {
            try {
                // Providers that report water sensitivity are skipped while submerged, but only
                // when the water-sensitive config option is on.
                if (submerged
                        && TurtleClientConfig.WATER_SENSITIVE_LIGHTING.get()
                        && entry.provider().isWaterSensitive(itemStack)) continue;
                // Each provider is merged into the running value through LightEmission.max, so a
                // JSON rule and several providers combine instead of replacing one another.
                value = value.max(entry.provider().sampleEmission(
                        itemStack, submerged, seconds, seed));
            } catch (RuntimeException error) {
                if (warnedProviders.add(entry.id())) {
                    LogUtils.getLogger().error(
                            "Dynamic item light provider {} failed", entry.id(), error);
                }
            }
        }
        // Color entries apply on this path too, keeping the brightness.
        return colorOverride(id, value);
    }

    /**
     * NaN and infinities become 0; finite values are held to [0, MAX_BRIGHTNESS], so -3 becomes 0.
     */
    private static double clampBrightness(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(LightEmission.MAX_BRIGHTNESS, value)) : 0.0;
    }

    public static int getBlockBrightness(ItemStack itemStack, BlockState initialState) {
        return getBlockState(itemStack, initialState).m_60791_();
    }

    /**
     * Each key in BlockStateTag that names a property of the state's block is applied in turn.
     * Unknown names, and values that fail to parse, leave the state as it was.
     */
    public static BlockState getBlockState(ItemStack itemStack, BlockState initialState) {
        BlockState blockState = initialState;
        CompoundTag tag = itemStack.m_41737_("BlockStateTag");
        if (tag != null) {
            for (String name : tag.m_128431_()) {
                Property<?> property = blockState.m_60734_().m_49965_().m_61081_(name);
                if (property != null) blockState = applyProperty(blockState, property, tag.m_128423_(name).m_7916_());
            }
        }
        return blockState;
    }

    /**
     * Codec validation failures propagate to the caller; nothing is registered.
     */
    public static Rule parse(JsonObject json) {
        return DEFINITION_CODEC.decode(json).rule();
    }

    /**
     * Definitions are replayed in the TreeMap's key order, so when two definitions name the same
     * item, the one with the greatest key wins every time.
     */
    public static PreparableReloadListener createReloadListener() {
        return JsonDefinitions.builder("turtlecore/light/item", DEFINITION_CODEC)
                .publish(definitions -> {
                    Map<ResourceLocation, Rule> replacementRules = new HashMap<>();
                    new TreeMap<>(definitions).values().forEach(definition ->
                            replacementRules.put(definition.itemId(), definition.rule()));
                    resources = Map.copyOf(replacementRules);
                    // Resetting warnings and invalidating DynamicLighting after the swap lets
                    // providers log again and makes cached lighting pick up the new rules.
                    warnedProviders.clear();
                    DynamicLighting.invalidate();
                })
                .build();
    }

    /**
     * Replaces only the color; the emission's brightness is kept.
     */
    private static LightEmission colorOverride(ResourceLocation id, LightEmission emission) {
        Integer color = colors.get(id);
        return color == null
                ? emission : LightEmission.of(emission.getBrightness(), color);
    }

    /**
     * A DRY rule goes dark only when the stack is submerged and the config option is on. Otherwise
     * the sampled brightness is clamped before it is paired with the rule's color.
     */
    private static LightEmission evaluate(Rule rule, ItemStack itemStack, boolean submerged) {
        return submerged
                && TurtleClientConfig.WATER_SENSITIVE_LIGHTING.get()
                && rule.waterSensitive()
                ? LightEmission.DARK
                : LightEmission.of(clampBrightness(rule.sample(itemStack)), rule.color());
    }

    /**
     * Generic so the parsed value's type matches the property. A failed parse of text returns the
     * state unchanged.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(
            BlockState blockState, Property<T> property, String text) {
        return property.m_6215_(text)
                .map(value -> blockState.m_61124_(property, value))
                .orElse(blockState);
    }

    private static JsonCodec<RuleDefinition> createDefinitionCodec() {
        JsonSchema.Fields<RuleDefinition> schemaFields = JsonSchema.fields();
        JsonSchema.Field<ResourceLocation> item = schemaFields.required(
                "item", JsonCodecs.RESOURCE_LOCATION, RuleDefinition::itemId);
        // A number gives constant brightness, the string "block" means the item's own block, and
        // any other string is parsed as a block id. Encoding reverses these three cases in the
        // same order.
        JsonCodec<Luminance> luminanceCodec = JsonCodecs.VALUE.map(value -> {
            if (value instanceof Number number) {
                return new Luminance(number.doubleValue(), null, false);
            }
            if (value instanceof String name) {
                if (name.equals("block")) return new Luminance(0.0, null, true);
                return new Luminance(0.0, JsonValues.parseResource(name), false);
            }
            throw new IllegalArgumentException(
                    "luminance requires a number, block, or block ID");
        }, luminance -> luminance.block() != null
                ? luminance.block().toString()
                : luminance.ownBlock() ? "block" : luminance.brightness());
        JsonSchema.Field<Luminance> luminance = schemaFields.required(
                "luminance", luminanceCodec, definition -> {
                    Rule rule = definition.rule();
                    return new Luminance(rule.brightness(), rule.mimic() == null
                            ? null : Objects.requireNonNull(
                                    ForgeRegistries.BLOCKS.getKey(rule.mimic().m_60734_())), false);
                });
        JsonSchema.Field<Boolean> water = schemaFields.optional(
                "water_sensitive", JsonCodecs.BOOLEAN, false,
                definition -> definition.rule().waterSensitive());
        JsonSchema.Field<Integer> color = schemaFields.optional(
                "color", JsonCodecs.RGB, 0xFFFFFF,
                definition -> definition.rule().color());
        // Decoding checks that the item is registered. For "block" the item must be a BlockItem,
        // and a named block must be registered. Either way the mimic is the block's default state.
        return schemaFields.build(values -> {
            ResourceLocation itemId = values.get(item);
            if (!ForgeRegistries.ITEMS.containsKey(itemId)) {
                throw new JsonValidationException("$.item", "unknown item " + itemId);
            }
            Luminance brightness = values.get(luminance);
            BlockState mimic = null;
            if (brightness.ownBlock()) {
                Object itemValue = ForgeRegistries.ITEMS.getValue(itemId);
                if (!(itemValue instanceof BlockItem blockItem)) {
                    throw new JsonValidationException("$.luminance", "item has no block");
                }
                mimic = blockItem.m_40614_().m_49966_();
            } else if (brightness.block() != null) {
                ResourceLocation blockId = brightness.block();
                if (!ForgeRegistries.BLOCKS.containsKey(blockId)) {
                    throw new JsonValidationException(
                            "$.luminance", "unknown block " + blockId);
                }
                mimic = Objects.requireNonNull(ForgeRegistries.BLOCKS.getValue(blockId)).m_49966_();
            }
            return new RuleDefinition(itemId, new Rule(
                    brightness.brightness(), mimic,
                    values.get(water), values.get(color)));
        });
    }

    /**
     * block is null unless a block id string was given; ownBlock is true only for the literal
     * "block".
     */
    private record Luminance(double brightness, ResourceLocation block, boolean ownBlock) {}

    private record RuleDefinition(ResourceLocation itemId, Rule rule) {}
}
