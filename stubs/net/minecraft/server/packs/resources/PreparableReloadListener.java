// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.packs.resources;

/** Reloads from a resource manager: prepare, then apply, before it returns. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
