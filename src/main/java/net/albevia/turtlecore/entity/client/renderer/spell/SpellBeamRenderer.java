/*
 * Draws a spell beam entity as a textured box stretched from its path's start to its end. The
 * render method reads the interpolated path and turns the pose so that local +Z points along the
 * beam. It copies the pose and normal matrices, then emits the box once through the spell-beam
 * render type and again through LuminousRenderer, whose callback re-emits it widened by each
 * pass's outline width. emit lays out the six faces, and quad writes each vertex with colour,
 * scrolling UVs and fixed lighting. Culling uses the path at partial tick 1.0, padded by radius
 * plus outline width.
 */
package net.albevia.turtlecore.entity.client.renderer.spell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.renderer.CoreRenderTypes;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.effect.style.LuminousStyle;
import net.albevia.turtlecore.entity.spell.SpellBeamEntity;
import net.albevia.turtlecore.spell.shapes.BeamSpell;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class SpellBeamRenderer extends EntityRenderer<SpellBeamEntity> {
    /**
     * Paths shorter than this are skipped entirely, so no geometry is built for a beam of
     * near-zero length.
     */
    private static final float MINIMUM_BEAM_LENGTH = 0.001F;
    /**
     * Extra thickness around the core box given to the outline style; it also pads the culling box
     * so the outline is not clipped early.
     */
    private static final float OUTLINE_WIDTH = 0.012F;

    public SpellBeamRenderer(EntityRendererProvider.Context rendererContext) {
        super(rendererContext);
    }

    @Override
    public ResourceLocation m_5478_(SpellBeamEntity beam) {
        return BeaconRenderer.f_112102_;
    }

    @Override
    public boolean m_5523_(SpellBeamEntity beam, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        BeamSpell.Path path = beam.getPath(1.0F);
        return path != null
                && frustum.m_113029_(new AABB(path.start(), path.end()).m_82400_(beam.getRadius() + OUTLINE_WIDTH));
    }

    @Override
    public void m_7392_(SpellBeamEntity beam,
                       float yawDegrees,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight) {
        BeamSpell.Path path = beam.getPath(partialTick);
        if (path == null || path.getLength() < MINIMUM_BEAM_LENGTH) {
            return;
        }

        // Geometry is placed relative to the entity's position for this partial tick, so the beam
        // start is expressed as an offset from it.
        Vec3 entityOrigin = beam.m_20318_(partialTick);
        Vec3 start = path.start().m_82546_(entityOrigin);
        Vec3 delta = path.end().m_82546_(path.start());
        float length = (float) delta.m_82553_();
        // Unit vector used only to aim the box; the box's extent along it comes from length.
        Vec3 direction = delta.m_82490_(1.0D / length);
        float radius = beam.getRadius();
        long gameTime = beam.m_9236_().m_46467_();

        // The finally block makes the matching stack call even if emitting throws, so the shared
        // PoseStack stays balanced for whatever renders next.
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(start.f_82479_, start.f_82480_, start.f_82481_);

            // Maps local +Z onto the beam direction, because emit builds the box from z = 0 to z =
            // length; the next call adds the beam's own animated angle from getRotationDegrees.
            Quaternionf rotation = new Quaternionf()
                    .rotationTo(0.0F, 0.0F, 1.0F,
                            (float) direction.f_82479_,
                            (float) direction.f_82480_,
                            (float) direction.f_82481_);
            poseStack.m_252781_(rotation);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(beam.getRotationDegrees(partialTick)));

            // The matrices are copied here so the outline callback, which LuminousRenderer may run
            // later, keeps the pose as it was set up above.
            Matrix4f poseMatrix = new Matrix4f(poseStack.m_85850_().m_252922_());
            Matrix3f normalMatrix = new Matrix3f(poseStack.m_85850_().m_252943_());
            // Texture scroll offset. For example, gameTime 1234 and partialTick 0.5 give -(234.5 *
            // 0.03) = -7.035; the modulo keeps the float small, and the offset jumps back by 30
            // each time gameTime passes a multiple of 1000.
            float scroll = -((gameTime % 1000L + partialTick) * 0.03F);

            VertexConsumer beamConsumer =
                    bufferSource.m_6299_(CoreRenderTypes.getSpellBeam());
            // Core beam at the plain radius.
            emit(beamConsumer, poseMatrix, normalMatrix,
                    radius, length, beam.getColorRgb(), scroll);

            LuminousStyle style = new LuminousStyle(
                    beam.getColorRgb(),
                    OUTLINE_WIDTH,
                    0,
                    0.0F,
                    false,
                    false,
                    1.0F,
                    1.0F,
                    0.0F,
                    0.0F);
            // Outline passes redraw the same box at radius plus each pass's outlineWidth, using
            // the same scroll so the texture lines up with the core.
            LuminousRenderer.render(
                    bufferSource,
                    beam,
                    m_5478_(beam),
                    partialTick,
                    poseMatrix,
                    length,
                    style,
                    (vertexConsumer, pass) -> emit(
                            vertexConsumer,
                            poseMatrix,
                            normalMatrix,
                            radius + pass.outlineWidth(),
                            length,
                            beam.getColorRgb(),
                            scroll));
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Builds an axis-aligned box in local space, 2 * radius wide and high, running from z = 0 to z
     * = length. It emits the -X and +X sides, the -Y and +Y sides, then the start and end caps,
     * each with its outward normal.
     */
    private static void emit(VertexConsumer vertexConsumer,
                             Matrix4f poseMatrix,
                             Matrix3f normalMatrix,
                             float radius,
                             float length,
                             int colorRgb,
                             float scroll) {
        quad(vertexConsumer, poseMatrix, normalMatrix, colorRgb, scroll, radius,
                -1.0F, 0.0F, 0.0F,
                -radius, -radius, 0.0F,
                -radius, -radius, length,
                -radius, radius, length,
                -radius, radius, 0.0F);
        quad(vertexConsumer, poseMatrix, normalMatrix, colorRgb, scroll, radius,
                1.0F, 0.0F, 0.0F,
                radius, -radius, length,
                radius, -radius, 0.0F,
                radius, radius, 0.0F,
                radius, radius, length);
        quad(vertexConsumer, poseMatrix, normalMatrix, colorRgb, scroll, radius,
                0.0F, -1.0F, 0.0F,
                -radius, -radius, 0.0F,
                radius, -radius, 0.0F,
                radius, -radius, length,
                -radius, -radius, length);
        quad(vertexConsumer, poseMatrix, normalMatrix, colorRgb, scroll, radius,
                0.0F, 1.0F, 0.0F,
                -radius, radius, length,
                radius, radius, length,
                radius, radius, 0.0F,
                -radius, radius, 0.0F);
        quad(vertexConsumer, poseMatrix, normalMatrix, colorRgb, scroll, radius,
                0.0F, 0.0F, -1.0F,
                radius, -radius, 0.0F,
                -radius, -radius, 0.0F,
                -radius, radius, 0.0F,
                radius, radius, 0.0F);
        quad(vertexConsumer, poseMatrix, normalMatrix, colorRgb, scroll, radius,
                0.0F, 0.0F, 1.0F,
                -radius, -radius, length,
                radius, -radius, length,
                radius, radius, length,
                -radius, radius, length);
    }

    /**
     * Writes each group of three floats in vertices as one vertex sharing the face normal given;
     * emit passes four groups per face. Colour is opaque and the overlay value is fixed.
     */
    private static void quad(VertexConsumer vertexConsumer,
                             Matrix4f poseMatrix,
                             Matrix3f normalMatrix,
                             int colorRgb,
                             float scroll,
                             float radius,
                             float normalX,
                             float normalY,
                             float normalZ,
                             float... vertices) {
        // Unpacks 0xRRGGBB into 0–255 channels.
        int red = colorRgb >> 16 & 255;
        int green = colorRgb >> 8 & 255;
        int blue = colorRgb & 255;
        for (int index = 0; index < vertices.length; index += 3) {
            float x = vertices[index];
            float y = vertices[index + 1];
            float z = vertices[index + 2];
            // u maps the face's cross-section coordinate from [-radius, radius] to [0, 1]: y on
            // the X-facing sides, x elsewhere. For example, with radius 0.25, y = -0.25 gives u =
            // 0 and y = 0.25 gives u = 1.
            float u = ((normalX != 0.0F ? y : x) + radius) / (2.0F * radius);
            // The end caps map y to [0, 1] like u. The four sides take v = 3 * z + scroll, so the
            // texture repeats three times per unit of length and slides as scroll changes; z = 2
            // gives v = 6 + scroll.
            float v = normalZ != 0.0F ? (y + radius) / (2.0F * radius) : z * 3.0F + scroll;
            // 15728880 is the packed full-bright light value
            vertexConsumer.m_252986_(poseMatrix, x, y, z)
                    .m_6122_(red, green, blue, 255)
                    .m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(normalMatrix, normalX, normalY, normalZ)
                    .m_5752_();
        }
    }
}
