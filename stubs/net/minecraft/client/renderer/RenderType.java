// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.api.ICompositeRenderTypeAccessor;
import net.albevia.turtlecore.api.ICompositeStateAccessor;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * The buffer size, affectsCrumbling and sortOnUpload are dropped here; the game keeps them to
     * size buffers, draw crumbling and sort on upload.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * No sorting happens and the type's setup and clear do not run around the draw here, unlike
     * the game, which sorts when sortOnUpload is set and wraps the upload in the type's setup and
     * clear.
     */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (builder.m_85732_()) {
            BufferUploader.draw(this.drawnName(), builder.m_231175_());
        }
    }

    /** The name the frame's record gives what this type draws: its name, and its texture where it has one. */
    String drawnName() {
        return this.f_110133_;
    }

    public boolean m_5492_() {
        return false;
    }

    public VertexFormat m_110508_() {
        return this.format;
    }

    public VertexFormat.Mode m_173186_() {
        return this.mode;
    }

    /**
     * Each named type gets only the builder's defaults here, with no shader, transparency or
     * texture, while each of the game's has its own shards.
     */
    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
        return TYPES.computeIfAbsent(name, key -> m_173215_(key, format, mode, 256, false, false,
                CompositeState.m_110628_().m_110691_(false)));
    }

    private static RenderType textured(String name, ResourceLocation texture, CullStateShard cull) {
        // Every textured type is built with the outline flag and affectsCrumbling set here; in the
        // game some, such as eyes, are built without outline, and they also carry shader,
        // transparency, lightmap and overlay shards.
        return TYPES.computeIfAbsent(name + "[" + texture + "]", key -> m_173215_(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_()
                        .m_173290_(new TextureStateShard(texture, false, false)).m_110661_(cull).m_110691_(true)));
    }

    public static RenderType m_110463_() {
        return named("cutout_mipped", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110466_() {
        return named("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110504_() {
        return named("lines", DefaultVertexFormat.f_85812_, VertexFormat.Mode.LINES);
    }

    public static RenderType m_110481_() {
        return named("armor_glint", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110484_() {
        return named("armor_entity_glint", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110487_() {
        return named("glint_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110490_() {
        return named("glint", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110493_() {
        return named("glint_direct", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110496_() {
        return named("entity_glint", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110499_() {
        return named("entity_glint_direct", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return textured("armor_cutout_no_cull", texture, f_110158_);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return textured("entity_cutout", texture, f_110110_);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, f_110158_);
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture, f_110110_);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture, f_110158_);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture, f_110110_);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return m_234335_(texture, true);
    }

    public static RenderType m_234335_(ResourceLocation texture, boolean outline) {
        return textured(outline ? "entity_translucent_emissive" : "entity_translucent_emissive_no_outline", texture, f_110158_);
    }

    /** Carries the accessor that MixinCompositeRenderType adds in the game. */
    static final class CompositeRenderType extends RenderType implements ICompositeRenderTypeAccessor {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::m_110185_),
                    () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        @Override
        public CompositeState getCompositeState() { return this.state; }

        @Override
        String drawnName() {
            return this.f_110133_ + this.state.textureState.getCutoutTexture().map(texture -> " " + texture).orElse("");
        }

        @Override
        public String toString() {
            return "RenderType[" + this.f_110133_ + ":" + this.state + "]";
        }
    }

    /** Carries the accessor that MixinCompositeState adds in the game. */
    public static final class CompositeState implements ICompositeStateAccessor {
        final EmptyTextureStateShard textureState;
        final CullStateShard cullState;
        final List<RenderStateShard> shards;
        final boolean outline;

        private CompositeState(CompositeStateBuilder builder, boolean outline) {
            this.textureState = builder.textureState;
            this.cullState = builder.cullState;
            this.outline = outline;
            // Unset shards are dropped from this list and line width and colour logic have no
            // shard here, while the game's state holds every shard, unset ones given defaults such
            // as no transparency or no shader.
            this.shards = Stream.of(builder.textureState, builder.shaderState, builder.transparencyState,
                    builder.depthTestState, builder.cullState, builder.lightmapState, builder.overlayState,
                    builder.layeringState, builder.outputState, builder.texturingState, builder.writeMaskState)
                    .filter(Objects::nonNull).toList();
        }

        @Override
        public EmptyTextureStateShard getTextureState() { return this.textureState; }

        @Override
        public CullStateShard getCullState() { return this.cullState; }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + this.shards + (this.outline ? "+outline" : "");
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = new EmptyTextureStateShard(() -> {}, () -> {});
            private ShaderStateShard shaderState;
            private TransparencyStateShard transparencyState;
            private DepthTestStateShard depthTestState = f_110113_;
            private CullStateShard cullState = f_110110_;
            private LightmapStateShard lightmapState = f_110153_;
            private OverlayStateShard overlayState;
            private LayeringStateShard layeringState;
            private OutputStateShard outputState;
            private TexturingStateShard texturingState;
            private WriteMaskStateShard writeMaskState = f_110114_;

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard state) {
                this.depthTestState = state;
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard state) {
                this.lightmapState = state;
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard state) {
                this.overlayState = state;
                return this;
            }

            public CompositeStateBuilder m_110669_(LayeringStateShard state) {
                this.layeringState = state;
                return this;
            }

            public CompositeStateBuilder m_110675_(OutputStateShard state) {
                this.outputState = state;
                return this;
            }

            public CompositeStateBuilder m_110683_(TexturingStateShard state) {
                this.texturingState = state;
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
