/*
 * Game-bus client handlers that drive dynamic lighting. Render ticks advance DynamicLighting,
 * client ticks poll three key bindings, and chunk load and unload keep block-entity tracking and
 * PlacedLighting in step. Logout and client level unload reset lighting state, and the F3 text
 * reports counts. previousQuality is shared state that remembers the last quality other than OFF,
 * so the toggle key can restore it. applySettings is the common path after any config change.
 */
package net.albevia.turtlecore.event.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.debug.DebugDynamicLighting;
import net.albevia.turtlecore.client.screen.light.DynamicLightingScreen;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.light.client.DynamicLighting;
import net.albevia.turtlecore.light.client.GpuLighting;
import net.albevia.turtlecore.light.client.PlacedLighting;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class DynamicLightingEvents {
    /**
     * Starts at FANCY, so switching lighting on when it was already OFF at startup restores FANCY.
     */
    private static TurtleClientConfig.LightingQuality previousQuality =
            TurtleClientConfig.LightingQuality.FANCY;

    @SubscribeEvent
    public static void onUseDebugControls(PlayerInteractEvent.RightClickItem event) {
        if (CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            DebugDynamicLighting.handleControlUse(event);
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase is used, so the update runs once per frame before rendering, using
        // that frame's partial tick.
        if (event.phase == TickEvent.Phase.START) {
            DynamicLighting.update(event.renderTickTime);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (!TurtleClientConfig.LIGHTING_CONTROLS.get()) {
            return;
        }
        // Key handling runs once per tick at the END phase and is skipped when there is no level
        // (f_91073_ is null).
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // The while form repeats the toggle for as long as m_90859_ keeps returning true, so two
        // presses in one tick switch lighting off and back on again.
        while (CoreKeyBinding.TOGGLE_DYNAMIC_LIGHTING.m_90859_()) {
            TurtleClientConfig.LightingQuality quality = TurtleClientConfig.LIGHTING_QUALITY.get();
            // Example: quality FANCY saves FANCY, sets OFF and reports disabled. The next press
            // sees OFF, so it sets FANCY again and reports enabled.
            boolean enable = quality == TurtleClientConfig.LightingQuality.OFF;
            if (!enable) {
                previousQuality = quality;
            }
            TurtleClientConfig.LIGHTING_QUALITY.set(
                    enable ? previousQuality : TurtleClientConfig.LightingQuality.OFF);
            applySettings();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237115_(
                        enable ? "message.turtlecore.dynamic_lighting.enabled"
                                : "message.turtlecore.dynamic_lighting.disabled"), true);
            }
        }
        while (CoreKeyBinding.TOGGLE_PERSONAL_LIGHT.m_90859_()) {
            TurtleClientConfig.PERSONAL_LIGHT_ENABLED.set(
                    !TurtleClientConfig.PERSONAL_LIGHT_ENABLED.get());
            applySettings();
        }
        while (CoreKeyBinding.LIGHTING_SETTINGS.m_90859_()) {
            // The current screen, f_91080_, is passed as the parent of the settings screen.
            minecraft.m_91152_(new DynamicLightingScreen(minecraft.f_91080_));
        }
    }

    /**
     * Every toggle goes through here. requireEnabled runs first, the client config spec is saved
     * next, and DynamicLighting is invalidated last, after the new value is stored.
     */
    public static void applySettings() {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        TurtleClientConfig.SPEC.save();
        DynamicLighting.invalidate();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        DynamicLighting.reset();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only a level whose m_5776_ returns true resets lighting, so unloading other levels
        // leaves it alone.
        if (event.getLevel().m_5776_()) {
            DynamicLighting.reset();
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only full client chunks are handled. Each block entity in m_62954_ is tracked, and
        // PlacedLighting is then told the chunk's f_45578_ and f_45579_ coordinates.
        if (event.getLevel() instanceof ClientLevel level
                && event.getChunk() instanceof LevelChunk chunk) {
            chunk.m_62954_().values().forEach(DynamicLighting::trackBlockEntity);
            PlacedLighting.onChunkChanged(level, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Unload needs only the chunk's coordinates, so any client chunk type is accepted.
        if (event.getLevel() instanceof ClientLevel level) {
            DynamicLighting.untrackChunk(level,
                    event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
            PlacedLighting.onChunkChanged(level,
                    event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
        }
    }

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        if (!TurtleClientConfig.LIGHTING_CONTROLS.get()) {
            return;
        }
        // Lines are added only while the f_92063_ option is set.
        if (!Minecraft.m_91087_().f_91066_.f_92063_) {
            return;
        }
        event.getLeft().add("TurtleCore lights (" + GpuLighting.getStatus() + "): "
                + DynamicLighting.getSnapshot().getSize() + " sources, "
                + DynamicLighting.getSnapshot().getSectionCount() + " sections, "
                + DynamicLighting.getPendingSectionCount() + " pending");
        // The placed-light line appears only when DynamicLightRegistry has at least one block.
        if (!DynamicLightRegistry.getBlocks().isEmpty()) {
            event.getLeft().add("Placed light field: "
                    + PlacedLighting.getPendingCount() + " pending, "
                    + PlacedLighting.getBuildCount() + " built");
        }
    }

}
