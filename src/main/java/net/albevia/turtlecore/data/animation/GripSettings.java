package net.albevia.turtlecore.data.animation;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

import org.jetbrains.annotations.Nullable;

/**
 * How one arm and its held item follow a clip, edited in place by the grip screen. The defaults
 * are vanilla's: the item rides on the arm, both are shown, and vanilla equip, swing and use
 * motion still play.
 */
public final class GripSettings {
    public enum Mode {
        /** The item stays in the animated hand. */
        ITEM_FOLLOWS_ARM,
        /** The item is animated on its own and the arm reaches for it. */
        ARM_FOLLOWS_ITEM,
        /** Only the item is drawn; the arm is hidden whatever showArm says. */
        ITEM_ONLY,
        /** The item is drawn as a free model with the chosen display context. */
        MODEL
    }

    public static final JsonSchema<GripSettings> CODEC = createCodec();

    public Mode mode = Mode.ITEM_FOLLOWS_ARM;
    /** The arm whose item this grip follows; null means its own item. */
    @Nullable
    public HumanoidArm driver;
    public boolean showArm = true;
    public boolean showItem = true;
    public ItemDisplayContext display = ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    public boolean vanillaEquip = true;
    public boolean vanillaSwing = true;
    public boolean vanillaUse = true;

    public boolean isArmVisible() {
        return showArm && mode != Mode.ITEM_ONLY;
    }

    /** The arm whose item drives this one: the driver, or the arm itself. */
    public HumanoidArm resolveDriver(HumanoidArm arm) {
        return driver != null ? driver : arm;
    }

    /** display is stored in its right-hand form; the left arm gets the matching left-hand context. */
    public ItemDisplayContext resolveDisplay(HumanoidArm arm) {
        if (arm != HumanoidArm.LEFT) return display;
        return switch (display) {
            case THIRD_PERSON_RIGHT_HAND -> ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
            case FIRST_PERSON_RIGHT_HAND -> ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            default -> display;
        };
    }

    public GripSettings copy() {
        GripSettings copy = new GripSettings();
        copy.mode = mode;
        copy.driver = driver;
        copy.showArm = showArm;
        copy.showItem = showItem;
        copy.display = display;
        copy.vanillaEquip = vanillaEquip;
        copy.vanillaSwing = vanillaSwing;
        copy.vanillaUse = vanillaUse;
        return copy;
    }

    private static JsonSchema<GripSettings> createCodec() {
        JsonSchema.Fields<GripSettings> fields = JsonSchema.fields();
        fields.always("mode", JsonCodecs.enumeration(Mode.class), Mode.ITEM_FOLLOWS_ARM,
                grip -> grip.mode, (grip, value) -> grip.mode = value);
        fields.always("driver", JsonCodecs.enumeration(HumanoidArm.class), null,
                grip -> grip.driver, (grip, value) -> grip.driver = value);
        fields.always("show_arm", JsonCodecs.BOOLEAN, true, grip -> grip.showArm,
                (grip, value) -> grip.showArm = value);
        fields.always("show_item", JsonCodecs.BOOLEAN, true, grip -> grip.showItem,
                (grip, value) -> grip.showItem = value);
        fields.always("display", JsonCodecs.enumeration(ItemDisplayContext.class),
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, grip -> grip.display,
                (grip, value) -> grip.display = value);
        fields.always("vanilla_equip", JsonCodecs.BOOLEAN, true, grip -> grip.vanillaEquip,
                (grip, value) -> grip.vanillaEquip = value);
        fields.always("vanilla_swing", JsonCodecs.BOOLEAN, true, grip -> grip.vanillaSwing,
                (grip, value) -> grip.vanillaSwing = value);
        fields.always("vanilla_use", JsonCodecs.BOOLEAN, true, grip -> grip.vanillaUse,
                (grip, value) -> grip.vanillaUse = value);
        return fields.build(values -> new GripSettings());
    }
}
