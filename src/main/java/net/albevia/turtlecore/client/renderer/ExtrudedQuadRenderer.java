/*
 * Builds a flat textured quad from an image region and gives it depth by adding side walls along
 * the outline of its opaque pixels. Construction reads the texture once and walks each pixel of
 * the region. For every side of an opaque pixel that borders a transparent or out-of-region pixel,
 * it records an Edge, and it stores these edges with the region's texture bounds in an immutable
 * Mesh. render then emits a front face and a back face spanning the whole region. When thickness
 * is positive, it also emits one four-vertex wall per stored edge, all through the caller's
 * VertexConsumer.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.slf4j.Logger;

public final class ExtrudedQuadRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Caps a region at 65536 pixels, so 256 by 256 passes while 257 by 256 is rejected; both
     * createRegion and createMesh enforce it.
     */
    private static final int MAX_REGION_PIXELS = 65536;
    /**
     * createMesh fails as soon as the running edge count passes this value, so a returned mesh
     * holds at most 16384 edges.
     */
    private static final int MAX_EDGES = 16384;
    /**
     * Fallback used when the texture cannot be read or meshed; render recognises it by identity
     * and draws nothing.
     */
    private static final Mesh EMPTY_MESH = new Mesh(0.0F, 0.0F, 1.0F, 1.0F, List.of());

    private final Mesh mesh;

    /**
     * Meshes the whole texture; a read or mesh failure is logged and leaves this renderer drawing
     * nothing.
     */
    public ExtrudedQuadRenderer(ResourceManager resourceManager, ResourceLocation texture) {
        this.mesh = loadMesh(resourceManager, texture, null);
    }

    /**
     * Meshes only the given pixel rectangle; a negative origin, a non-positive size or an
     * oversized area throws IllegalArgumentException here, while a rectangle reaching past the
     * image is logged and yields the empty mesh.
     */
    public ExtrudedQuadRenderer(ResourceManager resourceManager, ResourceLocation texture,
                                int pixelX, int pixelY, int pixelWidth, int pixelHeight) {
        this.mesh = loadMesh(resourceManager, texture, createRegion(pixelX, pixelY, pixelWidth, pixelHeight));
    }

    private ExtrudedQuadRenderer(Mesh mesh) {
        this.mesh = mesh;
    }

    /**
     * Builds from an image the caller already holds and does not close; unlike the public
     * constructors it propagates IOException for an oversized or out-of-bounds region and for edge
     * overflow instead of falling back.
     */
    static ExtrudedQuadRenderer create(NativeImage image, int pixelX, int pixelY,
                                       int pixelWidth, int pixelHeight) throws IOException {
        return new ExtrudedQuadRenderer(createMesh(image, createRegion(pixelX, pixelY, pixelWidth, pixelHeight)));
    }

    /**
     * Number of wall quads render emits when thickness is positive; zero for the empty mesh.
     */
    int getEdgeCount() {
        return this.mesh.edges().size();
    }

    /**
     * Draws the quad centered on the pose origin in its XY plane, with width and height in pose
     * units and thickness split evenly on both sides of z = 0.
     */
    public void render(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                       float width, float height, float thickness, int packedLight, int colorArgb) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(thickness)
                || width <= 0.0F || height <= 0.0F || thickness < 0.0F) {
            throw new IllegalArgumentException("Extruded quad dimensions must be finite and positive; thickness may be zero");
        }
        // Skips drawing for the fallback mesh or when the component FastColor.ARGB32.m_13655_
        // takes from the color is zero.
        if (this.mesh == EMPTY_MESH || FastColor.ARGB32.m_13655_(colorArgb) == 0) {
            return;
        }

        float halfWidth = width * 0.5F;
        float halfHeight = height * 0.5F;
        float halfThickness = thickness * 0.5F;

        // Both faces are always drawn; with zero thickness they coincide at z = 0 facing opposite
        // ways, and no walls are needed.
        renderFace(pose, vertexConsumer, halfWidth, halfHeight, halfThickness, packedLight, colorArgb, false);
        renderFace(pose, vertexConsumer, halfWidth, halfHeight, -halfThickness, packedLight, colorArgb, true);
        if (thickness <= 0.0F) {
            return;
        }

        for (Edge edge : this.mesh.edges()) {
            renderEdge(pose, vertexConsumer, edge, width, height, halfThickness, packedLight, colorArgb);
        }
    }

    /**
     * Emits one quad over the full region; reversed places it on the back, flipping winding and
     * normal while keeping the same U at each x, so x = +halfWidth samples maxU on both faces and
     * the texture lines up through the thickness.
     */
    private void renderFace(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                            float halfWidth, float halfHeight, float z, int packedLight, int colorArgb, boolean reversed) {
        float left = reversed ? halfWidth : -halfWidth;
        float right = -left;
        float leftU = reversed ? this.mesh.maxU() : this.mesh.minU();
        float rightU = reversed ? this.mesh.minU() : this.mesh.maxU();
        float normalZ = reversed ? -1.0F : 1.0F;

        // V runs against Y: the bottom (-halfHeight) samples maxV and the top samples minV,
        // matching the Y flip renderEdge applies to edge rows.
        vertex(pose, vertexConsumer, left, -halfHeight, z,
                leftU, this.mesh.maxV(), packedLight, colorArgb, 0.0F, 0.0F, normalZ);
        vertex(pose, vertexConsumer, right, -halfHeight, z,
                rightU, this.mesh.maxV(), packedLight, colorArgb, 0.0F, 0.0F, normalZ);
        vertex(pose, vertexConsumer, right, halfHeight, z,
                rightU, this.mesh.minV(), packedLight, colorArgb, 0.0F, 0.0F, normalZ);
        vertex(pose, vertexConsumer, left, halfHeight, z,
                leftU, this.mesh.minV(), packedLight, colorArgb, 0.0F, 0.0F, normalZ);
    }

    private static void renderEdge(PoseStack.Pose pose, VertexConsumer vertexConsumer, Edge edge,
                                   float width, float height, float halfThickness,
                                   int packedLight, int colorArgb) {
        // Normalized edge coordinates map to centered pose space, e.g. x = 0 becomes -width/2 and
        // row coordinate y = 0 becomes +height/2.
        float startX = (edge.x0() - 0.5F) * width;
        float startY = (0.5F - edge.y0()) * height;
        float endX = (edge.x1() - 0.5F) * width;
        float endY = (0.5F - edge.y1()) * height;
        // Outward normal derived from the winding direction of the edge
        float normalX = Float.compare(edge.y1(), edge.y0());
        // Example: a left wall runs from (x, y+1) up to (x, y), so y1 < y0 gives normalX = -1 and
        // normalY = 0; a top wall runs left to right, giving normalY = +1, which points up after
        // the Y flip.
        float normalY = Float.compare(edge.x1(), edge.x0());

        vertex(pose, vertexConsumer, endX, endY, halfThickness,
                edge.u1(), edge.v1(), packedLight, colorArgb, normalX, normalY, 0.0F);
        vertex(pose, vertexConsumer, endX, endY, -halfThickness,
                edge.u1(), edge.v1(), packedLight, colorArgb, normalX, normalY, 0.0F);
        vertex(pose, vertexConsumer, startX, startY, -halfThickness,
                edge.u0(), edge.v0(), packedLight, colorArgb, normalX, normalY, 0.0F);
        vertex(pose, vertexConsumer, startX, startY, halfThickness,
                edge.u0(), edge.v0(), packedLight, colorArgb, normalX, normalY, 0.0F);
    }

    /**
     * Writes one vertex using the pose's position and normal matrices, the color split by the
     * FastColor.ARGB32 accessors and the fixed OverlayTexture.f_118083_ overlay.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                               float x, float y, float z, float u, float v,
                               int packedLight, int colorArgb, float normalX, float normalY, float normalZ) {
        vertexConsumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(FastColor.ARGB32.m_13665_(colorArgb), FastColor.ARGB32.m_13667_(colorArgb),
                        FastColor.ARGB32.m_13669_(colorArgb), FastColor.ARGB32.m_13655_(colorArgb))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * The stream and the decoded image are both closed by try-with-resources even when meshing
     * throws; a null region means the full image.
     */
    private static Mesh loadMesh(ResourceManager resourceManager, ResourceLocation texture, Region requestedRegion) {
        try (InputStream inputStream = resourceManager.m_215595_(texture);
             NativeImage image = NativeImage.m_85058_(inputStream)) {
            Region region = requestedRegion == null
                    ? new Region(0, 0, image.m_84982_(), image.m_85084_()) : requestedRegion;
            return createMesh(image, region);
        } catch (IOException exception) {
            LOGGER.error("Unable to build extruded quad for {}", texture, exception);
            // Any read, decode or region failure collapses to EMPTY_MESH, so only this renderer
            // stops drawing.
            return EMPTY_MESH;
        }
    }

    /**
     * The long product avoids int overflow; for example, 70000 * 70000 would wrap in int
     * arithmetic and could slip past the cap.
     */
    private static Region createRegion(int x, int y, int width, int height) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0
                || (long) width * height > MAX_REGION_PIXELS) {
            throw new IllegalArgumentException("Invalid extruded texture region");
        }
        return new Region(x, y, width, height);
    }

    private static Mesh createMesh(NativeImage image, Region region) throws IOException {
        // Re-checks size and bounds against the actual image, because full-image regions built in
        // loadMesh skip createRegion; long sums keep x + width from overflowing.
        if ((long) region.width() * region.height() > MAX_REGION_PIXELS
                || (long) region.x() + region.width() > image.m_84982_()
                || (long) region.y() + region.height() > image.m_85084_()) {
            throw new IOException("Extruded texture region is too large or outside the image");
        }

        // Scans row by row, and each opaque pixel contributes zero to four edges: fully surrounded
        // pixels add none and a lone opaque pixel adds four.
        List<Edge> edges = new ArrayList<>();
        for (int y = 0; y < region.height(); y++) {
            for (int x = 0; x < region.width(); x++) {
                if (!isOpaque(image, region, x, y)) {
                    continue;
                }
                addEdges(image, region, x, y, edges);
                if (edges.size() > MAX_EDGES) {
                    throw new IOException("Extruded texture has too many outline edges");
                }
            }
        }
        // Face UVs locate the region inside the whole image; for example, a 16-pixel region
        // starting at x = 16 in an image whose m_84982_ is 64 gives minU 0.25 and maxU 0.5.
        return new Mesh((float) region.x() / image.m_84982_(), (float) region.y() / image.m_85084_(),
                (float) (region.x() + region.width()) / image.m_84982_(),
                (float) (region.y() + region.height()) / image.m_85084_(), List.copyOf(edges));
    }

    /**
     * Positions are fractions of the region, while UVs are fractions of the whole image.
     */
    private static void addEdges(NativeImage image, Region region, int x, int y, List<Edge> edges) {
        float quadX0 = (float) x / region.width();
        float quadX1 = (float) (x + 1) / region.width();
        float quadY0 = (float) y / region.height();
        float quadY1 = (float) (y + 1) / region.height();
        float u0 = (float) (region.x() + x) / image.m_84982_();
        float u1 = (float) (region.x() + x + 1) / image.m_84982_();
        float v0 = (float) (region.y() + y) / image.m_85084_();
        float v1 = (float) (region.y() + y + 1) / image.m_85084_();
        // Walls sample along the pixel's center line: side walls use centerU across the pixel's V
        // span, and top and bottom walls use centerV across its U span, so samples stay within
        // this pixel.
        float centerU = (region.x() + x + 0.5F) / image.m_84982_();
        float centerV = (region.y() + y + 0.5F) / image.m_85084_();

        // Each edge is wound so the opaque pixel lies on the same side, which lets renderEdge
        // derive the outward normal from direction alone: left edges go up, right edges down, top
        // edges rightward and bottom edges leftward in image rows.
        if (!isOpaque(image, region, x - 1, y)) {
            edges.add(new Edge(quadX0, quadY1, quadX0, quadY0, centerU, v1, centerU, v0));
        }
        if (!isOpaque(image, region, x + 1, y)) {
            edges.add(new Edge(quadX1, quadY0, quadX1, quadY1, centerU, v0, centerU, v1));
        }
        if (!isOpaque(image, region, x, y - 1)) {
            edges.add(new Edge(quadX0, quadY0, quadX1, quadY0, u0, centerV, u1, centerV));
        }
        if (!isOpaque(image, region, x, y + 1)) {
            edges.add(new Edge(quadX1, quadY1, quadX0, quadY1, u1, centerV, u0, centerV));
        }
    }

    /**
     * Neighbours outside the region count as transparent, so the region's border always gets walls
     * even where the image continues beyond it.
     */
    private static boolean isOpaque(NativeImage image, Region region, int x, int y) {
        // Alpha is stored in the top byte of the pixel value
        return x >= 0 && y >= 0 && x < region.width() && y < region.height()
                && image.m_84985_(region.x() + x, region.y() + y) >>> 24 != 0;
    }

    /**
     * Pixel rectangle in image coordinates.
     */
    private record Region(int x, int y, int width, int height) {}

    /**
     * Face texture bounds plus outline walls; edges is an immutable copy.
     */
    private record Mesh(float minU, float minV, float maxU, float maxV, List<Edge> edges) {}

    /**
     * Wall segment with endpoints in region-normalized 0..1 coordinates and the UV sampled at each
     * end.
     */
    private record Edge(float x0, float y0, float x1, float y1,
                        float u0, float v0, float u1, float v1) {}
}
