// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage image;
    private final AnimationMetadataSection metadata;

    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage image,
                          AnimationMetadataSection metadata, Object forgeMetadata) {
        this.name = name;
        this.width = frameSize.f_244129_();
        this.height = frameSize.f_244503_();
        this.image = image;
        this.metadata = metadata;
    }

    public int m_246492_() {
        return this.width;
    }

    public int m_245330_() {
        return this.height;
    }

    private int frameCount() {
        return this.image == null ? 1 : Math.max(1, this.image.m_84982_() / this.width * (this.image.m_85084_() / this.height));
    }

    public IntStream m_245638_() {
        List<Integer> frames = new ArrayList<>();
        this.metadata.m_174861_((index, time) -> frames.add(index));
        return frames.isEmpty() ? IntStream.range(0, this.frameCount()) : frames.stream().mapToInt(Integer::intValue).distinct();
    }

    /**
     * Returns opaque magenta when there is no image; the game's sprite contents always holds one.
     */
    public int getPixelRGBA(int frame, int x, int y) {
        if (this.image == null) {
            return 0xFFFF00FF;
        }
        int columns = this.image.m_84982_() / this.width;
        return this.image.m_84985_(x + frame % columns * this.width, y + frame / columns * this.height);
    }

    public boolean m_245970_(int frame, int x, int y) {
        return (this.getPixelRGBA(frame, x, y) >>> 24) == 0;
    }

    /**
     * The returned ticker only advances its frame counter and uploads nothing, unlike the game's
     * ticker, which copies each new frame into the atlas.
     */
    public SpriteTicker m_246786_() {
        if (this.frameCount() <= 1) {
            return null;
        }
        List<int[]> steps = new ArrayList<>();
        this.metadata.m_174861_((index, time) -> steps.add(new int[]{index, time}));
        if (steps.isEmpty()) {
            for (int i = 0; i < this.frameCount(); i++) {
                steps.add(new int[]{i, this.metadata.m_119030_()});
            }
        }
        return new SpriteTicker() {
            private int step;
            private int time;

            @Override
            public void m_247697_(int x, int y) {
                if (++this.time >= steps.get(this.step)[1]) {
                    this.time = 0;
                    this.step = (this.step + 1) % steps.size();
                }
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void close() {
        if (this.image != null) {
            this.image.close();
        }
    }

    @Override
    public String toString() {
        return "SpriteContents{name=" + this.name + ", size=" + this.width + "x" + this.height + "}";
    }
}
