/*
 * Forwards rendering, client tick and level unload events unchanged to SpriteScatter. No phase,
 * stage or level filtering happens here, so every delivery of these events reaches it.
 */
package net.albevia.turtlecore.event.client;

import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.renderer.sprite.SpriteScatter;

public final class SpriteClientEvents {
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        SpriteScatter.render(event);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        SpriteScatter.tick(event);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        SpriteScatter.unload(event);
    }

}
