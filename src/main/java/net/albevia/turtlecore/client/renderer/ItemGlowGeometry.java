/*
 * Builds and renders glow outlines for items. Model quads are decoded, measured for bounds and
 * texel size, and then either inflated outward from their center or, when a mask texture is given,
 * rebuilt as texel-aligned cuboids thickened per glow layer. renderItemOutline drives the
 * baked-model path: it optionally wraps the model in RegionModel to clip quads to a box, then
 * calls renderMask up to twice so a previous and a current mask can cross-fade by maskProgress.
 * renderCustomOutline instead captures a custom item renderer into RenderBatch buffers and passes
 * them to LuminousRenderer.submit. Five static caches hold derived quads, shapes, geometry and
 * pixel cubes across calls, and clear() empties all of them.
 */
package net.albevia.turtlecore.client.renderer;

import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;
import net.albevia.turtlecore.client.renderer.buffer.RenderBatch;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds only static helpers and nested types; all shared state lives in the static caches declared
 * below.
 */
final class ItemGlowGeometry {
    /**
     * Equals 1e-7. A sprite whose u or v extent is at or below this is skipped when measuring
     * texel size, so no scale is computed from a near-zero span.
     */
    private static final float UV_SPAN_EPSILON = (float) (1.0d / Math.pow(10.0d, 7.0d));
    /**
     * Equals 1e-5. It is the tolerance for merging grid cut lines, for matching them in
     * findCoordinateIndex, for counting a quad edge as real, and for inside tests while clipping.
     */
    private static final float COORDINATE_EPSILON = (float) (1.0d / Math.pow(10.0d, 5.0d));
    /**
     * Equals 1e-6. It is the smallest UV determinant accepted for a sprite-plane basis, and the
     * smallest X, Y or Z extent a texel cell must have to become a cuboid.
     */
    private static final float GEOMETRY_EPSILON = (float) (1.0d / Math.pow(1000.0d, 2.0d));
    /**
     * Equals 1e-12, a far smaller cutoff used only when createLuminousPixels solves a quad's UV
     * basis.
     */
    private static final float PROJECTION_DETERMINANT_EPSILON = (float) (1.0d / Math.pow(1000.0d, 4.0d));
    /**
     * These Guava caches are bounded by entry count, so an entry can be evicted and rebuilt later.
     * Their asMap views are used through computeIfAbsent, and the record keys compare by their
     * components.
     */
    private static final Map<TexelModel, TexelShape> TEXEL_SHAPES = CacheBuilder.newBuilder()
            .maximumSize(128L)
            .<TexelModel, TexelShape>build()
            .asMap();
    private static final Map<ExpandedQuad, BakedQuad> EXPANDED_QUADS = CacheBuilder.newBuilder()
            .maximumSize(2048L)
            .<ExpandedQuad, BakedQuad>build()
            .asMap();
    private static final Map<ClippedQuad, List<BakedQuad>> CLIPPED_QUADS = CacheBuilder.newBuilder()
            .maximumSize(1024L)
            .<ClippedQuad, List<BakedQuad>>build()
            .asMap();
    private static final Map<GeometryKey, TexelGeometry> TEXEL_GEOMETRY = CacheBuilder.newBuilder()
            .maximumSize(128L)
            .<GeometryKey, TexelGeometry>build()
            .asMap();
    /**
     * This cache has no size bound. An entry can disappear once its BakedQuad key is no longer
     * strongly reachable, and clear() also empties it.
     */
    private static final Map<BakedQuad, List<LuminousPixel>> LUMINOUS_PIXELS = new WeakHashMap<>();
    /**
     * Mask sprites are looked up in this atlas, and it is the fallback texture when a render
     * type's texture cannot be resolved in captureCustom.
     */
    private static final ResourceLocation ITEM_ATLAS = InventoryMenu.f_39692_;

    /**
     * Cached values hold sprites, quads and positions derived from models and textures. After
     * those change, these maps must be emptied or stale geometry would keep being reused.
     */
    static void clear() {
        EXPANDED_QUADS.clear();
        CLIPPED_QUADS.clear();
        TEXEL_SHAPES.clear();
        TEXEL_GEOMETRY.clear();
        LUMINOUS_PIXELS.clear();
    }

    /**
     * Treats the packed array as exactly four vertices of equal stride. Position comes from the
     * first three ints of each vertex and u, v from ints 4 and 5, each reinterpreted as float
     * bits.
     */
    static Quad decodeQuad(BakedQuad bakedQuad) {
        int[] packed = bakedQuad.m_111303_();
        // For example, a 32-int array gives a stride of 8, so vertex 2 starts at index 16, with u
        // at 20 and v at 21.
        int stride = packed.length / 4;
        Vector3f[] positions = new Vector3f[4];
        float[] u = new float[4];
        float[] v = new float[4];
        for (int index = 0; index < 4; index++) {
            int offset = index * stride;
            positions[index] = new Vector3f(
                    Float.intBitsToFloat(packed[offset]),
                    Float.intBitsToFloat(packed[offset + 1]),
                    Float.intBitsToFloat(packed[offset + 2])
            );
            u[index] = Float.intBitsToFloat(packed[offset + 4]);
            v[index] = Float.intBitsToFloat(packed[offset + 5]);
        }
        return new Quad(positions, u, v, bakedQuad.m_173410_(), bakedQuad.m_111306_());
    }

    /**
     * Each boundary is the sum of the thicknesses from that layer to the last, so layer 0 is the
     * outermost. For example, thicknesses [1, 2, 3] give [6, 5, 3], and an empty list gives an
     * empty array.
     */
    static float[] getOuterBoundaries(List<LuminousRenderer.GlowLayer> layers) {
        float[] boundaries = new float[layers.size()];
        float thickness = 0.0f;
        for (int index = layers.size() - 1; index >= 0; index--) {
            thickness += layers.get(index)
                    .thickness();
            boundaries[index] = thickness;
        }
        return boundaries;
    }

    /**
     * Estimates model units per texel from quad edges. Each edge's model length is divided by its
     * length in texels, the ratios are sorted, and the one at the first quarter is returned. Edges
     * shorter than 1e-5, or covering under half a texel, are ignored. For example, an edge of
     * length 1 covering 16 texels yields 0.0625.
     */
    static float getModelTexelSize(List<Quad> quads, LocalBounds bounds) {
        List<Float> candidates = new ArrayList<>();
        int maximumResolution = 1;
        for (Quad quad : quads) {
            TextureAtlasSprite sprite = quad.sprite();
            // The largest sprite dimension is recorded before the UV-span check, so even sprites
            // skipped below still feed the fallback.
            maximumResolution = Math.max(maximumResolution, Math.max(
                    sprite.m_245424_()
                            .m_246492_(),
                    sprite.m_245424_()
                            .m_245330_()
            ));
            // This is the sprite's extent in atlas UV. Dividing the sprite's pixel count by it
            // turns an atlas UV delta into a texel count.
            float uSpan = Math.abs(sprite.m_118410_() - sprite.m_118409_());
            float vSpan = Math.abs(sprite.m_118412_() - sprite.m_118411_());
            if (uSpan <= UV_SPAN_EPSILON || vSpan <= UV_SPAN_EPSILON) {
                continue;
            }
            float uScale = sprite.m_245424_()
                                   .m_246492_() / uSpan;
            float vScale = sprite.m_245424_()
                                   .m_245330_() / vSpan;
            for (int index = 0; index < 4; index++) {
                int nextIndex = (index + 1) % 4;
                Vector3f firstPosition = quad.position(index);
                Vector3f secondPosition = quad.position(nextIndex);
                float modelDistance = firstPosition.distance(secondPosition);
                float deltaU = (quad.u(nextIndex) - quad.u(index)) * uScale;
                float deltaV = (quad.v(nextIndex) - quad.v(index)) * vScale;
                float textureDistance = Mth.m_14116_(deltaU * deltaU + deltaV * deltaV);
                // The half-texel floor drops edges that run almost entirely across one texel,
                // where the ratio would be unreliable.
                if (modelDistance > COORDINATE_EPSILON && textureDistance >= 0.5f) {
                    candidates.add(modelDistance / textureDistance);
                }
            }
        }
        if (!candidates.isEmpty()) {
            candidates.sort(Float::compare);
            // With sorted candidates [0.05, 0.0625, 0.0625, 0.1], the index is 4 / 4 = 1, so
            // 0.0625 is picked. With a single candidate, index 0 picks it.
            return candidates.get(candidates.size() / 4);
        }
        // With no usable edge, the largest bounds extent is split by the largest sprite dimension.
        // For example, a model 1 unit wide with a 16×16 sprite gives 0.0625. maximumResolution
        // starts at 1, so an empty list never divides by zero.
        float maximumSpan = Math.max(bounds.maxX() - bounds.minX(), Math.max(
                bounds.maxY() - bounds.minY(),
                bounds.maxZ() - bounds.minZ()
        ));
        return maximumSpan / maximumResolution;
    }

    /**
     * Picks the south-facing quad with the largest normalized UV rectangle. It then solves a
     * linear map from sprite-local (u, v) in 0..1 to model position, so position(0.5, 0.5) lands
     * at the sprite's middle on that face. If there is no south quad, or every vertex triple has
     * collinear UVs, it falls back to a plane across the bounds' X and Y at mid Z, with v running
     * down from maxY.
     */
    static SpritePlane createSpritePlane(List<Quad> quads, LocalBounds bounds) {
        Quad selected = null;
        float selectedArea = 0.0f;
        for (Quad quad : quads) {
            if (quad.direction() != Direction.SOUTH) {
                continue;
            }
            TextureAtlasSprite sprite = quad.sprite();
            float minU = Float.POSITIVE_INFINITY;
            float minV = Float.POSITIVE_INFINITY;
            float maxU = Float.NEGATIVE_INFINITY;
            float maxV = Float.NEGATIVE_INFINITY;
            for (int index = 0; index < 4; index++) {
                float u = normalizeU(sprite, quad.u(index));
                float v = normalizeV(sprite, quad.v(index));
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
                maxU = Math.max(maxU, u);
                maxV = Math.max(maxV, v);
            }
            float area = (maxU - minU) * (maxV - minV);
            // The comparison is strict, so among quads of equal area the first one found is kept.
            if (area > selectedArea) {
                selected = quad;
                selectedArea = area;
            }
        }
        float z = (bounds.minZ() + bounds.maxZ()) * 0.5f;
        if (selected == null) {
            return new SpritePlane(
                    new Vector3f(bounds.minX(), bounds.maxY(), z),
                    new Vector3f(bounds.maxX() - bounds.minX(), 0.0f, 0.0f),
                    new Vector3f(0.0f, bounds.minY() - bounds.maxY(), 0.0f)
            );
        }
        TextureAtlasSprite sprite = selected.sprite();
        // Tries each run of three consecutive vertices until one has UV deltas that are not
        // collinear; the first usable triple defines the basis.
        for (int index = 0; index < 4; index++) {
            int secondIndex = (index + 1) % 4;
            int thirdIndex = (index + 2) % 4;
            float firstU = normalizeU(sprite, selected.u(index));
            float firstV = normalizeV(sprite, selected.v(index));
            float secondU = normalizeU(sprite, selected.u(secondIndex));
            float secondV = normalizeV(sprite, selected.v(secondIndex));
            float thirdU = normalizeU(sprite, selected.u(thirdIndex));
            float thirdV = normalizeV(sprite, selected.v(thirdIndex));
            float deltaU1 = secondU - firstU;
            float deltaV1 = secondV - firstV;
            float deltaU2 = thirdU - firstU;
            float deltaV2 = thirdV - firstV;
            // This inverts the 2×2 UV matrix: uAxis = (e1·dv2 − e2·dv1) / det and vAxis = (e2·du1
            // − e1·du2) / det, so moving one full u shifts position by uAxis.
            float determinant = deltaU1 * deltaV2 - deltaU2 * deltaV1;
            if (Math.abs(determinant) <= GEOMETRY_EPSILON) {
                continue;
            }
            Vector3f firstPosition = new Vector3f(selected.position(index));
            Vector3f firstDelta = new Vector3f(selected.position(secondIndex)).sub(firstPosition);
            Vector3f secondDelta = new Vector3f(selected.position(thirdIndex)).sub(firstPosition);
            // Worked example: UVs (0,0), (1,0), (1,1) at positions (0,1,z), (1,1,z), (1,0,z) give
            // det 1, uAxis (1,0,0) and vAxis (0,−1,0). That matches the orientation of the
            // fallback plane.
            Vector3f uAxis = new Vector3f(firstDelta).mul(deltaV2)
                                     .sub(new Vector3f(secondDelta).mul(deltaV1))
                                     .div(determinant);
            Vector3f vAxis = new Vector3f(secondDelta).mul(deltaU1)
                                     .sub(new Vector3f(firstDelta).mul(deltaU2))
                                     .div(determinant);
            // Steps back from the first vertex by its own u and v, so the origin is where
            // normalized (0, 0) lies, even if no vertex sits there.
            Vector3f origin = new Vector3f(firstPosition).sub(new Vector3f(uAxis).mul(firstU))
                    .sub(new Vector3f(vAxis).mul(firstV));
            return new SpritePlane(origin, uAxis, vAxis);
        }
        return new SpritePlane(
                new Vector3f(bounds.minX(), bounds.maxY(), z),
                new Vector3f(bounds.maxX() - bounds.minX(), 0.0f, 0.0f),
                new Vector3f(0.0f, bounds.minY() - bounds.maxY(), 0.0f)
        );
    }

    /**
     * Maps an atlas u into the sprite's own 0..1 range. For example, with the sprite spanning u
     * 0.25 to 0.5, u 0.375 becomes 0.5.
     */
    static float normalizeU(TextureAtlasSprite sprite, float u) {
        return (u - sprite.m_118409_()) / (sprite.m_118410_() - sprite.m_118409_());
    }

    /**
     * Same mapping for v: the value becomes its fraction of the distance across the sprite's v
     * range.
     */
    static float normalizeV(TextureAtlasSprite sprite, float v) {
        return (v - sprite.m_118411_()) / (sprite.m_118412_() - sprite.m_118411_());
    }

    /**
     * Cached per TexelModel, so the same sprite, plane, bounds and region reuse one scan of the
     * texture.
     */
    static TexelShape getTexelShape(TexelModel texelModel) {
        return TEXEL_SHAPES.computeIfAbsent(texelModel, ItemGlowGeometry::createTexelShape);
    }

    /**
     * Samples every texel center through the sprite plane. A texel is kept only if its center lies
     * inside the optional region and its highest alpha across all frames is above zero. texelZ is
     * the smaller of one texel's model-space width and height, and is later used to thicken
     * cuboids in depth.
     */
    static TexelShape createTexelShape(TexelModel texelModel) {
        TextureAtlasSprite sprite = texelModel.sprite();
        SpritePlane spritePlane = texelModel.spritePlane();
        SpriteContents contents = sprite.m_245424_();
        int width = contents.m_246492_();
        int height = contents.m_245330_();
        List<SourceTexel> texels = new ArrayList<>();
        int[] frames = contents.m_245638_()
                .toArray();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The texel center is half a texel into the cell. For example, on a 16-wide
                // sprite, x = 3 samples u = 3.5 / 16.
                Vector3f center = spritePlane.position((x + 0.5f) / width, (y + 0.5f) / height);
                if (texelModel.region() != null && !texelModel.region()
                        .contains(center.x(), center.y(), center.z())) {
                    continue;
                }
                float opacity = getTexelAlpha(sprite, frames, x, y);
                if (opacity > 0.0f) {
                    texels.add(new SourceTexel(x, y, opacity));
                }
            }
        }
        // For example, a u axis of length 1 over 16 texels gives 0.0625 model units per texel.
        float texelZ = Math.min(spritePlane.uAxis()
                                        .length() / width, spritePlane.vAxis()
                                                                   .length() / height);
        return new TexelShape(List.copyOf(texels), width, height, spritePlane, texelModel.modelBounds(), texelZ);
    }

    /**
     * Keyed by shape and exact thickness, so renderMask calls with the same shape and boundary
     * share one geometry, while each distinct boundary builds its own.
     */
    static TexelGeometry createTexelGeometry(TexelShape shape, float thickness) {
        return TEXEL_GEOMETRY.computeIfAbsent(new GeometryKey(shape, thickness), key -> buildTexelGeometry(
                key.shape(), key.thickness()));
    }

    /**
     * Collects the edges of each texel along one axis, grown by thickness on both sides, then
     * sorts them and merges values within 1e-5. The result is the cut lines of a grid in which
     * each grown texel covers a whole run of cells. For example, texels at x 2 and 3 with
     * thickness 0.5 give [1.5, 2.5, 3.5, 4.5].
     */
    static float[] createGeometryCoordinates(List<SourceTexel> texels, float thickness, boolean horizontal) {
        float[] coordinates = new float[texels.size() * 2];
        int coordinateIndex = 0;
        for (SourceTexel texel : texels) {
            float coordinate = horizontal ? texel.x() : texel.y();
            coordinates[coordinateIndex++] = coordinate - thickness;
            coordinates[coordinateIndex++] = coordinate + 1.0f + thickness;
        }
        Arrays.sort(coordinates);
        int uniqueCount = 0;
        // Compaction happens in place, which works because the write index never passes the read
        // index.
        for (float coordinate : coordinates) {
            if (uniqueCount == 0 || Math.abs(coordinate - coordinates[uniqueCount - 1]) > COORDINATE_EPSILON) {
                coordinates[uniqueCount++] = coordinate;
            }
        }
        return Arrays.copyOf(coordinates, uniqueCount);
    }

    /**
     * Returns the exact match, or the insertion point if that coordinate is within 1e-5, or
     * otherwise the largest coordinate below, clamped at 0. For example, in [1.5, 2.5, 3.5], the
     * value 2.499999 inserts at 1 and matches 2.5 within tolerance, so 1 is returned. This absorbs
     * float drift left by merging.
     */
    static int findCoordinateIndex(float[] coordinates, float coordinate) {
        int index = Arrays.binarySearch(coordinates, coordinate);
        if (index >= 0) {
            return index;
        }
        int insertion = -index - 1;
        if (insertion < coordinates.length && Math.abs(coordinates[insertion] - coordinate) <= COORDINATE_EPSILON) {
            return insertion;
        }
        return Math.max(0, insertion - 1);
    }

    /**
     * Takes the highest top byte over all listed frames, so a texel opaque in any animation frame
     * counts. The result lies in 0..1, and an empty frames array yields 0.
     */
    static float getTexelAlpha(TextureAtlasSprite sprite, int[] frames, int x, int y) {
        int opacity = 0;
        for (int frame : frames) {
            opacity = Math.max(opacity, sprite.getPixelRGBA(frame, x, y) >>> 24);
        }
        return opacity / 255.0f;
    }

    /**
     * For an empty list, the minimums stay at positive infinity and the maximums at negative
     * infinity. renderItemOutline returns before renderMask can pass it an empty list.
     */
    static LocalBounds getLocalBounds(List<Quad> quads) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Quad quad : quads) {
            for (int index = 0; index < 4; index++) {
                Vector3f position = quad.position(index);
                minX = Math.min(minX, position.x());
                minY = Math.min(minY, position.y());
                minZ = Math.min(minZ, position.z());
                maxX = Math.max(maxX, position.x());
                maxY = Math.max(maxY, position.y());
                maxZ = Math.max(maxZ, position.z());
            }
        }
        return new LocalBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The center is copied into the key, so later changes to the caller's vector cannot alter the
     * cached key. The new quad keeps every attribute of the source quad except the moved
     * positions.
     */
    static BakedQuad expandQuad(BakedQuad bakedQuad, Vector3f center, float width) {
        return EXPANDED_QUADS.computeIfAbsent(
                new ExpandedQuad(bakedQuad, new Vector3f(center), width),
                key -> new BakedQuad(
                        expandModelVertices(key.source()
                                                    .m_111303_(), key.center(), key.width()),
                        key.source()
                                .m_111305_(),
                        key.source()
                                .m_111306_(),
                        key.source()
                                .m_173410_(),
                        key.source()
                                .m_111307_(),
                        key.source()
                                .hasAmbientOcclusion()
                )
        );
    }

    static void putTexelCuboid(VertexConsumer vertexConsumer, PoseStack.Pose pose, TexelCuboid cuboid) {
        // The color is white with the cuboid's alpha in the top byte. For example, alpha 0.5
        // rounds to 128, giving 0x80ffffff.
        int color = Math.round(cuboid.alpha() * 255.0f) << 24 | 0xffffff;
        float minX = cuboid.minX();
        float minY = cuboid.minY();
        float minZ = cuboid.minZ();
        float maxX = cuboid.maxX();
        float maxY = cuboid.maxY();
        float maxZ = cuboid.maxZ();
        // The +Z front face and the −Z back face are always written. Each face lists its corners
        // counter-clockwise as seen from outside, followed by its unit normal.
        putGeometryFace(
                vertexConsumer,
                pose,
                minX,
                minY,
                maxZ,
                maxX,
                minY,
                maxZ,
                maxX,
                maxY,
                maxZ,
                minX,
                maxY,
                maxZ,
                0.0f,
                0.0f,
                1.0f,
                color
        );
        putGeometryFace(
                vertexConsumer,
                pose,
                maxX,
                minY,
                minZ,
                minX,
                minY,
                minZ,
                minX,
                maxY,
                minZ,
                maxX,
                maxY,
                minZ,
                0.0f,
                0.0f,
                -1.0f,
                color
        );
        // Side faces are emitted only where the neighbouring cell is empty, so filled cells lying
        // side by side share no inner walls.
        if (cuboid.minXFace()) {
            putGeometryFace(
                    vertexConsumer,
                    pose,
                    minX,
                    minY,
                    minZ,
                    minX,
                    minY,
                    maxZ,
                    minX,
                    maxY,
                    maxZ,
                    minX,
                    maxY,
                    minZ,
                    -1.0f,
                    0.0f,
                    0.0f,
                    color
            );
        }
        if (cuboid.maxXFace()) {
            putGeometryFace(
                    vertexConsumer,
                    pose,
                    maxX,
                    minY,
                    maxZ,
                    maxX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    1.0f,
                    0.0f,
                    0.0f,
                    color
            );
        }
        if (cuboid.minYFace()) {
            putGeometryFace(
                    vertexConsumer,
                    pose,
                    minX,
                    minY,
                    minZ,
                    maxX,
                    minY,
                    minZ,
                    maxX,
                    minY,
                    maxZ,
                    minX,
                    minY,
                    maxZ,
                    0.0f,
                    -1.0f,
                    0.0f,
                    color
            );
        }
        if (cuboid.maxYFace()) {
            putGeometryFace(
                    vertexConsumer,
                    pose,
                    minX,
                    maxY,
                    maxZ,
                    maxX,
                    maxY,
                    maxZ,
                    maxX,
                    maxY,
                    minZ,
                    minX,
                    maxY,
                    minZ,
                    0.0f,
                    1.0f,
                    0.0f,
                    color
            );
        }
    }

    /**
     * Only south-facing quads get pixel cubes. Each quad's cube list is built once and reused
     * until the weak cache drops it or clear() runs. The wrapper forwards every other vertex
     * attribute unchanged, and the cube is drawn with white color at full alpha.
     */
    static void renderLuminousQuad(BakedQuad bakedQuad, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
        if (bakedQuad.m_111306_() != Direction.SOUTH) {
            return;
        }
        for (LuminousPixel pixel : LUMINOUS_PIXELS.computeIfAbsent(bakedQuad, ItemGlowGeometry::createLuminousPixels)) {
            pixel.cube()
                    .m_171332_(pose, new VertexConsumerWrapper(vertexConsumer) {
                        @Override
                        public void m_5954_(
                                float x,
                                float y,
                                float z,
                                float red,
                                float green,
                                float blue,
                                float alpha,
                                float u,
                                float v,
                                int overlay,
                                int light,
                                float normalX,
                                float normalY,
                                float normalZ
                        ) {
                            // Every vertex of the pixel cube samples the texel's own UV
                            vertexConsumer.m_5954_(
                                    x,
                                    y,
                                    z,
                                    red,
                                    green,
                                    blue,
                                    alpha,
                                    pixel.u(),
                                    pixel.v(),
                                    overlay,
                                    light,
                                    normalX,
                                    normalY,
                                    normalZ
                            );
                        }
                    }, 0xf000f0, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * For items drawn by a custom renderer. The renderer runs once each for the plain body, whose
     * texture is resolved per render type, for the current mask, and for the previous mask if one
     * exists; a missing previous mask becomes an empty batch. If anything throws before submit
     * returns, the finally block closes every batch captured so far.
     */
    static void renderCustomOutline(
            ItemStack itemStack,
            ItemDisplayContext itemContext,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedOverlay,
            LuminousRenderer.Outline outline
    ) {
        BlockEntityWithoutLevelRenderer renderer =
                IClientItemExtensions.of(itemStack)
                        .getCustomRenderer();
        List<RenderBatch> captures = new ArrayList<>();
        boolean submitted = false;
        try {
            outline = outline.normalized();
            RenderBatch body = captureCustom(
                    renderer,
                    itemStack,
                    itemContext,
                    poseStack,
                    packedOverlay,
                    null
            );
            captures.add(body);
            RenderBatch mask = captureCustom(
                    renderer,
                    itemStack,
                    itemContext,
                    poseStack,
                    packedOverlay,
                    outline.mask()
            );
            captures.add(mask);
            RenderBatch previous = outline.previousMask() == null ? new RenderBatch() : captureCustom(
                    renderer,
                    itemStack,
                    itemContext,
                    poseStack,
                    packedOverlay,
                    outline.previousMask()
            );
            captures.add(previous);
            submit(body, mask, previous, poseStack, bufferSource, outline);
            submitted = true;
        } finally {
            if (!submitted) {
                captures.forEach(RenderBatch::close);
            }
        }
    }

    /**
     * Returns without drawing when the current display context is not supported or, after
     * normalizing, no layer is visible. With a region set, the outline is computed from a clipped
     * copy of the model while the body still uses the full model.
     */
    static void renderItemOutline(
            ItemStack itemStack,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            BakedModel bakedModel,
            int packedOverlay,
            LuminousRenderer.Outline outline
    ) {
        ItemRenderContext.Entry context = ItemRenderContext.getCurrent();
        if (context != null && !outline.supports(context.getItemContext())) {
            return;
        }
        outline = outline.normalized();
        if (!outline.hasVisibleLayers()) {
            return;
        }
        BakedModel outlinedModel = outline.region() == null ?
                                   bakedModel :
                                   new RegionModel(bakedModel, outline.region());
        // Full-model quads give the bounds and sprite plane for mask texels. Clipped quads give
        // the expansion center and texel size.
        List<Quad> modelQuads = collectQuads(bakedModel);
        List<Quad> outlinedQuads = collectQuads(outlinedModel);
        if (modelQuads.isEmpty() || outlinedQuads.isEmpty()) {
            return;
        }
        // Cross-fades the masks: the previous one is drawn at 1 − progress and the current one at
        // progress. For example, progress 0.25 gives 0.75 and 0.25. At 0 only the previous is
        // drawn, at 1 only the current, and without a previous mask the current draws at full
        // strength.
        if (outline.previousMask() != null && outline.maskProgress() < 1.0f) {
            renderMask(
                    itemStack,
                    poseStack,
                    bufferSource,
                    bakedModel,
                    outlinedModel,
                    modelQuads,
                    outlinedQuads,
                    packedOverlay,
                    outline,
                    outline.previousMask(),
                    1.0f - outline.maskProgress()
            );
        }
        if (outline.previousMask() == null || outline.maskProgress() > 0.0f) {
            renderMask(
                    itemStack,
                    poseStack,
                    bufferSource,
                    bakedModel,
                    outlinedModel,
                    modelQuads,
                    outlinedQuads,
                    packedOverlay,
                    outline,
                    outline.mask(),
                    outline.previousMask() == null ? 1.0f : outline.maskProgress()
            );
        }
    }

    /**
     * Rasterizes the grown texels onto the uneven grid, with each cell keeping the highest alpha
     * of any grown texel covering it. One cuboid is then emitted per filled cell.
     */
    private static TexelGeometry buildTexelGeometry(TexelShape shape, float thickness) {
        float[] xCoordinates = createGeometryCoordinates(shape.texels(), thickness, true);
        float[] yCoordinates = createGeometryCoordinates(shape.texels(), thickness, false);
        // With n cut lines there are n − 1 cells. Math.max keeps an empty texel list at a 0×0
        // grid.
        int gridWidth = Math.max(0, xCoordinates.length - 1);
        int gridHeight = Math.max(0, yCoordinates.length - 1);
        float[] opacities = new float[gridWidth * gridHeight];
        for (SourceTexel texel : shape.texels()) {
            // Finds the half-open cell range a grown texel covers. For example, with cuts [1.5,
            // 2.5, 3.5, 4.5], a texel at x 2 with thickness 0.5 gives minX 0 and maxX 2, filling
            // cells 0 and 1.
            int minX = findCoordinateIndex(xCoordinates, texel.x() - thickness);
            int maxX = findCoordinateIndex(xCoordinates, texel.x() + 1.0f + thickness);
            int minY = findCoordinateIndex(yCoordinates, texel.y() - thickness);
            int maxY = findCoordinateIndex(yCoordinates, texel.y() + 1.0f + thickness);
            for (int y = minY; y < maxY; y++) {
                for (int x = minX; x < maxX; x++) {
                    int index = y * gridWidth + x;
                    opacities[index] = Math.max(opacities[index], texel.alpha());
                }
            }
        }
        List<TexelCuboid> cuboids = new ArrayList<>();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // Grid x and y grow with sprite u and v. When the plane maps u to decreasing X, or v to
        // decreasing Y as the fallback plane does, the min and max face flags are swapped so they
        // refer to model axes.
        boolean uIncreasesX = shape.spritePlane()
                .uAxis().x() >= 0.0f;
        boolean vIncreasesY = shape.spritePlane()
                .vAxis().y() >= 0.0f;
        // Every cuboid spans the model's full Z depth plus texelZ × thickness on each side. For
        // example, Z 0.47..0.53 with texelZ 0.0625 and thickness 2 becomes 0.345..0.655.
        float cuboidMinZ = shape.modelBounds()
                .minZ() - shape.texelZ() * thickness;
        float cuboidMaxZ = shape.modelBounds()
                .maxZ() + shape.texelZ() * thickness;
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int index = y * gridWidth + x;
                float cellOpacity = opacities[index];
                if (cellOpacity <= 0.0f) {
                    continue;
                }
                // A face is exposed when the cell lies on the grid edge or the neighbouring cell
                // in that direction has no opacity.
                boolean uMinusFace = x == 0 || opacities[index - 1] <= 0.0f;
                boolean uPlusFace = x == gridWidth - 1 || opacities[index + 1] <= 0.0f;
                boolean vMinusFace = y == 0 || opacities[index - gridWidth] <= 0.0f;
                boolean vPlusFace = y == gridHeight - 1 || opacities[index + gridWidth] <= 0.0f;
                // Grid coordinates are in texels, so dividing by width and height gives normalized
                // sprite coordinates. These can fall outside 0..1 where texels grew past the
                // sprite edge.
                Vector3f firstCorner = shape.spritePlane()
                        .position(xCoordinates[x] / shape.width(), yCoordinates[y] / shape.height());
                Vector3f secondCorner = shape.spritePlane()
                        .position(xCoordinates[x + 1] / shape.width(), yCoordinates[y + 1] / shape.height());
                float cellMinX = Math.min(firstCorner.x(), secondCorner.x());
                float cellMinY = Math.min(firstCorner.y(), secondCorner.y());
                float cellMaxX = Math.max(firstCorner.x(), secondCorner.x());
                float cellMaxY = Math.max(firstCorner.y(), secondCorner.y());
                // Cells narrower than 1e-6 in X or Y, as when the plane's axes do not spread
                // across X and Y, produce nothing; so does a cuboid with no depth.
                if (cellMaxX - cellMinX <= GEOMETRY_EPSILON || cellMaxY - cellMinY <= GEOMETRY_EPSILON ||
                    cuboidMaxZ - cuboidMinZ <= GEOMETRY_EPSILON) {
                    continue;
                }
                cuboids.add(new TexelCuboid(
                        cellMinX,
                        cellMinY,
                        cuboidMinZ,
                        cellMaxX,
                        cellMaxY,
                        cuboidMaxZ,
                        cellOpacity,
                        uIncreasesX ? uMinusFace : uPlusFace,
                        uIncreasesX ? uPlusFace : uMinusFace,
                        vIncreasesY ? vMinusFace : vPlusFace,
                        vIncreasesY ? vPlusFace : vMinusFace
                ));
                minX = Math.min(minX, cellMinX);
                minY = Math.min(minY, cellMinY);
                minZ = Math.min(minZ, cuboidMinZ);
                maxX = Math.max(maxX, cellMaxX);
                maxY = Math.max(maxY, cellMaxY);
                maxZ = Math.max(maxZ, cuboidMaxZ);
            }
        }
        // Sorted by ascending alpha, so fainter cuboids are written before more opaque ones.
        cuboids.sort((first, second) -> Float.compare(first.alpha(), second.alpha()));
        // When no cuboid survives, the model bounds are reported instead of infinite ones.
        LocalBounds bounds = cuboids.isEmpty() ?
                             shape.modelBounds() :
                             new LocalBounds(minX, minY, minZ, maxX, maxY, maxZ);
        return new TexelGeometry(List.copyOf(cuboids), bounds);
    }

    private static void putGeometryFace(
            VertexConsumer vertexConsumer,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float normalX,
            float normalY,
            float normalZ,
            int color
    ) {
        // The normal is transformed once by pose.m_252943_() and shared by all four vertices. Each
        // position is transformed separately by pose.m_252922_() in putGeometryVertex.
        Vector3f normal = new Vector3f(normalX, normalY, normalZ).mul(pose.m_252943_());
        putGeometryVertex(vertexConsumer, pose, x0, y0, z0, normal, color);
        putGeometryVertex(vertexConsumer, pose, x1, y1, z1, normal, color);
        putGeometryVertex(vertexConsumer, pose, x2, y2, z2, normal, color);
        putGeometryVertex(vertexConsumer, pose, x3, y3, z3, normal, color);
    }

    private static void putGeometryVertex(
            VertexConsumer vertexConsumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            Vector3f normal,
            int color
    ) {
        Vector3f position = pose.m_252922_()
                .transformPosition(x, y, z, new Vector3f());
        // Unpacks the ARGB int, so 0x80ffffff yields red, green and blue of 255 and alpha 128.
        // Texture coordinates and overlay are zero, and the light value is a fixed constant.
        vertexConsumer.m_5483_(position.x(), position.y(), position.z())
                .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24)
                .m_7421_(0.0f, 0.0f)
                .m_7122_(0, 0)
                .m_85969_(0xf000f0)
                .m_5601_(normal.x(), normal.y(), normal.z())
                .m_5752_();
    }

    /**
     * Clips one quad to the axis-aligned region with six Sutherland–Hodgman passes, interpolating
     * position and u, v. Quads with fewer than six ints per vertex, or with every vertex inside,
     * come back unchanged. If a clip leaves fewer than three vertices, the quad is dropped.
     */
    private static List<BakedQuad> clipQuad(BakedQuad bakedQuad, LuminousRenderer.Region region) {
        int[] packed = bakedQuad.m_111303_();
        int stride = packed.length / 4;
        if (stride < 6) {
            return List.of(bakedQuad);
        }
        List<Vertex> vertices = getVertices(stride, packed);
        if (vertices.stream()
                .allMatch(vertex -> region.contains(vertex.x(), vertex.y(), vertex.z()))) {
            return List.of(bakedQuad);
        }
        // An infinite boundary leaves that side unclipped, so a region can limit only some axes.
        vertices = clip(vertices, 0, region.minX(), true);
        vertices = clip(vertices, 0, region.maxX(), false);
        vertices = clip(vertices, 1, region.minY(), true);
        vertices = clip(vertices, 1, region.maxY(), false);
        vertices = clip(vertices, 2, region.minZ(), true);
        vertices = clip(vertices, 2, region.maxZ(), false);
        if (vertices.size() < 3) {
            return List.of();
        }
        // A result of exactly four vertices becomes one quad directly, as when a plane parallel to
        // one side of a square cuts it.
        if (vertices.size() == 4) {
            return List.of(createQuad(
                    bakedQuad,
                    vertices.get(0),
                    vertices.get(1),
                    vertices.get(2),
                    vertices.get(3)
            ));
        }
        // Other polygons are fanned into triangles, each stored as a quad with a repeated last vertex
        List<BakedQuad> result = new ArrayList<>();
        // For example, a pentagon gives three triangles: (0,1,2), (0,2,3) and (0,3,4).
        for (int index = 1; index < vertices.size() - 1; index++) {
            result.add(createQuad(
                    bakedQuad,
                    vertices.get(0),
                    vertices.get(index),
                    vertices.get(index + 1),
                    vertices.get(index + 1)
            ));
        }
        return result;
    }

    /**
     * Each vertex keeps a copy of its full packed ints as a template, so ints other than position
     * and u, v carry over into clipped quads.
     */
    @NotNull
    private static List<Vertex> getVertices(int stride, int[] packed) {
        List<Vertex> vertices = new ArrayList<>(4);
        for (int index = 0; index < 4; index++) {
            int offset = index * stride;
            vertices.add(new Vertex(
                    Float.intBitsToFloat(packed[offset]),
                    Float.intBitsToFloat(packed[offset + 1]),
                    Float.intBitsToFloat(packed[offset + 2]),
                    Float.intBitsToFloat(packed[offset + 4]),
                    Float.intBitsToFloat(packed[offset + 5]),
                    Arrays.copyOfRange(packed, offset, offset + stride)
            ));
        }
        return vertices;
    }

    /**
     * One clipping pass against a single plane. Walking edges from the last vertex around, any
     * edge that crosses the plane adds its intersection point, and each inside vertex is kept
     * after it. For example, with boundary 0, previous x −1 and current x 1, progress is 0.5 and
     * the midpoint is inserted.
     */
    private static List<Vertex> clip(List<Vertex> source, int axis, float boundary, boolean minimum) {
        if (source.isEmpty() || Float.isInfinite(boundary)) {
            return source;
        }
        List<Vertex> result = new ArrayList<>();
        Vertex previous = source.get(source.size() - 1);
        boolean previousInside = isInside(previous.component(axis), boundary, minimum);
        for (Vertex current : source) {
            boolean currentInside = isInside(current.component(axis), boundary, minimum);
            if (currentInside != previousInside) {
                float denominator = current.component(axis) - previous.component(axis);
                // The clamp keeps the new point on the edge, because the 1e-5 tolerance in
                // isInside can count a vertex as inside when it lies just past the plane.
                float progress = denominator == 0.0f ? 0.0f : (boundary - previous.component(axis)) / denominator;
                // The new vertex inherits the previous vertex's template, so its non-interpolated
                // ints come from the earlier endpoint.
                result.add(previous.interpolate(current, Mth.m_14036_(progress, 0.0f, 1.0f)));
            }
            if (currentInside) {
                result.add(current);
            }
            previous = current;
            previousInside = currentInside;
        }
        return result;
    }

    /**
     * With 1e-5 tolerance, points on or barely beyond the plane count as inside, so vertices
     * already on a region face are not split.
     */
    private static boolean isInside(float value, float boundary, boolean minimum) {
        return minimum ? value >= boundary - COORDINATE_EPSILON : value <= boundary + COORDINATE_EPSILON;
    }

    /**
     * Always writes four vertices at the source quad's stride. The template ints are copied first,
     * then position and u, v are overwritten; all other quad attributes come from the source.
     */
    private static BakedQuad createQuad(BakedQuad bakedQuad, Vertex... vertices) {
        int stride = bakedQuad.m_111303_().length / 4;
        int[] packed = new int[stride * 4];
        for (int index = 0; index < 4; index++) {
            Vertex vertex = vertices[index];
            int offset = index * stride;
            System.arraycopy(vertex.template(), 0, packed, offset, stride);
            packed[offset] = Float.floatToRawIntBits(vertex.x());
            packed[offset + 1] = Float.floatToRawIntBits(vertex.y());
            packed[offset + 2] = Float.floatToRawIntBits(vertex.z());
            packed[offset + 4] = Float.floatToRawIntBits(vertex.u());
            packed[offset + 5] = Float.floatToRawIntBits(vertex.v());
        }
        return new BakedQuad(
                packed,
                bakedQuad.m_111305_(),
                bakedQuad.m_111306_(),
                bakedQuad.m_173410_(),
                bakedQuad.m_111307_(),
                bakedQuad.hasAmbientOcclusion()
        );
    }

    /**
     * Solves the quad's UV-to-position basis from vertices 0, 1 and 2. Then, for each texel whose
     * alpha in any frame is at least 26/255, it builds a cube centred on the texel's mapped
     * position, scaled by 16. The cube's depth is twice the centre's distance from z = 8, so the
     * cube spans symmetrically around 8. For example, a centre at z 8.5 gives z 7.5 to 8.5.
     */
    private static List<LuminousPixel> createLuminousPixels(BakedQuad bakedQuad) {
        TextureAtlasSprite sprite = bakedQuad.m_173410_();
        int width = sprite.m_245424_()
                .m_246492_();
        int height = sprite.m_245424_()
                .m_245330_();
        int[] frames = sprite.m_245424_()
                .m_245638_()
                .toArray();
        Quad decodedQuad = decodeQuad(bakedQuad);
        Vector3f origin = decodedQuad.position(0);
        Vector3f first = new Vector3f(decodedQuad.position(1)).sub(origin);
        Vector3f second = new Vector3f(decodedQuad.position(2)).sub(origin);
        float u0 = decodedQuad.u(0);
        float v0 = decodedQuad.v(0);
        float du1 = decodedQuad.u(1) - u0;
        float dv1 = decodedQuad.v(1) - v0;
        float du2 = decodedQuad.u(2) - u0;
        float dv2 = decodedQuad.v(2) - v0;
        float determinant = du1 * dv2 - du2 * dv1;
        // A degenerate UV mapping yields no pixels, and that empty list is what gets cached for
        // the quad.
        if (Math.abs(determinant) < PROJECTION_DETERMINANT_EPSILON) {
            return List.of();
        }
        Vector3f uAxis = new Vector3f(first).mul(dv2)
                                 .sub(new Vector3f(second).mul(dv1))
                                 .div(determinant);
        Vector3f vAxis = new Vector3f(second).mul(du1)
                                 .sub(new Vector3f(first).mul(du2))
                                 .div(determinant);
        List<LuminousPixel> pixels = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (getTexelAlpha(sprite, frames, x, y) < 26.0f / 255.0f) {
                    continue;
                }
                // The texel centre, scaled into 0..16, is turned into the u and v that are
                // compared with the quad's own u0 and v0 below. For example, x = 0 on a 16-wide
                // sprite passes 0.5.
                float u = sprite.m_118367_(16.0f * (x + 0.5f) / width);
                float v = sprite.m_118393_(16.0f * (y + 0.5f) / height);
                // Walks from vertex 0 by the UV offset along each axis, then scales the whole
                // point, origin included, by 16.
                Vector3f center = new Vector3f(origin).fma(u - u0, uAxis)
                        .fma(v - v0, vAxis).mul(16.0f);
                // The cube covers one texel: axis length per unit of u times the sprite's u span,
                // divided by the texel count and scaled by 16.
                float dx = 16.0f * uAxis.length() * (sprite.m_118410_() - sprite.m_118409_()) / width;
                float dy = 16.0f * vAxis.length() * (sprite.m_118412_() - sprite.m_118411_()) / height;
                float depth = 2.0f * Math.abs(center.z - 8.0f);
                pixels.add(new LuminousPixel(
                        new ModelPart.Cube(
                                0,
                                0,
                                center.x - dx / 2.0f,
                                center.y - dy / 2.0f,
                                8.0f - depth / 2.0f,
                                dx,
                                dy,
                                depth,
                                0.0f,
                                0.0f,
                                0.0f,
                                false,
                                16.0f,
                                16.0f,
                                EnumSet.allOf(Direction.class)
                        ),
                        u,
                        v
                ));
            }
        }
        return List.copyOf(pixels);
    }

    /**
     * Each glow layer is submitted separately. The body batch holds the model plus, for every
     * layer but the last, the shape grown to the next inner boundary. The expanded batch holds the
     * shape grown to this layer's outer boundary, so each layer fills the ring in between. Without
     * a texture the shape is the model inflated by texelSize × boundary; with one, texel cuboids
     * are used. The previous batch is always passed empty.
     */
    private static void renderMask(
            ItemStack itemStack,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            BakedModel bakedModel,
            BakedModel outlinedModel,
            List<Quad> modelQuads,
            List<Quad> outlinedQuads,
            int overlay,
            LuminousRenderer.Outline outline,
            @Nullable ResourceLocation texture,
            float opacityScale
    ) {
        LocalBounds modelBounds = getLocalBounds(modelQuads);
        LocalBounds outlinedBounds = getLocalBounds(outlinedQuads);
        Vector3f center = outlinedBounds.center();
        float texelSize = getModelTexelSize(outlinedQuads, outlinedBounds);
        TexelShape shape = texture == null ?
                           null :
                           getTexelShape(new TexelModel(
                                   getMaskSprite(texture),
                                   createSpritePlane(modelQuads, modelBounds),
                                   modelBounds,
                                   outline.region()
                           ));
        // A mask with no texels inside the region draws nothing at all.
        if (shape != null && shape.texels()
                .isEmpty()) {
            return;
        }
        List<LuminousRenderer.GlowLayer> layers = outline.layers();
        float[] boundaries = getOuterBoundaries(layers);
        TexelGeometry[] geometries = shape == null ? null : new TexelGeometry[layers.size()];
        if (geometries != null) {
            for (int index = 0; index < layers.size(); index++) {
                geometries[index] = createTexelGeometry(shape, boundaries[index]);
            }
        }
        for (int index = 0; index < layers.size(); index++) {
            RenderBatch body = new RenderBatch();
            RenderBatch expanded = new RenderBatch();
            RenderBatch previous = new RenderBatch();
            boolean submitted = false;
            try {
                appendModel(body, itemStack, poseStack, bakedModel, overlay);
                // For example, boundaries [6, 5, 3] give inner 5 for layer 0, 3 for layer 1 and 0
                // for layer 2, so layer 0 covers 5 to 6 texels out.
                float inner = index + 1 < layers.size() ? boundaries[index + 1] : 0.0f;
                if (inner > 0.0f) {
                    if (geometries == null) {
                        appendModel(
                                body,
                                itemStack,
                                poseStack,
                                new ExpandedModel(outlinedModel, center, texelSize * inner),
                                overlay
                        );
                    } else {
                        appendGeometry(body, poseStack, geometries[index + 1]);
                    }
                }
                if (geometries == null) {
                    appendModel(
                            expanded,
                            itemStack,
                            poseStack,
                            new ExpandedModel(outlinedModel, center, texelSize * boundaries[index]),
                            overlay
                    );
                } else {
                    appendGeometry(expanded, poseStack, geometries[index]);
                }
                LuminousRenderer.GlowLayer layer = layers.get(index);
                // Each layer's alpha is scaled by the cross-fade factor. Drawing through objects
                // is turned on when either the outline or the ground-item context asks for it.
                LuminousRenderer.submitExpanded(
                        body,
                        expanded,
                        previous,
                        poseStack.m_85850_()
                                .m_252922_(),
                        new LuminousRenderer.GlowLayer(layer.color(), layer.alpha() * opacityScale, layer.thickness()),
                        outline.visibleThroughObjects() || ItemRenderContext.isGroundItemFullyVisible(),
                        1.0f,
                        bufferSource
                );
                submitted = true;
            } finally {
                // Closing only on an incomplete submission means a throw at any step does not
                // leave these three batches unreleased.
                if (!submitted) {
                    body.close();
                    expanded.close();
                    previous.close();
                }
            }
        }
    }

    private static List<Quad> collectQuads(BakedModel bakedModel) {
        List<Quad> result = new ArrayList<>();
        // Queries once per direction and once with a null side, seven queries in all. 42 is passed
        // to m_188584_ before each query, so every face starts from the same random input.
        RandomSource random = RandomSource.m_216335_(42L);
        for (int face = 0; face <= Direction.values().length; face++) {
            random.m_188584_(42L);
            Direction side = face == Direction.values().length ? null : Direction.values()[face];
            for (BakedQuad bakedQuad : bakedModel.m_213637_(null, side, random)) {
                result.add(decodeQuad(bakedQuad));
            }
        }
        return result;
    }

    private static void appendModel(
            RenderBatch renderBatch,
            ItemStack itemStack,
            PoseStack poseStack,
            BakedModel bakedModel,
            int overlay
    ) {
        // Draws the model through the game's item renderer into the batch, using
        // itemMaskType(false) and a fixed light value.
        Minecraft.m_91087_()
                .m_91291_()
                .m_115189_(
                        bakedModel,
                        itemStack,
                        0xf000f0,
                        overlay,
                        poseStack,
                        renderBatch.m_6299_(LuminousRenderer.itemMaskType(false))
                );
    }

    private static void appendGeometry(RenderBatch renderBatch, PoseStack poseStack, TexelGeometry geometry) {
        // Every cuboid uses itemMaskType(true) and the pose that is current when this method is
        // called.
        VertexConsumer vertexConsumer = renderBatch.m_6299_(LuminousRenderer.itemMaskType(true));
        for (TexelCuboid cuboid : geometry.cuboids()) {
            putTexelCuboid(vertexConsumer, poseStack.m_85850_(), cuboid);
        }
    }

    /**
     * Runs the custom renderer with a buffer source that routes every requested render type into
     * one batch. The mask texture is used when given; otherwise the texture resolved from the
     * render type, or the item atlas, is used. On any exception or error the batch is closed
     * before rethrowing, so callers receive batches only from runs that finished.
     */
    private static RenderBatch captureCustom(
            BlockEntityWithoutLevelRenderer renderer,
            ItemStack itemStack,
            ItemDisplayContext itemContext,
            PoseStack poseStack,
            int overlay,
            @Nullable ResourceLocation mask
    ) {
        RenderBatch renderBatch = new RenderBatch();
        try {
            renderer.m_108829_(
                    itemStack,
                    itemContext,
                    poseStack,
                    renderType -> renderBatch.m_6299_(LuminousRenderer.maskType(mask != null ?
                                                                                mask :
                                                                                RenderTypeTextureResolver.getTexture(
                                                                                                renderType)
                                                                                        .orElse(ITEM_ATLAS))),
                    0xf000f0,
                    overlay
            );
            return renderBatch;
        } catch (RuntimeException | Error failure) {
            renderBatch.close();
            throw failure;
        }
    }

    private static void submit(
            RenderBatch body,
            RenderBatch mask,
            RenderBatch previous,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            LuminousRenderer.Outline outline
    ) {
        // Cumulative boundaries are divided by 16 to give projected thicknesses. For example, [6,
        // 5, 3] become 0.375, 0.3125 and 0.1875. Colors and alphas pass through unchanged.
        float[] boundaries = getOuterBoundaries(outline.layers());
        List<LuminousRenderer.GlowLayer> projectedLayers = new ArrayList<>();
        for (int index = 0; index < boundaries.length; index++) {
            LuminousRenderer.GlowLayer layer = outline.layers()
                    .get(index);
            projectedLayers.add(new LuminousRenderer.GlowLayer(
                    layer.color(),
                    layer.alpha(),
                    boundaries[index] / 16.0f
            ));
        }
        LuminousRenderer.submit(
                body,
                mask,
                previous,
                poseStack.m_85850_()
                        .m_252922_(),
                new Vector4f(),
                1.0f,
                1.0f,
                projectedLayers,
                outline.visibleThroughObjects() || ItemRenderContext.isGroundItemFullyVisible(),
                false,
                0,
                0.0f,
                outline.previousMask() == null ? 1.0f : outline.maskProgress(),
                bufferSource
        );
    }

    private static TextureAtlasSprite getMaskSprite(ResourceLocation mask) {
        // Resolves the mask location through the sprite lookup of the item atlas.
        return Minecraft.m_91087_()
                .m_91258_(ITEM_ATLAS)
                .apply(mask);
    }

    /**
     * Moves each coordinate by width away from the center along its own axis, so a box grows by
     * width on every side. A coordinate exactly at the center stays put, because signum(0) is 0.
     * For example, with center x 0.5 and width 0.1, x 0.2 becomes 0.1 and x 0.8 becomes 0.9.
     */
    private static int[] expandModelVertices(int[] vertices, Vector3f center, float width) {
        if (vertices.length < 12 || vertices.length % 4 != 0) {
            throw new IllegalArgumentException("Expected four packed vertices with XYZ coordinates");
        }
        if (!Float.isFinite(width)) {
            throw new IllegalArgumentException("Expansion width must be finite");
        }
        // Starting from a clone leaves every non-position int of each vertex as it was.
        int[] result = vertices.clone();
        int stride = vertices.length / 4;
        // Push each coordinate away from the center along its own axis
        for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
            for (int axis = 0; axis < 3; axis++) {
                int offset = vertexIndex * stride + axis;
                float position = Float.intBitsToFloat(vertices[offset]);
                float delta = position - center.get(axis);
                float direction = Math.signum(delta);
                result[offset] = Float.floatToRawIntBits(position + direction * width);
            }
        }
        return result;
    }

    /**
     * Both quad queries return expanded copies, each cached through expandQuad by source quad,
     * center and width.
     */
    static final class ExpandedModel extends BakedModelWrapper<BakedModel> {
        private final Vector3f center;
        private final float width;

        ExpandedModel(BakedModel originalModel, Vector3f center, float width) {
            super(originalModel);
            this.center = center;
            this.width = width;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return expand(super.m_213637_(state, side, random));
        }

        @Override
        public List<BakedQuad> getQuads(
                @Nullable BlockState state,
                @Nullable Direction side,
                @NotNull RandomSource random,
                @NotNull ModelData modelData,
                @Nullable RenderType renderType
        ) {
            return expand(super.getQuads(state, side, random, modelData, renderType));
        }

        /**
         * The returned list is unmodifiable, built from Stream.toList.
         */
        private List<BakedQuad> expand(List<BakedQuad> quads) {
            return quads.stream()
                    .map(bakedQuad -> expandQuad(bakedQuad, center, width))
                    .toList();
        }
    }

    /**
     * Both quad queries return the source quads clipped to the region, with results cached per
     * quad and region.
     */
    static final class RegionModel extends BakedModelWrapper<BakedModel> {
        private final LuminousRenderer.Region region;

        RegionModel(BakedModel originalModel, LuminousRenderer.Region region) {
            super(originalModel);
            this.region = region;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return clipAll(super.m_213637_(state, side, random));
        }

        @Override
        public List<BakedQuad> getQuads(
                @Nullable BlockState state,
                @Nullable Direction side,
                @NotNull RandomSource random,
                @NotNull ModelData modelData,
                @Nullable RenderType renderType
        ) {
            return clipAll(super.getQuads(state, side, random, modelData, renderType));
        }

        /**
         * One source quad can become zero, one or several quads, so the results are flattened into
         * a single list.
         */
        private List<BakedQuad> clipAll(List<BakedQuad> source) {
            List<BakedQuad> result = new ArrayList<>();
            for (BakedQuad bakedQuad : source) {
                result.addAll(CLIPPED_QUADS.computeIfAbsent(
                        new ClippedQuad(bakedQuad, region),
                        key -> clipQuad(key.source(), key.region())
                ));
            }
            return result;
        }
    }

    /**
     * template holds the vertex's full packed ints. interpolate blends position and u, v linearly
     * and keeps this vertex's template.
     */
    private record Vertex(float x, float y, float z, float u, float v, int[] template) {
        private float component(int axis) {
            // Axis 0 is x, 1 is y, and any other value is z.
            return axis == 0 ? x : axis == 1 ? y : z;
        }

        private Vertex interpolate(Vertex other, float progress) {
            return new Vertex(
                    Mth.m_14179_(progress, x, other.x),
                    Mth.m_14179_(progress, y, other.y),
                    Mth.m_14179_(progress, z, other.z),
                    Mth.m_14179_(progress, u, other.u),
                    Mth.m_14179_(progress, v, other.v),
                    template
            );
        }
    }

    /**
     * The center is compared by value, so equal centers with the same quad and width share one
     * cached quad.
     */
    private record ExpandedQuad(BakedQuad source, Vector3f center, float width) {
    }

    private record ClippedQuad(BakedQuad source, LuminousRenderer.Region region) {
    }

    /**
     * Accessors return the stored arrays' elements directly, so changing a returned Vector3f
     * changes the quad. Callers here copy a position before subtracting from it.
     */
    record Quad(Vector3f[] positions, float[] us, float[] vs, TextureAtlasSprite sprite, Direction direction) {
        Vector3f position(int index) {
            return positions[index];
        }

        float u(int index) {
            return us[index];
        }

        float v(int index) {
            return vs[index];
        }
    }

    record LocalBounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        Vector3f center() {
            // This returns a new vector on each call, so callers can change it freely.
            return new Vector3f(
                    (minX + maxX) * 0.5f,
                    (minY + maxY) * 0.5f,
                    (minZ + maxZ) * 0.5f
            );
        }
    }

    /**
     * Maps normalized sprite coordinates into model space as origin + u·uAxis + v·vAxis, returning
     * a new vector each call. For example, with origin (0,1,z), uAxis (1,0,0) and vAxis (0,−1,0),
     * position(0.5, 0.5) is (0.5, 0.5, z).
     */
    record SpritePlane(Vector3f origin, Vector3f uAxis, Vector3f vAxis) {
        Vector3f position(float u, float v) {
            return new Vector3f(origin).fma(u, uAxis)
                    .fma(v, vAxis);
        }
    }

    /**
     * Serves as the TEXEL_SHAPES key. A null region means every texel center counts as inside.
     */
    record TexelModel(
            TextureAtlasSprite sprite,
            SpritePlane spritePlane,
            LocalBounds modelBounds,
            @Nullable LuminousRenderer.Region region
    ) {
    }

    /**
     * x and y are texel indices, and alpha is the highest alpha across frames, always above zero.
     */
    record SourceTexel(int x, int y, float alpha) {
    }

    /**
     * texels is unmodifiable. texelZ is one texel's smaller model-space side, used to grow cuboids
     * in depth per unit of thickness.
     */
    record TexelShape(
            List<SourceTexel> texels,
            int width,
            int height,
            SpritePlane spritePlane,
            LocalBounds modelBounds,
            float texelZ
    ) {
    }

    private record GeometryKey(TexelShape shape, float thickness) {
    }

    /**
     * Cuboids are in ascending alpha order. bounds covers them, or falls back to the model bounds
     * when there are none.
     */
    record TexelGeometry(List<TexelCuboid> cuboids, LocalBounds bounds) {
    }

    /**
     * The face flags are already swapped into model axes, and putTexelCuboid writes only the sides
     * that are flagged.
     */
    record TexelCuboid(
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float alpha,
            boolean minXFace,
            boolean maxXFace,
            boolean minYFace,
            boolean maxYFace
    ) {
    }

    /**
     * u and v are the atlas coordinates of the texel centre, applied to every vertex of the cube.
     */
    private record LuminousPixel(ModelPart.Cube cube, float u, float v) {
    }
}
