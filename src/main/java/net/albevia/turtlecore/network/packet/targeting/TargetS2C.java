/*
 * Tells the client which living entity is targeted, as one entity id written and read as a plain
 * int. handle passes the whole packet to the client handler, which reads the id through
 * getTargetEntityId.
 */
package net.albevia.turtlecore.network.packet.targeting;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

import org.jetbrains.annotations.Nullable;

public class TargetS2C {
    private final int targetEntityId;

    public TargetS2C(int targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public TargetS2C(@Nullable LivingEntity target) {
        // A null target becomes -1, so clearing the target still sends one int.
        this.targetEntityId = target != null ? target.m_19879_() : -1;
    }

    public TargetS2C(FriendlyByteBuf buf) {
        this.targetEntityId = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(targetEntityId);
    }

    public int getTargetEntityId() {
        return targetEntityId;
    }

    public static void handle(TargetS2C pkt, Supplier<NetworkEvent.Context> ctx) {
        ClientPacketHandler.handleTargetPacket(pkt);
    }
}
