// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // The game throws for a registry it does not hold; this stub creates an empty one on first
        // request.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey) k));
    }
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return m_175515_(key); }
}
