/*
 * Lets callers register tint and opacity providers per entity type and per item, and applies them
 * by wrapping a MultiBufferSource so that vertices drawn through the wrapper go to tinted render
 * types or have their alpha scaled. An entity's style comes from its registered style and opacity
 * pair, unless a negative luminous reveal from EffectStatusData replaces it. Each frame,
 * beginFrame resets the static flags, bindTarget and bindThroughTarget send drawing into offscreen
 * targets sized to the window, captureOcclusion copies the main target for depth tests, and
 * composite blends the offscreen targets back onto the main target. close drops every offscreen
 * target, and all of this state is static with no locking.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.effect.style.LuminousStyle;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class TintRenderer {
    /**
     * Identity maps compare keys by reference, so each registered type or item instance has at
     * most one entry, and registering it again replaces that entry.
     */
    private static final Map<EntityType<?>, EntityRegistration> ENTITY_STYLES = new IdentityHashMap<>();
    private static final Map<Item, BiFunction<ItemStack, ItemDisplayContext, Style>> ITEM_STYLES = new IdentityHashMap<>();

    private static ShaderInstance shader;
    private static ShaderInstance compositeShader;
    private static TextureTarget tintTarget;
    private static TextureTarget throughTarget;
    /**
     * Set when the see-through target is first bound after a reset, so that later binds in the
     * same frame keep what has already been drawn into it.
     */
    private static boolean hasThroughContent;
    private static TextureTarget occlusion;
    private static boolean worldFrame;
    /**
     * The same first-bind guard for tintTarget; it also tells composite whether that target has
     * anything to blend.
     */
    private static boolean hasContent;
    private static boolean hasOcclusionDepth;
    /**
     * Lets captureOcclusion run before anything has been bound this frame, when a caller has
     * announced that tinted content will follow.
     */
    private static boolean contentRequested;

    public static void register(EntityType<?> entityType, BiFunction<Entity, Float, Style> provider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(provider, "provider");
        // compute keeps an opacity provider registered earlier for the same type and swaps in only
        // the style provider, so the two register calls can be made in either order.
        ENTITY_STYLES.compute(entityType, (ignored, previous) -> new EntityRegistration(provider, previous == null
                ? null
                : previous.opacity()));
    }

    public static void registerOpacity(EntityType<?> entityType, BiFunction<Entity, Float, Float> provider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(provider, "provider");
        // The mirror of register: this keeps any existing style provider and replaces only the
        // opacity provider.
        ENTITY_STYLES.compute(entityType, (ignored, previous) -> new EntityRegistration(previous == null
                ? null
                : previous.style(), provider));
    }

    public static void registerItem(Item item, BiFunction<ItemStack, ItemDisplayContext, Style> provider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        ITEM_STYLES.put(Objects.requireNonNull(item, "item"), Objects.requireNonNull(provider, "provider"));
    }

    @Nullable
    public static Style getStyle(Entity entity, float partialTick) {
        EntityRegistration registration = ENTITY_STYLES.get(entity.m_6095_());
        LuminousStyle reveal = EffectStatusData.getLuminousRenderStyle(entity.m_19879_(), partialTick);
        // A negative luminous reveal takes priority over the registered style and always tints at
        // full strength, keeping only the registered opacity, or 1 when there is none.
        if (reveal != null && reveal.negativeTint()) {
            Float opacity = registration != null && registration.opacity() != null
                    ? registration.opacity().apply(entity, partialTick)
                    : null;
            return new Style(reveal.colorRgb(), 1.0F, opacity == null ? 1.0F : opacity,
                    true, Math.round(reveal.heartbeatPeriodTicks()), reveal.flickerStrength(), reveal.seeThrough());
        }
        if (registration == null) return null;
        Style style = registration.style() == null ? null : registration.style().apply(entity, partialTick);
        Float opacity = registration.opacity() == null ? null : registration.opacity().apply(entity, partialTick);
        // A finite opacity overrides the style's own alpha; NaN or infinite values are ignored.
        // When there is only an opacity, a white style with zero tint carries it, for example
        // opacity 0.3 gives Style(0xFFFFFF, 0, 0.3).
        if (opacity != null && Float.isFinite(opacity)) {
            return style == null ? Style.opacity(opacity) : style.withAlpha(opacity);
        }
        return style;
    }

    @Nullable
    public static Float getAlpha(Entity entity, float partialTick) {
        Style style = getStyle(entity, partialTick);
        return style == null ? null : style.alpha();
    }

    public static MultiBufferSource wrap(Entity entity, float partialTick, MultiBufferSource bufferSource) {
        // An already wrapped source is returned unchanged, so nested entity renders never stack a
        // second tint.
        return isActive(bufferSource) ? bufferSource : wrap(bufferSource, getStyle(entity, partialTick));
    }

    public static MultiBufferSource wrapItem(ItemStack itemStack, ItemDisplayContext itemContext,
                                             MultiBufferSource bufferSource) {
        if (isActive(bufferSource)) {
            return bufferSource;
        }

        // Items without a registered provider keep the original source, and their provider is not
        // called.
        BiFunction<ItemStack, ItemDisplayContext, Style> provider = ITEM_STYLES.get(itemStack.m_41720_());
        return provider == null ? bufferSource : wrap(bufferSource, provider.apply(itemStack, itemContext));
    }

    public static MultiBufferSource wrap(MultiBufferSource bufferSource, @Nullable Style style) {
        // && binds tighter than ||, so the source stays unwrapped for a null style, for a style
        // with no tint and full alpha, or for a source that is already wrapped. The module check
        // therefore runs only when a wrapper is actually built.
        if (style == null || style.amount() <= 0.0F && style.alpha() >= 1.0F || isActive(bufferSource)) {
            return bufferSource;
        }
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        return new Buffer(bufferSource, style);
    }

    public static MultiBufferSource wrap(MultiBufferSource bufferSource, float opacity) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);

        // When the source is already wrapped, the opacities are multiplied into a new wrapper
        // around the same inner source instead of nesting. For example, an existing alpha of 0.5
        // times 0.4 gives 0.2.
        if (bufferSource instanceof Buffer buffer) {
            return new Buffer(buffer.bufferSource(), buffer.style().withAlpha(buffer.style().alpha() * opacity));
        }
        // An opacity of 1 or more becomes a white style with zero amount and alpha 1, and the
        // overload above then returns the source unchanged.
        return wrap(bufferSource, Style.opacity(opacity));
    }

    public static boolean isActive(MultiBufferSource bufferSource) {
        return bufferSource instanceof Buffer;
    }

    public static MultiBufferSource getBaseBuffer(MultiBufferSource bufferSource) {
        // Unwraps every layer of Buffer, so callers reach the source that actually produces the
        // vertex consumers.
        while (bufferSource instanceof Buffer buffer) {
            bufferSource = buffer.bufferSource();
        }
        return bufferSource;
    }

    public static void flush(MultiBufferSource bufferSource) {
        // Only a base of type MultiBufferSource.BufferSource is acted on; any other base source is
        // left alone.
        if (getBaseBuffer(bufferSource) instanceof MultiBufferSource.BufferSource renderBuffers) {
            renderBuffers.m_109911_();
        }
    }

    public static VertexConsumer applyOpacity(VertexConsumer vertexConsumer, float opacity) {
        // Exactly 1 skips the wrapper, while every other value is wrapped and clamped to 0..1
        // there, so 1.5 behaves like 1 but costs a wrapper.
        return opacity == 1.0F ? vertexConsumer : new OpacityVertexConsumer(vertexConsumer, opacity);
    }

    public static void setShader(ShaderInstance shaderInstance) {
        shader = shaderInstance;
    }

    @Nullable
    public static ShaderInstance configureShader(int colorRgb, float tintStrength) {
        return configureShader(colorRgb, tintStrength, false);
    }

    @Nullable
    static ShaderInstance configureShader(int colorRgb, float tintStrength, boolean emissive) {
        return configureShader(colorRgb, tintStrength, emissive, false, 0, 0.0F);
    }

    /** Sets the tint uniforms for one draw: colour, strength, emissive and negative flags, plus a
     *  brightness dimmed by {@code pulseStrength} following the {@link LuminousStyle#heartbeat} curve
     *  over the level's elapsed ticks. */
    static ShaderInstance configureShader(int colorRgb, float tintStrength, boolean emissive,
                                          boolean negative, int pulseTicks, float pulseStrength) {
        // The check runs before the null test on shader, so a non-finite strength throws even when
        // no shader has been set.
        if (!Float.isFinite(tintStrength)) {
            throw new IllegalArgumentException("Tint strength must be finite");
        }
        if (shader != null) {
            shader.m_173356_("Tint").m_5985_(Mth.m_14036_(tintStrength, 0.0F, 1.0F));
            // Splits the 24-bit colour into channels from 0 to 1, for example 0xFF8000 gives (1.0,
            // 0.502, 0.0).
            shader.m_173356_("TintColor").m_5889_(
                    (colorRgb >> 16 & 0xFF) / 255.0F,
                    (colorRgb >> 8 & 0xFF) / 255.0F,
                    (colorRgb & 0xFF) / 255.0F);
            // A negative tint also sets the emissive flag, so negative draws are always flagged
            // emissive.
            shader.m_173356_("TintEmissive").m_142617_(emissive || negative ? 1 : 0);
            shader.m_173356_("TintNegative").m_142617_(negative ? 1 : 0);
            Minecraft minecraft = Minecraft.m_91087_();
            // Without a level the age stays at 0, so the heartbeat is evaluated at a fixed point
            // and the brightness does not animate.
            float ageTicks = minecraft.f_91073_ == null ? 0.0F
                    : minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
            float beat = LuminousStyle.heartbeat(ageTicks, pulseTicks);
            // The brightness lowers toward 1 - pulseStrength as the beat falls. For example,
            // strength 0.5 and beat 0.2 give 1 - 0.5 * 0.8 = 0.6, and strength 0 always gives 1.
            shader.m_173356_("TintBrightness").m_5985_(1.0F - pulseStrength * (1.0F - beat));
        }
        return shader;
    }

    public static VertexConsumer getTintedBuffer(MultiBufferSource bufferSource, ResourceLocation texture, Style style) {
        return getTintedBuffer(bufferSource, RenderType.m_110473_(texture), style);
    }

    public static VertexConsumer getTintedBuffer(MultiBufferSource bufferSource, RenderType renderType, Style style) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);

        if (bufferSource instanceof Buffer buffer) {
            // Only the outer wrapper's alpha is carried over and multiplied in; its colour, amount
            // and flags are dropped because the new wrapper sits on the base source.
            style = style.withAlpha(style.alpha() * buffer.style().alpha());
        }
        return new Buffer(getBaseBuffer(bufferSource), style).m_6299_(renderType);
    }

    public static void setCompositeShader(ShaderInstance shaderInstance) {
        compositeShader = shaderInstance;
    }

    public static void beginFrame() {
        hasThroughContent = false;
        hasOcclusionDepth = false;
        // worldFrame makes remapRenderType pick the depth-composited types until composite or
        // close clears it.
        worldFrame = true;
        hasContent = false;
        contentRequested = false;
    }

    public static void requestContent() {
        contentRequested = true;
    }

    public static void bindTarget() {
        ensureTarget();

        if (tintTarget != null) {
            // Setup runs only on the first bind after a reset: the target is cleared to
            // transparent black and takes a copy from the main target, as captureOcclusion does
            // for occlusion. Later binds in the same frame keep earlier drawing.
            if (!hasContent) {
                tintTarget.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                // tintTarget can still be null here when the window has zero size, because
                // ensureTarget then returns without creating it, and in that case the bind is
                // skipped.
                tintTarget.m_83954_(Minecraft.f_91002_);
                tintTarget.m_83945_(Minecraft.m_91087_().m_91385_());
            }
            hasContent = true;
            tintTarget.m_83947_(false);
        }
    }

    /** Binds the target for see-through content, creating or resizing it to the window and clearing it
     *  on its first use since the last composite. Does nothing while the window has no size. */
    public static void bindThroughTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (throughTarget == null) {
            throughTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
        } else if (throughTarget.f_83915_ != width || throughTarget.f_83916_ != height) {
            throughTarget.m_83941_(width, height, Minecraft.f_91002_);
        }
        if (!hasThroughContent) {
            throughTarget.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            throughTarget.m_83954_(Minecraft.f_91002_);
        }
        hasThroughContent = true;
        throughTarget.m_83947_(false);
    }

    /** True between {@link #beginFrame()} and the next {@link #composite()} or {@link #close()}. */
    public static boolean isWorldFrame() {
        return worldFrame;
    }

    /**
     * The depth target tinted content is tested against: the captured {@link #occlusion} copy once
     * {@link #captureOcclusion()} has run this frame, otherwise the main target.
     */
    public static RenderTarget getOcclusionTarget() {
        return hasOcclusionDepth && occlusion != null ? occlusion : Minecraft.m_91087_().m_91385_();
    }

    /** Copies the main target into {@link #occlusion} so later draws can test against the scene rendered
     *  so far. Skipped when no tinted or luminous content is pending or the occlusion target is unavailable. */
    public static void captureOcclusion() {
        // A frame with nothing bound, nothing requested and no pending luminous work skips the
        // copy, so getOcclusionTarget keeps returning the main target.
        if (!hasContent && !contentRequested && !LuminousRenderer.hasPending()) return;
        ensureTarget();
        if (occlusion == null) return;
        // The main target is bound before the copy and bound again after it, so the target that is
        // current afterwards does not depend on what the intervening call left bound.
        bindMainTarget();
        Minecraft.m_91087_().m_91269_().m_110104_().m_173043_();
        occlusion.m_83945_(Minecraft.m_91087_().m_91385_());
        hasOcclusionDepth = true;
        bindMainTarget();
    }

    public static void bindMainTarget() {
        Minecraft.m_91087_().m_91385_().m_83947_(false);
    }

    /** Ends the world frame and blends the tint target, then the see-through target, onto the main
     *  target, so see-through content lies on top where both overlap. */
    public static void composite() {
        worldFrame = false;
        // The tint target is blended before the see-through target. Both flags are cleared
        // afterwards even when a composite skipped its work because of a missing target or shader.
        if (hasContent) composite(tintTarget, false);
        if (hasThroughContent) composite(throughTarget, true);
        hasContent = false;
        hasThroughContent = false;
    }

    private static void composite(RenderTarget content, boolean seeThrough) {
        // Returns before touching any render state, so a missing composite shader leaves the
        // offscreen content unblended and it is lost when the flags reset.
        if (content == null || compositeShader == null) return;
        RenderTarget mainTarget = Minecraft.m_91087_().m_91385_();
        mainTarget.m_83947_(true);

        // Depth test and depth writes are off because the depth comparison is done in the shader
        // through the samplers below.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Source factor ONE with ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending, so the
        // composite shader's output is expected to have colour already multiplied by alpha.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        try {
            compositeShader.m_173350_("ColorSampler", content.m_83975_());
            compositeShader.m_173350_("DepthSampler", content.m_83980_());
            // See-through content is tested against its own depth, other content against the scene depth.
            compositeShader.m_173350_("SceneDepthSampler", seeThrough
                    ? content.m_83980_() : getOcclusionTarget().m_83980_());
            RenderSystem.setShader(() -> compositeShader);

            BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
            bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The four corners run from -1 to 1 on both axes with texture coordinates from 0 to 1,
            // so the whole content texture is mapped across a single quad.
            bufferBuilder.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0F, 0.0F).m_5752_();
            bufferBuilder.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0F, 0.0F).m_5752_();
            bufferBuilder.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0F, 1.0F).m_5752_();
            bufferBuilder.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0F, 1.0F).m_5752_();
            Tesselator.m_85913_().m_85914_();
            compositeShader.m_173362_();
        } finally {
            // The finally block restores blend and depth state and clears hasContent even if the
            // shader or the draw throws.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            hasContent = false;
        }
    }

    public static void close() {
        worldFrame = false;
        hasThroughContent = false;
        // Each target gets its final call and is then nulled, so the next ensureTarget or
        // bindThroughTarget creates a fresh one at the current window size.
        if (throughTarget != null) {
            throughTarget.m_83930_();
            throughTarget = null;
        }
        if (occlusion != null) {
            occlusion.m_83930_();
            occlusion = null;
        }
        if (tintTarget != null) {
            tintTarget.m_83930_();
            tintTarget = null;
        }
        hasContent = false;
        hasOcclusionDepth = false;
        contentRequested = false;
    }

    private static void ensureTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget mainTarget = minecraft.m_91385_();
        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        // With a zero-size window, for example while minimized, the targets are left as they were:
        // possibly null, or still at their old size.
        if (width <= 0 || height <= 0) return;

        if (tintTarget == null) {
            tintTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
        } else if (tintTarget.f_83915_ != width || tintTarget.f_83916_ != height) {
            tintTarget.m_83941_(width, height, Minecraft.f_91002_);
        }
        // Stencil is only ever switched on to match the main target and never off, so a target
        // keeps its stencil once it has one.
        if (mainTarget.isStencilEnabled() && !tintTarget.isStencilEnabled()) {
            tintTarget.enableStencil();
        }

        if (occlusion == null) {
            occlusion = new TextureTarget(width, height, true, Minecraft.f_91002_);
        } else if (occlusion.f_83915_ != width || occlusion.f_83916_ != height) {
            occlusion.m_83941_(width, height, Minecraft.f_91002_);
        }
        if (mainTarget.isStencilEnabled() && !occlusion.isStencilEnabled()) {
            occlusion.enableStencil();
        }
    }

    public record Style(int color, float amount, float alpha, boolean negative,
                        int pulseTicks, float pulseStrength, boolean seeThrough) {
        public Style(int color, float amount, float opacity) {
            this(color, amount, opacity, false, 0, 0.0F, false);
        }

        public Style {
            // Non-finite values throw before any clamping; finite values are then normalised. For
            // example, amount 1.5 becomes 1, pulseTicks -5 becomes 0, and color 0x12FFAABB keeps
            // only its low 24 bits, 0xFFAABB.
            if (!Float.isFinite(amount) || !Float.isFinite(alpha) || !Float.isFinite(pulseStrength)) {
                throw new IllegalArgumentException("Tint strength and opacity must be finite");
            }
            pulseTicks = Math.max(0, pulseTicks);
            pulseStrength = Mth.m_14036_(pulseStrength, 0.0F, 1.0F);
            color &= 0xFFFFFF;
            amount = Mth.m_14036_(amount, 0.0F, 1.0F);
            alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        }

        public Style(int color, float amount) {
            this(color, amount, 1.0F);
        }

        public Style withAlpha(float opacity) {
            return new Style(color, amount, opacity, negative, pulseTicks, pulseStrength, seeThrough);
        }

        public static Style opacity(float opacity) {
            // White with zero amount never passes the amount > 0 tint branch in Buffer, so this
            // style only scales alpha.
            return new Style(0xFFFFFF, 0.0F, opacity);
        }
    }

    /**
     * Either provider may be null when only the other kind has been registered for the type.
     */
    private record EntityRegistration(BiFunction<Entity, Float, Style> style,
                                      BiFunction<Entity, Float, Float> opacity) {
    }

    private record Buffer(MultiBufferSource bufferSource, Style style) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            // Tinting is attempted only for quads in one of two vertex formats and never for glint
            // types; any other type falls through to the alpha-only path.
            boolean supported = (renderType.m_110508_() == DefaultVertexFormat.f_85812_
                    || renderType.m_110508_() == DefaultVertexFormat.f_85811_)
                    && renderType.m_173186_() == VertexFormat.Mode.QUADS
                    && !RenderTypeTextureResolver.isGlint(renderType);
            if (supported && style.amount() > 0.0F) {
                Optional<ResourceLocation> texture = RenderTypeTextureResolver.getTexture(renderType);
                // If no texture can be resolved the tint is silently skipped, and the draw
                // continues with alpha only.
                if (texture.isPresent()) {
                    boolean emissive = RenderTypeTextureResolver.isEmissive(renderType, texture.get());
                    // The tinted type keeps the source type's cull state and emissive status, and
                    // alpha is still applied per vertex afterwards.
                    VertexConsumer vertexConsumer = bufferSource.m_6299_(CoreRenderTypes.tinted(
                            texture.get(), style.color(), style.amount(), emissive,
                            CoreRenderTypes.getCullState(renderType), style.negative(),
                            style.pulseTicks(), style.pulseStrength(), style.seeThrough()));
                    return applyOpacity(vertexConsumer, style.alpha());
                }
            }
            // Only partly transparent draws are remapped. For example, amount 0 with alpha 0.5
            // remaps the type and halves each vertex alpha, so 200 becomes 100.
            if (style.alpha() < 1.0F) {
                renderType = remapRenderType(renderType);
            }
            return applyOpacity(bufferSource.m_6299_(renderType), style.alpha());
        }
    }

    private static RenderType remapRenderType(RenderType renderType) {
        if (renderType.m_110508_() != DefaultVertexFormat.f_85812_
                && renderType.m_110508_() != DefaultVertexFormat.f_85811_) {
            return renderType;
        }
        if (RenderTypeTextureResolver.isGlint(renderType)) {
            return renderType;
        }

        Optional<ResourceLocation> texture = RenderTypeTextureResolver.getTexture(renderType);
        // If the source type's cull state differs from that of the plain textured type for the
        // same texture, a zero-amount white tint type is used so the cull state is not lost.
        if (texture.isPresent()
                && CoreRenderTypes.getCullState(renderType) != CoreRenderTypes.getCullState(RenderType.m_110473_(texture.get()))) {
            return CoreRenderTypes.tinted(texture.get(), 0xFFFFFF, 0.0F,
                    RenderTypeTextureResolver.isEmissive(renderType, texture.get()),
                    CoreRenderTypes.getCullState(renderType));
        }

        // Outside a world frame there is no composite pass, so one of two vanilla textured types
        // is chosen by emissive status, and a type without a resolvable texture stays unchanged.
        if (!isWorldFrame()) {
            return RenderTypeTextureResolver.getTexture(renderType)
                    .map(sourceTexture -> RenderTypeTextureResolver.isEmissive(renderType, sourceTexture)
                            ? RenderType.m_234338_(sourceTexture)
                            : RenderType.m_110473_(sourceTexture))
                    .orElse(renderType);
        }

        if (texture.isEmpty()) {
            return renderType;
        }

        // Inside a world frame the translucent draw uses types meant for the depth composite that
        // composite later blends.
        return RenderTypeTextureResolver.isEmissive(renderType, texture.get())
                ? CoreRenderTypes.depthCompositedEmissive(texture.get())
                : CoreRenderTypes.depthCompositedTranslucent(texture.get());
    }

    private static final class OpacityVertexConsumer extends VertexConsumerWrapper {
        private final float opacity;

        private OpacityVertexConsumer(VertexConsumer vertexConsumer, float opacity) {
            super(vertexConsumer);
            if (!Float.isFinite(opacity)) {
                throw new IllegalArgumentException("Opacity must be finite");
            }
            // The factor is clamped once here, so each vertex only multiplies and rounds. For
            // example, 255 * 0.5 = 127.5 rounds to 128.
            this.opacity = Mth.m_14036_(opacity, 0.0F, 1.0F);
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int vertexOpacity) {
            this.parent.m_6122_(red, green, blue, Math.round(vertexOpacity * this.opacity));
            // Returns this wrapper rather than the parent, so chained vertex calls keep going
            // through the opacity scaling.
            return this;
        }

        @Override
        public void m_7404_(int red, int green, int blue, int vertexOpacity) {
            // The same scaling is applied on this path, so vertex alpha passed this way is also
            // reduced; the colour channels are never changed.
            this.parent.m_7404_(red, green, blue, Math.round(vertexOpacity * this.opacity));
        }
    }
}
