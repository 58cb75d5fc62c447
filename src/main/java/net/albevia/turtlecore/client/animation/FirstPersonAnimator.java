/*
 * Drives first-person arm and held-item animation from shared static state. Two AnimationLayers
 * exist: PREVIEW for the animator screen and ANIMATION_LAYERS for normal playback. getActiveLayers
 * picks PREVIEW whenever it is active. Part transforms are sampled from per-arm bindings, the
 * active layers, the preview binding driver and an optional movement bob, then applied to pose
 * stacks through GripTransforms. During rendering, per-arm root and item-base matrices and emitter
 * anchor matrices are recorded. Later steps in the same frame read them back: held items, arms in
 * ARM_FOLLOWS_ITEM mode, and particle emitters. The clear methods empty these caches.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.client.screen.animation.preview.AnimationPreviewRenderer;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.GripSettings;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class FirstPersonAnimator {
    /**
     * Horizontal and depth parts of the hand root translation in prepareRoot; the horizontal one
     * is mirrored by arm side.
     */
    private static final float HAND_ROOT_HORIZONTAL_OFFSET = 0.64000005f;
    private static final float HAND_ROOT_DEPTH_OFFSET = 0.71999997f;

    /**
     * True only while setupHand is running the model call, so code reached from inside that call
     * can detect it through isSettingUpHand.
     */
    private static boolean settingUpHand;
    /**
     * Preview layers take precedence over playback everywhere getActiveLayers is used. Each field
     * gets its own breathing clip instance from a separate createDefaultBreathingAnimation call.
     */
    private static final AnimationLayers PREVIEW = new AnimationLayers(AnimationClip.AnimationPerspective.FIRST_PERSON, createDefaultBreathingAnimation());
    /**
     * Copies of pose matrices captured while rendering, so later pose stack changes do not alter
     * the stored anchors.
     */
    private static final EnumMap<AnimationClip.EmitterAnchor, Matrix4f> EMITTER_ANCHORS = new EnumMap<>(AnimationClip.EmitterAnchor.class);
    private static final AnimationLayers ANIMATION_LAYERS = new AnimationLayers(AnimationClip.AnimationPerspective.FIRST_PERSON, createDefaultBreathingAnimation());
    /**
     * Written by prepareRoot and applyArm. Read by renderHeldItem for detached items and by
     * applyArm when one arm follows another's item.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_ROOTS = new EnumMap<>(HumanoidArm.class);
    /**
     * Model matrix times held offset per arm, written by prepareModelBases and applyArm, consumed
     * only by the ARM_FOLLOWS_ITEM chain.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> ITEM_BASES = new EnumMap<>(HumanoidArm.class);

    public static boolean isSettingUpHand() {
        return settingUpHand;
    }

    public static void setupHand(PlayerModel<AbstractClientPlayer> playerModel, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The previous value is restored in finally rather than reset to false, so nested calls
        // and exceptions leave the flag as it was.
        boolean wasSettingUpHand = settingUpHand;
        settingUpHand = true;

        try {
            playerModel.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        } finally {
            settingUpHand = wasSettingUpHand;
        }
    }

    /**
     * Builds a hand root on a fresh PoseStack seeded from the caller's current matrix; every later
     * step acts on rootPose only. side is -1 for the left arm, mirroring the x offsets and the
     * rotation angles. For example, equipProgress 1 lowers y by an extra 0.6 compared with
     * equipProgress 0.
     */
    public static void prepareRoot(PoseStack poseStack, HumanoidArm arm, float equipProgress, float swingProgress) {
        PoseStack rootPose = new PoseStack();
        rootPose.m_252931_(poseStack.m_85850_().m_252922_());

        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        float sqrtSwing = Mth.m_14116_(swingProgress);
        rootPose.m_252880_(
                side * (-0.3f * Mth.m_14031_(sqrtSwing * 3.1415927f) + HAND_ROOT_HORIZONTAL_OFFSET),
                0.4f * Mth.m_14031_(sqrtSwing * 3.1415927f * 2.0f) - 0.6f - equipProgress * 0.6f,
                -0.4f * Mth.m_14031_(swingProgress * 3.1415927f) - HAND_ROOT_DEPTH_OFFSET
        );
        rootPose.m_252781_(Axis.f_252436_.m_252977_(side * 45.0f));
        rootPose.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14031_(sqrtSwing * 3.1415927f) * 70.0f));
        rootPose.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14031_(swingProgress * swingProgress * 3.1415927f) * -20.0f));

        // This fixed block runs after the swing-dependent one. Each rotation acts in the frame
        // left by the previous step, so reordering these lines changes the final root.
        rootPose.m_252880_(side * -1.0f, 3.6f, 3.5f);
        rootPose.m_252781_(Axis.f_252403_.m_252977_(side * 120.0f));
        rootPose.m_252781_(Axis.f_252529_.m_252977_(200.0f));
        rootPose.m_252781_(Axis.f_252436_.m_252977_(side * -135.0f));
        rootPose.m_252880_(side * 5.6f, 0.0f, 0.0f);

        // A copy is stored, so the rootPose matrix is not aliased.
        ARM_ROOTS.put(arm, new Matrix4f(rootPose.m_85850_().m_252922_()));
    }

    /**
     * For each arm, f_104203_ is zeroed while the base is computed, so that rotation is left out
     * of the stored base. The finally block restores it even if GripTransforms throws.
     */
    public static void prepareModelBases(PlayerModel<?> model) {
        for (HumanoidArm arm : HumanoidArm.values()) {
            ModelPart limb = arm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
            float savedXRot = limb.f_104203_;
            limb.f_104203_ = 0.0f;

            try {
                ITEM_BASES.put(arm, GripTransforms.getModelMatrix(limb).mul(GripTransforms.getHeldOffset(arm)));
            } finally {
                limb.f_104203_ = savedXRot;
            }
        }
    }

    @Nullable
    public static AnimationClip getAnimationClip(HumanoidArm arm) {
        // Order of precedence: a preview filtered out for this arm yields null. A preview or a
        // playing attack yields the active layers' clip. Otherwise the arm's first-person binding
        // is used, falling back to the active layers' clip when there is none.
        if (PREVIEW.isActive() && !AnimatorScreen.shouldPreviewArm(getAnimationClip(), arm)) {
            return null;
        }
        if (PREVIEW.isActive() || ANIMATION_LAYERS.hasAttack()) {
            return getAnimationClip();
        }

        AnimationClip bound = AnimationBindings.getClip(arm, AnimationClip.AnimationPerspective.FIRST_PERSON);
        return bound == null ? getAnimationClip() : bound;
    }

    /**
     * The clip is resolved first, but false is returned whenever ViewRigRenderer is rendering.
     * With no clip, the result follows the playback layers. With a clip, it needs HAND rig space
     * and rig parts for this arm.
     */
    public static boolean isActive(HumanoidArm arm) {
        AnimationClip clip = getAnimationClip(arm);
        if (ViewRigRenderer.isRendering()) return false;

        return clip == null ? ANIMATION_LAYERS.isActive() :
                clip.getRigSpace() == AnimationClip.RigSpace.HAND && clip.hasRigParts(arm);
    }

    /**
     * Always returns the preview's base player, even when the playback layers are the active ones.
     */
    public static AnimationPlayer getAnimationPlayer() {
        return PREVIEW.getBasePlayer();
    }

    public static void preview(AnimationClip animationClip, float frame) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        PREVIEW.preview(animationClip, frame);
    }

    /**
     * Resets the preview and the matrix caches but leaves ANIMATION_LAYERS untouched;
     * clearPlayback is the counterpart for playback.
     */
    public static void clear() {
        PREVIEW.clear();
        EMITTER_ANCHORS.clear();
        ARM_ROOTS.clear();
        ITEM_BASES.clear();
    }

    public static void setBase(AnimationClip animationClip) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        ANIMATION_LAYERS.setBase(animationClip);
    }

    public static void setBreathing(AnimationClip animationClip) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        ANIMATION_LAYERS.setBreathing(animationClip);
    }

    public static void playAttack(AnimationClip animationClip) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        ANIMATION_LAYERS.playAttack(animationClip);
    }

    public static void clearPlayback() {
        ANIMATION_LAYERS.clear();
        EMITTER_ANCHORS.clear();
        ARM_ROOTS.clear();
        ITEM_BASES.clear();
    }

    /**
     * The breathing and bob flags are read and written on whichever layers are active, so a toggle
     * made during a preview changes only PREVIEW.
     */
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

    @Nullable
    public static AnimationClip getAnimationClip() {
        return getActiveLayers().getAnimationClip();
    }

    public static boolean isPreviewActive() {
        return PREVIEW.isActive();
    }

    /**
     * True if any source could animate either arm: the preview, the playback layers, or a
     * first-person binding on the left or right arm.
     */
    public static boolean isActive() {
        if (ViewRigRenderer.isRendering()) return false;

        return PREVIEW.isActive()
                || ANIMATION_LAYERS.isActive()
                || AnimationBindings.isActive(HumanoidArm.LEFT, AnimationClip.AnimationPerspective.FIRST_PERSON)
                || AnimationBindings.isActive(HumanoidArm.RIGHT, AnimationClip.AnimationPerspective.FIRST_PERSON);
    }

    /**
     * Only the active layers advance, so playback does not tick while a preview is shown.
     */
    public static void tick() {
        getActiveLayers().tick();
    }

    public static List<AnimationLayers.ParticleEmission> consumeParticleEmissions() {
        return getActiveLayers().consumeParticleEmissions();
    }

    public static boolean displaysItem(ItemStack item) {
        return getActiveLayers().displaysItem(item);
    }

    /**
     * Still records while ViewRigRenderer is rendering, because isActive reports false in that
     * case. The arm and item flag select one of four anchors.
     */
    public static void captureEmitterAnchor(PoseStack poseStack, HumanoidArm arm, boolean item) {
        if (!isActive() && !ViewRigRenderer.isRendering()) return;
        AnimationClip.EmitterAnchor anchor = arm == HumanoidArm.LEFT
                ? item ? AnimationClip.EmitterAnchor.LEFT_ITEM : AnimationClip.EmitterAnchor.LEFT_HAND
                : item ? AnimationClip.EmitterAnchor.RIGHT_ITEM : AnimationClip.EmitterAnchor.RIGHT_HAND;

        EMITTER_ANCHORS.put(anchor, new Matrix4f(poseStack.m_85850_().m_252922_()));
    }

    /**
     * The push/pop pair around the hand transform and the 0.625 offset returns the caller's stack
     * to its prior state, even if rendering the hand fails.
     */
    public static void captureHandAnchor(PoseStack poseStack, ModelPart hand, HumanoidArm arm) {
        if (!isActive() && !ViewRigRenderer.isRendering()) return;
        poseStack.m_85836_();
        try {
            hand.m_104299_(poseStack);
            poseStack.m_252880_(0.0f, 0.625f, 0.0f);
            captureEmitterAnchor(poseStack, arm, false);
        } finally {
            poseStack.m_85849_();
        }
    }

    public static void clearEmitterAnchors() {
        EMITTER_ANCHORS.clear();
        ARM_ROOTS.clear();
        ITEM_BASES.clear();
        ViewRigRenderer.clearEmitterRoots();
    }

    @Nullable
    public static Matrix4f getEmitterAnchor(AnimationClip.EmitterAnchor anchor) {
        // Returns null when the anchor was never captured. Otherwise it returns a copy, so callers
        // may modify it freely.
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        // Fall back to the hand anchor when the item slot is empty
        if (player != null
                && anchor == AnimationClip.EmitterAnchor.LEFT_ITEM
                && getItemInArm(player, HumanoidArm.LEFT).m_41619_()) {
            anchor = AnimationClip.EmitterAnchor.LEFT_HAND;
        } else if (player != null
                && anchor == AnimationClip.EmitterAnchor.RIGHT_ITEM
                && getItemInArm(player, HumanoidArm.RIGHT).m_41619_()) {
            anchor = AnimationClip.EmitterAnchor.RIGHT_HAND;
        }

        Matrix4f anchorMatrix = EMITTER_ANCHORS.get(anchor);
        return anchorMatrix == null ? null : new Matrix4f(anchorMatrix);
    }

    /**
     * No-op when the arm is not animated or there is no local player. Otherwise it samples
     * LEFT_ITEM or RIGHT_ITEM and applies that transform, drawing axes when debug is set.
     */
    public static void applyItem(PoseStack poseStack, MultiBufferSource bufferSource, HumanoidArm arm, boolean debug) {
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        if (!isActive(arm) || player == null) return;

        AnimationClip.AnimationPart part = arm == HumanoidArm.LEFT
                ? AnimationClip.AnimationPart.LEFT_ITEM :
                AnimationClip.AnimationPart.RIGHT_ITEM;

        GripTransforms.apply(poseStack, bufferSource, sample(player, part), debug);
    }

    public static void renderHeldItem(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, HumanoidArm arm) {
        if (!isActive(arm)) return;

        ItemStack itemStack = getItemInArm(player, arm);
        AnimationClip animationClip = getAnimationClip(arm);
        // A clip-less arm uses default GripSettings, so showItem and mode come from their
        // defaults.
        GripSettings grip = animationClip == null ? new GripSettings() : animationClip.getGrip(arm);
        if (itemStack.m_41619_() || !grip.showItem || (animationClip != null && !animationClip.displaysItem(itemStack))) return;

        boolean leftHanded = arm == HumanoidArm.LEFT;
        poseStack.m_85836_();
        try {
            // In any grip mode other than ITEM_FOLLOWS_ARM, the item starts from the stored arm
            // root instead of the current pose. The normal matrix is rebuilt as the inverse
            // transpose because the pose matrix was replaced directly. If no root was stored, the
            // current pose is kept.
            boolean detachedItem = grip.mode != GripSettings.Mode.ITEM_FOLLOWS_ARM;
            if (detachedItem && ARM_ROOTS.containsKey(arm)) {
                poseStack.m_85850_().m_252922_().set(ARM_ROOTS.get(arm));
                poseStack.m_85850_().m_252943_().set(poseStack.m_85850_().m_252922_()).invert().transpose();
            }

            model.m_6002_(arm, poseStack);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
            // Moves to the hand; x is +1/16 for the right arm and -1/16 for the left.
            poseStack.m_252880_((leftHanded ? -1.0f : 1.0f) / 16.0f, 0.125f, -0.625f);

            // When the item follows the arm, the sampled grip-part transform is multiplied in
            // inverted to cancel it, and the normal matrix is refreshed for the same reason as
            // above.
            if (!detachedItem) {
                poseStack.m_252931_(GripTransforms
                        .createTransformMatrix(sample(player, GripTransforms.getGripPart(arm))).invert());
                poseStack.m_85850_().m_252943_().set(poseStack.m_85850_().m_252922_()).invert().transpose();
            }
            // Order matters: the item transform is applied first, the item anchor is then captured
            // at that final pose, and the item is rendered last.
            applyItem(poseStack, bufferSource, arm, shouldRenderItemAxis(arm));
            captureEmitterAnchor(poseStack, arm, true);
            Minecraft.m_91087_().m_91290_().m_234586_().m_269530_(player, itemStack, grip.resolveDisplay(arm), leftHanded, poseStack, bufferSource, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * @return whether the arm was posed from the animation instead of the vanilla arm rotation.
     */
    public static boolean applyArm(PoseStack poseStack, MultiBufferSource bufferSource, ModelPart part, AnimationClip.AnimationPart animationPart, boolean debug) {
        // Two guards run: the global isActive, then the per-arm check. The arm root is recorded
        // from the incoming pose, overwriting any value from prepareRoot.
        if (!isActive()) return false;
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return false;

        HumanoidArm arm = animationPart == AnimationClip.AnimationPart.LEFT_ARM ?
                HumanoidArm.LEFT :
                HumanoidArm.RIGHT;
        if (!isActive(arm)) return false;
        ARM_ROOTS.put(arm, new Matrix4f(poseStack.m_85850_().m_252922_()));

        AnimationClip clip = getAnimationClip(arm);
        GripSettings grip = clip == null ? new GripSettings() : clip.getGrip(arm);
        // f_233556_ is set from the grip's arm visibility together with the player's m_20145_
        // result.
        part.f_233556_ = !grip.isArmVisible() || player.m_20145_();
        // Unlike prepareModelBases, this keeps the limb's current f_104203_ in the base.
        ITEM_BASES.put(arm, GripTransforms.getModelMatrix(part).mul(GripTransforms.getHeldOffset(arm)));
        if (grip.mode == GripSettings.Mode.ARM_FOLLOWS_ITEM) {
            HumanoidArm driver = grip.resolveDriver(arm);
            // If the driver arm has no root or base recorded yet this frame, the arm's own values
            // just stored are used instead.
            Matrix4f driverRoot = ARM_ROOTS.getOrDefault(driver, ARM_ROOTS.get(arm));
            // Chain: driver root, then driver item base, then the driver's item transform, then
            // this arm's grip transform. It is shifted by -0.625 in y and multiplied by the
            // inverse of this part's model matrix. The part's own model transform then lands the
            // arm on the grip point.
            Matrix4f driverArm = new Matrix4f(driverRoot)
                    .mul(ITEM_BASES.getOrDefault(driver, ITEM_BASES.get(arm)))
                    .mul(GripTransforms.createTransformMatrix(sample(player, GripTransforms.getItemPart(driver))))
                    .mul(GripTransforms.createTransformMatrix(sample(player, GripTransforms.getGripPart(arm))))
                    .translate(0.0f, -0.625f, 0.0f)
                    .mul(GripTransforms.getModelMatrix(part).invert());
            poseStack.m_85850_().m_252922_().set(driverArm);
            poseStack.m_85850_().m_252943_().set(driverArm).invert().transpose();
            return true;
        }

        // Part offsets are divided by 16, for example f_104200_ of -5 gives x = -0.3125.
        // Translating there and back makes the sampled transform pivot around the part's origin.
        AnimationClip.PartTransform transform = sample(player, animationPart);
        float x = part.f_104200_ / 16.0f;
        float y = part.f_104201_ / 16.0f;
        float z = part.f_104202_ / 16.0f;

        poseStack.m_252880_(x, y, z);
        GripTransforms.apply(poseStack, bufferSource, transform, debug);
        poseStack.m_252880_(-x, -y, -z);
        if (debug) {
            AnimationPreviewRenderer.renderModelBounds(poseStack, bufferSource, part);
        }

        return true;
    }

    @Nullable
    public static AnimationClip.PartTransform sampleEmitter(AnimationClip.ParticleEmitter emitterChannel) {
        // A preview is sampled exclusively. Otherwise playback is tried first, then the
        // first-person bindings.
        if (PREVIEW.isActive()) return PREVIEW.sampleEmitter(emitterChannel);

        AnimationClip.PartTransform sampled = ANIMATION_LAYERS.sampleEmitter(emitterChannel);
        return sampled != null ? sampled :
                AnimationBindings.sampleEmitter(emitterChannel, AnimationClip.AnimationPerspective.FIRST_PERSON);
    }

    @Nullable
    public static AnimationClip.PartTransform sampleTrack(AnimationClip.AnimationPart animationPart) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // During a preview or attack, a track is returned only when the clip has the part enabled
        // at the current frame and, in preview, the screen selects it. Otherwise only the bindings
        // are consulted, without layers or bob.
        if (PREVIEW.isActive() || ANIMATION_LAYERS.hasAttack()) {
            AnimationClip clip = getAnimationClip();
            float frame = getActiveLayers().getCurrentFrame();
            if (PREVIEW.isActive() && !AnimatorScreen.shouldPreviewPart(clip, animationPart)) return null;

            return clip != null && clip.hasPart(animationPart) && clip.isPartEnabled(animationPart, frame) ? sample(player, animationPart) : null;
        }

        return AnimationBindings.sample(animationPart, AnimationClip.AnimationPerspective.FIRST_PERSON);
    }

    public static AnimationClip.PartTransform sample(AbstractClientPlayer player, AnimationClip.AnimationPart animationPart) {
        // Bindings win unless a preview or attack is running; a null binding falls through to the
        // active layers.
        AnimationClip.PartTransform bound = PREVIEW.isActive() || ANIMATION_LAYERS.hasAttack()
                ? null :
                AnimationBindings.sample(animationPart, AnimationClip.AnimationPerspective.FIRST_PERSON);
        if (bound != null) return bound;

        AnimationClip.PartTransform transform = getActiveLayers().sample(animationPart);

        if (PREVIEW.isActive()) {
            // Any part whose name does not start with "LEFT_" is treated as right-side when
            // building the driver context.
            HumanoidArm arm = animationPart.name().startsWith("LEFT_") ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            AnimationBindings.getDriver(getAnimationClip()).apply(AnimationBindings.getContext(arm), AnimationClip.AnimationPerspective.FIRST_PERSON, animationPart, transform);
        }

        // The bob is added whenever the active layers enable it, on top of either layer source.
        if (isMovingBobEnabled()) {
            transform.add(sampleMovementBob(player, animationPart));
        }

        return transform;
    }

    /**
     * Three keyframes, at 0, 20 and 40, cover both arms. Only the middle one has non-zero values,
     * so each loop rises and returns to rest with sine easing on both sides of each segment. Roll
     * has opposite signs on the two arms so they mirror each other.
     */
    public static AnimationClip createDefaultBreathingAnimation() {
        AnimationClip animationClip = new AnimationClip("turtlecore:default_breathing", AnimationClip.AnimationPerspective.FIRST_PERSON, 40, 20.0f);
        animationClip.setLooping(true);
        AnimationClip.AnimationKeyframe start = animationClip.createKeyframe(0, AnimationClip.AnimationPart.LEFT_ARM, AnimationClip.AnimationPart.RIGHT_ARM);
        var inhale = animationClip.createKeyframe(20, AnimationClip.AnimationPart.LEFT_ARM, AnimationClip.AnimationPart.RIGHT_ARM);
        var exhale = animationClip.createKeyframe(40, AnimationClip.AnimationPart.LEFT_ARM, AnimationClip.AnimationPart.RIGHT_ARM);

        start.setEasingOut(AnimationClip.AnimationEasing.SINE);
        inhale.setEasingIn(AnimationClip.AnimationEasing.SINE);
        inhale.setEasingOut(AnimationClip.AnimationEasing.SINE);
        exhale.setEasingIn(AnimationClip.AnimationEasing.SINE);

        inhale.getTransform(AnimationClip.AnimationPart.LEFT_ARM).set(AnimationClip.TransformChannel.TRANSLATION_Y, 0.015f);
        inhale.getTransform(AnimationClip.AnimationPart.RIGHT_ARM).set(AnimationClip.TransformChannel.TRANSLATION_Y, 0.015f);
        inhale.getTransform(AnimationClip.AnimationPart.LEFT_ARM).set(AnimationClip.TransformChannel.PITCH, 1.5f);
        inhale.getTransform(AnimationClip.AnimationPart.RIGHT_ARM).set(AnimationClip.TransformChannel.PITCH, 1.5f);
        inhale.getTransform(AnimationClip.AnimationPart.LEFT_ARM).set(AnimationClip.TransformChannel.ROLL, -0.4f);
        inhale.getTransform(AnimationClip.AnimationPart.RIGHT_ARM).set(AnimationClip.TransformChannel.ROLL, 0.4f);
        return animationClip;
    }

    private static AnimationLayers getActiveLayers() {
        // The preview overrides playback whenever it is active.
        return PREVIEW.isActive() ? PREVIEW : ANIMATION_LAYERS;
    }

    private static ItemStack getItemInArm(AbstractClientPlayer player, HumanoidArm arm) {
        // Main-hand item when the player's m_5737_ matches the arm, off-hand item otherwise.
        return player.m_5737_() == arm ? player.m_21205_() : player.m_21206_();
    }

    private static boolean shouldRenderItemAxis(HumanoidArm arm) {
        AnimationClip.AnimationPart part = arm == HumanoidArm.LEFT
                ? AnimationClip.AnimationPart.LEFT_ITEM :
                AnimationClip.AnimationPart.RIGHT_ITEM;
        // Axes are drawn only while an AnimatorScreen is open in first-person perspective with
        // this arm's item part selected.
        return Minecraft.m_91087_().f_91080_ instanceof AnimatorScreen animatorScreen &&
                animatorScreen.getPerspective() == AnimationClip.AnimationPerspective.FIRST_PERSON &&
                animatorScreen.isPartSelected(part);
    }

    private static AnimationClip.PartTransform sampleMovementBob(AbstractClientPlayer player, AnimationClip.AnimationPart part) {
        AnimationClip.PartTransform transform = new AnimationClip.PartTransform();
        // Non-arm parts get an empty transform.
        if (part != AnimationClip.AnimationPart.LEFT_ARM && part != AnimationClip.AnimationPart.RIGHT_ARM) return transform;

        float partialTick = Minecraft.m_91087_().m_91296_();
        // The swing is clamped to 0..1. At 0.001 or below, the empty transform is returned, so a
        // standing player gets no bob.
        float swing = Mth.m_14036_(player.f_267362_.m_267711_(partialTick), 0.0f, 1.0f);
        if (swing <= 0.001f) return transform;

        float rawSway = player.f_267362_.m_267590_(partialTick) * 0.45f;
        float sway = Mth.m_14031_(rawSway);
        float forward = Mth.m_14089_(rawSway);
        float bounce = 0.5f - 0.5f * Mth.m_14089_(rawSway * 2.0f);
        // side mirrors x translation and roll between arms. Every amplitude scales with swing, for
        // example swing 0.5 halves the 0.012 x factor to 0.006.
        float side = part == AnimationClip.AnimationPart.RIGHT_ARM ? 1.0f : -1.0f;

        transform.set(AnimationClip.TransformChannel.TRANSLATION_X, side * sway * 0.012f * swing);
        transform.set(AnimationClip.TransformChannel.TRANSLATION_Y, -bounce * 0.012f * swing);
        transform.set(AnimationClip.TransformChannel.TRANSLATION_Z, forward * 0.008f * swing);
        transform.set(AnimationClip.TransformChannel.PITCH, forward * 0.6f * swing);
        transform.set(AnimationClip.TransformChannel.ROLL, side * sway * 0.75f * swing);
        return transform;
    }

}
