// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Function;

public record EntityDataSerializer<T>(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
    public void m_6856_(FriendlyByteBuf buffer, T value) {
        writer.accept(buffer, value);
    }

    public T m_6709_(FriendlyByteBuf buffer) {
        return reader.apply(buffer);
    }
}
