/*
 * Tracks, on the client, which entities currently show an afterimage and with what style, keyed by
 * entity id. activate stores an expiry in level game time, and getActiveStyle drops expired
 * entries when it is asked for them. removeEntity and clearAll also remove entries.
 */
package net.albevia.turtlecore.data.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.albevia.turtlecore.effect.style.AfterimageStyle;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

public final class AfterimageClientData {
    private static final Map<Integer, ActiveAfterimage> ACTIVE = new HashMap<>();

    public static void activate(int targetId, int duration, AfterimageStyle style) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded the expiry counts from tick 0; the duration is clamped to at least
        // 1, so duration 0 at game time 100 expires at 101.
        long now = level == null ? 0L : level.m_46467_();
        ACTIVE.put(targetId, new ActiveAfterimage(now + Math.max(1, duration), style));
    }

    @Nullable
    public static AfterimageStyle getActiveStyle(int targetId) {
        ActiveAfterimage active = ACTIVE.get(targetId);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (active == null || level == null) {
            return null;
        }
        // Expiry happens only here, lazily: an entry past its tick stays in the map until it is
        // looked up or removed.
        if (active.expiresAtTick() <= level.m_46467_()) {
            ACTIVE.remove(targetId);
            return null;
        }
        return active.style();
    }

    public static void removeEntity(int targetId) {
        ACTIVE.remove(targetId);
    }

    public static void clearAll() {
        ACTIVE.clear();
    }

    private record ActiveAfterimage(long expiresAtTick, AfterimageStyle style) {
    }
}
