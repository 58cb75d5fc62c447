/*
 * Carries no payload: toBytes writes nothing, and handle passes the packet straight to
 * ClientPacketHandler.handleParryFeedbackPacket, so the packet's arrival is itself the whole
 * message.
 */
package net.albevia.turtlecore.network.packet.combat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class ParryFeedbackS2C {
    public void toBytes(FriendlyByteBuf buffer) {}

    public static void handle(ParryFeedbackS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleParryFeedbackPacket(packet);
    }
}
