/*
 * Loads an image resource and its animation metadata, cuts the image into a grid of equal cells,
 * and turns the metadata's frame list into a timeline of steps with running end ticks. Callers
 * pass an elapsed tick count to sample, which returns the current cell, the next cell and a blend
 * fraction. That result either remaps UVs through getFrameConsumer or drives renderExtruded, which
 * needs the per-cell meshes that only loadExtruded builds. A failed load yields an instance with
 * no frames and no steps. prepareTexture swaps a plain SimpleTexture for StandaloneTexture when
 * the resource carries animation metadata; on reload that texture uploads the cell of the first
 * timeline step, and on each tick it calls its sprite ticker.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.Tickable;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** Splits a texture atlas into animation cells described by its .mcmeta, optionally with extruded meshes per cell. */
public final class AnimatedEntityTexture {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on atlas area: 1 << 20 is 1,048,576 pixels, for example 1024x1024. createFrames
     * multiplies in long, so a huge width times height cannot overflow int before the comparison.
     */
    private static final int MAX_ATLAS_PIXELS = 1 << 20;
    /**
     * Checked in createFrames, which rejects atlases whose grid yields more cells than this.
     */
    private static final int MAX_FRAMES = 256;
    /**
     * Checked in addStep before each append, so a timeline stops at this many entries.
     */
    private static final int MAX_SEQUENCE_STEPS = 4096;
    /**
     * A budget summed over the meshes of all cells in createMeshes, not a limit per cell.
     */
    private static final int MAX_OUTLINE_EDGES = 65_536;
    private final ResourceLocation texture;
    private final Frame[] frames;
    private final ExtrudedQuadRenderer[] meshes;
    /**
     * Steps are in play order, and each records a cumulative end tick, so the list is sorted by
     * endTick for findStep.
     */
    private final List<Step> steps;
    /**
     * The length of one full pass through the timeline, taken from the last step's end tick; it is
     * zero only for the empty timeline of a failed load.
     */
    private final long durationTicks;
    private final boolean interpolate;

    private AnimatedEntityTexture(ResourceLocation texture, Frame[] frames, ExtrudedQuadRenderer[] meshes, List<Step> steps, boolean interpolate) {
        this.texture = texture;
        this.frames = frames;
        this.meshes = meshes;
        // List.copyOf yields an unmodifiable copy, so the builder's list is not shared.
        this.steps = List.copyOf(steps);
        this.durationTicks = steps.isEmpty() ? 0L : steps.get(steps.size() - 1).endTick();
        this.interpolate = interpolate;
    }

    public static AnimatedEntityTexture load(ResourceManager resourceManager, ResourceLocation texture) {
        return load(resourceManager, texture, false);
    }

    public static AnimatedEntityTexture loadExtruded(ResourceManager resourceManager, ResourceLocation texture) {
        return load(resourceManager, texture, true);
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    /** Registers the whole atlas once under its own location and returns that location. */
    public ResourceLocation registerAtlas(TextureManager textureManager) {
        // An empty frame array marks a failed load, so nothing is registered and the location from
        // MissingTextureAtlasSprite is returned instead.
        if (frames.length == 0) {
            return MissingTextureAtlasSprite.m_118071_();
        }
        ResourceLocation atlasTexture = new ResourceLocation(
                "turtlecore",
                "entity_atlas/" + this.texture.m_135827_() + "/" + this.texture.m_135815_()
        );
        // Registration happens only when the lookup returns null, so repeated calls for the same
        // source reuse the earlier entry.
        if (textureManager.m_174786_(atlasTexture, null) == null) {
            textureManager.m_118495_(atlasTexture, new AtlasTexture(this.texture));
        }
        return atlasTexture;
    }

    /** Creates a texture that uses the animated replacement when the resource has animation metadata. */
    public static SimpleTexture createTexture(ResourceManager resourceManager, ResourceLocation texture) {
        SimpleTexture simpleTexture = new SimpleTexture(texture);
        // The cast always holds: prepareTexture returns either this exact SimpleTexture or a
        // StandaloneTexture, which extends SimpleTexture.
        return (SimpleTexture) prepareTexture(resourceManager, texture, simpleTexture);
    }

    /** Keeps any texture that is not a plain SimpleTexture and only replaces ones with animation metadata. */
    public static AbstractTexture prepareTexture(
            ResourceManager resourceManager,
            ResourceLocation texture,
            AbstractTexture originalTexture
    ) {
        // The check compares exact classes, so any subclass, including AtlasTexture and
        // StandaloneTexture, passes through unchanged.
        if (originalTexture.getClass() != SimpleTexture.class) {
            return originalTexture;
        }
        Resource preparedResource = null;
        try {
            // The resource found here is handed to StandaloneTexture, which then uses it on its
            // first reload instead of looking it up again.
            preparedResource = resourceManager.m_213713_(texture).orElse(null);
            if (preparedResource == null || preparedResource.m_215509_()
                    .m_214059_(AnimationMetadataSection.f_119011_).isEmpty()) {
                return originalTexture;
            }
        } catch (IOException | RuntimeException exception) {
            originalTexture.close();
            originalTexture.m_117964_();
            return new StandaloneTexture(texture, preparedResource);
        }
        // The original texture is closed and released before it is dropped, because the caller
        // gets the replacement back.
        originalTexture.close();
        originalTexture.m_117964_();
        return new StandaloneTexture(texture, preparedResource);
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getFrameWidth() {
        // All cells share one size, so cell 0 stands for every cell. A failed load reports 1x1
        // rather than zero.
        return frames.length == 0 ? 1 : frames[0].pixelWidth();
    }

    public int getFrameHeight() {
        return frames.length == 0 ? 1 : frames[0].pixelHeight();
    }

    public Frame getFrame(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            throw new IllegalArgumentException("Frame index outside the texture atlas");
        }
        return frames[frameIndex];
    }

    /** Maps the renderer's UVs into the given animation cell's UV window. */
    public VertexConsumer getFrameConsumer(VertexConsumer vertexConsumer, int frameIndex) {
        // The index is checked once, here, rather than on every vertex the wrapper forwards.
        Frame frame = getFrame(frameIndex);
        return new VertexConsumerWrapper(vertexConsumer) {
            @Override
            public VertexConsumer m_7421_(float u, float v) {
                // Incoming UVs in 0..1 are mapped linearly into the cell. For example, with minU
                // 0.25 and maxU 0.5, u = 0.5 becomes 0.375.
                parent.m_7421_(
                        frame.minU() + u * (frame.maxU() - frame.minU()),
                        frame.minV() + v * (frame.maxV() - frame.minV())
                );
                return this;
            }
        };
    }

    /** Maps elapsed ticks onto the frame sequence and durations from the animation metadata. */
    public Sample sample(double elapsedTicks, boolean looping) {
        if (!Double.isFinite(elapsedTicks) || elapsedTicks < 0.0d) {
            throw new IllegalArgumentException("Animation age must be finite and nonnegative");
        }
        if (steps.isEmpty()) {
            return new Sample(0, 0, 0.0f);
        }
        // Once a non-looping animation reaches its end, it holds the last step's frame with no
        // blend.
        if (!looping && elapsedTicks >= durationTicks) {
            int lastFrame = steps.get(steps.size() - 1).frameIndex();
            return new Sample(lastFrame, lastFrame, 0.0f);
        }

        // Example: steps A for 2 ticks and B for 3 ticks have end ticks 2 and 5, and a duration of
        // 5. Looping at 8.5 elapsed ticks gives 3.5, findStep picks B, which started at tick 2,
        // and the blend is 1.5 / 3 = 0.5.
        double animationTick = looping ? (elapsedTicks % durationTicks) : elapsedTicks;
        int stepIndex = findStep(animationTick);
        Step step = steps.get(stepIndex);
        // The last step wraps to the first when looping; otherwise it blends toward itself.
        int nextIndex = stepIndex + 1 < steps.size() ? stepIndex + 1 : (looping ? 0 : stepIndex);
        Step nextStep = steps.get(nextIndex);
        float blendProgress;
        if (interpolate) {
            double stepStartTick = step.endTick() - step.durationTicks();
            // animationTick lies in [start, end), so the fraction stays in [0, 1), which the
            // Sample constructor requires.
            blendProgress = (float) ((animationTick - stepStartTick) / step.durationTicks());
        } else {
            blendProgress = 0.0f;
        }
        return new Sample(step.frameIndex(), nextStep.frameIndex(), blendProgress);
    }

    /**
     * Renders the current cell's mesh and, when interpolating, cross-fades toward the next cell's mesh by opacity.
     */
    public void renderExtruded(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            Sample sample,
            float width,
            float height,
            float thickness,
            int packedLight,
            int colorArgb
    ) {
        if (frames.length == 0) {
            return;
        }
        if (meshes.length == 0) {
            throw new IllegalStateException("Load the texture with loadExtruded before submitting extruded geometry");
        }

        // These calls serve only as bounds checks. Sample rejects negative indices, but only
        // getFrame rejects indices past the frame count.
        getFrame(sample.frameIndex());
        getFrame(sample.nextFrameIndex());
        // When both indices name the same cell, the blend is forced to zero, so only one mesh is
        // drawn.
        float blendProgress = interpolate && sample.frameIndex() != sample.nextFrameIndex()
                ? sample.blendProgress()
                : 0.0f;
        // The two draws split the input alpha. At blend 0.25 and alpha 255, the current mesh gets
        // round(191.25) = 191 and the next gets round(63.75) = 64.
        meshes[sample.frameIndex()].render(
                pose,
                vertexConsumer,
                width,
                height,
                thickness,
                packedLight,
                withOpacity(colorArgb, 1.0f - blendProgress)
        );
        if (blendProgress > 0.0f) {
            meshes[sample.nextFrameIndex()].render(
                    pose,
                    vertexConsumer,
                    width,
                    height,
                    thickness,
                    packedLight,
                    withOpacity(colorArgb, blendProgress)
            );
        }
    }

    /** Binary search for the first step whose end tick lies after the given tick. */
    private int findStep(double animationTick) {
        // This relies on end ticks rising strictly, which holds because addStep refuses durations
        // of zero or less. A tick past every end tick lands on the last index.
        int lower = 0;
        int upper = steps.size() - 1;
        while (lower < upper) {
            int middle = (lower + upper) / 2;
            if (animationTick < steps.get(middle).endTick()) {
                upper = middle;
            } else {
                lower = middle + 1;
            }
        }
        return lower;
    }

    private static AnimatedEntityTexture load(ResourceManager resourceManager, ResourceLocation texture, boolean extruded) {
        try {
            // When the resource has no animation section, the AnimationMetadataSection.f_119012_
            // value is used.
            Resource resource = resourceManager.m_215593_(texture);
            AnimationMetadataSection metadata = resource.m_215509_()
                    .m_214059_(AnimationMetadataSection.f_119011_)
                    .orElse(AnimationMetadataSection.f_119012_);
            // The stream and the image close when this block ends, so the cells, steps and meshes
            // must all be derived inside it.
            try (InputStream inputStream = resource.m_215507_(); NativeImage image = NativeImage.m_85058_(inputStream)) {
                FrameSize frameSize = metadata.m_245821_(image.m_84982_(), image.m_85084_());
                Frame[] frames = createFrames(image, frameSize);
                List<Step> steps = createSteps(metadata, frames.length);
                ExtrudedQuadRenderer[] extrudedMeshes = extruded ? createMeshes(image, frames) : new ExtrudedQuadRenderer[0];
                return new AnimatedEntityTexture(texture, frames, extrudedMeshes, steps, metadata.m_119036_());
            }
        } catch (IOException | RuntimeException exception) {
            // Any failure, including the limit checks in createFrames, addStep and createMeshes,
            // is logged and turned into an empty instance; nothing is thrown to the caller.
            LOGGER.error("Unable to load animated entity texture {} and its .mcmeta", texture, exception);
            return new AnimatedEntityTexture(texture, new Frame[0], new ExtrudedQuadRenderer[0], List.of(), false);
        }
    }

    private static Frame[] createFrames(NativeImage image, FrameSize frameSize) throws IOException {
        int imageWidth = image.m_84982_();
        int imageHeight = image.m_85084_();
        // The image must split into whole cells. For example, a 64x128 image with 32x32 cells
        // gives 2 columns and 4 rows, which is 8 cells.
        if ((long) imageWidth * imageHeight > MAX_ATLAS_PIXELS
                || frameSize.f_244129_() <= 0
                || frameSize.f_244503_() <= 0
                || imageWidth % frameSize.f_244129_() != 0
                || imageHeight % frameSize.f_244503_() != 0) {
            throw new IOException("Atlas must fit the pixel limit and contain complete animation cells");
        }
        int columns = imageWidth / frameSize.f_244129_();
        int frameCount = columns * (imageHeight / frameSize.f_244503_());
        if (frameCount <= 0 || frameCount > MAX_FRAMES) {
            throw new IOException("Animation atlas must contain between 1 and 256 frames");
        }
        Frame[] result = new Frame[frameCount];
        for (int index = 0; index < frameCount; index++) {
            // Cells are numbered row by row. In that 64x128 example, index 5 sits at x 32 and y
            // 64, with U from 0.5 to 1.0 and V from 0.5 to 0.75.
            int pixelX = (index % columns) * frameSize.f_244129_();
            int pixelY = (index / columns) * frameSize.f_244503_();
            result[index] = new Frame(
                    pixelX,
                    pixelY,
                    frameSize.f_244129_(),
                    frameSize.f_244503_(),
                    (float) pixelX / imageWidth,
                    (float) pixelY / imageHeight,
                    (float) (pixelX + frameSize.f_244129_()) / imageWidth,
                    (float) (pixelY + frameSize.f_244503_()) / imageHeight
            );
        }
        return result;
    }

    private static List<Step> createSteps(AnimationMetadataSection metadata, int frameCount) {
        List<Step> result = new ArrayList<>();
        // Each index and duration pair the metadata passes to the callback becomes a step, in that
        // order. An invalid pair throws IllegalArgumentException, which load catches as a
        // RuntimeException.
        metadata.m_174861_((frameIndex, frameDuration) -> addStep(result, frameIndex, frameDuration, frameCount));
        // With no explicit frame list, every cell plays once in grid order, each with the
        // metadata's m_119030_ duration.
        if (result.isEmpty()) {
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                addStep(result, frameIndex, metadata.m_119030_(), frameCount);
            }
        }
        return result;
    }

    private static void addStep(List<Step> steps, int frameIndex, int frameDuration, int frameCount) {
        if (steps.size() >= MAX_SEQUENCE_STEPS
                || frameIndex < 0 || frameIndex >= frameCount || frameDuration <= 0) {
            throw new IllegalArgumentException("Invalid animation.frames index/time or sequence exceeds its limit");
        }
        // End ticks accumulate, so durations 2, 3 and 1 give end ticks 2, 5 and 6.
        long startTick = steps.isEmpty() ? 0L : steps.get(steps.size() - 1).endTick();
        steps.add(new Step(frameIndex, frameDuration, startTick + frameDuration));
    }

    private static ExtrudedQuadRenderer[] createMeshes(NativeImage image, Frame[] frames) throws IOException {
        ExtrudedQuadRenderer[] result = new ExtrudedQuadRenderer[frames.length];
        // Exceeding the budget at any cell aborts the whole load rather than dropping only the
        // later meshes.
        int totalEdges = 0;
        for (int index = 0; index < frames.length; index++) {
            Frame frame = frames[index];
            result[index] = ExtrudedQuadRenderer.create(
                    image,
                    frame.pixelX(),
                    frame.pixelY(),
                    frame.pixelWidth(),
                    frame.pixelHeight()
            );
            totalEdges += result[index].getEdgeCount();
            if (totalEdges > MAX_OUTLINE_EDGES) {
                throw new IOException("Animated entity texture exceeds its total outline edge limit");
            }
        }
        return result;
    }

    private static int withOpacity(int colorArgb, float opacity) {
        // Only the alpha byte is scaled. The mask keeps the RGB bits, and the shift puts the
        // rounded alpha back into the top byte.
        int alpha = Math.round(FastColor.ARGB32.m_13655_(colorArgb) * opacity);
        return (colorArgb & 0x00FF_FFFF) | (alpha << 24);
    }

    /**
     * Each step's start tick is not stored; sample derives it as endTick minus durationTicks.
     */
    private record Step(int frameIndex, int durationTicks, long endTick) {
    }

    /**
     * Holds a cell's pixel rectangle in the atlas, plus the same rectangle divided by the atlas
     * size as UV bounds.
     */
    public record Frame(
            int pixelX,
            int pixelY,
            int pixelWidth,
            int pixelHeight,
            float minU,
            float minV,
            float maxU,
            float maxV
    ) {
    }

    /**
     * The constructor rejects negative indices and blends outside [0, 1] or not finite. It cannot
     * see the frame count, so upper bounds are checked later by getFrame.
     */
    public record Sample(int frameIndex, int nextFrameIndex, float blendProgress) {
        public Sample {
            if (frameIndex < 0
                    || nextFrameIndex < 0
                    || !Float.isFinite(blendProgress)
                    || blendProgress < 0.0f
                    || blendProgress > 1.0f) {
                throw new IllegalArgumentException("Invalid animation frame sample");
            }
        }
    }

    /**
     * Its class is not exactly SimpleTexture, so prepareTexture returns it unchanged.
     */
    private static final class AtlasTexture extends SimpleTexture {
        private AtlasTexture(ResourceLocation texture) {
            super(texture);
        }
    }

    /**
     * preparedResource is consumed by the first reload. spriteContents and spriteTicker exist only
     * after a successful reload and are cleared by close.
     */
    private static final class StandaloneTexture extends SimpleTexture implements Tickable {
        @Nullable
        private Resource preparedResource;
        @Nullable
        private SpriteContents spriteContents;
        @Nullable
        private SpriteTicker spriteTicker;

        private StandaloneTexture(ResourceLocation texture, @Nullable Resource preparedResource) {
            super(texture);
            this.preparedResource = preparedResource;
        }

        @Override
        public void m_6704_(ResourceManager resourceManager) throws IOException {
            // Closing first releases the ticker and contents of any earlier load before new ones
            // are built.
            close();
            try {
                Resource resource = preparedResource;
                // The field is cleared at once, so the prepared resource is used at most once and
                // later reloads fetch the resource again.
                preparedResource = null;
                if (resource == null) {
                    resource = resourceManager.m_215593_(this.f_118129_);
                }
                AnimationMetadataSection metadata = resource.m_215509_()
                        .m_214059_(AnimationMetadataSection.f_119011_)
                        .orElse(AnimationMetadataSection.f_119012_);
                TextureMetadataSection textureMetadata = resource.m_215509_()
                        .m_214059_(TextureMetadataSection.f_119108_)
                        .orElse(null);
                try (InputStream inputStream = resource.m_215507_()) {
                    NativeImage image = NativeImage.m_85058_(inputStream);
                    try {
                        FrameSize frameSize = metadata.m_245821_(image.m_84982_(), image.m_85084_());
                        Frame[] frames = AnimatedEntityTexture.createFrames(image, frameSize);
                        List<Step> steps = AnimatedEntityTexture.createSteps(metadata, frames.length);
                        // From here on, the image belongs to the sprite contents, which is why the
                        // finally block skips closing it.
                        SpriteContents loadedContents = new SpriteContents(this.f_118129_, frameSize, image, metadata, null);
                        spriteContents = loadedContents;
                        spriteTicker = loadedContents.m_246786_();

                        // The upload uses the cell of the first timeline step, which need not be
                        // cell 0.
                        Frame firstFrame = frames[steps.get(0).frameIndex()];
                        boolean blur = textureMetadata != null && textureMetadata.m_119115_();
                        boolean clamp = textureMetadata != null && textureMetadata.m_119116_();
                        // Skipped if a later reload replaced the contents before this ran
                        Runnable upload = () -> {
                            // The comparison is by identity against the contents captured when the
                            // lambda was made.
                            if (spriteContents != loadedContents) {
                                return;
                            }
                            TextureUtil.prepareImage(m_117963_(), 0, firstFrame.pixelWidth(), firstFrame.pixelHeight());
                            m_117960_(blur, false);
                            image.m_85013_(
                                    0,
                                    0,
                                    0,
                                    firstFrame.pixelX(),
                                    firstFrame.pixelY(),
                                    firstFrame.pixelWidth(),
                                    firstFrame.pixelHeight(),
                                    blur,
                                    clamp,
                                    false,
                                    false
                            );
                        };
                        // The upload runs at once on the render thread; otherwise it is queued
                        // with RenderSystem.recordRenderCall.
                        if (RenderSystem.isOnRenderThreadOrInit()) {
                            upload.run();
                        } else {
                            RenderSystem.recordRenderCall(upload::run);
                        }
                    } finally {
                        // The sprite contents own the image once they exist
                        if (spriteContents == null) {
                            image.close();
                        }
                    }
                }
            } catch (IOException | RuntimeException exception) {
                // On failure, the partly built contents and ticker are closed and m_117964_ is
                // called before the error is rethrown with the texture location attached.
                close();
                this.m_117964_();
                throw new IOException(
                        "Invalid animated entity texture " + this.f_118129_ + " or its .mcmeta",
                        exception
                );
            }
        }

        @Override
        public void m_7673_() {
            // Until a reload succeeds there is no ticker, so ticks do nothing.
            if (spriteTicker != null) {
                m_117966_();
                spriteTicker.m_247697_(0, 0);
                m_117960_(this.f_117951_, false);
            }
        }

        @Override
        public void close() {
            // Fields are nulled after closing, so a second close, such as the one at the start of
            // each reload, does nothing. The ticker is closed before the contents.
            if (spriteTicker != null) {
                spriteTicker.close();
                spriteTicker = null;
            }
            if (spriteContents != null) {
                spriteContents.close();
                spriteContents = null;
            }
        }
    }
}
