// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;
import java.util.Optional;

public interface Component extends FormattedText {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        // Unlike Minecraft, empty text is not passed to the consumer, and translated text comes as
        // one string in this style, so component arguments lose their own styles.
        String text = m_214077_().text();
        if (!text.isEmpty()) {
            Optional<T> result = consumer.m_7164_(style, text);
            if (result.isPresent()) return result;
        }
        for (Component sibling : m_7360_()) {
            Optional<T> result = sibling.m_7451_(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent empty() {
        return m_237119_();
    }
}
