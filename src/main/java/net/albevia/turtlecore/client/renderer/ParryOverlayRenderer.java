/*
 * Shows a brief white fullscreen flash after a parry for the local player. onParryFeedback stores
 * the player's id and a start time in shared static state. render, called per frame, turns elapsed
 * playback time into progress over 0.2 s, and then into a pulse and an alpha. That state is
 * cleared when the flash ends, by onLogout for the same player, or by clearAll.
 */
package net.albevia.turtlecore.client.renderer;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.albevia.turtlecore.data.animation.AnimationTime;

/**
 * Renders lightweight parry feedback for the local player.
 */
public final class ParryOverlayRenderer {
    private static final int PARRY_FLASH_MAX_ALPHA = 128;
    private static final float PARRY_FLASH_DURATION_SECONDS = 0.200F;
    private static final float PARRY_FLASH_PEAK_PROGRESS = 0.125F;

    private static UUID activePlayerId;
    private static long startTimeNanos;

    public static void onParryFeedback(LocalPlayer localPlayer) {
        activePlayerId = localPlayer.m_20148_();
        startTimeNanos = AnimationTime.getPlaybackTimeNanos();
    }

    public static void onLogout(LocalPlayer localPlayer) {
        if (localPlayer.m_20148_().equals(activePlayerId)) {
            clearAll();
        }
    }

    public static void clearAll() {
        activePlayerId = null;
        startTimeNanos = 0L;
    }

    public static void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight, LocalPlayer localPlayer) {
        float flashProgress = sampleTimedProgress(localPlayer, PARRY_FLASH_DURATION_SECONDS);
        // Progress 0 means no flash for this player and 1 means it just ended, so neither draws.
        if (flashProgress <= 0.0F || flashProgress >= 1.0F) {
            return;
        }

        float pulse = sampleFlashPulse(flashProgress);
        int opacity = Mth.m_14045_(Math.round(pulse * PARRY_FLASH_MAX_ALPHA), 0, PARRY_FLASH_MAX_ALPHA);
        // The alpha goes in the top byte over white RGB; a pulse of 0.75 gives an alpha of 96 and
        // the colour 0x60FFFFFF.
        int colorArgb = (opacity << 24) | 0xFFFFFF;

        guiGraphics.m_280509_(0, 0, screenWidth, screenHeight, colorArgb);
    }

    private static float sampleTimedProgress(LocalPlayer localPlayer, float durationS) {
        // Also returns 0 when nothing is recorded, because activePlayerId is then null.
        if (!localPlayer.m_20148_().equals(activePlayerId)) {
            return 0.0F;
        }

        float elapsedSeconds = (float) AnimationTime.nanosToSeconds(AnimationTime.getPlaybackTimeNanos() - startTimeNanos);
        if (elapsedSeconds >= durationS) {
            // Clearing here ends the flash, so later frames return 0 at the id check.
            clearAll();
            return 1.0F;
        }

        return elapsedSeconds / durationS;
    }

    private static float sampleFlashPulse(float flashProgress) {
        if (flashProgress <= 0.0F || flashProgress >= 1.0F) {
            return 0.0F;
        }

        // The rise covers the first 12.5% (25 ms) as 1−(1−r)²; progress 0.0625 gives a pulse of
        // 0.75. The fade then falls as 1−f²; progress 0.5625 gives f = 0.5 and a pulse of 0.75.
        if (flashProgress < PARRY_FLASH_PEAK_PROGRESS) {
            float rise = flashProgress / PARRY_FLASH_PEAK_PROGRESS;
            return 1.0F - (1.0F - rise) * (1.0F - rise);
        }

        float fade = (flashProgress - PARRY_FLASH_PEAK_PROGRESS) / (1.0F - PARRY_FLASH_PEAK_PROGRESS);
        return 1.0F - (fade * fade);
    }
}
