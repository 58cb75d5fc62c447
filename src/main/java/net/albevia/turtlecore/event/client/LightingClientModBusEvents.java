/*
 * Mod-bus lighting setup. It offers DynamicLightingScreen as the mod's config screen, registers
 * the three lighting key bindings, adds the ItemLightRules reload listener, and invalidates
 * DynamicLighting whenever the client config changes.
 */
package net.albevia.turtlecore.event.client;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.screen.light.DynamicLightingScreen;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.light.client.DynamicLighting;
import net.albevia.turtlecore.light.client.ItemLightRules;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class LightingClientModBusEvents {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // LIGHTING_CONTROLS is read at setup, so changing it later does not add or remove the
        // config screen.
        if (!TurtleClientConfig.LIGHTING_CONTROLS.get()) {
            return;
        }
        // The factory ignores the Minecraft argument and builds the screen with the parent it is
        // given.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new DynamicLightingScreen(parent)));
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // All three bindings are registered together, and only when the lighting module is
        // enabled.
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return;
        }
        event.register(CoreKeyBinding.TOGGLE_DYNAMIC_LIGHTING);
        event.register(CoreKeyBinding.TOGGLE_PERSONAL_LIGHT);
        event.register(CoreKeyBinding.LIGHTING_SETTINGS);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registered with no module or config check.
        event.registerReloadListener(ItemLightRules.createReloadListener());
    }

    @SubscribeEvent
    public static void onLightingConfigChanged(ModConfigEvent event) {
        // ModConfigEvent arrives for any of the mod's configs, and the identity comparison limits
        // invalidation to the client spec.
        if (event.getConfig().getSpec() == TurtleClientConfig.SPEC) {
            DynamicLighting.invalidate();
        }
    }

}
