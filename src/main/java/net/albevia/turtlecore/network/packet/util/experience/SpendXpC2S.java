/*
 * Asks the server to spend an amount of the sending player's experience through VanillaResources.
 * The cost uses the same buffer encoding in toBytes and in the buffer constructor.
 */
package net.albevia.turtlecore.network.packet.util.experience;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.resource.VanillaResources;

public class SpendXpC2S {
    private final int cost;

    public SpendXpC2S(int cost) {
        this.cost = cost;
    }

    public SpendXpC2S(FriendlyByteBuf buf) {
        this.cost = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(cost);
    }

    public static void handle(SpendXpC2S pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        // getSender is null when no player sent the packet, so there is nobody to charge.
        if (player == null) return;
        // Zero or negative costs are dropped, so spendExperience only sees amounts of 1 or more.
        if (pkt.cost <= 0) return;
        VanillaResources.spendExperience(player, pkt.cost);
    }
}
