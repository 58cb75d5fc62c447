/*
 * Tells the client to show a shield aura on the entity with the given UUID for a number of ticks
 * in a given colour. The fields are written and read in the same order, and decoded packets pass
 * through the main constructor, so they get the same checks.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class ShieldAuraS2C {
    private final UUID entityUUID;
    private final int durationTicks;
    private final int colorRgb;

    public ShieldAuraS2C(UUID entityUUID, int durationTicks, int colorRgb) {
        // A null UUID throws NullPointerException, so every packet names an entity.
        this.entityUUID = Objects.requireNonNull(entityUUID);
        // A duration of 0 or a negative value becomes 1 tick.
        this.durationTicks = Math.max(1, durationTicks);
        this.colorRgb = colorRgb;
    }

    public ShieldAuraS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(entityUUID);
        buffer.m_130130_(durationTicks);
        buffer.m_130130_(colorRgb);
    }

    public UUID getEntityUUID() { return entityUUID; }
    public int getDurationTicks() { return durationTicks; }
    public int getColorRgb() { return colorRgb; }

    public static void handle(ShieldAuraS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleShieldAuraPacket(packet);
    }
}
