/*
 * Reads a texture's bytes, cuts the image into pieces with SpriteFragmenter, and caches the
 * result. The cache is least-recently-used and keyed by texture, frame height, seed and clamped
 * piece count. A failed or oversized load is cached as an empty Optional and is not retried until
 * that entry is evicted or cleared. render draws the reassembled image as one piece through
 * SpriteFragmentRenderer. The reload listener empties this cache and SpriteScatter's bursts on
 * every client resource reload.
 */
package net.albevia.turtlecore.client.renderer.sprite;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.albevia.turtlecore.util.sprite.SpriteFragmenter;

/** Bounded client cache for sprite fragmentation. */
public final class SpriteFragments {
    /**
     * Limit on width times used height. A 256x256 frame passes, while a 512x256 one is cached as
     * empty.
     */
    private static final int MAX_TEXTURE_PIXELS = 256 * 256;
    /**
     * The third constructor argument true makes the map access-ordered. Once a put takes it past
     * 128 entries, the least recently read entry is evicted.
     */
    private static final Map<Key, Optional<Sprite>> CACHE = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Optional<Sprite>> eldest) {
            return size() > 128;
        }
    };

    /**
     * assembled is built by SpriteFragmenter.assemble from the layout and is drawn as the intact
     * image.
     */
    public record Sprite(SpriteFragmenter.Layout layout, SpriteFragmenter.Piece assembled) {}

    /**
     * A frame height of 0 means the image's full height is used.
     */
    public static Optional<Sprite> load(ResourceLocation texture, long seed, int pieceCount) {
        return load(texture, 0, seed, pieceCount);
    }

    public static Optional<Sprite> load(ResourceLocation texture,
                                        int frameHeight,
                                        long seed,
                                        int pieceCount) {
        // The piece count is clamped to 1..64 before keying, so requests for 100 and for 64 share
        // one entry. Empty Optionals are not null, so computeIfAbsent stores failures too.
        return CACHE.computeIfAbsent(
                new Key(texture, frameHeight, seed, Math.max(1, Math.min(64, pieceCount))),
                SpriteFragments::read);
    }

    private static Optional<Sprite> read(Key key) {
        try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(key.texture());
             NativeImage image = NativeImage.m_85058_(stream)) {
            // A positive frameHeight takes only the top rows, capped at the image height. A 16x64
            // image with frameHeight 16 yields its top 16x16.
            int height = key.frameHeight() > 0
                    ? Math.min(key.frameHeight(), image.m_85084_())
                    : image.m_85084_();
            // A long multiply keeps a very large width times height from overflowing int and
            // slipping under the limit.
            if (image.m_84982_() * (long) height > MAX_TEXTURE_PIXELS) return Optional.empty();

            int[] pixels = new int[image.m_84982_() * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    // Swaps byte 0 and byte 2 and keeps bytes 1 and 3. For example, 0xFF0000FF
                    // becomes 0xFFFF0000.
                    int abgr = image.m_84985_(x, y);
                    pixels[y * image.m_84982_() + x] =
                            (abgr & 0xff00ff00)
                                    | ((abgr & 0xff) << 16)
                                    | ((abgr >>> 16) & 0xff);
                }
            }
            SpriteFragmenter.Layout fragmented = SpriteFragmenter.create(
                    image.m_84982_(), height, pixels, key.seed(), key.count());
            // The rebuilt layout carries the cropped height next to the full image width and
            // height.
            SpriteFragmenter.Layout layout = new SpriteFragmenter.Layout(
                    fragmented.width(),
                    height,
                    image.m_84982_(),
                    image.m_85084_(),
                    fragmented.pieces());
            return Optional.of(new Sprite(layout, SpriteFragmenter.assemble(layout)));
        } catch (IOException | IllegalArgumentException | IllegalStateException invalidSprite) {
            return Optional.empty();
        }
    }

    /** Renders one assembled source image on a centered plane facing +Z. */
    public static void render(PoseStack poseStack,
                              MultiBufferSource bufferSource,
                              ResourceLocation texture,
                              Sprite sprite,
                              float size,
                              float opacity,
                              int lightCoords) {
        // pixelSize divides size by the longer side, so the image fits a size-by-size square: size
        // 1 on a 16x8 frame gives 1/16 per pixel. Depth is size / 12. Centering on half the width
        // and height puts the image's middle at the pose origin.
        SpriteFragmenter.Layout layout = sprite.layout();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(texture));
        SpriteFragmentRenderer.drawPiece(
                poseStack.m_85850_(),
                consumer,
                layout,
                sprite.assembled(),
                color(opacity),
                size / 12.0f,
                size / Math.max(layout.width(), layout.height()),
                layout.width() * 0.5f,
                layout.height() * 0.5f,
                lightCoords);
    }

    public static void render(PoseStack poseStack,
                              MultiBufferSource bufferSource,
                              ResourceLocation texture,
                              Sprite sprite,
                              float size) {
        // Uses full opacity and the same fixed light value that scattered fragments use.
        render(poseStack, bufferSource, texture, sprite, size, 1.0f, 0xf000f0);
    }

    /**
     * Clamps opacity to 0..1 and places it in the top byte over white, so 0.5 rounds to 128 and
     * gives 0x80FFFFFF. NaN passes both clamps unchanged, and Math.round(NaN) is 0, so NaN gives
     * alpha 0.
     */
    public static int color(float opacity) {
        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255.0f);
        return alpha << 24 | 0x00ffffff;
    }

    public static void clear() {
        CACHE.clear();
    }

    /**
     * Cached sprites come from the old resources, so every reload drops them all.
     */
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            clear();
            SpriteScatter.clear(); // scattered fragments may retain a stale sprite
        });
    }

    /**
     * Record equality over all four fields makes this the cache key. count is already clamped when
     * the key is built.
     */
    private record Key(ResourceLocation texture, int frameHeight, long seed, int count) {}
}
