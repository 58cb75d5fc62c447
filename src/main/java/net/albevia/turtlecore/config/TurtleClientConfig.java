/*
 * Builds the client-side Forge configuration once, in the static initializer, and exposes each
 * setting as a typed handle plus the finished SPEC. The settings sit in five top-level sections:
 * Client, lighting, performance, droppedItems and personalLight. Several string settings use the
 * isValid* predicates as validators, and these wrap the JsonValues parsers and the parse*Override
 * methods. Those parse methods also turn validated entries into typed override records. After the
 * spec is built, LIGHTING_VALUES gathers every lighting-related handle into one list.
 */
package net.albevia.turtlecore.config;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.light.LightProfile;

public final class TurtleClientConfig {
    /**
     * Assigned only after the last pop, so the spec holds every value defined above it.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue SHOW_TARGETING_ARROW;
    public static final ForgeConfigSpec.BooleanValue ALLOW_GUI_ACCESS_WHILE_IMMOBILIZED;

    public static final ForgeConfigSpec.BooleanValue LIGHTING_CONTROLS;
    public static final ForgeConfigSpec.BooleanValue COLORED_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue GPU_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue PLACED_LIGHTING;
    public static final ForgeConfigSpec.IntValue PLACED_LIGHT_RADIUS_BLOCKS;
    public static final ForgeConfigSpec.ConfigValue<String> PERSONAL_LIGHT_COLOR;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ITEM_LIGHT_COLORS;
    public static final ForgeConfigSpec.EnumValue<LightingQuality> LIGHTING_QUALITY;
    public static final ForgeConfigSpec.EnumValue<ExplosiveLightMode> CREEPER_LIGHT_MODE;
    public static final ForgeConfigSpec.EnumValue<ExplosiveLightMode> TNT_LIGHT_MODE;
    public static final ForgeConfigSpec.EnumValue<PersonalLightMode> PERSONAL_LIGHT_MODE;
    public static final ForgeConfigSpec.BooleanValue ENTITY_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue SELF_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue BLOCK_ENTITY_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue EQUIPMENT_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue BURNING_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue GLOWING_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue WATER_SENSITIVE_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue DROPPED_ITEM_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue SMOOTH_LIGHT_TRANSITIONS;
    public static final ForgeConfigSpec.BooleanValue PERSONAL_LIGHT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue HAND_LIGHT_OFFSETS;
    public static final ForgeConfigSpec.BooleanValue ITEM_LIGHT_TRAILS;
    public static final ForgeConfigSpec.IntValue MINIMUM_UPDATE_INTERVAL_MILLIS;
    public static final ForgeConfigSpec.IntValue SECTION_UPDATES_PER_FRAME;
    public static final ForgeConfigSpec.IntValue CLEANUP_DELAY_TICKS;
    public static final ForgeConfigSpec.IntValue FADE_DURATION_TICKS;
    public static final ForgeConfigSpec.IntValue MAXIMUM_DROPPED_ITEM_SOURCES;
    public static final ForgeConfigSpec.IntValue DROPPED_ITEM_SCAN_RADIUS_BLOCKS;
    public static final ForgeConfigSpec.IntValue PERSONAL_LIGHT_BRIGHTNESS;
    public static final ForgeConfigSpec.IntValue BREATHING_MINIMUM_BRIGHTNESS;
    public static final ForgeConfigSpec.IntValue BREATHING_MAXIMUM_BRIGHTNESS;
    public static final ForgeConfigSpec.DoubleValue DROPPED_ITEM_BRIGHTNESS_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue PERSONAL_LIGHT_OFFSET_BLOCKS;
    public static final ForgeConfigSpec.DoubleValue BREATHING_DURATION_SECONDS;
    public static final ForgeConfigSpec.DoubleValue FLICKER_STRENGTH;
    public static final ForgeConfigSpec.DoubleValue FLICKER_STEPS_PER_SECOND;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_ENTITY_TYPES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_BLOCK_ENTITY_TYPES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ITEM_LIGHT_OVERRIDES;
    /**
     * Holds the 40 handles declared from LIGHTING_CONTROLS to ITEM_LIGHT_OVERRIDES, covering the
     * lighting, performance, droppedItems and personalLight sections. The two Client-section
     * toggles are not in it.
     */
    public static final List<ForgeConfigSpec.ConfigValue<?>> LIGHTING_VALUES;

    /**
     * OFF and FANCY both carry an interval of 0, so updateIntervalMillis alone cannot tell a
     * disabled mode from the per-frame mode.
     */
    public enum LightingQuality {
        OFF(0),
        FASTEST(500),
        FAST(250),
        FANCY(0);

        public final int updateIntervalMillis;

        LightingQuality(int updateIntervalMillis) {
            this.updateIntervalMillis = updateIntervalMillis;
        }
    }
    /**
     * Shared by the creeper setting (default SIMPLE) and the tnt setting (default OFF).
     */
    public enum ExplosiveLightMode { OFF, SIMPLE, FANCY }
    public enum PersonalLightMode { NORMAL, BREATHING, FLICKERING }

    /**
     * A null or non-String input fails the instanceof test and yields false. Only
     * IllegalArgumentException from parseResource counts as invalid; any other exception
     * propagates. This is the element check for the disabledEntities and disabledBlockEntities
     * lists.
     */
    public static boolean isValidRegistryId(Object input) {
        if (!(input instanceof String value)) return false;
        try {
            JsonValues.parseResource(value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
    /**
     * Same pattern as isValidRegistryId, but it delegates to JsonValues.parseColor. It is the
     * validator for the personal light color string.
     */
    public static boolean isValidColor(Object input) {
        if (!(input instanceof String value)) return false;
        try {
            JsonValues.parseColor(value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Pairs the parsed item id with the int that JsonValues.parseColor produced for the right-hand
     * side of an itemColors entry.
     */
    public record ItemColorOverride(ResourceLocation item, int color) { }
    public record ItemLightOverride(ResourceLocation item, LightProfile profile) {
        /**
         * Null arguments fail here with NullPointerException rather than IllegalArgumentException.
         */
        public ItemLightOverride {
            Objects.requireNonNull(item);
            Objects.requireNonNull(profile);
        }
    }

    /**
     * Null is turned into IllegalArgumentException, so the validator reports it as invalid instead
     * of crashing. For example, "minecraft:torch = #FFAA00" splits into "minecraft:torch " and "
     * #FFAA00", and both are trimmed before parsing.
     */
    public static ItemColorOverride parseItemColorOverride(String configured) {
        if (configured == null) throw new IllegalArgumentException("Item color override is missing");
        // The -1 limit keeps trailing empty fields, so "minecraft:torch=" gives two fields and the
        // empty color reaches parseColor. "a=b=c" gives three fields and is rejected.
        String[] fields = configured.split("=", -1);
        if (fields.length != 2) {
            throw new IllegalArgumentException("Item color requires item=#RRGGBB");
        }
        ResourceLocation item = JsonValues.parseResource(fields[0].trim());
        return new ItemColorOverride(item, JsonValues.parseColor(fields[1].trim()));
    }

    /**
     * Expects item=brightness with an optional ",true" or ",false". Every override gets colour
     * 0xFFFFFF and false as its last LightProfile argument. Trace: "minecraft:torch=14,true" gives
     * brightness 14 with Water.DRY, while "minecraft:torch=14" gives brightness 14 with Water.ANY.
     */
    public static ItemLightOverride parseItemLightOverride(String configured) {
        if (configured == null) throw new IllegalArgumentException("Item light override is missing");
        String[] fields = configured.split("=", -1);
        if (fields.length != 2) {
            throw new IllegalArgumentException("Item light requires item=brightness[,waterSensitive]");
        }
        ResourceLocation item = JsonValues.parseResource(fields[0].trim());
        String[] values = fields[1].split(",", -1);
        // Because && binds tighter than ||, this rejects three or more comma parts, or a second
        // part that is not exactly "true" or "false" after trimming. The match is case-sensitive,
        // so "TRUE" is refused.
        if (values.length > 2 || values.length == 2 && !values[1].trim().matches("true|false")) {
            throw new IllegalArgumentException("Invalid water sensitivity");
        }
        // A non-numeric brightness throws NumberFormatException, which is a subclass of
        // IllegalArgumentException, so isValidItemLightOverride also reports it as invalid.
        int brightness = Integer.parseInt(values[0].trim());
        // An explicit ",false" behaves the same as leaving the flag out: both select Water.ANY.
        boolean waterSensitive = values.length == 2 && Boolean.parseBoolean(values[1].trim());
        return new ItemLightOverride(item, new LightProfile(
                brightness,
                0xFFFFFF,
                waterSensitive ? LightProfile.Water.DRY : LightProfile.Water.ANY,
                false));
    }

    /**
     * Maps a null, a non-String or a failed parseItemColorOverride to false. It is the element
     * validator for the itemColors list.
     */
    public static boolean isValidItemColorOverride(Object input) {
        if (!(input instanceof String value)) return false;
        try {
            parseItemColorOverride(value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Runs the full parseItemLightOverride, LightProfile construction included, so any
     * IllegalArgumentException thrown along the way marks the entry invalid.
     */
    public static boolean isValidItemLightOverride(Object input) {
        if (!(input instanceof String value)) return false;
        try {
            parseItemLightOverride(value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static {
        // Each push opens a named section and each pop closes it. Keys need to be unique only
        // within their section, which lets "enabled" appear under both droppedItems and
        // personalLight.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("Client");
        SHOW_TARGETING_ARROW = builder
                .comment("Display targeting arrows even without a locked target.")
                .define("targetting_arrow_toggle", false);
        ALLOW_GUI_ACCESS_WHILE_IMMOBILIZED = builder
                .comment("Allow inventory and other non-pause screens while stunned, frozen, or asleep.")
                .define("allow_gui_access_while_immobilized", false);

        // Closes Client before opening lighting, so lighting becomes a top-level sibling and not a
        // subsection.
        builder.pop().push("lighting");
        LIGHTING_CONTROLS = builder.comment("Register Core lighting settings and keybindings, and display lighting diagnostics. Restart after changing this setting.")
            .define("controls", true);
        COLORED_LIGHTING = builder.comment("RGB surface illumination. Disable to render all dynamic sources as white light.")
            .define("coloredLighting", true);
        PLACED_LIGHTING = builder.comment(
                "Cached lighting for placed blocks registered through the API. "
                        + "Requires a content mod such as Lumen Dynamic Lights."
        ).define("placedLighting", true);
        PLACED_LIGHT_RADIUS_BLOCKS = builder
            .comment("Nearby placed-light coverage in blocks, plus a propagation apron. Distant blocks keep vanilla lighting.")
            .defineInRange("placedLightRadius", 48, 16, 96);
        // The list path is "itemColors" and its default is an empty list. Each element is checked
        // by isValidItemColorOverride, and an empty list is allowed.
        ITEM_LIGHT_COLORS = builder.comment("Item color overrides: namespace:item=#RRGGBB. Independent of brightness overrides.")
            .defineListAllowEmpty(java.util.List.of("itemColors"), java.util.List::of,
                        TurtleClientConfig::isValidItemColorOverride);
        LIGHTING_QUALITY = builder.comment("Render-only lighting: OFF, FASTEST (500ms), FAST (250ms), FANCY (each frame when sources change).")
            .defineEnum("quality", LightingQuality.FANCY);
        ENTITY_LIGHTING = builder.comment("Allow non-player entities to emit light. Players remain controlled by self and per-type settings.")
            .define("entities", true);
        // The toggles from here down to tnt carry no comment text in the generated config file.
        SELF_LIGHTING = builder.define("self", true);
        BLOCK_ENTITY_LIGHTING = builder.define("blockEntities", true);
        EQUIPMENT_LIGHTING = builder.define("equipment", true);
        BURNING_LIGHTING = builder.define("burning", true);
        GLOWING_LIGHTING = builder.define("glowing", true);
        WATER_SENSITIVE_LIGHTING = builder.define("waterSensitive", true);
        CREEPER_LIGHT_MODE = builder.defineEnum("creeper", ExplosiveLightMode.SIMPLE);
        TNT_LIGHT_MODE = builder.defineEnum("tnt", ExplosiveLightMode.OFF);
        DISABLED_ENTITY_TYPES = builder.comment("Registry ids of entity types excluded from lighting.")
            .defineListAllowEmpty(java.util.List.of("disabledEntities"), java.util.List::of,
                TurtleClientConfig::isValidRegistryId);
        // Checks each element with the same registry-id validator as disabledEntities.
        DISABLED_BLOCK_ENTITY_TYPES = builder.defineListAllowEmpty(java.util.List.of("disabledBlockEntities"),
            java.util.List::of, TurtleClientConfig::isValidRegistryId);
        ITEM_LIGHT_OVERRIDES = builder.comment("namespace:item=0..15; optionally append ,true for water sensitivity. Takes precedence over resource packs and API.")
                .defineListAllowEmpty(java.util.List.of("itemOverrides"), java.util.List::of,
                        TurtleClientConfig::isValidItemLightOverride);

        // gpuLighting is stored under performance, although its handle is declared alongside the
        // lighting fields and listed in LIGHTING_VALUES.
        builder.pop().push("performance");
        GPU_LIGHTING = builder
            .comment("Evaluate lights on the GPU without terrain rebuilds. Uses surface input lighting with Oculus shader packs or Embeddium.")
            .define("gpuLighting", true);
        // Accepts 0 to 1000 ms; the default of 0 adds no extra interval.
        MINIMUM_UPDATE_INTERVAL_MILLIS = builder.comment("Additional minimum interval; zero lets the quality mode control updates.")
            .defineInRange("minimumUpdateMs", 0, 0, 1000);
        SECTION_UPDATES_PER_FRAME = builder.comment("Maximum affected render sections marked dirty per frame; outstanding updates are deduplicated and retained.")
                .defineInRange("sectionUpdatesPerFrame", 64, 1, 4096);
        SMOOTH_LIGHT_TRANSITIONS = builder.define("smoothTransitions", false);
        // The lower bound of 1 means a fade duration of zero cannot be configured.
        FADE_DURATION_TICKS = builder.defineInRange("fadeTicks", 5, 1, 100);
        // Unlike fadeTicks, this value may be 0.
        CLEANUP_DELAY_TICKS = builder.defineInRange("cleanupDelayTicks", 0, 0, 100);

        builder.pop().push("droppedItems");
        DROPPED_ITEM_LIGHTING = builder.define("enabled", true);
        // Bounded to 0.0 to 1.0, so the multiplier can only keep or reduce dropped-item
        // brightness.
        DROPPED_ITEM_BRIGHTNESS_MULTIPLIER = builder.defineInRange("brightnessMultiplier", 1.0, 0.0, 1.0);
        DROPPED_ITEM_SCAN_RADIUS_BLOCKS = builder
            .comment("Zero covers the loaded render distance; positive values optionally limit dropped-item tracking in blocks.")
            .defineInRange("scanRadius", 0, 0, 512);
        MAXIMUM_DROPPED_ITEM_SOURCES = builder
            .comment("Zero means all visible dropped items; otherwise nearest items are selected deterministically.")
            .defineInRange("maximumSources", 0, 0, 4096);
        ITEM_LIGHT_TRAILS = builder.define("motionTrails", false);
        HAND_LIGHT_OFFSETS = builder.comment("Optional separate main/offhand origins instead of one light at eye height.")
            .define("handOffsets", false);

        builder.pop().push("personalLight");
        PERSONAL_LIGHT_ENABLED = builder.define("enabled", false);
        // Validated by isValidColor; the default "#FFFFFF" is also what the comment text for
        // itemColors shows as the colour format.
        PERSONAL_LIGHT_COLOR = builder.define("color", "#FFFFFF",
                TurtleClientConfig::isValidColor);
        PERSONAL_LIGHT_MODE = builder.defineEnum("mode", PersonalLightMode.NORMAL);
        PERSONAL_LIGHT_BRIGHTNESS = builder.defineInRange("brightness", 15, 0, 15);
        PERSONAL_LIGHT_OFFSET_BLOCKS = builder.defineInRange("verticalOffset", 1.0, -2.0, 3.0);
        // The breathing minimum and maximum are each bounded to 0 to 15 on their own; the spec
        // places no ordering between them.
        BREATHING_MINIMUM_BRIGHTNESS = builder.defineInRange("breathingMinimum", 8, 0, 15);
        BREATHING_MAXIMUM_BRIGHTNESS = builder.defineInRange("breathingMaximum", 15, 0, 15);
        // The 0.5 lower bound keeps the breathing period above zero.
        BREATHING_DURATION_SECONDS = builder.defineInRange("breathingSeconds", 3.0, 0.5, 20.0);
        FLICKER_STRENGTH = builder.defineInRange("flickerStrength", 0.35, 0.0, 1.0);
        FLICKER_STEPS_PER_SECOND = builder.defineInRange("flickerSpeed", 8.0, 0.5, 30.0);
        builder.pop();

        SPEC = builder.build();
        // List.of rejects null elements, so this must run after every handle above has been
        // assigned. The resulting list is unmodifiable.
        LIGHTING_VALUES = List.of(
                LIGHTING_CONTROLS, COLORED_LIGHTING, GPU_LIGHTING, PLACED_LIGHTING, PLACED_LIGHT_RADIUS_BLOCKS,
                PERSONAL_LIGHT_COLOR, ITEM_LIGHT_COLORS, LIGHTING_QUALITY,
                CREEPER_LIGHT_MODE, TNT_LIGHT_MODE, PERSONAL_LIGHT_MODE, ENTITY_LIGHTING,
                SELF_LIGHTING, BLOCK_ENTITY_LIGHTING, EQUIPMENT_LIGHTING, BURNING_LIGHTING, GLOWING_LIGHTING,
                WATER_SENSITIVE_LIGHTING, DROPPED_ITEM_LIGHTING, SMOOTH_LIGHT_TRANSITIONS,
                PERSONAL_LIGHT_ENABLED, HAND_LIGHT_OFFSETS, ITEM_LIGHT_TRAILS, MINIMUM_UPDATE_INTERVAL_MILLIS,
                SECTION_UPDATES_PER_FRAME, CLEANUP_DELAY_TICKS, FADE_DURATION_TICKS,
                MAXIMUM_DROPPED_ITEM_SOURCES, DROPPED_ITEM_SCAN_RADIUS_BLOCKS,
                PERSONAL_LIGHT_BRIGHTNESS, BREATHING_MINIMUM_BRIGHTNESS, BREATHING_MAXIMUM_BRIGHTNESS,
                DROPPED_ITEM_BRIGHTNESS_MULTIPLIER, PERSONAL_LIGHT_OFFSET_BLOCKS, BREATHING_DURATION_SECONDS,
                FLICKER_STRENGTH, FLICKER_STEPS_PER_SECOND,
                DISABLED_ENTITY_TYPES, DISABLED_BLOCK_ENTITY_TYPES, ITEM_LIGHT_OVERRIDES
        );
    }
}
