/*
 * Works out a per-player pose for third-person player models and applies it to the model, to held
 * items and to particle emitter anchors. A pose comes from the first registered pose provider that
 * returns one. Failing that, a remote player's pose comes from RemoteAnimations, and the local
 * player's pose is built from arm bindings, the active animation layers and an optional movement
 * bob. Poses are cached per player only between beginFrame and endFrame, and every setter clears
 * that cache. When the preview layers are active they take over from the gameplay layers for
 * reads, toggles, ticking and particle output.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.PoseFrame;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.particle.client.AnimationEmitterHandler;
import net.albevia.turtlecore.particle.client.ParticleViewState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * All state is static, so the poses, the layers and the emitter anchors are shared by every caller
 * on the client thread.
 */
public final class ThirdPersonAnimator {
    /**
     * Keyed by instance identity rather than equals, so each player object gets its own cached
     * pose. Entries are only added while renderingFrame is true.
     */
    private static final Map<AbstractClientPlayer, PoseFrame> FRAME_POSES = new IdentityHashMap<>();
    /**
     * Turns on the pose cache in samplePose; outside a frame, every call samples afresh.
     */
    private static boolean renderingFrame = false;

    /**
     * Insertion order decides which provider wins in sampleUncachedPose. Registering an existing
     * id again replaces its provider but keeps its original place in the order.
     */
    private static final Map<ResourceLocation, PoseProvider> POSE_PROVIDERS = new LinkedHashMap<>();
    /**
     * Only these six parts map to model parts, so applyPose and captureModelPose never get a null
     * from getModelPart.
     */
    private static final AnimationClip.AnimationPart[] PLAYER_PARTS =
            {
                    AnimationClip.AnimationPart.HEAD,
                    AnimationClip.AnimationPart.BODY,
                    AnimationClip.AnimationPart.LEFT_ARM,
                    AnimationClip.AnimationPart.RIGHT_ARM,
                    AnimationClip.AnimationPart.LEFT_LEG,
                    AnimationClip.AnimationPart.RIGHT_LEG
            };

    /**
     * Editor preview layers; when they are active, getActiveLayers returns them instead of
     * ANIMATION_LAYERS.
     */
    private static final AnimationLayers PREVIEW =
            new AnimationLayers(AnimationClip.AnimationPerspective.THIRD_PERSON, createDefaultBreathingAnimation());
    /**
     * Last captured world matrix per anchor, stored with the camera position at capture time so
     * getEmitterAnchor can rebase it.
     */
    private static final EnumMap<AnimationClip.EmitterAnchor, ParticleViewState.Anchor> EMITTER_ANCHORS =
            new EnumMap<>(AnimationClip.EmitterAnchor.class);

    /**
     * Gameplay layers with their own breathing clip instance, separate from the one the preview
     * layers hold.
     */
    private static final AnimationLayers ANIMATION_LAYERS =
            new AnimationLayers(AnimationClip.AnimationPerspective.THIRD_PERSON, createDefaultBreathingAnimation());

    /**
     * Clears the frame cache so a pose sampled before the change is not served for the rest of the
     * frame.
     */
    public static void registerPoseProvider(ResourceLocation id, PoseProvider provider) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        POSE_PROVIDERS.put(Objects.requireNonNull(id), Objects.requireNonNull(provider));
        FRAME_POSES.clear();
    }

    public static void unregisterPoseProvider(ResourceLocation id) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        POSE_PROVIDERS.remove(id);
        FRAME_POSES.clear();
    }

    public static void beginFrame() {
        FRAME_POSES.clear();
        renderingFrame = true;
    }

    public static void endFrame() {
        FRAME_POSES.clear();
        renderingFrame = false;
    }

    /**
     * Always returns the preview's base player, even when the gameplay layers are the active ones.
     */
    public static AnimationPlayer getAnimationPlayer() {
        return PREVIEW.getBasePlayer();
    }

    public static void preview(AnimationClip clip, float frame) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        FRAME_POSES.clear();
        PREVIEW.preview(clip, frame);
    }

    /**
     * Resets only the preview side along with the anchors; gameplay layers are left as they are.
     */
    public static void clear() {
        FRAME_POSES.clear();
        PREVIEW.clear();
        EMITTER_ANCHORS.clear();
    }

    public static void setBase(AnimationClip animation) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        FRAME_POSES.clear();
        ANIMATION_LAYERS.setBase(animation);
    }

    public static void setBreathing(AnimationClip breathing) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        FRAME_POSES.clear();
        ANIMATION_LAYERS.setBreathing(breathing);
    }

    public static void playAttack(AnimationClip attack) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        FRAME_POSES.clear();
        ANIMATION_LAYERS.playAttack(attack);
    }

    public static void clearPlayback() {
        FRAME_POSES.clear();
        ANIMATION_LAYERS.clear();
        EMITTER_ANCHORS.clear();
    }

    public static boolean isBreathingEnabled() {
        return getActiveLayers().isBreathingEnabled();
    }

    public static void setBreathingEnabled(boolean enabled) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        getActiveLayers().setBreathingEnabled(enabled);
    }

    public static boolean isMovingBobEnabled() {
        return getActiveLayers().isMovingBobEnabled();
    }

    public static void setMovingBobEnabled(boolean enabled) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        getActiveLayers().setMovingBobEnabled(enabled);
    }

    public static void tick() {
        getActiveLayers().tick();
    }

    public static @Nullable AnimationClip getAnimationClip() {
        return getActiveLayers().getAnimationClip();
    }

    /**
     * Picks the clip for one arm. In preview, the screen decides whether the arm shows the clip at
     * all. With no attack playing, an arm binding overrides the active clip. An attack always uses
     * the layer clip.
     */
    public static @Nullable AnimationClip getAnimationClip(HumanoidArm arm) {
        if (PREVIEW.isActive()) {
            return AnimatorScreen.shouldPreviewArm(getAnimationClip(), arm) ? getAnimationClip() : null;
        }

        if (!PREVIEW.isActive() && !ANIMATION_LAYERS.hasAttack()) {
            AnimationClip boundClip = AnimationBindings.getClip(
                    arm,
                    AnimationClip.AnimationPerspective.THIRD_PERSON
            );
            return boundClip == null ? getAnimationClip() : boundClip;
        }
        return getAnimationClip();
    }

    public static boolean isPreviewActive() {
        return PREVIEW.isActive();
    }

    /**
     * True if the preview or gameplay layers are active, or if either arm has an active
     * third-person binding.
     */
    public static boolean isActive() {
        if (PREVIEW.isActive()) {
            return true;
        }
        return ANIMATION_LAYERS.isActive()
                || AnimationBindings
                .isActive(HumanoidArm.LEFT, AnimationClip.AnimationPerspective.THIRD_PERSON)
                || AnimationBindings
                .isActive(HumanoidArm.RIGHT, AnimationClip.AnimationPerspective.THIRD_PERSON);
    }

    public static List<AnimationLayers.ParticleEmission> consumeParticleEmissions() {
        return getActiveLayers().consumeParticleEmissions();
    }

    public static boolean displaysItem(ItemStack stack) {
        return getActiveLayers().displaysItem(stack);
    }

    /**
     * Records where an emitter sits this frame, then flushes that anchor's emitters so they spawn
     * from the fresh matrix. Nothing is recorded while a snapshot is being captured, so preview
     * renders cannot move the live anchors.
     */
    public static void captureEmitterAnchor(
            PoseStack poseStack,
            HumanoidArm arm,
            boolean item) {
        if (!isActive() || EntitySnapshotRenderer.isCapturing()) {
            return;
        }
        // Arm plus the item flag choose one of four anchors; for example, the right arm with item
        // true gives RIGHT_ITEM.
        AnimationClip.EmitterAnchor anchor;
        if (arm == HumanoidArm.LEFT) {
            anchor = item ? AnimationClip.EmitterAnchor.LEFT_ITEM : AnimationClip.EmitterAnchor.LEFT_HAND;
        } else {
            anchor = item ? AnimationClip.EmitterAnchor.RIGHT_ITEM : AnimationClip.EmitterAnchor.RIGHT_HAND;
        }
        EMITTER_ANCHORS.put(anchor, new ParticleViewState.Anchor(poseStack.m_85850_().m_252922_(), Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()));
        AnimationEmitterHandler.flushEmitters(anchor);
    }

    /**
     * Hand anchors come from the model's arm parts, so this must run after the pose is applied to
     * the model.
     */
    public static void captureHandAnchors(PoseStack poseStack, PlayerModel<?> model) {
        if (!isActive() || EntitySnapshotRenderer.isCapturing()) {
            return;
        }
        captureHandAnchor(poseStack, model.f_102812_, HumanoidArm.LEFT);
        captureHandAnchor(poseStack, model.f_102811_, HumanoidArm.RIGHT);
    }

    public static void clearEmitterAnchors() {
        EMITTER_ANCHORS.clear();
    }

    /**
     * Returns null until an anchor has been captured, and after clearEmitterAnchors or clear. The
     * stored matrix is made relative to the current camera position, so it stays correct if the
     * camera has moved since capture.
     */
    public static @Nullable Matrix4f getEmitterAnchor(AnimationClip.EmitterAnchor anchor) {
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        // Item anchors fall back to the hand when nothing is held in that arm
        if (player != null && anchor == AnimationClip.EmitterAnchor.LEFT_ITEM
                && getItemInArm(player, HumanoidArm.LEFT).m_41619_()) {
            anchor = AnimationClip.EmitterAnchor.LEFT_HAND;
        } else if (player != null && anchor == AnimationClip.EmitterAnchor.RIGHT_ITEM
                && getItemInArm(player, HumanoidArm.RIGHT).m_41619_()) {
            anchor = AnimationClip.EmitterAnchor.RIGHT_HAND;
        }
        ParticleViewState.Anchor emitterAnchor = EMITTER_ANCHORS.get(anchor);
        return emitterAnchor == null ? null : emitterAnchor.getRelativeMatrix(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
    }

    /**
     * Outside beginFrame/endFrame no caching happens, so repeated calls resample. Inside a frame,
     * a null result is not cached, because computeIfAbsent stores no entry for null.
     */
    public static @Nullable PoseFrame samplePose(AbstractClientPlayer target) {
        return renderingFrame
                ? FRAME_POSES.computeIfAbsent(target, ThirdPersonAnimator::sampleUncachedPose)
                : sampleUncachedPose(target);
    }

    /**
     * Leaves the model untouched when there is no pose, the pose has no parts, or EffectStatusData
     * reports the player frozen. Outside snapshot capture, the model's current pose is pushed to
     * ModelPoseSnapshot before it is overwritten.
     */
    public static void apply(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model) {
        PoseFrame pose = samplePose(player);
        if (pose == null || pose.parts.isEmpty() || EffectStatusData.isFrozen(player.m_19879_())) {
            return;
        }
        if (!EntitySnapshotRenderer.isCapturing()) {
            ModelPoseSnapshot.push(model);
        }
        applyPose(model, pose);
    }

    /**
     * Copies the model's current transforms into the pose and marks all six parts as replacement,
     * so a later applyPose rebuilds exactly this pose instead of adding to whatever is on the
     * model.
     */
    public static void captureModelPose(PlayerModel<?> model, PoseFrame pose) {
        for (AnimationClip.AnimationPart part : PLAYER_PARTS) {
            pose.parts.put(part, GripTransforms.getModelTransform(getModelPart(model, part)));
            pose.replacement.add(part);
        }
    }

    /**
     * The grip base is captured before any part changes, so GripTransforms sees the model as it
     * was before this pose.
     */
    public static void applyPose(PlayerModel<?> model, PoseFrame pose) {
        GripTransforms.captureBase(model);
        for (AnimationClip.AnimationPart part : PLAYER_PARTS) {
            AnimationClip.PartTransform transform = pose.parts.get(part);
            // Parts the pose does not mention keep the model's own pose.
            if (transform == null) {
                continue;
            }

            ModelPart renderPart = getModelPart(model, part);
            // For a replacement part, the six fields that applyTransform adds to are reset to 0
            // and the three it multiplies are reset to 1, so the pose sets the part outright.
            // Other parts are offset from the existing model pose.
            if (pose.replacement.contains(part)) {
                renderPart.f_104200_ = 0.0F;
                renderPart.f_104201_ = 0.0F;
                renderPart.f_104202_ = 0.0F;
                renderPart.f_104203_ = 0.0F;
                renderPart.f_104204_ = 0.0F;
                renderPart.f_104205_ = 0.0F;
                renderPart.f_233553_ = 1.0F;
                renderPart.f_233554_ = 1.0F;
                renderPart.f_233555_ = 1.0F;
            }
            applyTransform(renderPart, transform);
        }
        GripTransforms.applyThirdPersonArms(model, pose);
    }

    /**
     * Returns false when the caller should draw the item its usual way: with no pose, with no item
     * part for this arm, or when the player's renderer is not a PlayerRenderer. Returns true when
     * this method took over, either by drawing the item or by hiding it because it is not visible
     * or the stack is empty.
     */
    public static boolean renderHeldItem(
            AbstractClientPlayer player,
            ItemStack stack,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight) {
        PoseFrame pose = samplePose(player);
        if (pose == null || !pose.parts.containsKey(GripTransforms.getItemPart(arm))) {
            return false;
        }
        if (!(arm == HumanoidArm.LEFT ? pose.visibleLeft : pose.visibleRight) || stack.m_41619_()) {
            return true;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (!(minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return false;
        }

        // The matching call in the finally block runs even if item rendering throws, so the pose
        // stack stays balanced for the caller.
        poseStack.m_85836_();
        try {
            poseStack.m_252931_(
                    GripTransforms.createThirdPersonItemMatrix(renderer.m_7200_(), pose, arm));
            // After the grip matrix is multiplied in, the entry's second matrix is recomputed as
            // the inverse transpose of its first.
            poseStack.m_85850_().m_252943_().set(poseStack.m_85850_().m_252922_()).invert().transpose();
            // Only the instance held in minecraft.f_91074_ records item anchors, so other players'
            // items do not move the local emitters.
            if (player == minecraft.f_91074_) {
                captureEmitterAnchor(poseStack, arm, true);
            }
            ItemDisplayContext display = pose.grips.get(arm).resolveDisplay(arm);
            minecraft.m_91290_().m_234586_().m_269530_(
                    player,
                    stack,
                    display,
                    arm == HumanoidArm.LEFT,
                    poseStack,
                    buffers,
                    packedLight);
        } finally {
            poseStack.m_85849_();
        }
        return true;
    }

    /**
     * Has no effect unless the pose holds a LEFT_ITEM or RIGHT_ITEM transform for the given arm.
     */
    public static void applyItem(
            PoseStack poseStack,
            MultiBufferSource buffers,
            AbstractClientPlayer player,
            HumanoidArm arm,
            boolean debug) {
        PoseFrame pose = samplePose(player);
        if (pose == null) {
            return;
        }
        AnimationClip.AnimationPart part = arm == HumanoidArm.LEFT
                ? AnimationClip.AnimationPart.LEFT_ITEM
                : AnimationClip.AnimationPart.RIGHT_ITEM;
        AnimationClip.PartTransform transform = pose.parts.get(part);
        if (transform != null) {
            GripTransforms.apply(poseStack, buffers, transform, debug);
        }
    }

    /**
     * Builds a looping clip with keyframes at 0, 20 and 40, all covering the body and both arms.
     * Only the middle keyframe sets values: body TRANSLATION_Y of -0.08 and arm PITCH of 0.75. The
     * outer keyframes keep default values, so the pose eases out to the inhale and back with sine
     * easing on every side.
     */
    public static AnimationClip createDefaultBreathingAnimation() {
        AnimationClip clip = new AnimationClip(
                "turtlecore:default_breathing",
                AnimationClip.AnimationPerspective.THIRD_PERSON,
                40,
                20.0F);
        clip.setLooping(true);

        AnimationClip.AnimationKeyframe start = clip.createKeyframe(
                0,
                AnimationClip.AnimationPart.BODY,
                AnimationClip.AnimationPart.LEFT_ARM,
                AnimationClip.AnimationPart.RIGHT_ARM);
        AnimationClip.AnimationKeyframe inhale = clip.createKeyframe(
                20,
                AnimationClip.AnimationPart.BODY,
                AnimationClip.AnimationPart.LEFT_ARM,
                AnimationClip.AnimationPart.RIGHT_ARM);
        AnimationClip.AnimationKeyframe finish = clip.createKeyframe(
                40,
                AnimationClip.AnimationPart.BODY,
                AnimationClip.AnimationPart.LEFT_ARM,
                AnimationClip.AnimationPart.RIGHT_ARM);

        start.setEasingOut(AnimationClip.AnimationEasing.SINE);
        inhale.setEasingIn(AnimationClip.AnimationEasing.SINE);
        inhale.setEasingOut(AnimationClip.AnimationEasing.SINE);
        finish.setEasingIn(AnimationClip.AnimationEasing.SINE);

        inhale.getTransform(AnimationClip.AnimationPart.BODY).set(AnimationClip.TransformChannel.TRANSLATION_Y, -0.08F);
        inhale.getTransform(AnimationClip.AnimationPart.LEFT_ARM).set(AnimationClip.TransformChannel.PITCH, 0.75F);
        inhale.getTransform(AnimationClip.AnimationPart.RIGHT_ARM).set(AnimationClip.TransformChannel.PITCH, 0.75F);
        return clip;
    }

    /**
     * Every public read and toggle goes through here, so opening a preview hides gameplay playback
     * without changing it.
     */
    private static AnimationLayers getActiveLayers() {
        return PREVIEW.isActive() ? PREVIEW : ANIMATION_LAYERS;
    }

    /**
     * Main hand when the arm is the player's main arm, otherwise the off hand.
     */
    private static ItemStack getItemInArm(AbstractClientPlayer player, HumanoidArm arm) {
        return player.m_5737_() == arm
                ? player.m_21205_()
                : player.m_21206_();
    }

    /**
     * The first non-null provider result wins and skips everything else, including grips and
     * ItemVisuals. Remote players are delegated entirely. Only the local player goes through the
     * layered sampling below.
     */
    private static @Nullable PoseFrame sampleUncachedPose(AbstractClientPlayer player) {
        for (PoseProvider provider : POSE_PROVIDERS.values()) {
            PoseFrame pose = provider.sample(player, Minecraft.m_91087_().m_91296_());
            if (pose != null) {
                return pose;
            }
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (player != minecraft.f_91074_) {
            return RemoteAnimations.samplePose(player);
        }

        PoseFrame pose = new PoseFrame();
        for (AnimationClip.AnimationPart part : AnimationClip.AnimationPart.values()) {
            // CAMERA is never posed here. In preview, parts the screen does not show are skipped
            // before bindings are even checked.
            if (part == AnimationClip.AnimationPart.CAMERA
                    || PREVIEW.isActive() && !AnimatorScreen.shouldPreviewPart(getAnimationClip(), part)) {
                continue;
            }

            // Bindings are consulted only when there is no preview and no attack, and a bound part
            // skips the clip and the movement bob.
            AnimationClip.PartTransform bindingState = !PREVIEW.isActive() && !ANIMATION_LAYERS.hasAttack()
                    ? AnimationBindings.sample(
                    part,
                    AnimationClip.AnimationPerspective.THIRD_PERSON)
                    : null;
            if (bindingState != null) {
                pose.parts.put(part, bindingState);
                if (AnimationBindings.shouldReplace(
                        part,
                        AnimationClip.AnimationPerspective.THIRD_PERSON)) {
                    pose.replacement.add(part);
                }
                continue;
            }

            // With nothing active, only bound parts make it into the pose.
            if (!isActive()) {
                continue;
            }

            AnimationClip clip = getAnimationClip();
            // A part is used only if the clip has it and it is enabled at the active layers'
            // current frame.
            if (clip == null || !clip.hasPart(part) || !clip.isPartEnabled(part, getActiveLayers().getCurrentFrame())) {
                continue;
            }

            AnimationClip.PartTransform transform = getActiveLayers().sample(part);
            // In preview, the clip's driver adjusts the sampled transform. The arm context comes
            // from the part name, so LEFT_ parts use the left arm and every other part, HEAD and
            // BODY included, uses the right arm.
            if (PREVIEW.isActive()) {
                AnimationBindings.getDriver(clip).apply(
                        AnimationBindings.getContext(
                                part.name().startsWith("LEFT_") ? HumanoidArm.LEFT : HumanoidArm.RIGHT),
                        AnimationClip.AnimationPerspective.THIRD_PERSON,
                        part,
                        transform
                );
            }
            if (isMovingBobEnabled()) {
                transform.add(sampleMovementBob(player, part));
            }
            pose.parts.put(part, transform);
            if (clip.replaces(part)) {
                pose.replacement.add(part);
            }
        }
        // Grips are copied per arm so later changes to the pose cannot change the clip's grip. An
        // arm with no clip keeps the pose's default grip and visibility.
        for (HumanoidArm arm : HumanoidArm.values()) {
            if (PREVIEW.isActive() && !AnimatorScreen.shouldPreviewArm(getAnimationClip(), arm)) {
                continue;
            }

            AnimationClip clip = getAnimationClip(arm);
            if (clip != null) {
                pose.grips.put(arm, clip.getGrip(arm).copy());
                if (clip.hasRigParts(arm)) {
                    // Makes sure an item part exists for rigged arms, so renderHeldItem takes over
                    // even when the clip has no keyed item transform.
                    pose.parts.putIfAbsent(GripTransforms.getItemPart(arm), new AnimationClip.PartTransform());
                }
                boolean visible = clip.getGrip(arm).showItem && clip.displaysItem(getItemInArm(player, arm));
                if (arm == HumanoidArm.LEFT) {
                    pose.visibleLeft = visible;
                } else {
                    pose.visibleRight = visible;
                }
            }
        }
        ItemVisuals.capture(player, pose);
        return pose;
    }

    /**
     * Non-model parts map to null; callers only pass the six PLAYER_PARTS.
     */
    private static @Nullable ModelPart getModelPart(PlayerModel<?> model, AnimationClip.AnimationPart part) {
        return switch (part) {
            case HEAD -> model.f_102808_;
            case BODY -> model.f_102810_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
            case CAMERA, LEFT_ITEM, RIGHT_ITEM, LEFT_GRIP, RIGHT_GRIP, LEFT_MODEL, RIGHT_MODEL, LEFT_DISPLAY, RIGHT_DISPLAY -> null;
        };
    }

    /**
     * Pivot offsets are added together with translation. Rotation channels are in degrees and are
     * converted before they are added; for example, PITCH 90 adds about 1.5708. The three scale
     * channels multiply the existing values.
     */
    private static void applyTransform(ModelPart part, AnimationClip.PartTransform transform) {
        part.f_104200_ += transform.get(AnimationClip.TransformChannel.TRANSLATION_X)
                + transform.get(AnimationClip.TransformChannel.PIVOT_X);
        part.f_104201_ += transform.get(AnimationClip.TransformChannel.TRANSLATION_Y)
                + transform.get(AnimationClip.TransformChannel.PIVOT_Y);
        part.f_104202_ += transform.get(AnimationClip.TransformChannel.TRANSLATION_Z)
                + transform.get(AnimationClip.TransformChannel.PIVOT_Z);
        part.f_104203_ += (float) Math.toRadians(transform.get(AnimationClip.TransformChannel.PITCH));
        part.f_104204_ += (float) Math.toRadians(transform.get(AnimationClip.TransformChannel.YAW));
        part.f_104205_ += (float) Math.toRadians(transform.get(AnimationClip.TransformChannel.ROLL));
        part.f_233553_ *= transform.get(AnimationClip.TransformChannel.SCALE_X);
        part.f_233554_ *= transform.get(AnimationClip.TransformChannel.SCALE_Y);
        part.f_233555_ *= transform.get(AnimationClip.TransformChannel.SCALE_Z);
    }

    /**
     * Moves along the arm part and then offsets by 10/16 (0.625) on the second axis before
     * capturing, so the anchor sits below the arm's origin instead of at it.
     */
    private static void captureHandAnchor(PoseStack poseStack, ModelPart arm, HumanoidArm anchorArm) {
        poseStack.m_85836_();
        try {
            arm.m_104299_(poseStack);
            poseStack.m_252880_(0.0F, 10.0F / 16.0F, 0.0F);
            captureEmitterAnchor(poseStack, anchorArm, false);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Lets other code supply a whole pose for a player. Returning null passes the player on to the
     * next provider and then to the built-in sampling.
     */
    @FunctionalInterface
    public interface PoseProvider {
        @Nullable
        PoseFrame sample(AbstractClientPlayer player, float partialTick);
    }

    /**
     * Only BODY and HEAD get a bob; every other part gets an empty transform. The walk amount is
     * clamped to 0..1, and at or below 0.001 no bob is added.
     */
    private static AnimationClip.PartTransform sampleMovementBob(
            AbstractClientPlayer player,
            AnimationClip.AnimationPart part) {
        AnimationClip.PartTransform transform = new AnimationClip.PartTransform();
        float partialTick = Minecraft.m_91087_().m_91296_();
        float walk = Mth.m_14036_(player.f_267362_.m_267711_(partialTick), 0.0F, 1.0F);
        if (walk <= 0.001F) {
            return transform;
        }

        // The phase is the walk position scaled by 0.45. The body dips by bounce × 0.08 × walk and
        // rolls by side × 0.35 × walk, while the head rolls the opposite way by side × 0.20 ×
        // walk. For example, with walk 0.5 and bounce 1 the body dips by 0.04.
        float phase = player.f_267362_.m_267590_(partialTick) * 0.45F;
        float side = Mth.m_14031_(phase);
        float bounce = 0.5F - Mth.m_14089_(phase * 2.0F) * 0.5F;
        if (part == AnimationClip.AnimationPart.BODY) {
            transform.set(AnimationClip.TransformChannel.TRANSLATION_Y, -bounce * 0.08F * walk);
            transform.set(AnimationClip.TransformChannel.ROLL, side * 0.35F * walk);
        } else if (part == AnimationClip.AnimationPart.HEAD) {
            transform.set(AnimationClip.TransformChannel.ROLL, -side * 0.20F * walk);
        }
        return transform;
    }
}
