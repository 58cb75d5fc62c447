/*
 * Maps entity UUIDs to 24-bit RGB colours, updated in batches by sync and used by colorName to
 * recolour display names; an entity with no entry keeps its name as it is.
 */
package net.albevia.turtlecore.data.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PartyColorsClientData {
    private static final Map<UUID, Integer> colors = new HashMap<>();

    public static void sync(Map<UUID, Integer> updates) {
        updates.forEach((entityUUID, colorRgb) -> {
            // A negative color removes the entity's entry
            if (colorRgb < 0) {
                colors.remove(entityUUID);
            } else {
                // Masking keeps only the low 24 bits, so 0x1FF0000 is stored as 0xFF0000.
                colors.put(entityUUID, colorRgb & 0xFFFFFF);
            }
        });
    }

    public static boolean hasColor(UUID entityUUID) {
        return colors.containsKey(entityUUID);
    }

    public static void remove(UUID entityUUID) {
        colors.remove(entityUUID);
    }

    public static Component colorName(UUID entityUUID, Component name) {
        Integer colorRgb = colors.get(entityUUID);
        if (colorRgb == null) {
            return name;
        }
        MutableComponent colored = Component.m_237119_();
        // Each text piece is appended as its own literal with its existing style plus the stored
        // colour, so other formatting is kept.
        name.m_7451_((style, text) -> {
            colored.m_7220_(Component.m_237113_(text).m_6270_(style.m_178520_(colorRgb)));
            return Optional.empty();
        }, Style.f_131099_);
        return colored;
    }

    /**
     * Also called by PartyClientData.clearAll.
     */
    public static void clear() {
        colors.clear();
    }
}
