/*
 * Passes the reload-listener registration event straight to SpriteFragments.reload.
 */
package net.albevia.turtlecore.event.client;

import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.renderer.sprite.SpriteFragments;

public final class SpriteClientModBusEvents {
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        SpriteFragments.reload(event);
    }
}
