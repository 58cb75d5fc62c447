// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T get();
    Optional<ResourceKey<T>> m_203543_();
    boolean m_203656_(TagKey<T> tag);

    default boolean m_203373_(ResourceLocation id) { return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false); }
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final T value;
        ResourceKey<T> key;

        Reference(Registry<T> owner, T value) {
            this.owner = owner;
            this.value = value;
        }

        void bind(ResourceKey<T> key) { this.key = key; }

        public ResourceKey<T> m_205785_() {
            if (key == null) throw new IllegalStateException("Unregistered holder: " + value);
            return key;
        }
        @Override public T get() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }
        /**
         * The game throws when a holder's tags are not yet bound; this stub answers false for any
         * tag with no values set.
         */
        @Override public boolean m_203656_(TagKey<T> tag) { return owner.isInTag(tag, value); }
    }
}
