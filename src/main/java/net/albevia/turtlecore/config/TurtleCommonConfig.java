/*
 * Builds the shared (common) Forge configuration: a single Combat section of combat tuning values,
 * built once in the static initializer and exposed through SPEC. Each handle is assigned exactly
 * once, before build is called.
 */
package net.albevia.turtlecore.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TurtleCommonConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue BLINDNESS_CAUSES_MISS;
    public static final ForgeConfigSpec.IntValue BLINDNESS_MISS_CHANCE_PERCENT;
    public static final ForgeConfigSpec.BooleanValue VANILLA_JUMP_CRITICALS;
    public static final ForgeConfigSpec.DoubleValue ARMOR_BASE_PRESSURE;
    public static final ForgeConfigSpec.DoubleValue ARMOR_HIT_WEIGHT;
    public static final ForgeConfigSpec.DoubleValue MAGIC_RESISTANCE_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue LIFE_STEAL_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue CRITICAL_CHANCE_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue RANGED_POWER_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue DODGE_PER_LEVEL;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("Combat");
        VANILLA_JUMP_CRITICALS = builder.comment("Allow vanilla jumping melee criticals alongside independent Core physical criticals. Enforced on the server.")
                .define("vanilla_jump_criticals", false);
        // The lower bound of 0.01 keeps the base pressure strictly positive, while the hit weight
        // below may be 0.
        ARMOR_BASE_PRESSURE = builder.comment("Base pressure in the continuous armor formula. Higher values weaken armor against small hits.")
                .defineInRange("armor_base_pressure", 5.0, 0.01, 100000.0);
        ARMOR_HIT_WEIGHT = builder.comment("Incoming-hit pressure before toughness. Higher values weaken armor against large hits.")
                .defineInRange("armor_hit_weight", 2.0, 0.0, 100000.0);
        // Per-level percentages are each bounded to 0 to 100; the cap on the combined total
        // described in the comment text is not applied here.
        MAGIC_RESISTANCE_PER_LEVEL = builder.comment("Magic Resistance effect reduction percentage per level. Applicable magic resistance is capped at 100%.")
                .defineInRange("magic_resistance_per_level", 30.0, 0.0, 100.0);
        LIFE_STEAL_PER_LEVEL = builder.comment("Life Steal effect bonus percentage points per level. Uses Core combat life steal rules; total applicable life steal is capped at 100%.")
                .defineInRange("life_steal_per_level", 10.0, 0.0, 100.0);
        CRITICAL_CHANCE_PER_LEVEL = builder.comment("Critical Chance effect bonus percentage points per level, applied to both physical and magic critical chance.")
                .defineInRange("critical_chance_per_level", 10.0, 0.0, 100.0);
        // Unlike the percentage values, this is flat damage per level, bounded to 0 to 1024.
        RANGED_POWER_PER_LEVEL = builder.comment("Ranged Power effect bonus damage per level. Adds flat physical damage to ranged attacks using Core combat rules.")
                .defineInRange("ranged_power_per_level", 2.0, 0.0, 1024.0);
        DODGE_PER_LEVEL = builder.comment("Dodge effect bonus percentage points per level. Uses Core combat dodge and attacker hit chance rules.")
                .defineInRange("dodge_per_level", 10.0, 0.0, 100.0);
        BLINDNESS_CAUSES_MISS = builder.comment("Blinded players can miss melee attacks and deal no damage.")
                .define("blindness_causes_miss", true);
        // An integer percent from 0 to 100, defaulting to 75. Its comment text ties it to
        // blindness_causes_miss.
        BLINDNESS_MISS_CHANCE_PERCENT = builder.comment("Percent chance for a blinded player's melee attack to miss.")
                .defineInRange("blindness_miss_chance", 75, 0, 100);
        builder.pop();

        SPEC = builder.build();
    }
}
