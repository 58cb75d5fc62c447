/*
 * Emits the quads for one fragment piece. Each pixel of the piece becomes a small box of the given
 * depth. The front and back faces are always written. A side face is written only where the
 * neighbouring pixel is not part of the same piece. Texture coordinates map each pixel to its own
 * texel of the full texture, so separately drawn pieces still show the right part of the image. A
 * set of packed coordinates is built first so the neighbour checks are lookups.
 */
package net.albevia.turtlecore.client.renderer.sprite;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.albevia.turtlecore.util.sprite.SpriteFragmenter;

/**
 * Raw vanilla-format quads for fragmenter output.
 */
public final class SpriteFragmentRenderer {

    /**
     * Pixel x maps to (x - centerX) * pixelSize, and y is flipped so texture rows that grow
     * downward end up growing upward. Example: pixelSize 0.5, centerX 8, centerY 8 and pixel (3,2)
     * give x0 -2.5, x1 -2.0, y1 3.0 and y0 2.5. A piece with no pixels writes nothing.
     */
    public static void drawPiece(PoseStack.Pose pose,
                                 VertexConsumer vertexConsumer,
                                 SpriteFragmenter.Layout layout,
                                 SpriteFragmenter.Piece piece,
                                 int color,
                                 float depth,
                                 float pixelSize,
                                 float centerX,
                                 float centerY,
                                 int lightCoords) {
        // Faces sit at +halfDepth and -halfDepth, so the slab is centered on z = 0.
        float halfDepth = depth * 0.5f;
        // Holds only this piece's pixels. A side next to a pixel of another piece still counts as
        // exposed, so each piece is closed when drawn on its own.
        Set<Long> occupied = new HashSet<>();
        for (SpriteFragmenter.Pixel pixel : piece.pixels()) {
            occupied.add(coordinate(pixel.x(), pixel.y()));
        }
        for (SpriteFragmenter.Pixel pixel : piece.pixels()) {
            float x0 = (pixel.x() - centerX) * pixelSize;
            float x1 = x0 + pixelSize;
            float y1 = (centerY - pixel.y()) * pixelSize;
            float y0 = y1 - pixelSize;
            // UVs cover exactly this pixel's texel in the whole texture. For textureWidth 16 and x
            // 3, u runs from 0.1875 to 0.25.
            float u0 = (float) pixel.x() / layout.textureWidth();
            float u1 = (float) (pixel.x() + 1) / layout.textureWidth();
            float v0 = (float) pixel.y() / layout.textureHeight();
            float v1 = (float) (pixel.y() + 1) / layout.textureHeight();
            // Side faces hold one coordinate at the texel's centre, so the whole side takes this
            // texel's colour rather than its border with the next texel.
            float centerU = (u0 + u1) * 0.5f;
            float centerV = (v0 + v1) * 0.5f;
            // Neighbours at x - 1 or y - 1 can be -1. coordinate packs negative values without
            // collisions, so edge pixels simply read as exposed.
            boolean exposedLeft = !occupied.contains(coordinate(pixel.x() - 1, pixel.y()));
            boolean exposedRight = !occupied.contains(coordinate(pixel.x() + 1, pixel.y()));
            boolean exposedTop = !occupied.contains(coordinate(pixel.x(), pixel.y() - 1));
            boolean exposedBottom = !occupied.contains(coordinate(pixel.x(), pixel.y() + 1));

            // The front face faces +Z. v1 pairs with y0 because v grows downward while y grows
            // upward.
            vertex(pose, vertexConsumer, x0, y0, halfDepth, u0, v1, color, lightCoords, 0f, 0f, 1f);
            vertex(pose, vertexConsumer, x1, y0, halfDepth, u1, v1, color, lightCoords, 0f, 0f, 1f);
            vertex(pose, vertexConsumer, x1, y1, halfDepth, u1, v0, color, lightCoords, 0f, 0f, 1f);
            vertex(pose, vertexConsumer, x0, y1, halfDepth, u0, v0, color, lightCoords, 0f, 0f, 1f);

            // The back face repeats the front corners in reverse winding with normal -Z, so it
            // faces the other way.
            vertex(pose, vertexConsumer, x0, y1, -halfDepth, u0, v0, color, lightCoords, 0f, 0f, -1f);
            vertex(pose, vertexConsumer, x1, y1, -halfDepth, u1, v0, color, lightCoords, 0f, 0f, -1f);
            vertex(pose, vertexConsumer, x1, y0, -halfDepth, u1, v1, color, lightCoords, 0f, 0f, -1f);
            vertex(pose, vertexConsumer, x0, y0, -halfDepth, u0, v1, color, lightCoords, 0f, 0f, -1f);

            // The left side is drawn at x0. The top test checks row y - 1, which lies at the
            // higher y1 edge because of the flip.
            if (exposedLeft) {
                vertex(pose, vertexConsumer, x0, y0, -halfDepth, centerU, v1, color, lightCoords, -1f, 0f, 0f);
                vertex(pose, vertexConsumer, x0, y0, halfDepth, centerU, v1, color, lightCoords, -1f, 0f, 0f);
                vertex(pose, vertexConsumer, x0, y1, halfDepth, centerU, v0, color, lightCoords, -1f, 0f, 0f);
                vertex(pose, vertexConsumer, x0, y1, -halfDepth, centerU, v0, color, lightCoords, -1f, 0f, 0f);
            }
            if (exposedRight) {
                vertex(pose, vertexConsumer, x1, y1, -halfDepth, centerU, v0, color, lightCoords, 1f, 0f, 0f);
                vertex(pose, vertexConsumer, x1, y1, halfDepth, centerU, v0, color, lightCoords, 1f, 0f, 0f);
                vertex(pose, vertexConsumer, x1, y0, halfDepth, centerU, v1, color, lightCoords, 1f, 0f, 0f);
                vertex(pose, vertexConsumer, x1, y0, -halfDepth, centerU, v1, color, lightCoords, 1f, 0f, 0f);
            }
            if (exposedTop) {
                vertex(pose, vertexConsumer, x0, y1, -halfDepth, u0, centerV, color, lightCoords, 0f, 1f, 0f);
                vertex(pose, vertexConsumer, x0, y1, halfDepth, u0, centerV, color, lightCoords, 0f, 1f, 0f);
                vertex(pose, vertexConsumer, x1, y1, halfDepth, u1, centerV, color, lightCoords, 0f, 1f, 0f);
                vertex(pose, vertexConsumer, x1, y1, -halfDepth, u1, centerV, color, lightCoords, 0f, 1f, 0f);
            }
            if (exposedBottom) {
                vertex(pose, vertexConsumer, x1, y0, -halfDepth, u1, centerV, color, lightCoords, 0f, -1f, 0f);
                vertex(pose, vertexConsumer, x1, y0, halfDepth, u1, centerV, color, lightCoords, 0f, -1f, 0f);
                vertex(pose, vertexConsumer, x0, y0, halfDepth, u0, centerV, color, lightCoords, 0f, -1f, 0f);
                vertex(pose, vertexConsumer, x0, y0, -halfDepth, u0, centerV, color, lightCoords, 0f, -1f, 0f);
            }
        }
    }

    /**
     * Packs x into the high 32 bits and y into the low 32. Masking y stops a negative y from
     * sign-extending over x. Without the mask, (0,-1) and (-1,-1) would both pack to -1.
     */
    private static long coordinate(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    /**
     * Writes and ends one vertex in a single chain. The colour's top byte is read with an unsigned
     * shift, so 0xFF stays 255 instead of becoming -1.
     */
    private static void vertex(PoseStack.Pose pose,
                               VertexConsumer vertexConsumer,
                               float x,
                               float y,
                               float z,
                               float u,
                               float v,
                               int color,
                               int lightCoords,
                               float normalX,
                               float normalY,
                               float normalZ) {
        vertexConsumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(lightCoords)
                .m_252939_(pose.m_252943_(), normalX, normalY, normalZ)
                .m_5752_();
    }
}
