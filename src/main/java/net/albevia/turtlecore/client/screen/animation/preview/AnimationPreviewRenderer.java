/*
 * Draws wireframe helpers for the animation preview: a three-colour axis gizmo, an inflated box
 * around each cube of a model part, and an axis gizmo plus a spread box for each particle emitter
 * of the edited clip. Each public entry gets one vertex consumer from the buffer source and passes
 * it, with a pose, down to renderAxes and renderBox. Those two reduce everything to renderLine,
 * which emits two vertices per segment. Emitter drawing depends on the editor's perspective,
 * timeline frame and selection, and is placed relative to the camera.
 */
package net.albevia.turtlecore.client.screen.animation.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.particle.client.AnimationEmitterHandler;
import net.albevia.turtlecore.particle.client.ParticleViewState;

public final class AnimationPreviewRenderer {

    /**
     * Axis segments start slightly behind the origin so the three lines visibly cross; pivot axes
     * reach 0.22 and emitter axes 0.24 along each direction.
     */
    private static final float AXIS_START = -0.035F;
    private static final float PIVOT_AXIS_END = 0.22F;
    private static final float EMITTER_AXIS_END = 0.24F;
    /**
     * Added on each side of a model cube in model units before the sixteenth scale is applied, so
     * 0.30 becomes 0.01875 after scaling.
     */
    private static final float BOUNDS_EXPANSION = 0.30F;

    /**
     * Pairs of corner indices from renderBox that differ in exactly one bit, giving the twelve
     * edges; {0,4} runs along right and {0,1} along forward, for example.
     */
    private static final int[][] CUBE_EDGES = {
            {0, 1}, {0, 2}, {0, 4},
            {1, 3}, {1, 5},
            {2, 3}, {2, 6},
            {3, 7},
            {4, 5}, {4, 6},
            {5, 7},
            {6, 7}
    };

    /**
     * Draws unit axes at the origin of the current pose, so where they appear follows whatever
     * transform the pose holds.
     */
    public static void renderAxes(PoseStack poseStack, MultiBufferSource bufferSource) {
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110504_());
        renderAxes(consumer, poseStack.m_85850_(), Vec3.f_82478_, new Vec3(1.0D, 0.0D, 0.0D),
                new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), PIVOT_AXIS_END);
    }

    public static void renderModelBounds(PoseStack poseStack,
            MultiBufferSource bufferSource,
            ModelPart modelPart) {
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110504_());
        // The callback receives a pose and a cube on each call, so each box is drawn with that
        // pose rather than the outer one.
        modelPart.m_171309_(poseStack, (pose, modelPath, modelCubeIndex, modelCube) -> {
            // Cube bounds are in sixteenths: a cube from 0 to 16 becomes -0.30 to 16.30, then
            // -0.01875 to 1.01875 after scaling by 0.0625.
            Vec3 min = new Vec3(modelCube.f_104335_ - BOUNDS_EXPANSION,
                    modelCube.f_104336_ - BOUNDS_EXPANSION,
                    modelCube.f_104337_ - BOUNDS_EXPANSION)
                    .m_82490_(0.0625D);
            Vec3 max = new Vec3(modelCube.f_104338_ + BOUNDS_EXPANSION,
                    modelCube.f_104339_ + BOUNDS_EXPANSION,
                    modelCube.f_104340_ + BOUNDS_EXPANSION)
                    .m_82490_(0.0625D);
            // renderBox wants a centre and half extents, so the midpoint and half the size are
            // passed; model boxes always use the selected colour.
            renderBox(consumer, pose, min.m_82549_(max).m_82490_(0.5D), new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), max.m_82546_(min).m_82490_(0.5D),
                    true);
        });
    }

    public static void renderEmitters(PoseStack poseStack,
            MultiBufferSource bufferSource,
            Camera camera,
            AnimatorScreen editor) {
        if (!ParticleViewState.canDisplay(editor.getPerspective())) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Entity viewEntity = minecraft.f_91074_;
        AnimationClip clip = editor.getAnimationClip();
        // The emitter frame is computed from this entity, so without it, or without any emitters,
        // there is nothing to place.
        if (viewEntity == null || clip.getParticleEmitters().isEmpty()) {
            return;
        }

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110504_());
        for (AnimationClip.ParticleEmitter emitter : clip.getParticleEmitters()) {
            // Samples the emitter's transform at the editor's timeline frame, so the gizmo follows
            // that frame.
            AnimationClip.PartTransform transform = clip.sampleEmitter(emitter.getName(),
                    editor.getTimelineFrame());
            AnimationEmitterHandler.EmitterFrame frame = AnimationEmitterHandler.getEmitterFrame(
                    viewEntity, editor.getPerspective(), emitter, transform,
                    minecraft.m_91296_());
            // The frame origin minus camera.m_90583_() gives a position relative to that camera
            // vector, and this relative position is what gets written with the pose.
            Vec3 start = frame.origin().m_82546_(camera.m_90583_());
            // Axis directions are normalized so the gizmo keeps its fixed length, while the box
            // below uses the raw frame vectors and so scales with them.
            renderAxes(consumer, poseStack.m_85850_(), start, frame.right().m_82541_(),
                    frame.up().m_82541_(), frame.forward().m_82541_(), EMITTER_AXIS_END);
            // Spreads are floored at 0.005 so an emitter with zero spread still shows a small box
            // instead of collapsing to a point.
            Vec3 extent = new Vec3(Math.max(emitter.getSpreadX(), 0.005F),
                    Math.max(emitter.getSpreadY(), 0.005F),
                    Math.max(emitter.getSpreadZ(), 0.005F));
            renderBox(consumer, poseStack.m_85850_(), start, frame.right(), frame.up(), frame.forward(), extent,
                    editor.isEmitterSelected(emitter.getName()));
        }
    }

    private static void renderAxes(VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 origin,
            Vec3 right,
            Vec3 up,
            Vec3 forward,
            float positiveLength) {
        // Right is drawn red, up green and forward blue; each segment runs from AXIS_START to
        // positiveLength along its direction.
        renderLine(consumer, pose, origin.m_82549_(right.m_82490_(AXIS_START)),
                origin.m_82549_(right.m_82490_(positiveLength)), 255, 55, 55);
        renderLine(consumer, pose, origin.m_82549_(up.m_82490_(AXIS_START)),
                origin.m_82549_(up.m_82490_(positiveLength)), 55, 255, 55);
        renderLine(consumer, pose, origin.m_82549_(forward.m_82490_(AXIS_START)),
                origin.m_82549_(forward.m_82490_(positiveLength)), 55, 125, 255);
    }

    private static void renderBox(VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 origin,
            Vec3 right,
            Vec3 up,
            Vec3 forward,
            Vec3 halfExtents,
            boolean selected) {
        // Each corner is the origin plus or minus each half extent along its axis; index 7 has all
        // three bits set and is the right, top, front corner, while index 0 is the opposite one.
        Vec3[] corners = new Vec3[8];
        // Bit 4 picks the right side, bit 2 the top, bit 1 the front.
        for (int index = 0; index < corners.length; index++) {
            corners[index] = origin
                    .m_82549_(right.m_82490_((index & 4) == 0 ? -halfExtents.f_82479_ : halfExtents.f_82479_))
                    .m_82549_(up.m_82490_((index & 2) == 0 ? -halfExtents.f_82480_ : halfExtents.f_82480_))
                    .m_82549_(forward.m_82490_((index & 1) == 0 ? -halfExtents.f_82481_ : halfExtents.f_82481_));
        }

        for (int[] edge : CUBE_EDGES) {
            // Selected boxes use a warm yellow and the others a purple, both at full alpha.
            renderLine(consumer, pose, corners[edge[0]], corners[edge[1]], selected ? 255 : 155,
                    selected ? 215 : 105, selected ? 75 : 210);
        }
    }

    private static void renderLine(VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 start,
            Vec3 end,
            int red,
            int green,
            int blue) {
        // Both vertices carry the segment's unit direction as their normal, and each call emits
        // exactly one start vertex and one end vertex, so segments pair up in order.
        Vec3 normal = end.m_82546_(start).m_82541_();
        consumer.m_252986_(pose.m_252922_(), (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_)
                .m_6122_(red, green, blue, 255)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_)
                .m_6122_(red, green, blue, 255)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }
}
