/*
 * Chooses at client startup which client event handler classes to attach, based on which modules
 * CoreModules reports as enabled. Each class goes either to the Forge game bus
 * (MinecraftForge.EVENT_BUS) or to this mod's own event bus. Some groups are gated by isEnabled
 * and others by isCommonEnabled, and the two checks are kept as they are written.
 */
package net.albevia.turtlecore.client;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.albevia.turtlecore.event.client.AnimationClientEvents;
import net.albevia.turtlecore.event.client.AnimationClientModBusEvents;
import net.albevia.turtlecore.event.client.CoreClientEvents;
import net.albevia.turtlecore.event.client.CoreClientModBusEvents;
import net.albevia.turtlecore.event.client.DynamicLightingEvents;
import net.albevia.turtlecore.event.client.LightingClientModBusEvents;
import net.albevia.turtlecore.event.client.RenderClockClientEvents;
import net.albevia.turtlecore.event.client.SpriteClientEvents;
import net.albevia.turtlecore.event.client.SpriteClientModBusEvents;
import net.albevia.turtlecore.event.client.VisualEffectsClientEvents;
import net.albevia.turtlecore.event.client.VisualEffectsClientModBusEvents;
import net.albevia.turtlecore.event.client.WeaponClientEvents;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class CoreClientBootstrap {
    /** Registers client listeners for each enabled module. */
    public static void register() {
        // The mod bus is taken from the current mod loading context once and shared by every
        // mod-bus registration below.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Visual effects and lighting share the render clock handlers, so one combined condition
        // registers the class a single time even when both modules are on.
        if(CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS) || CoreModules.isEnabled(CoreModule.LIGHTING)) {
            MinecraftForge.EVENT_BUS.register(RenderClockClientEvents.class);
        }
        // CoreClientEvents serves four modules; the or-chain keeps it to one registration however
        // many of them are enabled.
        if (CoreModules.isCommonEnabled(CoreModule.SOCIAL)
                || CoreModules.isCommonEnabled(CoreModule.TARGETING)
                || CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                || CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            MinecraftForge.EVENT_BUS.register(CoreClientEvents.class);
        }
        // Seven modules share these mod-bus listeners; with WEAPONS enabled this class is
        // registered as well as WeaponClientEvents below.
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                || CoreModules.isCommonEnabled(CoreModule.SPELLS)
                || CoreModules.isCommonEnabled(CoreModule.WEAPONS)
                || CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)
                || CoreModules.isCommonEnabled(CoreModule.SOCIAL)
                || CoreModules.isCommonEnabled(CoreModule.TARGETING)
                || CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            modEventBus.register(CoreClientModBusEvents.class);
        }
        // From here each module registers its own game-bus and mod-bus classes together, and a
        // disabled module contributes none of them.
        if (CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            MinecraftForge.EVENT_BUS.register(VisualEffectsClientEvents.class);
            MinecraftForge.EVENT_BUS.register(SpriteClientEvents.class);
            modEventBus.register(VisualEffectsClientModBusEvents.class);
            modEventBus.register(SpriteClientModBusEvents.class);
        }
        if (CoreModules.isCommonEnabled(CoreModule.WEAPONS)) {
            MinecraftForge.EVENT_BUS.register(WeaponClientEvents.class);
        }
        if(CoreModules.isEnabled(CoreModule.ANIMATION)) {
            MinecraftForge.EVENT_BUS.register(AnimationClientEvents.class);
            modEventBus.register(AnimationClientModBusEvents.class);
        }
        if(CoreModules.isEnabled(CoreModule.LIGHTING)) {
            MinecraftForge.EVENT_BUS.register(DynamicLightingEvents.class);
            modEventBus.register(LightingClientModBusEvents.class);
        }
    }
}
