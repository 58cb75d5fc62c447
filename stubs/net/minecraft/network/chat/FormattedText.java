// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    String getString();

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }
}
