package net.albevia.turtlecore.event.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.data.animation.AnimationTime;

/** Advances the playback clock once per frame, ahead of every other frame handler. */
public final class RenderClockClientEvents {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            AnimationTime.startFrame(Minecraft.m_91087_().m_91104_());
        }
    }
}
