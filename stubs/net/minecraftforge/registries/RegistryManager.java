// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Forge registries by name. */
public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, IForgeRegistry<?>> registries = new ConcurrentHashMap<>();

    void add(IForgeRegistry<?> registry) { registries.put(registry.getRegistryName(), registry); }

    @SuppressWarnings("unchecked")
    public <V> IForgeRegistry<V> getRegistry(ResourceLocation name) {
        ForgeRegistries.BLOCKS.getClass();
        return (IForgeRegistry<V>) registries.get(name);
    }
}
