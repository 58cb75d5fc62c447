package net.albevia.turtlecore.network.packet.targeting;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.targeting.Targeting;

/**
 * Sent when the lock-on key is pressed. Carries no fields: the server locks onto the sender's
 * current target, or releases the lock when one is held.
 */
public class ToggleLockC2S {
    public void toBytes(FriendlyByteBuf buf) {}

    public static void handle(ToggleLockC2S pkt, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) return;
        Targeting.toggleLockOn(player);
    }
}
