/*
 * Sends a map of entity UUIDs to name colors to the client, where
 * ClientPacketHandler.handlePartyColorsPacket receives it. The compact constructor copies the map
 * and checks each color, so both locally built and decoded packets hold only values from -1 to
 * 0xFFFFFF.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public record PartyColorsS2C(Map<UUID, Integer> colors) {
    public PartyColorsS2C {
        colors = Map.copyOf(colors);
        for (int colorRgb : colors.values()) {
            // -1 is the only negative value allowed; values such as -2 or 0x1000000 throw.
            if (colorRgb < -1 || colorRgb > 0xFFFFFF) {
                throw new IllegalArgumentException("Invalid party name color");
            }
        }
    }

    public PartyColorsS2C(FriendlyByteBuf buffer) {
        this(readColors(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(colors.size());
        colors.forEach((entityUuid, colorRgb) -> {
            buffer.m_130077_(entityUuid);
            buffer.writeInt(colorRgb);
        });
    }

    public static void handle(PartyColorsS2C packet, Supplier<NetworkEvent.Context> context) {
        ClientPacketHandler.handlePartyColorsPacket(packet);
    }

    private static Map<UUID, Integer> readColors(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The count is capped at readableBytes / 20 before any entry is read, so with 60 readable
        // bytes at most 3 entries are accepted.
        if (count < 0 || count > buffer.readableBytes() / 20) {
            throw new IllegalArgumentException("Invalid party color count");
        }
        Map<UUID, Integer> colors = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            // A repeated UUID throws instead of letting the later color silently replace the
            // earlier one.
            if (colors.put(buffer.m_130259_(), buffer.readInt()) != null) {
                throw new IllegalArgumentException("Duplicate party color entity");
            }
        }
        return colors;
    }
}
