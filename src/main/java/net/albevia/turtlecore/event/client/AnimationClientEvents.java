/*
 * Forge client hooks that drive the animation system each frame and each tick. Render ticks open a
 * frame with ThirdPersonAnimator.beginFrame and close it with endFrame, clearing per-frame render
 * caches at the close. Client ticks advance remote and local animators, preview the particle
 * emissions of the perspective in use, and send the sampled third-person pose to the server.
 * Attack inputs can be taken over by AnimationBindings, and the hand is hidden while
 * CameraAnimator is active. Logout, and level unloads or entity departures on levels for which
 * m_5776_ is true, drop stored animation state.
 */
package net.albevia.turtlecore.event.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.animation.AnimationLayers;
import net.albevia.turtlecore.client.animation.CameraAnimator;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.animation.ItemVisuals;
import net.albevia.turtlecore.client.animation.RemoteAnimations;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;
import net.albevia.turtlecore.client.animation.ViewRigRenderer;
import net.albevia.turtlecore.client.renderer.ItemRenderContext;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.client.screen.animation.preview.AnimationPreviewRenderer;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.client.ParticleEmissionHandler;
import net.albevia.turtlecore.network.packet.animation.PoseSync;
import net.albevia.turtlecore.particle.client.AnimationEmitterHandler;
import net.albevia.turtlecore.particle.client.ParticleViewState;

public class AnimationClientEvents {
    /**
     * HIGH priority lets ViewRigRenderer.render see each RenderHandEvent before onRenderHand
     * below, at default priority, can cancel it while a camera animation runs.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderViewRig(RenderHandEvent event) {
        ViewRigRenderer.render(event);
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Reset the per-frame render caches once the frame is done.
            ThirdPersonAnimator.endFrame();
            ItemVisuals.clear();
            ItemRenderContext.clear();
            ModelPoseSnapshot.clear();
        }
        // START pairs with the endFrame call above, so each rendered frame sits between beginFrame
        // and endFrame; binding refresh is skipped while f_91074_ holds no player.
        if (event.phase == TickEvent.Phase.START) {
            ThirdPersonAnimator.beginFrame();
            ParticleViewState.update();

            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null){
                AnimationBindings.refresh(player);
            }
        }
    }

    /**
     * Runs only in the END phase, and returns early with no local player or when m_91104_ is true,
     * so nothing below advances or syncs then.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        if (minecraft.m_91104_()) {
            return;
        }


        // Order matters: ParticleViewState is refreshed before pending emissions are sent and
        // emitter particles ticked, and AnimationBindings.tick runs before the animators tick and
        // their emissions are consumed.
        RemoteAnimations.tick();

        ParticleViewState.update();
        ParticleEmissionHandler.sendPendingEmissions();
        AnimationEmitterHandler.tickEmitterParticles();

        AnimationBindings.tick(minecraft.f_91074_);
        FirstPersonAnimator.tick();
        ThirdPersonAnimator.tick();
        // Both animators' emission lists are taken every tick, but only the one matching first is
        // previewed.
        List<AnimationLayers.ParticleEmission> firstEmissions = FirstPersonAnimator.consumeParticleEmissions();
        List<AnimationLayers.ParticleEmission> thirdEmissions = ThirdPersonAnimator.consumeParticleEmissions();
        // first picks both the emission list and the AnimationPerspective passed to
        // previewEmitter, e.g. true gives firstEmissions with FIRST_PERSON.
        boolean first = minecraft.f_91066_.m_92176_().m_90612_();

        // Only preview the emissions of the perspective currently in use.
        for (AnimationLayers.ParticleEmission emission : first ? firstEmissions : thirdEmissions) {
            AnimationEmitterHandler.previewEmitter(
                    first ? AnimationClip.AnimationPerspective.FIRST_PERSON
                            : AnimationClip.AnimationPerspective.THIRD_PERSON,
                    emission.particleEmitter(), emission.transform());
        }

        // The pose is sampled and sent every tick while the ANIMATION module is enabled, ahead of
        // the screen check below, so syncing continues while f_91080_ holds a screen.
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            PoseSync.PoseDataC2S syncPose = new PoseSync.PoseDataC2S(ThirdPersonAnimator.samplePose(minecraft.f_91074_));
            CoreNetworking.sendAnimationToServer(syncPose);
        }

        // Developer key bindings are only handled when f_91080_ is null and the DEVELOPER_TOOLS
        // module is enabled.
        if (minecraft.f_91080_ != null) {
            return;
        }

        if (!CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            return;
        }

        // Each loop runs its camera action once per true result of m_90859_, so several triggers
        // reported in one tick each start it.
        while (CoreKeyBinding.PLAY_CINEMATIC.m_90859_()) {
            CameraAnimator.playOrbit(minecraft.f_91074_);
        }

        while (CoreKeyBinding.TRIGGER_CAMERA_RUMBLE.m_90859_()) {
            CameraAnimator.startRumble();
        }
    }

    /**
     * When the ANIMATION module is on and f_91080_ is null, an attack that
     * AnimationBindings.attack accepts is canceled with its hand swing suppressed, so the bound
     * animation stands in for the default attack handling.
     */
    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (event.isAttack() && minecraft.f_91080_ == null) {
            if (AnimationBindings.attack(event.getHand())) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Canceling hides the hand for the whole camera animation; onRenderViewRig has already run by
     * then because of its higher priority.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (CameraAnimator.isActive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();

        // The emitter preview is drawn only at the AFTER_ENTITIES stage and only while f_91080_ is
        // an AnimatorScreen.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        if (minecraft.f_91080_ instanceof AnimatorScreen animatorScreen) {
            AnimationPreviewRenderer.renderEmitters(
                    event.getPoseStack(),
                    minecraft.m_91269_().m_110104_(),
                    event.getCamera(),
                    animatorScreen
            );

            // The same buffer source given to renderEmitters is passed RenderType.m_110504_
            // through m_109912_ once the emitters are drawn.
            minecraft.m_91269_().m_110104_().m_109912_(RenderType.m_110504_());
            return;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAnimationState();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only levels for which m_5776_ is true reset animation state; other unloads leave it
        // untouched.
        if (event.getLevel().m_5776_()) {
            clearAnimationState();
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Removes the departing entity's RemoteAnimations entry by its m_20148_ key, on levels for
        // which m_5776_ is true.
        if (event.getLevel().m_5776_()) {
            RemoteAnimations.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * Shared reset for logout and level unload: clears both animators' state and playback, camera,
     * remote and preview data, particle state and bindings.
     */
    private static void clearAnimationState() {
        FirstPersonAnimator.clear();
        FirstPersonAnimator.clearPlayback();
        ThirdPersonAnimator.clear();
        ThirdPersonAnimator.clearPlayback();
        CameraAnimator.clear();
        RemoteAnimations.clear();
        ItemVisuals.clear();
        // Repeats the END-phase frame close from onRenderTick, so a frame opened by beginFrame is
        // not left open across the reset.
        ThirdPersonAnimator.endFrame();
        AnimatorScreen.clearHeldPreview();
        ModelPoseSnapshot.clear();
        ParticleEmissionHandler.clearPendingEmissions();
        ParticleViewState.clear();
        AnimationBindings.clear();
    }
}
