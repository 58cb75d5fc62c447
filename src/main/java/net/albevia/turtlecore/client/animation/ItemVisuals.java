/*
 * Routes held-item rendering through animation data. When an item is drawn inside a withItemOwner
 * scope whose owner is a player, its transform comes from a PoseFrame ItemVisual instead of only
 * the camera transform. Two pieces of static state are shared: the renderingHands flag, which
 * withFirstPersonPass sets, and a stack of Scope records, which withItemOwner pushes with the
 * flag's value at push time. render reads the top scope and takes the visual from remote poses for
 * other players, from FirstPersonAnimator tracks in a first-person scope, or from
 * ThirdPersonAnimator otherwise.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.PoseFrame;

public final class ItemVisuals {
    /**
     * True only while a withFirstPersonPass call is running; withItemOwner copies it into each
     * Scope, so a scope keeps the mode it was opened in.
     */
    private static boolean renderingHands;
    /**
     * The innermost owner is on top; render and findItemVisual read only the top entry.
     */
    private static final Deque<Scope> SCOPES = new ArrayDeque<>();

    public static void withFirstPersonPass(Runnable render) {
        // Restoring the earlier value instead of false lets passes nest, and the finally block
        // restores it even if rendering throws.
        boolean previous = renderingHands;
        renderingHands = true;
        try {
            render.run();
        } finally {
            renderingHands = previous;
        }
    }

    /**
     * Together with getDisplayPart, maps an arm to the two keys that PoseFrame.parts uses for that
     * arm's item model and display transforms.
     */
    public static AnimationClip.AnimationPart getModelPart(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? AnimationClip.AnimationPart.LEFT_MODEL : AnimationClip.AnimationPart.RIGHT_MODEL;
    }

    public static AnimationClip.AnimationPart getDisplayPart(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? AnimationClip.AnimationPart.LEFT_DISPLAY : AnimationClip.AnimationPart.RIGHT_DISPLAY;
    }

    public static void capture(AbstractClientPlayer player, PoseFrame frame) {
        // Each arm takes the m_21205_ stack if it equals the player's m_5737_ arm, otherwise the
        // m_21206_ stack, so the mapping follows whichever arm m_5737_ reports.
        for (HumanoidArm arm : HumanoidArm.values()) {
            ItemStack stack = arm == player.m_5737_() ? player.m_21205_() : player.m_21206_();
            if (!stack.m_41619_()) {
                // Stores the item's registry key with the frame's model and display parts for that
                // arm; either part is null if the frame lacks it, and render later compares the
                // key with the stack being drawn.
                frame.items.put(arm, new PoseFrame.ItemVisual(ForgeRegistries.ITEMS.getKey(stack.m_41720_()), frame.parts.get(getModelPart(arm)),frame.parts.get(getDisplayPart(arm))));
            }
        }
    }

    public static void withItemOwner(LivingEntity livingEntity, Runnable render) {
        // Popping in finally keeps pushes and pops paired, so a throwing render cannot leave a
        // stale owner on top.
        SCOPES.push(new Scope(livingEntity, renderingHands));
        try {
            render.run();
        } finally {
            SCOPES.pop();
        }
    }

    /**
     * Discards every open scope and the flag at once, instead of the restores that
     * withFirstPersonPass and withItemOwner would otherwise perform.
     */
    public static void clear() {
        SCOPES.clear();
        renderingHands = false;
    }

    /**
     * Returns the model to draw after pushing transforms onto poseStack. Without a player-owned
     * scope or a matching visual, only the camera transform is applied. When the visual has a
     * model transform, the baked model's own transform is applied to a throwaway PoseStack, so its
     * returned model is kept and its matrix is dropped, and the visual's transform goes onto the
     * real stack instead.
     */
    public static BakedModel render(PoseStack poseStack, BakedModel model, ItemStack stack, ItemDisplayContext context, boolean leftHand) {
        if (SCOPES.isEmpty() || !(SCOPES.peek().owner instanceof AbstractClientPlayer player)) {
            return ForgeHooksClient.handleCameraTransforms(poseStack, model, context, leftHand);
        }

        HumanoidArm arm = leftHand ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        PoseFrame.ItemVisual visual = findItemVisual(player, stack, arm);
        // A visual whose stored key differs from the drawn stack, for example after the held item
        // changed, is ignored so one item's pose is not applied to another.
        if (visual == null || !visual.item().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))) {
            return ForgeHooksClient.handleCameraTransforms(poseStack, model, context, leftHand);
        }

        BakedModel renderModel = model;
        if (visual.model() != null) {
            renderModel = model.applyTransform(context, new PoseStack(), leftHand);
            applyModel(poseStack, visual.model());
        } else {
            renderModel = ForgeHooksClient.handleCameraTransforms(poseStack, model, context, leftHand);
        }

        // The display pose is applied after the model step in both branches, so it stacks on top
        // of whichever base transform was used.
        if (visual.pose() != null) {
            GripTransforms.apply(poseStack, visual.pose());
        }
        return renderModel;
    }

    /**
     * Reverses the units of getModelDefaults on a copy, leaving the caller's transform unchanged:
     * a stored TRANSLATION_X of 8 and PIVOT_X of 0.5 become 0.5 and 0 before GripTransforms.apply.
     */
    public static void applyModel(PoseStack poseStack, AnimationClip.PartTransform model) {
        AnimationClip.PartTransform converted = model.copy();
        for (AnimationClip.TransformChannel channel : new AnimationClip.TransformChannel[]{
                AnimationClip.TransformChannel.TRANSLATION_X,
                AnimationClip.TransformChannel.TRANSLATION_Y,
                AnimationClip.TransformChannel.TRANSLATION_Z
        }) {
            converted.set(channel, converted.get(channel) / 16.0f);
        }
        for (AnimationClip.TransformChannel channel : new AnimationClip.TransformChannel[]{
                AnimationClip.TransformChannel.PIVOT_X,
                AnimationClip.TransformChannel.PIVOT_Y,
                AnimationClip.TransformChannel.PIVOT_Z
        }) {
            converted.set(channel, converted.get(channel) - 0.5f);
        }
        GripTransforms.apply(poseStack, converted);
    }

    /**
     * Builds a starting PartTransform from the item model's own transform for the display context
     * that the clip would use.
     */
    public static AnimationClip.PartTransform getModelDefaults(ItemStack stack, AnimationClip clip, HumanoidArm arm) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91291_().m_174264_(stack, minecraft.f_91073_, minecraft.f_91074_, 0);
        // Clips with rig parts for this arm, or in VIEW rig space, use the grip's resolved display
        // context; other clips pick the first- or third-person hand context from their perspective
        // and the arm.
        ItemDisplayContext context = clip.hasRigParts(arm) || clip.getRigSpace() == AnimationClip.RigSpace.VIEW
                ? clip.getGrip(arm).resolveDisplay(arm)
                : clip.getPerspective() == AnimationClip.AnimationPerspective.FIRST_PERSON
                ? (arm == HumanoidArm.LEFT
                ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)
                : (arm == HumanoidArm.LEFT
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        ItemTransform transform = model.m_7442_().m_269404_(context);
        AnimationClip.PartTransform pose = new AnimationClip.PartTransform();
        // Mirrors the left arm: X translation, yaw and roll flip sign while the rest stay. For
        // example, an f_111756_ x of 0.0625 becomes TRANSLATION_X 1 for RIGHT and -1 for LEFT.
        float side = arm == HumanoidArm.LEFT ? -1.0f : 1.0f;
        pose.set(AnimationClip.TransformChannel.TRANSLATION_X, transform.f_111756_.x * 16.0f * side);
        pose.set(AnimationClip.TransformChannel.TRANSLATION_Y, transform.f_111756_.y * 16.0f);
        pose.set(AnimationClip.TransformChannel.TRANSLATION_Z, transform.f_111756_.z * 16.0f);
        pose.set(AnimationClip.TransformChannel.PITCH, transform.f_111755_.x);
        pose.set(AnimationClip.TransformChannel.YAW, transform.f_111755_.y * side);
        pose.set(AnimationClip.TransformChannel.ROLL, transform.f_111755_.z * side);
        pose.set(AnimationClip.TransformChannel.SCALE_X, transform.f_111757_.x);
        pose.set(AnimationClip.TransformChannel.SCALE_Y, transform.f_111757_.y);
        pose.set(AnimationClip.TransformChannel.SCALE_Z, transform.f_111757_.z);
        // A pivot of 0.5 on each axis is what applyModel turns into a zero offset.
        pose.set(AnimationClip.TransformChannel.PIVOT_X, 0.5f);
        pose.set(AnimationClip.TransformChannel.PIVOT_Y, 0.5f);
        pose.set(AnimationClip.TransformChannel.PIVOT_Z, 0.5f);
        return pose;
    }

    /**
     * firstPerson holds the renderingHands value from when the scope was opened.
     */
    private record Scope(LivingEntity owner, boolean firstPerson) {
    }

    @Nullable
    private static PoseFrame.ItemVisual findItemVisual(AbstractClientPlayer player, ItemStack stack, HumanoidArm arm) {
        // Players other than the client's f_91074_ player take their visual from received network
        // poses; null means no pose is fresh.
        if (player != Minecraft.m_91087_().f_91074_) {
            PoseFrame frame = RemoteAnimations.samplePose(player);
            return frame == null ? null : frame.items.get(arm);
        }

        // peek is non-null here because render calls this only after checking that SCOPES is not
        // empty. Without a clip for the arm there is no visual, and render falls back.
        if (SCOPES.peek().firstPerson()) {
            AnimationClip clip = FirstPersonAnimator.getAnimationClip(arm);
            return clip == null
                    ? null
                    : new PoseFrame.ItemVisual(
                    ForgeRegistries.ITEMS.getKey(stack.m_41720_()),
                    FirstPersonAnimator.sampleTrack(getModelPart(arm)),
                    FirstPersonAnimator.sampleTrack(getDisplayPart(arm))
            );
        }

        // Outside a first-person scope the local player uses whatever the third-person frame holds
        // for this arm, which may be nothing.
        return ThirdPersonAnimator.samplePose(player).items.get(arm);
    }
}
