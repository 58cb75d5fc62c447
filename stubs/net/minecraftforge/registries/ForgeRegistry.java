// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.*;

/**
 * A Forge view over a game registry: vanilla entries are the ones the game's holders registered
 * there, mod entries arrive through register (DeferredRegister on RegisterEvent).
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;
    private final String bootstrapClass;
    private boolean bootstrapped;

    ForgeRegistry(Registry<V> registry) { this(registry, null); }

    /** A registry of its own; the named holder class (whose fields register the vanilla entries) is loaded on first lookup. */
    ForgeRegistry(String name, String bootstrapClass) {
        this(new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation(name))), bootstrapClass);
    }

    private ForgeRegistry(Registry<V> registry, String bootstrapClass) {
        this.registry = registry;
        this.bootstrapClass = bootstrapClass;
        RegistryManager.ACTIVE.add(this);
    }

    @Override
    public ResourceLocation getRegistryName() { return registry.key().m_135782_(); }

    private Registry<V> lookup() {
        if (!bootstrapped) {
            bootstrapped = true;
            if (bootstrapClass != null) {
                try {
                    Class.forName(bootstrapClass, true, ForgeRegistry.class.getClassLoader());
                } catch (ClassNotFoundException ignored) {
                    // no vanilla holder for this registry in the stand-in
                }
            }
        }
        return registry;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        V existing = registry.m_7745_(key);
        if (existing != null && existing != value) throw new IllegalStateException("Duplicate registration " + key);
        registry.register(key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) { return lookup().m_7804_(key); }

    @Override
    public V getValue(ResourceLocation key) { return lookup().m_7745_(key); }

    @Override
    public ResourceLocation getKey(V value) { return lookup().m_7981_(value); }

    @Override
    public Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(lookup().m_6566_()); }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>();
        lookup().forEach(values::add);
        return Collections.unmodifiableList(values);
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        for (ResourceLocation id : lookup().m_6566_()) entries.add(Map.entry(ResourceKey.create(registry.key(), id), registry.m_7745_(id)));
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Iterator<V> iterator() { return getValues().iterator(); }
}
