/*
 * Emits vertices with a fixed overlay and light value into a VertexConsumer, either one at a time
 * with a +Z normal or as a four-vertex quad. addFullBrightQuad chooses the corner order and V
 * values. addQuadVertex places each corner in the XY plane at z = 0, or in the XZ plane at y = 0
 * when horizontal, with a normal that follows the winding.
 */
package net.albevia.turtlecore.client.renderer.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RenderVertices {
    // Vertex Helpers

    public static void addFullBrightVertex(VertexConsumer vertexConsumer, Matrix4f pose, Matrix3f normal,
                                            float x, float y, float z, float u, float v,
                                            int red, int green, int blue, int alpha) {
        // Only position, UV and colour come from the arguments; overlay, light and the +Z normal
        // vector are the same for every vertex.
        vertexConsumer
                .m_252986_(pose, x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // full-bright packed light
                .m_252939_(normal, 0.0f, 0.0f, 1.0f)
                .m_5752_();
    }

    public static void addFullBrightQuad(VertexConsumer vertexConsumer, Matrix4f pose, Matrix3f normal,
                                          float minX, float minY, float maxX, float maxY,
                                          float minV, float maxV, int red, int green, int blue,
                                          int alpha, boolean horizontal, boolean flip) {
        // flip swaps which Y edge is emitted first and swaps V along with it, so each Y keeps its
        // V but the corners run in reverse. With minY 0 and maxY 1, unflipped order is
        // (minX,0),(maxX,0),(maxX,1),(minX,1); flipped it is (minX,1),(maxX,1),(maxX,0),(minX,0),
        // the opposite winding. U is always 0 at minX and 1 at maxX.
        float bottom = flip ? maxY : minY;
        float top = flip ? minY : maxY;
        float firstV = flip ? maxV : minV;
        float secondV = flip ? minV : maxV;
        addQuadVertex(vertexConsumer, pose, normal, minX, bottom, 0.0f, firstV,
                red, green, blue, alpha, horizontal, flip);
        addQuadVertex(vertexConsumer, pose, normal, maxX, bottom, 1.0f, firstV,
                red, green, blue, alpha, horizontal, flip);
        addQuadVertex(vertexConsumer, pose, normal, maxX, top, 1.0f, secondV,
                red, green, blue, alpha, horizontal, flip);
        addQuadVertex(vertexConsumer, pose, normal, minX, top, 0.0f, secondV,
                red, green, blue, alpha, horizontal, flip);
    }

    private static void addQuadVertex(VertexConsumer vertexConsumer, Matrix4f pose, Matrix3f normal,
                                       float x, float y, float u, float v,
                                       int red, int green, int blue, int alpha, boolean horizontal, boolean flip) {
        // The sign follows flip to match the reversed winding: a horizontal quad gets normal -Y
        // (+Y when flipped), a vertical one +Z (-Z when flipped).
        float normalSign = flip ? -1.0f : 1.0f;
        // When horizontal, the y argument is written as z and y is fixed at 0.
        vertexConsumer
                .m_252986_(pose, x, horizontal ? 0.0f : y, horizontal ? y : 0.0f)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // full-bright packed light
                .m_252939_(normal, 0.0f, horizontal ? -normalSign : 0.0f, horizontal ? 0.0f : normalSign)
                .m_5752_();
    }
}
