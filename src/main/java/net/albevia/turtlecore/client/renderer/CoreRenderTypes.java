/*
 * Builds and caches the RenderTypes used by the mod's effects: a fixed spell beam, tinted shadows,
 * snapshots, tints, luminous mask variants and depth-composited types. The create methods load
 * shaders from a ResourceProvider and the setters store them in static fields. Shader shards read
 * those fields only when state is set up, so a setter may run after a type has been built.
 * Factories made by cacheTypes add their maps to TEXTURE_CACHES, so clearCache empties them
 * together with the keyed caches. Several entry points call TintRenderer.requestContent before
 * returning a type, and output shards point drawing at a TintRenderer target and then back to the
 * main target.
 */
package net.albevia.turtlecore.client.renderer;

import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.albevia.turtlecore.api.ICompositeRenderTypeAccessor;
import net.albevia.turtlecore.api.ICompositeStateAccessor;
import org.lwjgl.opengl.GL14;

public final class CoreRenderTypes extends RenderStateShard {
    /**
     * Both shader fields are null until their setter runs; the suppliers return whatever they hold
     * at setup time.
     */
    private static ShaderInstance spellBeamShader;
    private static ShaderInstance tintedShadowShader;
    /**
     * Built once during class initialization with a 1536 buffer size and beacon texture f_112102_,
     * and never cleared by clearCache.
     */
    private static final RenderType SPELL_BEAM = RenderType.m_173215_(
        "turtlecore_spell_beam",
        DefaultVertexFormat.f_85812_,
        VertexFormat.Mode.QUADS,
        1536,
        false,
        true,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new ShaderStateShard(() -> spellBeamShader))
            .m_173290_(new TextureStateShard(BeaconRenderer.f_112102_, false, false))
            .m_110685_(f_110134_)
            .m_110687_(f_110114_)
            .m_110691_(false)
    );
    /**
     * Static fields initialize in textual order, so this list must be declared above the
     * cacheTypes calls below. Each of those calls adds a map to it, and it would still be null if
     * declared later.
     */
    private static final List<Map<ResourceLocation, RenderType>> TEXTURE_CACHES =
        new ArrayList<>();
    private static final Map<ResourceLocation, RenderType> TINTED_SHADOW_TYPES =
        CacheBuilder.newBuilder().maximumSize(256).<ResourceLocation, RenderType>build().asMap();
    /**
     * The five luminous factories differ only in name and in the arguments passed to
     * LuminousRenderer.configureMaskShader: a face index of 0, 1 or 2 and a block flag.
     */
    private static final Function<ResourceLocation, RenderType> LUMINOUS_MASK_TYPES = cacheTypes(
        texture -> createLuminousMask(
            "turtlecore_silhouette", texture,
            () -> LuminousRenderer.configureMaskShader(0, false)
        )
    );
    private static final Function<ResourceLocation, RenderType> LUMINOUS_SHELL_TYPES = cacheTypes(
        texture -> createLuminousMask(
            "turtlecore_luminous_shell", texture,
            () -> LuminousRenderer.configureMaskShader(1, false)
        )
    );
    private static final Function<ResourceLocation, RenderType> LUMINOUS_ENTRY_TYPES = cacheTypes(
        texture -> createLuminousMask(
            "turtlecore_luminous_entry", texture,
            () -> LuminousRenderer.configureMaskShader(2, false)
        )
    );
    /**
     * Named block_mask_2 to match its arguments (2, true); block_mask_1 below pairs with (1,
     * true).
     */
    private static final Function<ResourceLocation, RenderType> BLOCK_MASK_TYPES = cacheTypes(
        texture -> createLuminousMask(
            "turtlecore_block_mask_2",
            texture,
            () -> LuminousRenderer.configureMaskShader(2, true)
        )
    );
    private static final Function<ResourceLocation, RenderType> BLOCK_SHELL_TYPES = cacheTypes(
        texture -> createLuminousMask(
            "turtlecore_block_mask_1",
            texture,
            () -> LuminousRenderer.configureMaskShader(1, true)
        )
    );
    /**
     * During setup it binds TintRenderer's through target, and on clear it rebinds the main
     * target.
     */
    private static final OutputStateShard THROUGH_TINT_TARGET = new OutputStateShard(
        "turtlecore_through_tint_target",
        TintRenderer::bindThroughTarget,
        TintRenderer::bindMainTarget
    );
    /**
     * Used by snapshot, by world-frame tints that are not see-through, and by both
     * depth-composited types.
     */
    private static final OutputStateShard TRANSLUCENCY_TARGET = new OutputStateShard(
        "turtlecore_translucency_target",
        TintRenderer::bindTarget,
        TintRenderer::bindMainTarget
    );
    /**
     * Cached per texture. It differs from DEPTH_COMPOSITED_EMISSIVE only in its shader shard
     * (f_173066_ against f_234323_) and in f_110152_ against f_110153_.
     */
    private static final Function<ResourceLocation, RenderType> DEPTH_COMPOSITED_TRANSLUCENT = cacheTypes(
        texture -> RenderType.m_173215_(
            "turtlecore_depth_composited_translucent",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, true, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new TextureStateShard(texture, false, false))
                .m_110685_(f_110139_).m_110661_(f_110110_)
                .m_110671_(f_110152_).m_110677_(f_110154_)
                .m_110663_(f_110113_).m_110687_(f_110114_)
                .m_110675_(TRANSLUCENCY_TARGET).m_110691_(true)
        )
    );
    private static final Function<ResourceLocation, RenderType> DEPTH_COMPOSITED_EMISSIVE = cacheTypes(
        texture -> RenderType.m_173215_(
            "turtlecore_depth_composited_emissive",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, true, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_234323_)
                .m_173290_(new TextureStateShard(texture, false, false))
                .m_110685_(f_110139_).m_110661_(f_110110_)
                .m_110671_(f_110153_).m_110677_(f_110154_)
                .m_110663_(f_110113_).m_110687_(f_110114_)
                .m_110675_(TRANSLUCENCY_TARGET).m_110691_(true)
        )
    );
    /**
     * Both keyed caches hold up to 512 entries, since their keys combine texture, color and
     * quantized strengths.
     */
    private static final Map<TintKey, RenderType> TINT_TYPES = CacheBuilder.newBuilder().maximumSize(512).<TintKey, RenderType>build().asMap();
    private static final Map<SnapshotKey, RenderType> SNAPSHOT_TYPES = CacheBuilder.newBuilder().maximumSize(512).<SnapshotKey, RenderType>build().asMap();

    private CoreRenderTypes(String name, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType getSpellBeam() {
        return SPELL_BEAM;
    }


    public static ShaderInstance createSpellBeamShader(ResourceProvider resources) throws IOException {
        return new ShaderInstance(
            resources, new ResourceLocation("turtlecore", "spell_beam"),
            DefaultVertexFormat.f_85812_
        );
    }

    public static void setSpellBeamShader(ShaderInstance shader) {
        spellBeamShader = shader;
    }

    /**
     * One type per texture. Its shader comes from tintedShadowShader at setup time, and it is
     * drawn without any TintRenderer output target.
     */
    public static RenderType tintedShadow(ResourceLocation texture) {
        return TINTED_SHADOW_TYPES.computeIfAbsent(texture, key -> RenderType.m_173215_("turtlecore_tinted_shadow", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState.m_110628_().m_173292_(new ShaderStateShard(() -> tintedShadowShader)).m_173290_(new TextureStateShard(key, false, false)).m_110685_(f_110139_).m_110661_(f_110158_).m_110671_(f_110152_).m_110677_(f_110154_).m_110687_(f_110115_).m_110663_(f_110113_).m_110669_(f_110119_).m_110691_(false)));
    }
    public static ShaderInstance createTintedShadowShader(ResourceProvider resources) throws IOException {
        return new ShaderInstance(resources, new ResourceLocation("turtlecore", "tinted_shadow"), DefaultVertexFormat.f_85812_);
    }
    public static void setTintedShadowShader(ShaderInstance shader) {
        tintedShadowShader = shader;
    }
    /**
     * Clears every per-texture map registered by cacheTypes plus the three keyed caches.
     * SPELL_BEAM is a constant and is unaffected.
     */
    public static void clearCache() {
        TEXTURE_CACHES.forEach(Map::clear);
        TINTED_SHADOW_TYPES.clear();
        TINT_TYPES.clear();
        SNAPSHOT_TYPES.clear();
    }

    /**
     * requestContent runs on every call, cache hits included. The strength is stored as a step
     * from getTintStep and turned back into a float for the shader: 0.3 becomes round(19.2) = 19
     * and then 19/64 = 0.296875. depthOnly chooses f_110116_ instead of f_110115_ as the write
     * state.
     */
    public static RenderType snapshot(ResourceLocation texture, int colorRgb, float tintStrength, boolean depthOnly) {
        TintRenderer.requestContent();
        int tintStep = getTintStep(tintStrength);
        return SNAPSHOT_TYPES.computeIfAbsent(new SnapshotKey(texture, colorRgb & 0xFFFFFF, tintStep, depthOnly),
                key -> RenderType.m_173215_("turtlecore_snapshot", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS, 256, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(new ShaderStateShard(() -> TintRenderer.configureShader(
                                        key.colorRgb(), key.tintStep() / 64.0F)))
                                .m_173290_(new TextureStateShard(key.texture(), false, false))
                                .m_110685_(f_110139_)
                                .m_110661_(f_110158_)
                                .m_110663_(f_110113_)
                                .m_110671_(f_110152_)
                                .m_110677_(f_110154_)
                                .m_110687_(key.depthOnly() ? f_110116_ : f_110115_)
                                .m_110675_(TRANSLUCENCY_TARGET)
                                .m_110691_(false)));
    }
    /**
     * Public shortcut for a non-emissive tint using cull state f_110110_.
     */
    public static RenderType tinted(ResourceLocation texture, int colorRgb, float tintStrength) {
        return tinted(texture, colorRgb, tintStrength, false, f_110110_);
    }

    /**
     * Render types that don't implement ICompositeRenderTypeAccessor get f_110110_. The cast goes
     * through Object because the composite state's declared type is not the accessor interface.
     */
    public static CullStateShard getCullState(RenderType renderType) {
        if (renderType instanceof ICompositeRenderTypeAccessor accessor) {
            ICompositeStateAccessor compositeState = (ICompositeStateAccessor) (Object) accessor.getCompositeState();
            return compositeState.getCullState();
        }
        return f_110110_;
    }

    static RenderType tinted(ResourceLocation texture, int colorRgb, float tintStrength,
                             boolean emissive, CullStateShard cullState) {
        return tinted(texture, colorRgb, tintStrength, emissive, cullState,
                false, 0, 0.0F, false);
    }
    /**
     * Content is requested only for world-frame tints that are not see-through. worldFrame is part
     * of the key, so the same arguments yield separate cached types inside and outside the world
     * frame. Both strengths become steps of 1/64, so values rounding to the same step share one
     * type.
     */
    static RenderType tinted(ResourceLocation texture, int colorRgb, float tintStrength,
                             boolean emissive, CullStateShard cullState,
                             boolean negative, int pulseTicks, float pulseStrength,
                             boolean seeThrough) {
        boolean worldFrame = TintRenderer.isWorldFrame();
        if (worldFrame && !seeThrough) {
            TintRenderer.requestContent();
        }
        TintKey cacheKey = new TintKey(
                texture, colorRgb & 0xFFFFFF, getTintStep(tintStrength),
                worldFrame, emissive, cullState, negative,
                pulseTicks, getTintStep(pulseStrength), seeThrough
        );
        return TINT_TYPES.computeIfAbsent(cacheKey, tintKey -> {
            RenderType.CompositeState.CompositeStateBuilder stateBuilder = RenderType.CompositeState
                    .m_110628_()
                    .m_173292_(new ShaderStateShard(() -> TintRenderer.configureShader(
                            tintKey.colorRgb(), tintKey.tintStep() / 64.0F,
                            tintKey.emissive(), tintKey.negative(),
                            tintKey.pulseTicks(), tintKey.pulseStep() / 64.0F)))
                    .m_173290_(new TextureStateShard(tintKey.texture(), false, false))
                    .m_110685_(f_110139_).m_110661_(tintKey.cullState())
                    .m_110663_(f_110113_).m_110671_(f_110152_)
                    .m_110677_(f_110154_).m_110687_(f_110114_);
            // Outside the world frame no output state is added. Inside it, see-through tints draw
            // to THROUGH_TINT_TARGET and all other tints to TRANSLUCENCY_TARGET.
            if (tintKey.worldFrame()) {
                stateBuilder.m_110675_(tintKey.seeThrough()
                        ? THROUGH_TINT_TARGET : TRANSLUCENCY_TARGET);
            }
            return RenderType.m_173215_("turtlecore_tint", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 256, true, true,
                    stateBuilder.m_110691_(false));
        });
    }
    /**
     * Requests TintRenderer content before returning the cached per-texture type.
     */
    public static RenderType depthCompositedTranslucent(ResourceLocation texture) {
        TintRenderer.requestContent();
        return DEPTH_COMPOSITED_TRANSLUCENT.apply(texture);
    }
    /**
     * Unlike the translucent variant, the emissive type is passed through
     * RenderTypeTextureResolver.registerType with flags false and true on every call, cache hits
     * included.
     */
    public static RenderType depthCompositedEmissive(ResourceLocation texture) {
        TintRenderer.requestContent();
        return RenderTypeTextureResolver.registerType(
                DEPTH_COMPOSITED_EMISSIVE.apply(texture), false, true);
    }

    /**
     * Builds a shader whose m_173363_ also sets up blending; premultiplied selects the color
     * source factor.
     */
    public static ShaderInstance createAlphaShader(ResourceProvider resources,
                                                   ResourceLocation name,
                                                   VertexFormat format,
                                                   boolean premultiplied)
            throws IOException {
        return new AlphaShader(resources, name, format, premultiplied);
    }

    /**
     * Each call makes a new 256-entry map and adds it to TEXTURE_CACHES, where it remains so that
     * clearCache can reach it. The returned function builds a type through the factory only the
     * first time a texture is seen.
     */
    static Function<ResourceLocation, RenderType> cacheTypes(
            Function<ResourceLocation, RenderType> factory) {
        Map<ResourceLocation, RenderType> cache = CacheBuilder.newBuilder()
                .maximumSize(256).<ResourceLocation, RenderType>build().asMap();
        TEXTURE_CACHES.add(cache);
        return texture -> cache.computeIfAbsent(texture, factory);
    }
    /**
     * With components set, faces 1 picks the shell type and any other value picks the block mask.
     * Without it, 0 picks the silhouette, 1 the shell, and any other value such as 5 the entry
     * type.
     */
    static RenderType luminousMask(ResourceLocation texture, int faces,
                                   boolean components) {
        if (components) {
            return (faces == 1 ? BLOCK_SHELL_TYPES : BLOCK_MASK_TYPES).apply(texture);
        }
        return (faces == 0 ? LUMINOUS_MASK_TYPES
                : faces == 1 ? LUMINOUS_SHELL_TYPES : LUMINOUS_ENTRY_TYPES)
                .apply(texture);
    }
    /**
     * Every luminous type is registered with RenderTypeTextureResolver with flags false and true
     * when it is first built.
     */
    static RenderType createLuminousMask(String name,
                                          ResourceLocation texture,
                                          Supplier<ShaderInstance> shaderSupplier) {
        return RenderTypeTextureResolver.registerType(RenderType.m_173215_(
                name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(shaderSupplier))
                        .m_173290_(new TextureStateShard(texture, false, false))
                        .m_110661_(f_110110_).m_110663_(f_110113_)
                        .m_110687_(f_110114_).m_110691_(false)
        ), false, true);
    }

    /**
     * Throws on NaN or infinity. Otherwise it passes the value through Mth.m_14036_ with bounds 0
     * and 1 and scales it to a whole number of 64ths: 0.5 gives 32 and 1.0 gives 64.
     */
    private static int getTintStep(float tintStrength) {
        if (!Float.isFinite(tintStrength)) {
            throw new IllegalArgumentException("Tint strength must be finite");
        }
        return Math.round(Mth.m_14036_(tintStrength, 0.0F, 1.0F) * 64.0F);
    }
    /**
     * The cull state and all flags are part of the key, so changing any of them produces a
     * separate cached type.
     */
    private record TintKey(ResourceLocation texture, int colorRgb, int tintStep,
                           boolean worldFrame, boolean emissive,
                           CullStateShard cullState, boolean negative,
                           int pulseTicks, int pulseStep, boolean seeThrough) {}
    private record SnapshotKey(ResourceLocation texture, int colorRgb,
                               int tintStep, boolean depthOnly) {}

    /**
     * Sets blending itself each time the shader is bound, instead of relying on the render type's
     * transparency state.
     */
    private static final class AlphaShader extends ShaderInstance {
        private final boolean premultiplied;

        private AlphaShader(ResourceProvider resources, ResourceLocation name,
                            VertexFormat format, boolean premultiplied)
                throws IOException {
            super(resources, name, format);
            this.premultiplied = premultiplied;
        }

        /**
         * After the base m_173363_, it enables blending with additive combination. The color
         * source factor is ONE for premultiplied colors and SRC_ALPHA otherwise, with
         * ONE_MINUS_SRC_ALPHA as the destination. Alpha always uses ONE and ONE_MINUS_SRC_ALPHA.
         */
        @Override
        public void m_173363_() {
            super.m_173363_();
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(
                    this.premultiplied
                            ? GlStateManager.SourceFactor.ONE
                            : GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
        }
    }
}
