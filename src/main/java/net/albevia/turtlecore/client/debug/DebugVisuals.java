/*
 * Registers client-side debug visuals for the core debug items: a solid and a transitioning glint,
 * a tint, five luminous outline variants, and a looping held-item animation bound to the debug
 * animation item. The transitioning glint and the transition outline take their progress from
 * sampleOscillatingProgress, a smooth 0 to 1 to 0 wave over wall-clock milliseconds.
 * createDebugAnimation builds one clip per perspective and registers it through AnimationProcessor
 * before the binding that uses both is registered.
 */
package net.albevia.turtlecore.client.debug;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.renderer.ColoredGlintRenderer;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.data.animation.AnimationBinding;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.data.animation.GripSettings;
import net.albevia.turtlecore.item.CoreItems;

public final class DebugVisuals {
    public static void register() {
        ColoredGlintRenderer.register(CoreItems.DEBUG_COLORED_GLINT.get(), 0x20D8FF);
        // Progress is sampled per call with a 4000 ms period, so the glint swings between the two
        // colors and back every 4 seconds.
        ColoredGlintRenderer.registerTransitioning(CoreItems.DEBUG_TRANSITION_GLINT.get(), 0xFF7B24, 0x387CFF,
                stack -> sampleOscillatingProgress(4_000L));
        TintRenderer.registerItem(CoreItems.DEBUG_ENERGY_PROJECTION.get(),
                (stack, context) -> new TintRenderer.Style(0x43E8FF, 1.0F, 0.43200004F));
        // Every outline predicate returns true for any context, so only the item match limits
        // where the outline applies, and renderInInventory(true) adds inventory rendering.
        LuminousRenderer.registerItemOutline(CoreItems.DEBUG_OUTLINE.get(), context -> true,
                (stack, context) -> LuminousRenderer.glow(0x55E8FF, 1.0F, 0.88F)
                        .mask(new ResourceLocation("minecraft", "item/diamond"))
                        .renderInInventory(true));
        LuminousRenderer.registerItemOutline(CoreItems.DEBUG_OUTLINE_THROUGH.get(), context -> true,
                (stack, context) -> LuminousRenderer.vibrantGlow(0xFFB536, 1.04F)
                        .mask(new ResourceLocation("minecraft", "item/ender_eye"))
                        .renderInInventory(true)
                        .visibleThroughObjects(true));
        // Three glows are layered under one mask, each with its own color and two float
        // parameters.
        LuminousRenderer.registerItemOutline(CoreItems.DEBUG_OUTLINE_LAYERS.get(), context -> true,
                (stack, context) -> LuminousRenderer.multiGlow(
                                LuminousRenderer.glow(0xFFE869, 0.28F, 0.88F),
                                LuminousRenderer.glow(0xFF9B42, 0.65F, 0.64F),
                                LuminousRenderer.glow(0xFF4268, 1.0F, 0.56F))
                        .mask(new ResourceLocation("minecraft", "item/nether_star"))
                        .renderInInventory(true));
        // The glow is limited to the region built by Region.xy from the four values passed.
        LuminousRenderer.registerItemOutline(CoreItems.DEBUG_OUTLINE_REGION.get(), context -> true,
                (stack, context) -> LuminousRenderer.vibrantGlow(0x76FF77, 0.96F)
                        .mask(new ResourceLocation("minecraft", "item/golden_sword"))
                        .renderInInventory(true)
                        .region(LuminousRenderer.Region.xy(0.0F, 0.0F, 1.0F, 0.5F)));
        // The transition progress is sampled each time the style lambda runs, with a 5000 ms
        // period, moving the mask from the diamond texture to the emerald and back.
        LuminousRenderer.registerItemOutline(CoreItems.DEBUG_OUTLINE_TRANSITION.get(), context -> true,
                (stack, context) -> LuminousRenderer.vibrantGlow(0xE46CFF, 1.04F)
                        .mask(new ResourceLocation("minecraft", "item/emerald"))
                        .renderInInventory(true)
                        .transitionFrom(new ResourceLocation("minecraft", "item/diamond"),
                                (float) sampleOscillatingProgress(5_000L)));
        ResourceLocation itemId = new ResourceLocation("turtlecore", "debug_item_animation");
        AnimationClip firstPerson = createDebugAnimation(AnimationClip.AnimationPerspective.FIRST_PERSON);
        AnimationClip thirdPerson = createDebugAnimation(AnimationClip.AnimationPerspective.THIRD_PERSON);
        // The matcher compares each context stack against itemId's string form; the same binding
        // holds the first- and third-person clips and applies to EITHER hand.
        AnimationBindings.register(new AnimationBindings.Binding("turtlecore:debug_item",
                -100,
                AnimationBinding.Hands.EITHER,
                context -> AnimationBindings.matches(itemId.toString(), context.stack()),
                firstPerson,
                thirdPerson,
                null));
    }

    private static AnimationClip createDebugAnimation(AnimationClip.AnimationPerspective perspective) {
        // Frames 0 and 40 keep the transforms createKeyframe gives them, so both ends of the
        // looping clip match and only frame 20 is offset.
        AnimationClip clip = new AnimationClip("turtlecore:debug_item_held", perspective, 40, 20.0F);
        clip.setLooping(true);
        for (HumanoidArm arm : HumanoidArm.values()) {
            // ITEM_ONLY for both arms means neither ARM_FOLLOWS_ITEM nor ITEM_FOLLOWS_ARM handling
            // in the view renderer applies to this clip.
            clip.getGrip(arm).mode = GripSettings.Mode.ITEM_ONLY;
        }
        for (int frame : new int[] {0, 20, 40}) {
            AnimationClip.AnimationKeyframe keyframe = clip.createKeyframe(frame,
                    AnimationClip.AnimationPart.LEFT_DISPLAY, AnimationClip.AnimationPart.RIGHT_DISPLAY);
            // Easing is set on every keyframe, frame 0 included.
            keyframe.setEasingIn(AnimationClip.AnimationEasing.IN_OUT_SINE);
            if (frame == 20) {
                for (AnimationClip.AnimationPart part : new AnimationClip.AnimationPart[] {
                        AnimationClip.AnimationPart.LEFT_DISPLAY, AnimationClip.AnimationPart.RIGHT_DISPLAY}) {
                    AnimationClip.PartTransform transform = keyframe.getTransform(part);
                    // The sign mirrors yaw and roll between displays: left gets -18 yaw and -8
                    // roll, right +18 and +8; translation, pitch and the uniform 1.12 scale are
                    // shared.
                    float sign = part == AnimationClip.AnimationPart.LEFT_DISPLAY ? -1.0F : 1.0F;
                    transform.set(AnimationClip.TransformChannel.TRANSLATION_Y, 0.06F);
                    transform.set(AnimationClip.TransformChannel.PITCH, -12.0F);
                    transform.set(AnimationClip.TransformChannel.YAW, sign * 18.0F);
                    transform.set(AnimationClip.TransformChannel.ROLL, sign * 8.0F);
                    transform.set(AnimationClip.TransformChannel.SCALE_X, 1.12F);
                    transform.set(AnimationClip.TransformChannel.SCALE_Y, 1.12F);
                    transform.set(AnimationClip.TransformChannel.SCALE_Z, 1.12F);
                }
            }
        }
        // The clip returned by registerDefault is the one the binding receives.
        return AnimationProcessor.registerDefault(clip);
    }

    /**
     * Computes 0.5 − 0.5·cos(2π·t/period) from the current milliseconds modulo the period; with
     * 4000 ms, t = 0 gives 0, t = 1000 gives 0.5 and t = 2000 gives 1.
     */
    private static double sampleOscillatingProgress(long periodMillis) {
        double cycle = (double) (Util.m_137550_() % periodMillis);
        double progress = cycle / periodMillis;
        return 0.5D - Math.cos(progress * Math.PI * 2.0D) * 0.5D;
    }
}
