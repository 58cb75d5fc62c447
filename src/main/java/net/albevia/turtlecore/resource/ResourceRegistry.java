/*
 * Static registry from ResourceLocation to handler, shared by the whole process. It is backed by
 * ConcurrentHashMap, so calls may come from several threads. Only register calls
 * CoreModules.requireCommonEnabled for RESOURCES; lookups skip that check.
 */
package net.albevia.turtlecore.resource;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

public final class ResourceRegistry {
    private static final Map<ResourceLocation, ResourceHandler> HANDLERS = new ConcurrentHashMap<>();

    public static void register(ResourceLocation resourceLocation, ResourceHandler handler) {
        CoreModules.requireCommonEnabled(CoreModule.RESOURCES);
        Objects.requireNonNull(resourceLocation, "resourceLocation");
        Objects.requireNonNull(handler, "handler");
        // putIfAbsent makes check-and-insert one atomic step. Registering the same handler
        // instance again does nothing, while a different handler for a taken id throws.
        ResourceHandler existing = HANDLERS.putIfAbsent(resourceLocation, handler);
        if (existing != null && existing != handler) {
            throw new IllegalStateException("Resource already registered: " + resourceLocation);
        }
    }

    public static boolean isRegistered(ResourceLocation resourceLocation) {
        return HANDLERS.containsKey(resourceLocation);
    }

    public static @Nullable ResourceHandler getHandler(ResourceLocation resourceLocation) {
        // Returns null for an unknown id. Like containsKey above, it throws NullPointerException
        // for a null key, as ConcurrentHashMap does.
        return HANDLERS.get(resourceLocation);
    }
}
