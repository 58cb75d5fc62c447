/*
 * Holds the client-to-server requests to cast a slot's spell, to begin channelling one, and to
 * stop channelling. The two slot requests carry only a slot index. On the server, dispatchSlot
 * looks up the sender's spell capability, resolves the slot to a spell id and then to a definition
 * through SpellManager, and only then calls SpellDispatcher.cast or SpellChannels.beginChannel.
 * ReleaseChannelC2S carries no data and only ends the sender's channel.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.spells.PlayerSpells;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.spell.SpellChannels;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;

/** C2S spell-slot requests. */
public final class SpellSlotRequests {

    /** Cast the spell in this slot. */
    public record CastC2S(int slotIndex) {
        public CastC2S(FriendlyByteBuf buffer) {
            this(buffer.m_130242_());
        }

        public void toBytes(FriendlyByteBuf buffer) {
            buffer.m_130130_(slotIndex);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            // Cast and begin-channel share one lookup path and differ only in the operation passed
            // here.
            dispatchSlot(contextSupplier, slotIndex, SpellDispatcher::cast);
        }
    }

    /** Begin channeling the spell in this slot. */
    public record BeginChannelC2S(int slotIndex) {
        public BeginChannelC2S(FriendlyByteBuf buffer) {
            this(buffer.m_130242_());
        }

        public void toBytes(FriendlyByteBuf buffer) {
            buffer.m_130130_(slotIndex);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            dispatchSlot(contextSupplier, slotIndex, SpellChannels::beginChannel);
        }
    }

    /** Stop channeling. */
    public record ReleaseChannelC2S() {
        /**
         * The payload is empty because the request type alone says what to do.
         */
        public void toBytes(FriendlyByteBuf buffer) {}

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            ServerPlayer serverPlayer = contextSupplier.get().getSender();
            // Does nothing when the context has no sending player.
            if (serverPlayer != null) SpellChannels.endChannel(serverPlayer);
        }
    }

    /**
     * Resolves slotIndex to a spell definition for the sender and applies operation to it. Every
     * missing link stops the call without error: no sender, no capability, an empty slot or an id
     * unknown to SpellManager.
     */
    private static void dispatchSlot(Supplier<NetworkEvent.Context> contextSupplier, int slotIndex,
                                     BiConsumer<ServerPlayer, SpellManager.SpellDefinition> operation) {
        ServerPlayer serverPlayer = contextSupplier.get().getSender();
        if (serverPlayer == null) return;
        // ifPresent means a player without the spells capability is ignored.
        serverPlayer.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(capability -> {
            PlayerSpells playerSpells = (PlayerSpells) capability;
            ResourceLocation spellId = playerSpells.getSlot(slotIndex);
            // An empty slot gives a null id, and the lookup is skipped.
            SpellManager.SpellDefinition spellDefinition = spellId == null ? null
                    : SpellManager.getById(spellId);
            // The operation runs only when SpellManager knows the id, so a stale or removed spell
            // id does nothing.
            if (spellDefinition != null) operation.accept(serverPlayer, spellDefinition);
        });
    }
}
