/*
 * Mod-bus client hooks. When renderer layers are added, MobModelReplacements rebuilds its
 * renderers from the event's context. At reload-listener registration two listeners are added: one
 * built by AnimationProcessor that calls AnimationBindings.reloadResources, and one from
 * MobModelReplacements.
 */
package net.albevia.turtlecore.event.client;

import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.renderer.model.MobModelReplacements;
import net.albevia.turtlecore.data.animation.AnimationProcessor;

public final class AnimationClientModBusEvents {

    /**
     * HIGH priority rebuilds the replacement renderers before default-priority AddLayers listeners
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        MobModelReplacements.reloadRenderers(event.getContext());
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(AnimationProcessor.createReloadListener(AnimationBindings::reloadResources));
        event.registerReloadListener(MobModelReplacements.createReloadListener());
    }
}
