/*
 * Builds the server Forge configuration, holding one Party toggle for how party pet names are
 * shown; it is assigned in the static initializer and exposed through SPEC.
 */
package net.albevia.turtlecore.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TurtleServerConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue PET_NAMES_REQUIRE_NAME_TAG;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("Party");
        PET_NAMES_REQUIRE_NAME_TAG = builder
                .comment("Require a custom name (normally applied with a name tag) to show a party pet's name and party color.",
                        "When false, unnamed party pets also display their default entity name in their party's color.")
                .define("pet_names_require_name_tag", true);
        builder.pop();

        SPEC = builder.build();
    }
}
