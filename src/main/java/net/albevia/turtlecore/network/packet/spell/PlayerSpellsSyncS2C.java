/*
 * Sends a player's spell slots to the client as three parallel arrays indexed by slot: spell id,
 * icon and spell type, any of which may be null for a given slot. The arrays must have equal
 * lengths no greater than PlayerSpells.SLOT_COUNT, and this is checked both when a packet is built
 * and when one is decoded. Each value is written as a presence flag followed by the value, and the
 * type is sent by its enum name. Arrays are cloned on the way in and on the way out, so no caller
 * can alter a packet's contents afterwards.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.spells.PlayerSpells;
import net.albevia.turtlecore.network.client.ClientPacketHandler;
import net.albevia.turtlecore.spell.SpellType;

public class PlayerSpellsSyncS2C {
    /**
     * The same limit is used when the type name is written and when it is read, so the two sides
     * stay consistent.
     */
    private static final int MAX_TYPE_NAME_LENGTH = 32;
    private final ResourceLocation[] spellIds;
    private final ResourceLocation[] icons;
    private final SpellType[] spellTypes;

    public PlayerSpellsSyncS2C(ResourceLocation[] spellIds, ResourceLocation[] icons, SpellType[] spellTypes) {
        Objects.requireNonNull(spellIds, "Spell IDs are required");
        Objects.requireNonNull(icons, "Spell icons are required");
        Objects.requireNonNull(spellTypes, "Spell types are required");
        // All three lengths must match so that index i refers to the same slot in every array.
        if (spellIds.length > PlayerSpells.SLOT_COUNT
                || spellIds.length != icons.length || spellIds.length != spellTypes.length) {
            throw new IllegalArgumentException("Spell slot arrays must have equal lengths within the slot limit");
        }
        this.spellIds = spellIds.clone();
        this.icons = icons.clone();
        this.spellTypes = spellTypes.clone();
    }

    public PlayerSpellsSyncS2C(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The count is checked before the arrays are allocated, so an out-of-range count fails
        // without a large allocation.
        if (count < 0 || count > PlayerSpells.SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid spell slot count: " + count);
        }
        this.spellIds = new ResourceLocation[count];
        this.icons = new ResourceLocation[count];
        this.spellTypes = new SpellType[count];
        for (int slotIndex = 0; slotIndex < count; slotIndex++) {
            spellIds[slotIndex] = buffer.readBoolean() ? buffer.m_130281_() : null;
            icons[slotIndex] = buffer.readBoolean() ? buffer.m_130281_() : null;
            spellTypes[slotIndex] = buffer.readBoolean()
                    ? SpellType.valueOf(buffer.m_130136_(MAX_TYPE_NAME_LENGTH))
                    : null;
        }
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(spellIds.length);
        for (int slotIndex = 0; slotIndex < spellIds.length; slotIndex++) {
            buffer.writeBoolean(spellIds[slotIndex] != null);
            if (spellIds[slotIndex] != null) buffer.m_130085_(spellIds[slotIndex]);
            buffer.writeBoolean(icons[slotIndex] != null);
            if (icons[slotIndex] != null) buffer.m_130085_(icons[slotIndex]);
            buffer.writeBoolean(spellTypes[slotIndex] != null);
            if (spellTypes[slotIndex] != null) buffer.m_130072_(spellTypes[slotIndex].name(), MAX_TYPE_NAME_LENGTH);
        }
    }

    /**
     * Each getter returns a fresh clone, so changing the returned array leaves the packet
     * unchanged.
     */
    public ResourceLocation[] getSpellIds() { return spellIds.clone(); }
    public ResourceLocation[] getIcons() { return icons.clone(); }
    public SpellType[] getSpellTypes() { return spellTypes.clone(); }

    public static void handle(PlayerSpellsSyncS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handlePlayerSpellsSyncPacket(packet);
    }
}
