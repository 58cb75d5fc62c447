/*
 * Client request for a party leader to set the party name and color, applied on the server by
 * Parties.renameParty. The buffer constructor routes through the String constructor, so received
 * values are trimmed, cut and masked the same way as locally built ones.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;

public class PartyRenameC2S {
    private static final int MAX_NAME_LENGTH = 32;
    private final String partyName;
    private final int colorRgb;

    public PartyRenameC2S(String partyName, int colorRgb) {
        String trimmedName = partyName.trim();
        // Trims, then keeps at most 32 characters, so "  Red Team  " becomes "Red Team" and a
        // 40-character name keeps only its first 32.
        this.partyName = trimmedName.substring(0, Math.min(trimmedName.length(), MAX_NAME_LENGTH));
        // The mask keeps the low 24 bits, so 0xFF112233 becomes 0x112233 and negative inputs turn
        // into valid RGB values.
        this.colorRgb = colorRgb & 0xFFFFFF;
    }

    public PartyRenameC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(MAX_NAME_LENGTH), buffer.readInt());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(this.partyName, MAX_NAME_LENGTH);
        buffer.writeInt(this.colorRgb);
    }

    public String getPartyName() {
        return partyName;
    }

    public int getColorRgb() {
        return colorRgb;
    }

    public static void handle(PartyRenameC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer leader = context.getSender();
        if (leader == null) return;
        Parties.renameParty(leader, packet.partyName, packet.colorRgb, leader.m_20194_());
    }
}
