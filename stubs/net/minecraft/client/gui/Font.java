// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class Font {
    /**
     * Every code point counts as six pixels here, unlike the game's font, which sums each glyph's
     * own width.
     */
    private static final int CHAR_WIDTH = 6;
    public final int f_92715_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        int count = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= count ? text : text.substring(0, text.offsetByCodePoints(0, count));
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return Component.m_237113_(m_92834_(text.getString(), maxWidth));
    }
}
