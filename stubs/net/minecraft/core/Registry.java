// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new java.util.IdentityHashMap<>(); // by identity: equal records (two "mob" damage types) are two entries
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * The game's registry refuses a second value under an id already taken, and any registration
     * once frozen; this stub replaces the old value and drops that value's holder.
     */
    public T register(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null && old != value) holders.remove(old);
        holder(value).bind(ResourceKey.create(key, id));
        return value;
    }

    public Holder.Reference<T> holder(T value) { return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v)); }

    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = holders.get(value);
        return h == null || h.key == null ? null : h.key.m_135782_();
    }
    public T m_7745_(ResourceLocation id) { return id == null ? null : byId.get(id); }
    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }
    public Set<ResourceLocation> m_6566_() { return byId.keySet(); }

    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        T value = byId.get(k.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + k);
        return holder(value);
    }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) { return m_246971_(k); }

    public void setTag(TagKey<T> tag, Collection<T> values) { Set<T> set = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()); set.addAll(values); tags.put(tag, set); }
    public boolean isInTag(TagKey<T> tag, T value) { Set<T> set = tags.get(tag); return set != null && set.contains(value); }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
