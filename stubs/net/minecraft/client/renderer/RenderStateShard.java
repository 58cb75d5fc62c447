// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.api.ITextureStateAccessor;

public abstract class RenderStateShard {
    /**
     * Transparency, texturing, layering and output shards do nothing on setup or clear here; the
     * game's set GL state such as blending.
     */
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110137_ = new TransparencyStateShard("glint_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    /**
     * These suppliers give null here; in the game they return the renderer's loaded shaders.
     */
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(() -> null);
    protected static final TexturingStateShard f_110150_ = new TexturingStateShard("glint_texturing", () -> {}, () -> {});
    protected static final TexturingStateShard f_110151_ = new TexturingStateShard("entity_glint_texturing", () -> {}, () -> {});
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(true);
    protected static final CullStateShard f_110158_ = new CullStateShard(false);
    protected static final DepthTestStateShard f_110112_ = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> {}, () -> {});
    protected static final OutputStateShard f_110129_ = new OutputStateShard("item_entity_target", () -> {}, () -> {});

    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        this.setupState.run();
    }

    public void m_110188_() {
        this.clearState.run();
    }

    @Override
    public String toString() {
        return this.f_110133_;
    }

    /** Carries the accessor that MixinEmptyTextureStateShard adds in the game. */
    public static class EmptyTextureStateShard extends RenderStateShard implements ITextureStateAccessor {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        @Override
        public Optional<ResourceLocation> getCutoutTexture() {
            return cutoutTexture();
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are ignored and setup binds nothing, unlike the game's shard, which
            // binds the texture with those settings.
            super(() -> {}, () -> {});
            this.texture = texture;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.of(this.texture);
        }

        @Override
        public String toString() {
            return "texture[" + this.texture + "]";
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, boolean enabled) {
            // Cull, lightmap and overlay shards do nothing here; the game's toggle culling, the
            // lightmap or the overlay as enabled says.
            super(name, () -> {}, () -> {});
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return this.f_110133_ + "[" + this.enabled + "]";
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", overlay);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String function;

        public DepthTestStateShard(String function, int glFunction) {
            // The GL function is dropped; the game sets it as the depth function on setup and
            // resets it on clear.
            super("depth_test", () -> {}, () -> {});
            this.function = function;
        }

        @Override
        public String toString() {
            return this.f_110133_ + "[" + this.function + "]";
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // Both flags are ignored on setup and clear, unlike the game, which sets the colour
            // and depth write masks from them.
            super("write_mask_state[color=" + writeColor + ", depth=" + writeDepth + "]", () -> {}, () -> {});
        }
    }
}
