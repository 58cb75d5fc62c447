/*
 * Draws the first-person arms and held item in place of the event's default hand drawing, for
 * clips whose rig space is VIEW. render builds a matrix for each arm and item as the view root
 * times a driver-built part matrix. It then moves the item onto the arm, or the arm onto the item,
 * according to each arm's grip mode. Next it draws the visible arms and the animated arm's item,
 * and stores an emitter root for that arm in a static map. getEmitterRoot reads that map and
 * clearEmitterRoots empties it. A static rendering flag is set for the duration of the call, and
 * every model field it changes is restored in a finally block.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.RenderHandEvent;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.GripSettings;

import org.joml.Matrix4f;

public final class ViewRigRenderer {
    /**
     * True only inside render's try block; render saves the prior value and restores it, rather
     * than resetting to false, so a nested call leaves the outer value intact.
     */
    private static boolean rendering;
    /**
     * Latest emitter root per arm, written at the end of each render call that gets past the early
     * returns; an entry stays until clearEmitterRoots or the next render for that arm.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> EMITTER_ROOTS = new EnumMap<>(HumanoidArm.class);

    /**
     * Returns a copy so callers can mutate the result without changing the stored root; an arm
     * with no entry yields a fresh identity matrix.
     */
    public static Matrix4f getEmitterRoot(HumanoidArm arm) {
        Matrix4f root = EMITTER_ROOTS.get(arm);
        return root == null ? new Matrix4f() : new Matrix4f(root);
    }

    public static void clearEmitterRoots() {
        EMITTER_ROOTS.clear();
    }

    public static boolean isRendering() {
        return rendering;
    }

    /**
     * Handles one hand per event and returns without touching the event when there is no player,
     * the camera animator is active, or the arm's clip is not VIEW space.
     */
    public static void render(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || CameraAnimator.isActive()) {
            return;
        }

        // Converts the event's hand to a physical arm: MAIN_HAND takes player.m_5737_() as is, any
        // other hand takes m_20828_() of it, because clips and grips are looked up by arm.
        HumanoidArm animatedArm = event.getHand() == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        AnimationClip clip = FirstPersonAnimator.getAnimationClip(animatedArm);
        if (clip == null || clip.getRigSpace() != AnimationClip.RigSpace.VIEW) {
            return;
        }

        AnimationBindings.Context ctx = AnimationBindings.getContext(animatedArm);
        // Leave the hand to vanilla while it is using its item
        if (clip.getGrip(animatedArm).vanillaUse && player.m_6117_() && player.m_7655_() == event.getHand()) {
            return;
        }

        // Cancelled from here on, so the event draws nothing unless this method draws it; for a
        // two-handed clip the other hand's event is cancelled and returns, because the pass for
        // ctx.hand() draws both arms.
        event.setCanceled(true);
        if (clip.isTwoHanded() && ctx.hand() != event.getHand()) {
            return;
        }

        AnimationBindings.Driver driver = AnimationBindings.getDriver(clip);
        PlayerRenderer renderer = (PlayerRenderer) minecraft.m_91290_().m_114382_(player);
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        PoseStack stack = event.getPoseStack();
        // Copy of the stack's current pose taken before this method changes it; every arm and item
        // matrix below is viewRoot multiplied by a driver matrix.
        Matrix4f viewRoot = new Matrix4f(stack.m_85850_().m_252922_());
        EnumMap<HumanoidArm, Matrix4f> renderArmMatrices = new EnumMap<>(HumanoidArm.class);
        EnumMap<HumanoidArm, Matrix4f> renderItemMatrices = new EnumMap<>(HumanoidArm.class);
        EnumMap<HumanoidArm, Matrix4f> authoredItemMatrices = new EnumMap<>(HumanoidArm.class);
        EnumMap<HumanoidArm, Matrix4f> modelArmMatrices = new EnumMap<>(HumanoidArm.class);
        // The snapshot and the three saved fields are restored in the outer finally, so the shared
        // PlayerModel leaves this method as it entered even if drawing throws.
        ModelPoseSnapshot modelPose = ModelPoseSnapshot.capture(model);
        float previousAttackTime = model.f_102608_;
        boolean previousCrouching = model.f_102817_;
        float previousSwimAmount = model.f_102818_;
        boolean previousRendering = rendering;
        rendering = true;
        try {
            // These fields are zeroed so setupHand poses the arms without the attack, crouch and
            // swim values the model held before.
            model.f_102608_ = 0.0F;
            model.f_102817_ = false;
            model.f_102818_ = 0.0F;

            FirstPersonAnimator.setupHand(model, player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            // Clears this rotation field on both arm parts after setupHand, so the
            // modelArmMatrices captured below do not include it.
            model.f_102812_.f_104203_ = 0.0F;
            model.f_102811_.f_104203_ = 0.0F;

            // First pass fills the matrices for both arms, whatever the event's hand, because
            // ARM_FOLLOWS_ITEM in the second pass can read another arm's item matrix through
            // resolveDriver.
            for (HumanoidArm targetArm : HumanoidArm.values()) {
                GripSettings grip = clip.getGrip(targetArm);
                // The event's swing and equip progress reach the driver only when the grip opts
                // in; otherwise 0 is passed.
                float swingProgress = grip.vanillaSwing ? event.getSwingProgress() : 0.0F;
                float equippedProgress = grip.vanillaEquip ? event.getEquipProgress() : 0.0F;
                ModelPart modelArm = targetArm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
                modelArmMatrices.put(targetArm, GripTransforms.getModelMatrix(modelArm));
                renderArmMatrices.put(targetArm, new Matrix4f(viewRoot).mul(driver.createMatrix(
                        ctx,
                        GripTransforms.getArmPart(targetArm),
                        FirstPersonAnimator.sample(player, GripTransforms.getArmPart(targetArm)),
                        swingProgress,
                        equippedProgress
                )));
                renderItemMatrices.put(targetArm, new Matrix4f(viewRoot).mul(driver.createMatrix(
                        ctx,
                        GripTransforms.getItemPart(targetArm),
                        FirstPersonAnimator.sample(player, GripTransforms.getItemPart(targetArm)),
                        swingProgress,
                        equippedProgress
                )));
                // Item matrix before any ITEM_FOLLOWS_ARM adjustment; the emitter root at the end
                // is built from the difference between this and the final item matrix.
                authoredItemMatrices.put(targetArm, new Matrix4f(renderItemMatrices.get(targetArm)));

                if (grip.mode != GripSettings.Mode.ITEM_FOLLOWS_ARM) {
                    continue;
                }

                // The reference transform is copied so driver.apply does not change the clip's
                // stored value; the resulting authored arm matrix lets followViewArm carry the
                // item from the authored arm pose to the sampled one.
                AnimationClip.PartTransform neutralArm = clip.getReferenceTransform(GripTransforms.getArmPart(targetArm)).copy();
                driver.apply(ctx, AnimationClip.AnimationPerspective.FIRST_PERSON, GripTransforms.getArmPart(targetArm), neutralArm);
                Matrix4f targetAuthoredArm = new Matrix4f(viewRoot).mul(driver.createMatrix(
                        ctx,
                        GripTransforms.getArmPart(targetArm),
                        neutralArm,
                        swingProgress,
                        equippedProgress
                ));
                renderItemMatrices.put(targetArm, GripTransforms.followViewArm(
                        renderArmMatrices.get(targetArm),
                        targetAuthoredArm,
                        renderItemMatrices.get(targetArm),
                        FirstPersonAnimator.sample(player, GripTransforms.getGripPart(targetArm))
                ));
            }

            // Second pass draws arms: only the animated arm for a one-handed clip, both arms for a
            // two-handed clip.
            for (HumanoidArm targetArm : HumanoidArm.values()) {
                if (!clip.isTwoHanded() && targetArm != animatedArm) {
                    continue;
                }

                GripSettings grip = clip.getGrip(targetArm);
                Matrix4f resolvedArmMatrix = renderArmMatrices.get(targetArm);
                if (grip.mode == GripSettings.Mode.ARM_FOLLOWS_ITEM) {
                    // Place the arm at the grip point of the driving item, undoing the model's own arm transform
                    resolvedArmMatrix = new Matrix4f(renderItemMatrices.get(grip.resolveDriver(targetArm)))
                            .mul(GripTransforms.createTransformMatrix(FirstPersonAnimator.sample(player, GripTransforms.getGripPart(targetArm))))
                            .translate(0.0F, -0.625F, 0.0F)
                            .mul(new Matrix4f(modelArmMatrices.get(targetArm)).invert());
                }

                // An arm is skipped when its grip hides it, when player.m_20145_() is true, or
                // when the driver hides the arm part; in that case the ARM_FOLLOWS_ITEM matrix
                // above is computed but not used.
                if (!grip.isArmVisible() || player.m_20145_() || !driver.isVisible(ctx, GripTransforms.getArmPart(targetArm))) {
                    continue;
                }

                stack.m_85836_();
                try {
                    // The pose is overwritten rather than multiplied, since resolvedArmMatrix
                    // already contains viewRoot.
                    setPoseMatrix(stack, resolvedArmMatrix);
                    if (targetArm == HumanoidArm.LEFT) {
                        renderer.m_117813_(stack, event.getMultiBufferSource(), event.getPackedLight(), player);
                    } else {
                        renderer.m_117770_(stack, event.getMultiBufferSource(), event.getPackedLight(), player);
                    }
                    // Captured while the arm's pose is still on the stack, before the finally pops
                    // it.
                    FirstPersonAnimator.captureHandAnchor(stack, targetArm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_, targetArm);
                } finally {
                    stack.m_85849_();
                }
            }

            // Only the animated arm's item is drawn, even for two-handed clips, and only when
            // showItem is set, the clip accepts the stack and the driver shows the item part.
            GripSettings grip = clip.getGrip(animatedArm);
            if (grip.showItem
                    && clip.displaysItem(event.getItemStack())
                    && driver.isVisible(ctx, GripTransforms.getItemPart(animatedArm))) {
                stack.m_85836_();
                try {
                    setPoseMatrix(stack, renderItemMatrices.get(animatedArm));
                    // The emitter anchor is taken from the item pose before the item draw call.
                    FirstPersonAnimator.captureEmitterAnchor(stack, animatedArm, true);
                    minecraft.m_91290_().m_234586_().m_269530_(
                            player,
                            event.getItemStack(),
                            grip.resolveDisplay(animatedArm),
                            animatedArm == HumanoidArm.LEFT,
                            stack,
                            event.getMultiBufferSource(),
                            event.getPackedLight()
                    );
                } finally {
                    stack.m_85849_();
                }
            }

            // Emitter root: the view root moved by the offset between the rendered and the authored item matrix
            stack.m_85836_();
            try {
                // The offset is rendered × inverse(authored), and the root is offset × viewRoot;
                // with no ITEM_FOLLOWS_ARM adjustment the two item matrices are equal, so the
                // offset is identity and the root equals viewRoot.
                Matrix4f authoredToRenderItem = new Matrix4f(authoredItemMatrices.get(animatedArm)).invert();
                Matrix4f localToViewItem = new Matrix4f(renderItemMatrices.get(animatedArm)).mul(authoredToRenderItem);
                setPoseMatrix(stack, localToViewItem.mul(viewRoot));
                // Copied so later writes to the stack entry do not reach EMITTER_ROOTS.
                EMITTER_ROOTS.put(animatedArm, new Matrix4f(stack.m_85850_().m_252922_()));
            } finally {
                stack.m_85849_();
            }
        } finally {
            rendering = previousRendering;
            modelPose.apply();
            model.f_102608_ = previousAttackTime;
            model.f_102817_ = previousCrouching;
            model.f_102818_ = previousSwimAmount;
        }
    }

    /**
     * Replaces both matrices of the top stack entry: the first becomes the pose itself, the second
     * the inverse-transpose of its upper 3×3, the usual matrix for transforming normals.
     */
    private static void setPoseMatrix(PoseStack stack, Matrix4f matrix) {
        stack.m_85850_().m_252922_().set(matrix);
        stack.m_85850_().m_252943_().set(matrix).invert().transpose();
    }
}
