/*
 * Wires client-side Forge game events to the mod's renderers and client data stores for visual
 * effects. Chunk, tick, level-render-stage and living-render events feed LuminousRenderer,
 * TintRenderer, QuadRenderer and EntitySnapshotRenderer in a fixed per-frame order. Entity, level
 * and logout events drop cached per-entity and per-world state. Logout is the only handler that
 * also closes renderers and clears render-type caches.
 */
package net.albevia.turtlecore.event.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.renderer.ColoredGlintRenderer;
import net.albevia.turtlecore.client.renderer.CoreRenderTypes;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.ItemRenderContext;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.data.client.AfterimageClientData;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.trophy.TrophyHeadBehaviorRegistry;

public final class VisualEffectsClientEvents {
    // Hides the first-person hand while the local player's tint is fully transparent.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        Float alpha = TintRenderer.getAlpha(player, event.getPartialTick());
        if (alpha != null && alpha <= 0f) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        LuminousRenderer.onChunkLoad(event);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        LuminousRenderer.onChunkUnload(event);
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Fires for both phases, so the phase check makes this run once per frame. The two
        // contexts are cleared here only while the ANIMATION module is disabled.
        if (event.phase == TickEvent.Phase.END
                && !CoreModules.isEnabled(CoreModule.ANIMATION)) {
            ItemRenderContext.clear();
            ModelPoseSnapshot.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Receives the event in both phases; any phase filtering is up to tickBlocks.
        LuminousRenderer.tickBlocks(event);

        // The dodge and quad ticks run only at END and only while m_91104_ returns false, so they
        // advance once per client tick.
        if (event.phase == TickEvent.Phase.END && !Minecraft.m_91087_().m_91104_()) {
            EntitySnapshotRenderer.tickDodge();
            QuadRenderer.tick();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // These two get every stage and do their own stage handling; the branches below each act
        // on one stage only.
        LuminousRenderer.renderBlocks(event);
        EntitySnapshotRenderer.renderTrails(event);

        // Frame order: both renderers begin after cutout blocks, tint occlusion is captured after
        // block entities, detached quads draw after entities, and the composite and the end of the
        // luminous frame come after the level. Moving one of these steps to another stage changes
        // what it sees of the frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            TintRenderer.beginFrame();
            LuminousRenderer.beginFrame();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            TintRenderer.captureOcclusion();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            QuadRenderer.renderDetachedQuads(
                    Minecraft.m_91087_().m_91269_().m_110104_(),
                    event.getPoseStack(),
                    event.getCamera().m_90583_(),
                    event.getPartialTick()
            );
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            TintRenderer.composite();
            LuminousRenderer.endFrame();
        }
    }

    @SuppressWarnings("unchecked")
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Post<LivingEntity, EntityModel<LivingEntity>> event) {
        // While a snapshot capture is running, entity renders skip the quad pass, so quads are not
        // drawn a second time inside the capture.
        if (EntitySnapshotRenderer.isCapturing()) {
            return;
        }
        QuadRenderer.renderQuads(event.getMultiBufferSource(), event.getPoseStack(), event.getEntity(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Returns unless m_5776_ is true for the level, the same test onLevelUnload uses.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        UUID uuid = event.getEntity().m_20148_();
        // QuadRenderer is keyed by UUID, but the other three stores use m_19879_, so each removal
        // has to pass its own key.
        QuadRenderer.removeEntity(uuid);
        AfterimageClientData.removeEntity(event.getEntity().m_19879_());
        EffectStatusData.removeEntity(event.getEntity().m_19879_());
        EntitySnapshotRenderer.remove(event.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout clears the luminous blocks and the per-world state first, then closes both
        // renderers and clears the render-type and glint caches, which onLevelUnload leaves alone.
        LuminousRenderer.clearBlocks(event);
        clearWorldDisplayState();
        TintRenderer.close();
        LuminousRenderer.close();
        CoreRenderTypes.clearCache();
        ColoredGlintRenderer.clearCache();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            clearWorldDisplayState();
        }
    }

    /**
     * Shared by logout and level unload. It only clears per-world caches and data and keeps
     * renderer resources open.
     */
    private static void clearWorldDisplayState() {
        QuadRenderer.clear();
        ItemRenderContext.clear();
        TrophyHeadBehaviorRegistry.clearShapeCache();
        AfterimageClientData.clearAll();
        EffectStatusData.clearAll();
        EntitySnapshotRenderer.clearAll();
    }
}
