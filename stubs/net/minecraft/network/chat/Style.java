// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Immutable; a null field inherits from the parent style. */
public class Style {
    public static final Style f_131099_ = new Style(null, null, null);
    private final Integer color;
    private final ClickEvent clickEvent;
    private final ResourceLocation font;

    private Style(Integer color, ClickEvent clickEvent, ResourceLocation font) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.font = font;
    }

    public Integer getColor() {
        return color;
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, clickEvent, font);
    }

    /**
     * Only the colour is taken here; Minecraft's applyFormat also sets bold, italic and the other
     * decorations, and RESET gives the empty style.
     */
    public Style m_131157_(ChatFormatting format) {
        return m_178520_(format.m_126665_());
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(color, event, font);
    }

    public Style m_131150_(ResourceLocation font) {
        return new Style(color, clickEvent, font);
    }

    public Style m_131146_(Style parent) {
        return new Style(color != null ? color : parent.color, clickEvent != null ? clickEvent : parent.clickEvent,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && java.util.Objects.equals(color, other.color)
                && java.util.Objects.equals(clickEvent, other.clickEvent) && java.util.Objects.equals(font, other.font);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, clickEvent, font);
    }
}
