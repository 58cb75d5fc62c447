/*
 * Carries a spell id and an armed flag from server to client. The buffer constructor reads the id
 * and then the flag, the same order toBytes writes them, and handle passes both values to the
 * client packet handler.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class ToggleSpellStateS2C {
    private final ResourceLocation spellId;
    private final boolean armed;

    public ToggleSpellStateS2C(ResourceLocation spellId, boolean armed) {
        // Null ids are rejected here, so toBytes never has to write one.
        this.spellId = Objects.requireNonNull(spellId);
        this.armed = armed;
    }

    public ToggleSpellStateS2C(FriendlyByteBuf buf) {
        this.spellId = buf.m_130281_();
        this.armed = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(spellId);
        buf.writeBoolean(armed);
    }

    public static void handle(ToggleSpellStateS2C pkt, Supplier<NetworkEvent.Context> ctx) {
        ClientPacketHandler.handleToggleSpellState(pkt.spellId, pkt.armed);
    }
}
