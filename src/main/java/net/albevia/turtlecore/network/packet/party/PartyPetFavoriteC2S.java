/*
 * Client request to mark or unmark a pet, given by UUID, as a favorite; the server applies it
 * through Parties.setPetFavorite and explains a refused favorite in chat.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.party.PartySavedData;

public record PartyPetFavoriteC2S(UUID petUUID, boolean favorite) {
    public PartyPetFavoriteC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(petUUID);
        buffer.writeBoolean(favorite);
    }

    public static void handle(PartyPetFavoriteC2S packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer requester = context.get().getSender();
        // Returns early when there is no sender, when setPetFavorite reports true, or when the
        // request was an unfavorite. Only a favorite request that returned false continues, and it
        // gets the message only if the requester already holds Parties.MAX_FAVORITE_PETS or more
        // favorites.
        if (requester == null
                || Parties.setPetFavorite(requester, packet.petUUID, packet.favorite, requester.m_20194_())
                || !packet.favorite) return;
        if (PartySavedData.get(requester.m_20194_())
                .getFavoritePets(requester.m_20148_()).size() >= Parties.MAX_FAVORITE_PETS) {
            requester.m_5661_(Component.m_237113_(
                    "You can favorite two pets. Unfavorite one first."), false);
        }
    }
}
