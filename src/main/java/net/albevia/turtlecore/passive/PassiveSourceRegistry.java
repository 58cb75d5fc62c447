/*
 * Keeps the passive sources that PassiveEffects reads, keyed by id in registration order.
 * Registering or removing a source queues a full reapply for the server's players. Map access is
 * synchronized and readers get a snapshot copy, so a refresh iterates a stable view even if
 * sources change meanwhile.
 */
package net.albevia.turtlecore.passive;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/**
 * Registry for mod-specific passive sources.
 */
public final class PassiveSourceRegistry {

    /**
     * Reserved id for the passives a player holds directly; register refuses it so no source can
     * take over that set.
     */
    static final ResourceLocation STANDALONE_SOURCE =
            new ResourceLocation("turtlecore", "passive");

    private static final Map<ResourceLocation, PassiveSource> SOURCES = new LinkedHashMap<>();

    private PassiveSourceRegistry() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Provides a collection of passive instances currently held by a player.
     */
    @FunctionalInterface
    public interface PassiveSource {
        Collection<PassiveInstance> getPassives(ServerPlayer player);
    }

    public static void register(ResourceLocation sourceId, PassiveSource source) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        if (sourceId == null || source == null) {
            throw new IllegalArgumentException("Passive source ID and provider cannot be null");
        }
        if (sourceId.equals(STANDALONE_SOURCE)) {
            throw new IllegalArgumentException("Reserved passive source " + sourceId);
        }
        synchronized (SOURCES) {
            // Registering an existing id replaces its provider.
            SOURCES.put(sourceId, source);
        }
        refreshPlayers();
    }

    public static void unregister(ResourceLocation sourceId) {
        boolean removed;
        synchronized (SOURCES) {
            removed = SOURCES.remove(sourceId) != null;
        }
        // Removing an unknown id is a no-op and queues no refresh.
        if (removed) {
            refreshPlayers();
        }
    }

    static Map<ResourceLocation, PassiveSource> getSources() {
        synchronized (SOURCES) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(SOURCES));
        }
    }

    private static void refreshPlayers() {
        // Skips scheduling when passives are disabled, since reapplyAll would throw through
        // requireCommonEnabled.
        if (!CoreModules.isCommonEnabled(CoreModule.PASSIVES)) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // With no running server nothing happens; otherwise reapplyAll for each player in the
            // list the server calls return is queued through server.execute rather than run
            // inline.
            server.execute(() -> server.m_6846_().m_11314_().forEach(PassiveEffects::reapplyAll));
        }
    }
}
