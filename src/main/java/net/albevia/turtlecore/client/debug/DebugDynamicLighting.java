/*
 * Connects the debug dynamic-light items to the dynamic light registry and handles client use of
 * the debug control item. registerProviders adds one provider per listed item, whose brightness
 * depends on the item's mode and on world time. handleControlUse either flips the personal-light
 * config or opens the lighting screen.
 */
package net.albevia.turtlecore.client.debug;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.client.screen.light.DynamicLightingScreen;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.event.client.DynamicLightingEvents;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.item.debug.DebugDynamicLightItem;
import net.albevia.turtlecore.light.DynamicLightProvider;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.light.LightProfile;

public final class DebugDynamicLighting {
    public static void registerProviders() {
        // Each listed item is cast to DebugDynamicLightItem, so every entry must be registered as
        // that class or registration throws ClassCastException.
        for (RegistryObject<Item> item : List.of(
                CoreItems.DEBUG_DYNAMIC_LIGHT,
                CoreItems.DEBUG_DYNAMIC_LIGHT_WATER,
                CoreItems.DEBUG_DYNAMIC_LIGHT_BREATHING,
                CoreItems.DEBUG_DYNAMIC_LIGHT_FLICKERING,
                CoreItems.DEBUG_DYNAMIC_LIGHT_RED,
                CoreItems.DEBUG_DYNAMIC_LIGHT_GREEN,
                CoreItems.DEBUG_DYNAMIC_LIGHT_BLUE
        )) {
            // Captured by the provider: mode and color come from this item instance, while the
            // enabled flag and brightness come from the stack.
            DebugDynamicLightItem lightItem = (DebugDynamicLightItem) item.get();
            DynamicLightRegistry.registerItem(item.getId(), lightItem, new DynamicLightProvider<>() {
                @Override
                public double getBrightness(ItemStack stack) {
                    if (!DebugDynamicLightItem.isEnabled(stack)) {
                        return 0.0D;
                    }

                    double brightness = DebugDynamicLightItem.getBrightness(stack);
                    Minecraft minecraft = Minecraft.m_91087_();
                    // Converts the tick count plus the partial value into seconds at 20 per
                    // tick-second, e.g. 100 + 0.5 gives 5.025; with no world the time is 0.
                    double seconds = minecraft.f_91073_ == null ? 0.0D
                            : ((double) minecraft.f_91073_.m_46467_() + minecraft.m_91296_()) / 20.0D;
                    return switch (lightItem.getMode()) {
                        // Breathing passes 40% of the stack brightness and the full brightness as
                        // its two levels; every mode other than BREATHING and FLICKERING returns
                        // the stored brightness unchanged.
                        case BREATHING -> LightProfile.breathing(seconds, brightness * 0.4D, brightness, 3.0D);
                        case FLICKERING -> LightProfile.flickering(seconds, brightness, 0.65D, 8.0D);
                        default -> brightness;
                    };
                }

                @Override
                public boolean isWaterSensitive(ItemStack stack) {
                    return lightItem.getMode() == DebugDynamicLightItem.Mode.WATER_SENSITIVE;
                }

                @Override
                public int getColorRgb(ItemStack stack) {
                    return lightItem.getColorRgb();
                }
            });
        }
    }

    public static void handleControlUse(PlayerInteractEvent.RightClickItem event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Acts only when m_5776_() is true for the level, the entity is the client's own player
        // and the stack is the controls item; otherwise it returns without changing the event.
        if (!event.getLevel().m_5776_()
                || event.getEntity() != minecraft.f_91074_
                || !event.getItemStack().m_150930_(CoreItems.DEBUG_DYNAMIC_LIGHT_CONTROLS.get())) {
            return;
        }

        // When m_6144_() is true the config flag is flipped, applied through applySettings and
        // reported to the player, and the method returns before the screen branch.
        if (event.getEntity().m_6144_()) {
            TurtleClientConfig.PERSONAL_LIGHT_ENABLED.set(!TurtleClientConfig.PERSONAL_LIGHT_ENABLED.get());
            DynamicLightingEvents.applySettings();
            minecraft.f_91074_.m_5661_(
                    Component.m_237113_("Personal light: " + (TurtleClientConfig.PERSONAL_LIGHT_ENABLED.get() ? "ON" : "OFF")),
                    true
            );
            return;
        }
        minecraft.m_91152_(new DynamicLightingScreen(minecraft.f_91080_));
    }
}
