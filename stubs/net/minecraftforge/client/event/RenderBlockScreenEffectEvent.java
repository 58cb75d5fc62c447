// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    /**
     * Forge also has BLOCK and WATER overlay types; this stub defines only FIRE.
     */
    public enum OverlayType { FIRE }

    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;

    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType overlayType) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = overlayType;
    }

    public Player getPlayer() { return player; }

    public PoseStack getPoseStack() { return poseStack; }

    public OverlayType getOverlayType() { return overlayType; }
}
