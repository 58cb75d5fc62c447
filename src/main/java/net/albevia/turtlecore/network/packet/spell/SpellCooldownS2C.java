/*
 * Reports how many ticks remain on one spell's cooldown, keyed by spell id. The buffer constructor
 * reads the id and then the count, matching toBytes, and routes them through the main constructor
 * so decoded values are checked too.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class SpellCooldownS2C {
    private final ResourceLocation spellId;
    private final int remainingTicks;

    public SpellCooldownS2C(ResourceLocation spellId, int remainingTicks) {
        // A null spell id throws NullPointerException.
        this.spellId = Objects.requireNonNull(spellId);
        // Negative input is clamped, so -20 becomes 0 and the client never receives a negative
        // remaining time.
        this.remainingTicks = Math.max(0, remainingTicks);
    }

    public SpellCooldownS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130281_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130085_(spellId);
        buffer.m_130130_(remainingTicks);
    }

    public ResourceLocation getSpellId() { return spellId; }
    public int getRemainingTicks() { return remainingTicks; }

    public static void handle(SpellCooldownS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleSpellCooldownPacket(packet);
    }
}
