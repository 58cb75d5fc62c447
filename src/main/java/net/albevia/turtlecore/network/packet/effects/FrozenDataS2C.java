/*
 * Carries an entity's frozen flags from server to client. toBytes writes the id, frozen and
 * positionOnly in that order, the buffer constructor reads them back in the same order, and handle
 * passes the decoded packet to ClientPacketHandler.
 */
package net.albevia.turtlecore.network.packet.effects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

/**
 * Frozen state of an entity, by id. positionOnly marks a freeze that pins the position but leaves
 * the pose free; the two-argument constructor sends false.
 */
public class FrozenDataS2C {
    private final int entityId;
    private final boolean frozen;
    private final boolean positionOnly;

    public FrozenDataS2C(int entityId, boolean frozen) {
        this(entityId, frozen, false);
    }

    public FrozenDataS2C(int entityId, boolean frozen, boolean positionOnly) {
        this.entityId = entityId;
        this.frozen = frozen;
        this.positionOnly = positionOnly;
    }

    public FrozenDataS2C(FriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, so the three reads happen in the order
        // toBytes writes them; reordering either side would shift every field by one.
        this(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.writeBoolean(this.frozen);
        buffer.writeBoolean(this.positionOnly);
    }

    public int getEntityId() {
        return this.entityId;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    public boolean isPositionOnly() {
        return this.positionOnly;
    }

    public static void handle(FrozenDataS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleFrozenPacket(packet);
    }
}
