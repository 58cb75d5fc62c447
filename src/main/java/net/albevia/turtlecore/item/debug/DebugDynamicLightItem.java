/*
 * Stores each stack's light settings as two CompoundTag entries, a brightness int and an enabled
 * flag. Static helpers read them back, so any ItemStack can be queried without an item instance.
 * The mode is fixed per item at construction and picks the color from getColorRgb, whether use
 * changes the stack, and which tooltip lines appear. On use, non-CONTROLS items call adjustLight
 * with the player.m_6144_() result, then send getLightDescription, the same text the tooltip
 * shows.
 */
package net.albevia.turtlecore.item.debug;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Test item for the dynamic-light framework. Right-click cycles its brightness, sneak-right-click
 * toggles it; the mode selects its behavior and color.
 */
public final class DebugDynamicLightItem extends Item {
    private static final String BRIGHTNESS_KEY = "TurtleCoreDebugBrightness";
    private static final String ENABLED_KEY = "TurtleCoreDebugLightEnabled";
    /**
     * Upper bound for stored brightness and the value reported when none is stored; reads clamp
     * into 0..MAX_BRIGHTNESS.
     */
    private static final int MAX_BRIGHTNESS = 15;
    /**
     * Amount removed per cycle step; with MAX_BRIGHTNESS at 15 it gives the four stops 15, 10, 5,
     * 0.
     */
    private static final int BRIGHTNESS_STEP = 5;

    /**
     * Final per item, so each mode needs its own item instance.
     */
    private final Mode mode;

    public DebugDynamicLightItem(Mode mode) {
        super(new Properties().m_41487_(1));
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * RED, GREEN and BLUE map to full-channel colors; every other mode, CONTROLS included, falls
     * through to white 0xFFFFFF.
     */
    public int getColorRgb() {
        return switch (mode) {
            case RED -> 0xFF0000;
            case GREEN -> 0x00FF00;
            case BLUE -> 0x0000FF;
            default -> 0xFFFFFF;
        };
    }

    /**
     * Returns MAX_BRIGHTNESS when the stack has no tag or no int entry under BRIGHTNESS_KEY, so a
     * fresh stack starts at full brightness. A stored 20 reads as 15, and a stored -4 reads as 0.
     */
    public static int getBrightness(ItemStack itemStack) {
        CompoundTag tag = itemStack.m_41783_();
        // 3 = int tag type
        return tag != null && tag.m_128425_(BRIGHTNESS_KEY, 3)
                ? Math.max(0, Math.min(MAX_BRIGHTNESS, tag.m_128451_(BRIGHTNESS_KEY)))
                : MAX_BRIGHTNESS;
    }

    /**
     * Defaults to true: a missing tag or missing byte entry counts as enabled, and only a stored
     * false turns the light off.
     */
    public static boolean isEnabled(ItemStack itemStack) {
        CompoundTag tag = itemStack.m_41783_();
        // 1 = byte tag type
        return tag == null || !tag.m_128425_(ENABLED_KEY, 1) || tag.m_128471_(ENABLED_KEY);
    }

    /**
     * The two branches touch separate keys, so toggling never changes brightness and cycling never
     * changes the enabled flag.
     */
    public static void adjustLight(ItemStack itemStack, boolean toggleEnabled) {
        if (toggleEnabled) {
            itemStack.m_41784_().m_128379_(ENABLED_KEY, !isEnabled(itemStack));
        } else {
            int brightness = getBrightness(itemStack);
            // Cycles downward and wraps: 15 to 10, 10 to 5, 5 to 0, then 0 back to 15. An off-step
            // value such as 3 drops to 0 because 3 - 5 is clamped, and reaches 15 only on the next
            // use.
            itemStack.m_41784_().m_128405_(BRIGHTNESS_KEY,
                    brightness <= 0 ? MAX_BRIGHTNESS : Math.max(0, brightness - BRIGHTNESS_STEP));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.m_21120_(hand);
        // CONTROLS items never edit their stack. Other modes change it only when level.m_5776_()
        // is false, with player.m_6144_() choosing toggling over brightness cycling.
        if (mode != Mode.CONTROLS && !level.m_5776_()) {
            adjustLight(itemStack, player.m_6144_());
            player.m_5661_(Component.m_237113_("Debug light: " + getLightDescription(itemStack)), true);
        }
        return InteractionResultHolder.m_19092_(itemStack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack itemStack,
                        @Nullable Level level,
                        List<Component> tooltip,
                        TooltipFlag flag) {
        // CONTROLS items show only these two lines and return before the light status, which they
        // never change.
        if (mode == Mode.CONTROLS) {
            tooltip.add(Component.m_237113_("Right-click: dynamic lighting settings")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Sneak-right-click: toggle personal light")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // The mode name is lowercased and its underscores become spaces, so an enabled
        // WATER_SENSITIVE stack at brightness 10 reads Light: 10/15 | water sensitive.
        tooltip.add(Component.m_237113_("Light: " + getLightDescription(itemStack)
                        + " | " + mode.name().toLowerCase(Locale.ROOT).replace('_', ' '))
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237113_("Hold, equip on a mob, or drop to illuminate")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Right-click: 15 / 10 / 5 / 0 brightness")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_("Sneak-right-click: toggle (preserves brightness)")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_(mode == Mode.WATER_SENSITIVE
                        ? "Extinguishes underwater when water sensitivity is on"
                        : "Stays lit underwater")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_("Enable Smooth transitions in settings to test fades")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * A disabled stack shows OFF whatever its brightness, and the stored brightness shows again
     * unchanged once re-enabled.
     */
    private static String getLightDescription(ItemStack itemStack) {
        return isEnabled(itemStack) ? getBrightness(itemStack) + "/" + MAX_BRIGHTNESS : "OFF";
    }

    /**
     * Apart from their names in the tooltip, STEADY, BREATHING and FLICKERING are handled alike by
     * the code here; only CONTROLS, WATER_SENSITIVE and the three color modes get their own cases.
     */
    public enum Mode {
        STEADY,
        WATER_SENSITIVE,
        BREATHING,
        FLICKERING,
        CONTROLS,
        RED,
        GREEN,
        BLUE
    }
}
