/*
 * Gives registered items a glint tinted with a chosen color in place of the default foil. Each
 * registration maps an item instance to a start color, an end color and a progress function; a
 * plain condition is stored as progress 1.0 or -1.0. At render time, getFoilBuffer and
 * getFoilBufferDirect first ask getColoredBuffer. That needs a registration, a current
 * ItemRenderContext entry and a shader passed to setShader, and otherwise they fall back to the
 * matching ItemRenderer method. The sampled color, mask texture, itemGlint flag and translucency
 * form a key for a RenderType that is built once and kept in a bounded cache, which clearCache
 * empties.
 */
package net.albevia.turtlecore.client.renderer;

import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class ColoredGlintRenderer extends RenderStateShard {
    private static final ResourceLocation VANILLA_GLINT =
            new ResourceLocation("minecraft", "textures/misc/enchanted_glint_item.png");
    /**
     * Keyed by Item identity, so a second registration for the same item replaces the first. The
     * map is a plain IdentityHashMap with no locking.
     */
    private static final Map<Item, Registration> REGISTRATIONS =
            new IdentityHashMap<>();
    /**
     * Bounded to 256 keys; because colors are quantized in sampleColor, each registration adds
     * only a limited number of distinct keys.
     */
    private static final Map<GlintKey, RenderType> GLINT_TYPES =
            CacheBuilder.newBuilder().maximumSize(256).<GlintKey, RenderType>build().asMap();
    /**
     * Stays null until setShader is called, and while it is null getColoredBuffer returns null so
     * the vanilla foil path is used.
     */
    private static ShaderInstance shader;

    private ColoredGlintRenderer() {
        super("turtlecore_colored_glint", () -> {}, () -> {});
    }

    public static void clearCache() {
        GLINT_TYPES.clear();
    }

    public static void setShader(ShaderInstance shaderInstance) {
        shader = shaderInstance;
    }

    /**
     * Loads the turtlecore:colored_glint program with vertex format f_85812_. Each time m_173363_
     * runs, f_110137_.m_110185_() runs right after the base call.
     */
    public static ShaderInstance createShader(ResourceProvider resources) throws IOException {
        return new ShaderInstance(resources, new ResourceLocation("turtlecore", "colored_glint"),
                DefaultVertexFormat.f_85812_) {
            @Override
            public void m_173363_() {
                super.m_173363_();
                ColoredGlintRenderer.f_110137_.m_110185_();
            }
        };
    }

    /**
     * Registers a glint whose condition always holds, so the color shows on every stack of the
     * item.
     */
    public static void register(Item item, int colorRgb) {
        register(item, colorRgb, itemStack -> true);
    }
    /**
     * CoreModules.requireEnabled runs before the null checks, so a disabled module fails first.
     * Only the low 24 bits of the color are kept: 0xFF00FF00 becomes 0x00FF00. Start and end are
     * the same color, so the sampled color never varies. A false condition gives -1.0, which every
     * caller treats as "no glint".
     */
    public static void register(Item item, int colorRgb, Predicate<ItemStack> condition) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(condition, "condition");
        int maskedColorRgb = colorRgb & 0xFFFFFF;
        REGISTRATIONS.put(item,
                new Registration(maskedColorRgb, maskedColorRgb,
                        itemStack -> condition.test(itemStack) ? 1.0D : -1.0D));
    }

    /**
     * A negative or non-finite value from progressProvider disables the glint for that stack. Any
     * other value is mapped to a color by sampleColor.
     */
    public static void registerTransitioning(Item item,
                                             int startColorRgb,
                                             int endColorRgb,
                                             ToDoubleFunction<ItemStack> progressProvider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        REGISTRATIONS.put(Objects.requireNonNull(item, "item"),
                new Registration(startColorRgb & 0xFFFFFF,
                        endColorRgb & 0xFFFFFF,
                        Objects.requireNonNull(progressProvider, "progressProvider")));
    }

    /**
     * Uses the same progress test as getColoredBuffer but ignores the render context and shader.
     * It can therefore return true while getColoredBuffer would still return null.
     */
    public static boolean hasColoredGlint(ItemStack itemStack) {
        Registration registration = REGISTRATIONS.get(itemStack.m_41720_());
        if (registration == null) {
            return false;
        }

        double progress = registration.sampleProgress(itemStack);
        return Double.isFinite(progress)
                && progress >= 0.0D;
    }

    /**
     * Falls back to ItemRenderer.m_115211_ with the same arguments whenever no colored consumer is
     * available.
     */
    public static VertexConsumer getFoilBuffer(MultiBufferSource bufferSource,
                                               RenderType baseType,
                                               boolean itemGlint,
                                               boolean hasFoil,
                                               ItemStack itemStack) {
        VertexConsumer coloredConsumer = getColoredBuffer(bufferSource, baseType, itemGlint, itemStack);
        return coloredConsumer != null ? coloredConsumer
                : ItemRenderer.m_115211_(bufferSource, baseType, itemGlint, hasFoil);
    }
    /**
     * Returns null when the item is unregistered, when no ItemRenderContext entry is current, when
     * no shader is set, or when progress is negative or non-finite. Otherwise it joins the glint
     * consumer from context.getGlints() with the base consumer through
     * VertexMultiConsumer.m_86168_.
     */
    @Nullable
    public static VertexConsumer getColoredBuffer(MultiBufferSource bufferSource,
                                                  RenderType baseType,
                                                  boolean itemGlint,
                                                  ItemStack itemStack) {
        Registration registration = REGISTRATIONS.get(itemStack.m_41720_());
        ItemRenderContext.Entry context = ItemRenderContext.getCurrent();
        if (registration == null || context == null || shader == null) {
            return null;
        }

        double progress = registration.sampleProgress(itemStack);
        if (!Double.isFinite(progress) || progress < 0.0D) {
            return null;
        }

        // The glint is masked by the base type's texture; if the resolver knows no texture for
        // baseType, InventoryMenu.f_39692_ is used.
        ResourceLocation mask = RenderTypeTextureResolver.getTexture(baseType)
                .orElse(InventoryMenu.f_39692_);
        // All three conditions must hold; a translucent key makes createType add the f_110129_
        // output state.
        boolean translucent = TintRenderer.isWorldFrame()
                && Minecraft.m_91085_()
                && baseType == Sheets.m_110791_();
        // Progress is re-sampled on every call, so a changing provider can move the stack between
        // cached types from frame to frame.
        RenderType glint = GLINT_TYPES.computeIfAbsent(new GlintKey(
                registration.sampleColor(progress), mask, itemGlint, translucent), ColoredGlintRenderer::createType);
        return VertexMultiConsumer.m_86168_(context.getGlints().m_6299_(glint),
                bufferSource.m_6299_(baseType));
    }

    /**
     * Same flow as getFoilBuffer, but the fallback is ItemRenderer.m_115222_.
     */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource bufferSource,
                                                     RenderType baseType,
                                                     boolean itemGlint,
                                                     boolean hasFoil,
                                                     ItemStack itemStack) {
        VertexConsumer coloredConsumer = getColoredBuffer(bufferSource, baseType, itemGlint, itemStack);
        return coloredConsumer != null ? coloredConsumer
                : ItemRenderer.m_115222_(bufferSource, baseType, itemGlint, hasFoil);
    }
    /**
     * Called only for cache misses. The shader supplier reads the static shader when the state is
     * set up, not when the type is built. It binds the vanilla glint texture to GlintSampler and
     * splits the key's color into bytes: 0xFF8000 gives GlintColor (1.0, 128/255, 0.0).
     */
    private static RenderType createType(GlintKey glintKey) {
        RenderType.CompositeState.CompositeStateBuilder stateBuilder = RenderType.CompositeState.m_110628_()
                .m_173292_(new ShaderStateShard(() -> {
                    shader.m_173350_("GlintSampler",
                            Minecraft.m_91087_().m_91097_()
                                    .m_118506_(VANILLA_GLINT));
                    shader.m_173356_("GlintColor").m_5889_(
                            (glintKey.colorRgb() >> 16 & 255) / 255.0F,
                            (glintKey.colorRgb() >> 8 & 255) / 255.0F,
                            (glintKey.colorRgb() & 255) / 255.0F);
                    return shader;
                }))
                .m_173290_(new TextureStateShard(glintKey.mask(), false, false))
                .m_110687_(f_110115_)
                .m_110663_(f_110112_)
                .m_110661_(f_110110_)
                .m_110685_(f_110137_)
                .m_110683_(glintKey.itemGlint() ? f_110150_ : f_110151_);
        if (glintKey.translucent()) {
            stateBuilder.m_110675_(f_110129_);
        }
        // The type is registered with RenderTypeTextureResolver with flags true and false before
        // it is cached, and every colored glint shares the name turtlecore_masked_glint.
        return RenderTypeTextureResolver.registerType(RenderType.m_173215_("turtlecore_masked_glint",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                false, false, stateBuilder.m_110691_(false)), true, false);
    }
    private record Registration(int startColorRgb,
                                 int endColorRgb,
                                 ToDoubleFunction<ItemStack> progressProvider) {
        private double sampleProgress(ItemStack itemStack) {
            return this.progressProvider.applyAsDouble(itemStack);
        }

        /**
         * Progress goes through Mth.m_14036_ with bounds 0 and 1, then is rounded to 1/32 steps.
         * For example, 0.3 becomes round(9.6)/32 = 10/32 = 0.3125. That leaves 33 possible steps
         * per registration. Each channel then goes through Mth.m_14179_ between its start and end
         * byte, is rounded, and is packed back as 0xRRGGBB.
         */
        private int sampleColor(double sampledProgress) {
            float progress = Mth.m_14036_((float) sampledProgress, 0.0F, 1.0F);
            progress = Math.round(progress * 32.0F) / 32.0F;

            int red = Math.round(Mth.m_14179_(progress,
                    this.startColorRgb >> 16 & 255,
                    this.endColorRgb >> 16 & 255));
            int green = Math.round(Mth.m_14179_(progress,
                    this.startColorRgb >> 8 & 255,
                    this.endColorRgb >> 8 & 255));
            int blue = Math.round(Mth.m_14179_(progress,
                    this.startColorRgb & 255,
                    this.endColorRgb & 255));
            return red << 16 | green << 8 | blue;
        }
    }
    /**
     * Record equality over all four fields decides when a cached glint RenderType is reused.
     */
    private record GlintKey(int colorRgb,
                            ResourceLocation mask,
                            boolean itemGlint,
                            boolean translucent) {}
}
