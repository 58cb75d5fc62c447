/*
 * Draws glowing silhouettes, fills and outlines around entities, items and blocks by rendering
 * captured geometry into offscreen mask targets and then compositing full-screen quads through a
 * shader over the main target. Entity work flows from renderBeforeBody or renderLayers through
 * forEachPass, which turns a LuminousStyle into fill and outline passes, then capture, which
 * records geometry into RenderBatch objects, then submit, which packs those batches and copied
 * matrices into a Submission. Inside a world frame, submissions queue in PENDING until endFrame
 * sorts and draws them; outside one they are drawn at once. beginFrame must run before a frame's
 * captures and endFrame after them, and the shaders from registerShaders must be loaded or draw
 * drops the submission. The class also keeps static registries for item outlines and extra entity
 * geometry, and forwards many calls to LuminousCapture, LuminousBlocks and ItemGlowGeometry.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.client.renderer.buffer.RenderBatch;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.style.ColorGradient;
import net.albevia.turtlecore.effect.style.LuminousStyle;
import net.albevia.turtlecore.light.client.RendererLighting;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

public final class LuminousRenderer {
    /**
     * Multiplied by the entity id in sampleFlicker to give each entity its own phase offset in
     * radians, so entities with the same style do not flicker in step.
     */
    private static final float ENTITY_FLICKER_PHASE_STEP = 0.7548777f;
    /**
     * (1/1000)^2 = 1e-6. It is compared with the squared horizontal distance from box centre to
     * camera, so a camera within 0.001 blocks horizontally of the centre falls back to a fixed +Z
     * facing.
     */
    private static final double DIRECTION_EPSILON_SQUARED = 1.0 / Math.pow(1000.0, 2.0);
    /**
     * (1/100)^2 = 1e-4. It is subtracted from a sample's squared distance, so a hit only counts as
     * occluding when it lies measurably in front of the sample and not on the sample itself.
     */
    private static final double OCCLUSION_DISTANCE_EPSILON_SQUARED = 1.0 / Math.pow(100.0, 2.0);
    /**
     * Set by the registerShaders callbacks and null before then; draw checks these and drops
     * submissions while any needed shader is missing.
     */
    private static ShaderInstance maskShader;
    private static ShaderInstance itemMaskShader;
    private static ShaderInstance compositeShader;
    /**
     * Offscreen targets created lazily and kept at the main target's size by ensureTargets, then
     * released and nulled by close; each is cleared and redrawn per submission in draw.
     */
    private static TextureTarget bodyTarget;
    private static TextureTarget maskTarget;
    private static TextureTarget previousTarget;
    private static TextureTarget sceneTarget;
    /**
     * Identity of the body batch currently drawn into bodyTarget. Passes of one entity share a
     * body batch, so draw can skip redrawing it; it is reset wherever the target contents may no
     * longer match.
     */
    private static RenderBatch renderedBody;
    /**
     * Submissions queued during a world frame, in submission order until endFrame sorts them; each
     * owns its batches, which are closed after drawing or by clearSubmissions.
     */
    private static final List<Submission> PENDING = new ArrayList<>();
    /**
     * Two lazily built item mask render types: index 0 for a flat mask and index 1 when geometry
     * is set, as chosen in itemMaskType.
     */
    private static final RenderType[] ITEM_MASK_TYPES = new RenderType[2];
    /**
     * Keyed by Item instance identity; registerItemOutline replaces any earlier registration for
     * the same item, so each item has at most one provider.
     */
    private static final Map<Item, Registration> REGISTRATIONS = new IdentityHashMap<>();
    /**
     * Re-entry guard set while an item outline renders, so an outline render that reaches the item
     * outline hooks again returns at once instead of recursing.
     */
    static boolean renderingOutline;

    /**
     * Extra geometry per entity type, appended in registration order and drawn after the entity
     * model in every pass by renderGeometry.
     */
    private static final Map<EntityType<?>, List<LuminousGeometry<?>>> GEOMETRY = new HashMap<>();
    /**
     * Outline width for the current capture on this thread, read by expandCubeVertex while
     * geometry renders; 0 means vertices are left unexpanded.
     */
    private static final ThreadLocal<Float> OUTLINE_WIDTH = ThreadLocal.withInitial(() -> 0.0f);

    /**
     * Extra geometry drawn for an entity type into the same vertex consumer as its model,
     * receiving the current pass so it can vary per fill, outline or mask.
     */
    @FunctionalInterface
    public interface LuminousGeometry<T extends LivingEntity> {
        void render(T entity, PoseStack poseStack, VertexConsumer vertexConsumer,
                    int light, int overlay, float partialTick, Pass pass);
    }

    /**
     * Draws an object's geometry into the consumer for one pass; capture calls it once per batch,
     * with OUTLINE_WIDTH already set for that pass.
     */
    @FunctionalInterface
    public interface Geometry {
        void render(VertexConsumer vertexConsumer, Pass pass);
    }

    /**
     * Kind of pass: MASK builds the shared body silhouette, OCCLUDED_FILL and VISIBLE_FILL become
     * fill composites, OUTLINE becomes a glow layer drawn with the shell render type.
     */
    public enum PassType {
        MASK,
        OCCLUDED_FILL,
        OUTLINE,
        VISIBLE_FILL
    }

    /**
     * One render pass with its outline width, 24-bit colour and alpha, as produced by forEachPass.
     */
    public record Pass(PassType type, float outlineWidth, int colorRgb, float alpha) {
        /**
         * Fill mode sent to the composite shader: OCCLUDED_FILL gives 1, VISIBLE_FILL gives 2, and
         * MASK and OUTLINE give 0, which submitLuminous treats as an outline pass.
         */
        int getFillMode() {
            return type == PassType.OCCLUDED_FILL
                    ? 1
                    : type == PassType.VISIBLE_FILL ? 2 : 0;
        }

        /**
         * Repackages the pass as a glow layer whose thickness is the outline width; for fill
         * passes submitLuminous uses only its colour and alpha as fill values.
         */
        GlowLayer getGlowLayer() {
            return new GlowLayer(colorRgb, alpha, outlineWidth);
        }
    }

    /**
     * Adds geometry for an entity type; fails when the visual effects module is off or either
     * argument is null, and duplicate registrations are kept and drawn twice.
     */
    public static <T extends LivingEntity> void registerGeometry(EntityType<T> entityType,
                                                                 LuminousGeometry<T> geometry) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        GEOMETRY.computeIfAbsent(Objects.requireNonNull(entityType, "entityType"),
                        ignored -> new ArrayList<>())
                .add(Objects.requireNonNull(geometry, "geometry"));
    }

    /**
     * Glow drawn ahead of an entity's body from its stored luminous style, or from a fallback
     * full-body style when the entity only has the LUMINOUS effect.
     */
    public static <T extends LivingEntity> void renderBeforeBody(
            PoseStack poseStack, MultiBufferSource bufferSource, T entity, EntityModel<T> entityModel,
            ResourceLocation texture, float partialTick, Matrix4f rootMatrix) {
        // A stored style for this entity id, or null when there is none for this moment.
        LuminousStyle style = EffectStatusData.getLuminousRenderStyle(entity.m_19879_(), partialTick);
        // With no stored style, a fallback is only used when the status effects module is enabled
        // and m_21023_ reports the LUMINOUS effect on the entity.
        if (style == null && (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                || !entity.m_21023_(CoreEffects.LUMINOUS.get()))) {
            return;
        }
        if (style == null) {
            // The fallback colour comes from getFallbackColor, so it stays the same for a given
            // entity across frames.
            style = LuminousStyle.fullBody(getFallbackColor(entity));
        }
        // Negative-tint styles are not drawn by this path.
        if (style.negativeTint()) return;
        // The geometry lambda draws the model with white vertex colour, then any registered extra
        // geometry for this entity type, using the pass capture hands it.
        render(bufferSource, entity, texture, partialTick, rootMatrix, entity.m_20206_(), style,
                (vertexConsumer, pass) -> {
                    // Full-bright light so the mask is independent of world lighting
                    entityModel.m_7695_(poseStack, vertexConsumer, 15728880, OverlayTexture.f_118083_,
                            1.0f, 1.0f, 1.0f, 1.0f);
                    // Extra geometry sees the same pose stack and consumer, so its vertices land
                    // in the same batch as the model.
                    renderGeometry(entity, poseStack, vertexConsumer, partialTick, pass);
                });
    }

    /**
     * Single-style form of renderLayers.
     */
    public static void render(MultiBufferSource bufferSource, Entity entity, ResourceLocation texture,
                              float partialTick, Matrix4f rootMatrix, float height, LuminousStyle style,
                              Geometry geometry) {
        renderLayers(bufferSource, entity, texture, partialTick, rootMatrix, height, geometry, style);
    }

    /**
     * Renders several styles for one entity; the styles share one body batch, so the silhouette is
     * captured once and reused by every pass of every style.
     */
    public static void renderLayers(MultiBufferSource bufferSource, Entity entity, ResourceLocation texture,
                                    float partialTick, Matrix4f rootMatrix, float height, Geometry geometry,
                                    LuminousStyle... styles) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        // The entity is skipped when a local player exists and m_20145_ and m_20177_ both hold for
        // it against that player, unless some style has a negative tint.
        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        if (localPlayer != null && entity.m_20145_() && entity.m_20177_(localPlayer)
                && Arrays.stream(styles).noneMatch(style -> style != null && style.negativeTint())) {
            return;
        }

        // Left empty here; the first pass in submitPass fills it with the MASK silhouette.
        RenderBatch body = new RenderBatch();
        for (LuminousStyle style : styles) {
            // Null styles in the varargs are skipped, so callers may pass optional layers
            // directly.
            if (style == null) continue;
            renderStyle(bufferSource, entity, texture, partialTick, rootMatrix, height,
                    style, geometry, body);
        }
    }

    /**
     * Turns a style into up to three passes in this order: fill, secondary outline, primary
     * outline. The secondary outline takes its width from the animated frame, while the primary
     * outline keeps the style's fixed width and only its alpha is animated.
     */
    static void forEachPass(LuminousStyle style, float ageTicks, int seed,
                            BiConsumer<Pass, ColorGradient> consumer) {
        Frame styleFrame = sampleStyle(style, ageTicks, seed);
        if (style.occludedFill()) {
            // seeThrough picks the occluded fill mode 1; otherwise the fill is the visible mode 2.
            PassType fill = style.seeThrough() ? PassType.OCCLUDED_FILL : PassType.VISIBLE_FILL;
            consumer.accept(new Pass(fill, 0.0f, style.colorRgb(), styleFrame.alpha()),
                    style.getPrimaryGradient());
        }
        int secondary = style.secondaryColorArgb();
        // The secondary outline needs a non-zero alpha byte in its ARGB and a positive width.
        // Example: 0x80FF0000 with frame secondaryAlpha 0.5 gives colour 0xFF0000 and alpha
        // 128/255 x 0.5, about 0.251.
        if (secondary >>> 24 != 0 && style.secondaryOutlineWidth() > 0.0f) {
            consumer.accept(new Pass(PassType.OUTLINE, styleFrame.secondaryWidth(), secondary & 0xFFFFFF,
                            (secondary >>> 24) / 255.0f * styleFrame.secondaryAlpha()),
                    style.getOuterGradient());
        }
        if (style.outlineWidth() > 0.0f) {
            consumer.accept(new Pass(PassType.OUTLINE, style.outlineWidth(), style.colorRgb(),
                            styleFrame.alpha()),
                    style.getPrimaryGradient());
        }
    }

    /**
     * Records geometry for one pass into the batch, using the shell render type for outlines and
     * the mask render type for other passes.
     */
    static void capture(RenderBatch batch, ResourceLocation texture,
                        Pass pass, Geometry geometry) {
        VertexConsumer vertexConsumer = batch.m_6299_(
                pass.type() == PassType.OUTLINE ? luminousShellType(texture) : maskType(texture));
        // The previous width is saved and restored so a capture nested in another keeps the outer
        // width. When it was 0 the thread-local is removed, which makes later reads fall back to
        // the initial 0.
        float previousWidth = OUTLINE_WIDTH.get();
        OUTLINE_WIDTH.set(pass.outlineWidth());
        try {
            geometry.render(vertexConsumer, pass);
        } finally {
            if (previousWidth == 0.0f) OUTLINE_WIDTH.remove();
            else OUTLINE_WIDTH.set(previousWidth);
        }
    }

    /**
     * Computes per-frame alpha, secondary alpha and secondary width from the style at ageTicks,
     * using a heartbeat curve when a period is set and the two-sine flicker otherwise.
     */
    static Frame sampleStyle(LuminousStyle style, float ageTicks, int entityId) {
        if (style.heartbeatPeriodTicks() > 0.0f) {
            float beat = LuminousStyle.heartbeat(ageTicks, style.heartbeatPeriodTicks());
            // Alpha dips by the flicker strength scaled by how far the beat is from 1. Example:
            // strength 0.4 and beat 0.25 give 1 - 0.4 x 0.75 = 0.7.
            return new Frame(1.0f - style.flickerStrength() * (1.0f - beat),
                    1.0f - style.secondaryFlickerStrength() * (1.0f - beat),
                    style.secondaryOutlineWidth() * (0.94f + 0.12f * beat));
        }

        // Without a heartbeat, sampleAlpha returns 1 when strength or speed is not positive, so an
        // unanimated style stays fully opaque.
        float opacity = sampleAlpha(style.flickerStrength(), style.flickerSpeed(), ageTicks, entityId);
        float secondaryOpacity = sampleAlpha(style.secondaryFlickerStrength(),
                style.secondaryFlickerSpeed(), ageTicks, entityId);
        float width = style.secondaryOutlineWidth();
        if (style.secondaryFlickerStrength() > 0.0f && style.secondaryFlickerSpeed() > 0.0f) {
            float flicker = sampleFlicker(ageTicks, entityId, style.secondaryFlickerSpeed());
            // The flicker lies within +-0.26, so 1.9 + flicker x 1.4 stays in 1.536..2.264, inside
            // the clamp; divided by 1.9 the width scale runs from about 0.81 to 1.19.
            width *= Mth.m_14036_(1.9f + flicker * 1.4f, 1.45f, 2.35f) / 1.9f;
        }
        return new Frame(opacity, secondaryOpacity, width);
    }

    /**
     * Pushes a cube vertex outward by the current outline width, separately on each axis, away
     * from the cube's centre, which turns the captured cube into an inflated shell. Example: a
     * cube spanning 0 to 8 on X has centre 0.25; a vertex at x 0.5 moves by +width and one at the
     * centre does not move.
     */
    public static void expandCubeVertex(Vector4f position,
                                        float minX, float minY, float minZ,
                                        float maxX, float maxY, float maxZ) {
        float outlineWidth = OUTLINE_WIDTH.get();
        // Outside an outline capture the width is 0, including during MASK and fill passes, so
        // vertices are left unchanged.
        if (outlineWidth <= 0.0f) return;
        // Cube bounds are in pixel units (1/16 block); halve their sum and scale to blocks
        float centerX = (minX + maxX) / 32.0f;
        float centerY = (minY + maxY) / 32.0f;
        float centerZ = (minZ + maxZ) / 32.0f;
        position.add(directionFromCenter(position.x(), centerX) * outlineWidth,
                directionFromCenter(position.y(), centerY) * outlineWidth,
                directionFromCenter(position.z(), centerZ) * outlineWidth, 0.0f);
    }

    /**
     * Drops ItemGlowGeometry's cached data.
     */
    public static void clearCache() {
        ItemGlowGeometry.clear();
    }

    /**
     * Shorthand for an outline in held contexts only: when condition passes the provider returns a
     * single full-opacity glow layer, otherwise null, so nothing is drawn.
     */
    public static void registerHeldItemOutline(Item item, int color, float width,
                                               Predicate<ItemStack> condition) {
        Objects.requireNonNull(condition, "condition");
        registerItemOutline(item, LuminousRenderer::isHeld,
                (itemStack, itemContext) -> condition.test(itemStack)
                        ? glow(color, 1.0f, width)
                        : null);
    }

    /**
     * Registers a provider for an item, consulted only in display contexts the predicate accepts;
     * fails when the module is off or any argument is null.
     */
    public static void registerItemOutline(Item item,
                                           Predicate<ItemDisplayContext> contexts,
                                           OutlineProvider provider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        REGISTRATIONS.put(Objects.requireNonNull(item, "item"), new Registration(
                Objects.requireNonNull(contexts, "contexts"),
                Objects.requireNonNull(provider, "provider")));
    }

    /**
     * Only checks that a registration exists; the context predicate and provider may still yield
     * no outline.
     */
    public static boolean hasItemOutline(ItemStack itemStack) {
        return REGISTRATIONS.containsKey(itemStack.m_41720_());
    }

    /**
     * Looks up the outline for the item's current render context, using ItemDisplayContext.NONE
     * when ItemRenderContext has no current entry.
     */
    public static void renderItemOutline(ItemStack itemStack, PoseStack poseStack,
                                         MultiBufferSource bufferSource,
                                         BakedModel bakedModel,
                                         int packedOverlay) {
        ItemRenderContext.Entry renderContext = ItemRenderContext.getCurrent();
        ItemDisplayContext itemContext = renderContext == null
                ? ItemDisplayContext.NONE
                : renderContext.getItemContext();
        Outline outline = getItemOutline(itemStack, itemContext);
        if (outline != null) {
            renderItemOutline(itemStack, poseStack, bufferSource, bakedModel, packedOverlay, outline);
        }
    }

    /**
     * Renders an explicit outline, doing nothing while another item outline is rendering or when
     * no layer has both alpha and thickness above zero.
     */
    public static void renderItemOutline(ItemStack itemStack, PoseStack poseStack,
                                         MultiBufferSource bufferSource,
                                         BakedModel bakedModel,
                                         int packedOverlay,
                                         Outline outline) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        if (renderingOutline || !outline.hasVisibleLayers()) return;
        // The flag is cleared in finally so an exception from ItemGlowGeometry does not leave
        // outlines disabled for later items.
        renderingOutline = true;
        try {
            ItemGlowGeometry.renderItemOutline(itemStack, poseStack, bufferSource, bakedModel, packedOverlay,
                    outline);
        } finally {
            renderingOutline = false;
        }
    }

    /**
     * Variant for custom-rendered items: the outline comes from the registry for the given
     * context, and the same re-entry guard and visible-layer check apply.
     */
    public static void renderCustomItemOutline(ItemStack itemStack, ItemDisplayContext itemContext,
                                               PoseStack poseStack, MultiBufferSource bufferSource,
                                               int packedLight, int packedOverlay) {
        Outline outline = getItemOutline(itemStack, itemContext);
        if (renderingOutline || outline == null || !outline.hasVisibleLayers()) return;
        renderingOutline = true;
        try {
            ItemGlowGeometry.renderCustomOutline(itemStack, itemContext, poseStack, bufferSource, packedOverlay,
                    outline);
        } finally {
            renderingOutline = false;
        }
    }

    /**
     * A single-layer outline with no region, no mask and not visible through objects; alpha and
     * thickness are taken unclamped here and clamped later by normalized.
     */
    public static Outline glow(int color, float opacity, float thickness) {
        return new Outline(null, null,
                List.of(new GlowLayer(color, opacity, thickness)), false);
    }

    public static Outline vibrantGlow(int color, float thickness) {
        return vibrantGlow(color, 1.0f, thickness);
    }

    /**
     * Two layers: a faint outer layer at 35% opacity and 1.9x thickness, plus the inner layer.
     * Example: colour c, opacity 1, thickness 2 gives layers (c, 0.35, 3.8) and (c, 1.0, 2.0).
     */
    public static Outline vibrantGlow(int color, float opacity, float thickness) {
        return multiGlow(
                glow(color, opacity * 0.35f, thickness * 1.9f),
                glow(color, opacity, thickness));
    }

    public static Outline vibrantGlow(int color, float opacity, float thickness,
                                      float animationTime, float phaseRadians) {
        // The same two-sine flicker as sampleFlicker, driven by the caller's time and phase, so it
        // stays within +-0.26.
        float flicker = Mth.m_14031_(animationTime * 1.1f + phaseRadians) * 0.18f
                + Mth.m_14031_(animationTime * 2.9f + phaseRadians * 1.7f) * 0.08f;
        // The outer thickness factor varies around 1.9 between about 1.54 and 2.26 instead of
        // being fixed.
        float outerThickness = thickness * Mth.m_14036_(1.9f + flicker * 1.4f, 1.45f, 2.35f);
        return multiGlow(
                glow(color, opacity * 0.35f, outerThickness),
                glow(color, opacity, thickness));
    }

    /**
     * Concatenates the layers of the given outlines in argument order; region, mask and other
     * flags of the inputs are dropped.
     */
    public static Outline multiGlow(Outline... glows) {
        List<GlowLayer> layers = new ArrayList<>();
        for (Outline glow : glows) layers.addAll(glow.layers());
        return new Outline(null, null, layers, false);
    }

    /**
     * Builds a texture location in the item's namespace under item/glow/ plus the item's path;
     * example: an item registered as modid:ruby gives modid:item/glow/ruby. Throws for items not
     * in the registry.
     */
    public static ResourceLocation getGlowTexture(Item item) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        if (itemId == null) {
            throw new IllegalArgumentException("Cannot resolve an unregistered item");
        }
        return new ResourceLocation(itemId.m_135827_(), "item/glow/" + itemId.m_135815_());
    }

    /**
     * This and the following methods up to finishModelPart forward to LuminousCapture; only
     * registering and unregistering parts check the visual effects module.
     */
    public static void registerParts(ResourceLocation id, StyleProvider provider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        LuminousCapture.registerParts(id, provider);
    }

    public static void unregisterParts(ResourceLocation id) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        LuminousCapture.unregisterParts(id);
    }

    public static boolean captureAttachment(LivingEntity livingEntity, BodyPart bodyPart,
                                            ResourceLocation texture, PoseStack poseStack,
                                            ModelPart modelPart) {
        return LuminousCapture.captureAttachment(livingEntity, bodyPart, texture, poseStack, modelPart);
    }

    public static void beginPartCapture(LivingEntity livingEntity, float partialTick, boolean firstPerson) {
        LuminousCapture.beginPartCapture(livingEntity, partialTick, firstPerson);
    }

    public static void withCaptureCleanup(Runnable render) {
        LuminousCapture.withCaptureCleanup(render);
    }

    public static void setRenderRoot(Matrix4f renderRoot) {
        LuminousCapture.setRenderRoot(renderRoot);
    }

    @Nullable
    public static Matrix4f getRenderRoot() {
        return LuminousCapture.getRenderRoot();
    }

    public static void withItemCapture(MultiBufferSource bufferSource, LivingEntity livingEntity,
                                       ItemDisplayContext itemContext, PoseStack poseStack,
                                       Consumer<MultiBufferSource> render) {
        LuminousCapture.withItemCapture(bufferSource, livingEntity, itemContext, poseStack, render);
    }

    public static void finishPartCapture(MultiBufferSource bufferSource) {
        LuminousCapture.finishPartCapture(bufferSource);
    }

    public static VertexConsumer captureBakedItem(VertexConsumer original, PoseStack poseStack,
                                                  boolean flat) {
        return LuminousCapture.captureBakedItem(original, poseStack, flat);
    }

    public static boolean captureArms(AbstractClientPlayer clientPlayer, PoseStack poseStack,
                                      ModelPart arm, ModelPart sleeve) {
        return LuminousCapture.captureArms(clientPlayer, poseStack, arm, sleeve);
    }

    public static void selectModel(LivingEntity livingEntity, Model model, ResourceLocation texture) {
        LuminousCapture.selectModel(livingEntity, model, texture);
    }

    public static void beginArmor(LivingEntity livingEntity, Model model) {
        LuminousCapture.beginArmor(livingEntity, model);
    }

    public static MultiBufferSource wrapArmorBuffer(MultiBufferSource bufferSource,
                                                    LivingEntity livingEntity) {
        return LuminousCapture.wrapArmorBuffer(bufferSource, livingEntity);
    }

    public static void finishArmor() {
        LuminousCapture.finishArmor();
    }

    public static void beginModelPart(ModelPart modelPart, PoseStack poseStack) {
        LuminousCapture.beginModelPart(modelPart, poseStack);
    }

    public static void finishModelPart() {
        LuminousCapture.finishModelPart();
    }

    /**
     * Resets per-frame state: capture data, any submissions left queued (which are closed), and
     * the visibility cache. It runs before a frame's captures so nothing from an earlier frame is
     * drawn or reused.
     */
    public static void beginFrame() {
        LuminousCapture.clear();
        clearSubmissions();
        SurfaceVisibility.beginFrame();
    }

    /**
     * True only when every sample point, at the feet and on the camera-facing side, has a clear
     * line to the camera.
     */
    public static boolean isFullyVisible(Entity entity, float partialTick) {
        return SurfaceVisibility.fullyVisible(entity, partialTick);
    }

    /**
     * True when the five foot samples all have a clear line to the camera, whatever the upper
     * samples show.
     */
    static boolean areFeetVisible(Entity entity, float partialTick) {
        return SurfaceVisibility.evaluate(entity, partialTick).feetVisible();
    }

    /**
     * From here to renderBlocks the block methods forward to LuminousBlocks; only register and
     * remove check the visual effects module.
     */
    public static void registerBlock(Block block, Function<BlockState, BlockStyle> provider) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        LuminousBlocks.register(block, provider);
    }

    public static void removeBlock(Block block) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        LuminousBlocks.remove(block);
    }

    public static BlockStyle getBlockStyle(BlockState state) {
        return LuminousBlocks.getStyle(state);
    }

    public static BlockStyle getBlockStyleAt(BlockPos position) {
        return LuminousBlocks.getStyleAt(position);
    }

    public static void onBlockChanged(ClientLevel level, BlockPos position) {
        LuminousBlocks.changed(level, position);
    }

    public static void clearBlocks(ClientPlayerNetworkEvent.LoggingOut event) {
        LuminousBlocks.logout(event);
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        LuminousBlocks.chunkLoad(event);
    }

    public static void onChunkUnload(ChunkEvent.Unload event) {
        LuminousBlocks.chunkUnload(event);
    }

    public static void tickBlocks(TickEvent.ClientTickEvent event) {
        LuminousBlocks.tick(event);
    }

    public static int getBlockComponent(BlockPos position) {
        return LuminousBlocks.getComponent(position);
    }

    public static int getExposedBlockFaces(BlockPos position) {
        return LuminousBlocks.getExposedFaces(position);
    }

    public static void renderBlocks(RenderLevelStageEvent event) {
        LuminousBlocks.render(event);
    }

    /**
     * Loads the three shaders; the callbacks store the instances, and the item mask callback also
     * clears ItemGlowGeometry. The composite shader uses the same vertex format that composite
     * writes for its full-screen quad. Fails when the module is off, and IOException propagates
     * from shader loading.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("turtlecore", "item_outline_mask"), DefaultVertexFormat.f_85812_),
                LuminousRenderer::setItemMaskShader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("turtlecore", "silhouette_mask"), DefaultVertexFormat.f_85812_),
                LuminousRenderer::setMaskShader);
        event.registerShader(createCompositeShader(event.getResourceProvider()),
                LuminousRenderer::setCompositeShader);
    }

    /**
     * Body slots a StyleProvider can give their own style to, including the two held-item slots.
     */
    public enum BodyPart {
        HEAD,
        BODY,
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG,
        LEFT_ITEM,
        RIGHT_ITEM
    }

    /**
     * Axis-aligned box; NaN bounds and inverted ranges are rejected, while infinite bounds are
     * allowed, as xy relies on.
     */
    public record Region(float minX, float minY, float minZ,
                         float maxX, float maxY, float maxZ) {
        public Region {
            if (Float.isNaN(minX) || Float.isNaN(minY) || Float.isNaN(minZ)
                    || Float.isNaN(maxX) || Float.isNaN(maxY) || Float.isNaN(maxZ)) {
                throw new IllegalArgumentException("Region bounds cannot be NaN");
            }
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Region minimum cannot exceed maximum");
            }
        }

        /**
         * Inclusive on every face, so a point on the boundary is inside.
         */
        boolean contains(float x, float y, float z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * A region unbounded in Z; example: xy(0, 0, 8, 8) contains (4, 4, z) for any z.
         */
        public static Region xy(float minX, float minY, float maxX, float maxY) {
            return new Region(minX, minY, Float.NEGATIVE_INFINITY, maxX, maxY, Float.POSITIVE_INFINITY);
        }
    }

    /**
     * A style for a body part with a vertical band given by bottom and height, both of which must
     * be finite; local picks between the two factory forms.
     */
    public record PartStyle(LuminousStyle style, float bottom, float height, boolean local) {
        public PartStyle {
            Objects.requireNonNull(style, "style");
            if (!Float.isFinite(bottom) || !Float.isFinite(height)) {
                throw new IllegalArgumentException("Part style bounds must be finite");
            }
        }

        public static PartStyle local(LuminousStyle style, float bottom, float height) {
            return new PartStyle(style, bottom, height, true);
        }

        public static PartStyle model(LuminousStyle style, float bottom, float height) {
            return new PartStyle(style, bottom, height, false);
        }

        /**
         * Zero bottom and zero height with the model flag, for a style applied without a band.
         */
        public static PartStyle uniform(LuminousStyle style) {
            return new PartStyle(style, 0.0f, 0.0f, false);
        }
    }

    @FunctionalInterface
    public interface StyleProvider {
        Map<BodyPart, PartStyle> styles(LivingEntity livingEntity, float partialTick,
                                        boolean firstPerson);
    }

    /**
     * One outline layer: colour, alpha and thickness; only non-finite values are rejected here,
     * and range clamping is left to normalized.
     */
    public record GlowLayer(int color, float alpha, float thickness) {
        public GlowLayer {
            if (!Float.isFinite(alpha)) {
                throw new IllegalArgumentException("Glow alpha must be finite");
            }
            if (!Float.isFinite(thickness)) {
                throw new IllegalArgumentException("Glow thickness must be finite");
            }
        }

        /**
         * Strips any alpha byte from the colour, clamps alpha to 0..1 and thickness to at least 0.
         */
        private GlowLayer normalized() {
            return new GlowLayer(
                    color & 0xFFFFFF,
                    Mth.m_14036_(alpha, 0.0f, 1.0f),
                    Math.max(0.0f, thickness));
        }

        /**
         * A layer draws only when both alpha and thickness are above zero.
         */
        private boolean isVisible() {
            return alpha > 0.0f && thickness > 0.0f;
        }
    }

    /**
     * Immutable description of an item outline: optional region and mask, glow layers, and
     * settings for see-through, mask transition and GUI rendering. The wither methods each return
     * a new instance with one field changed.
     */
    public record Outline(@Nullable Region region, @Nullable ResourceLocation mask,
                   List<GlowLayer> layers, boolean visibleThroughObjects,
                   @Nullable ResourceLocation previousMask, float maskProgress,
                   boolean renderInInventory) {
        /**
         * Defaults: no previous mask and progress 1, meaning no mask transition.
         */
        public Outline(@Nullable Region region, @Nullable ResourceLocation mask,
                       List<GlowLayer> layers, boolean visibleThroughObjects) {
            this(region, mask, layers, visibleThroughObjects, null, 1.0f);
        }

        public Outline(@Nullable Region region, @Nullable ResourceLocation mask,
                       List<GlowLayer> layers, boolean visibleThroughObjects,
                       @Nullable ResourceLocation previousMask, float maskProgress) {
            this(region, mask, layers, visibleThroughObjects, previousMask, maskProgress, false);
        }

        /**
         * Layers are copied with List.copyOf, so later changes to the caller's list do not affect
         * the outline and null layers throw; progress is clamped to 0..1 after the finiteness
         * check.
         */
        public Outline {
            if (!Float.isFinite(maskProgress)) {
                throw new IllegalArgumentException("Mask progress must be finite");
            }
            layers = List.copyOf(layers);
            maskProgress = Mth.m_14036_(maskProgress, 0.0f, 1.0f);
        }

        public Outline mask(@Nullable ResourceLocation mask) {
            return new Outline(region, mask, layers, visibleThroughObjects, previousMask, maskProgress,
                    renderInInventory);
        }

        public Outline mask(Item item) {
            return mask(getGlowTexture(item));
        }

        public Outline region(@Nullable Region region) {
            return new Outline(region, mask, layers, visibleThroughObjects, previousMask, maskProgress,
                    renderInInventory);
        }

        public Outline visibleThroughObjects(boolean visibleThroughObjects) {
            return new Outline(region, mask, layers, visibleThroughObjects, previousMask, maskProgress,
                    renderInInventory);
        }

        public Outline renderInInventory(boolean enabled) {
            return new Outline(region, mask, layers, visibleThroughObjects, previousMask, maskProgress, enabled);
        }

        /**
         * The GUI context is allowed only when renderInInventory is set; all other contexts are
         * supported.
         */
        boolean supports(ItemDisplayContext itemContext) {
            return itemContext != ItemDisplayContext.GUI || renderInInventory;
        }

        /**
         * Returns this unchanged when the previous mask equals the current one, so no transition
         * is set up; previousMask must be non-null since equals is called on it.
         */
        public Outline transitionFrom(ResourceLocation previousMask, float progress) {
            return previousMask.equals(mask)
                    ? this
                    : new Outline(region, mask, layers, visibleThroughObjects, previousMask, progress,
                            renderInInventory);
        }

        /**
         * True when at least one layer has alpha and thickness above zero.
         */
        boolean hasVisibleLayers() {
            return layers.stream().anyMatch(GlowLayer::isVisible);
        }

        /**
         * Applies GlowLayer.normalized to each layer and drops the layers left invisible, keeping
         * the remaining fields.
         */
        Outline normalized() {
            return new Outline(region, mask,
                    layers.stream().map(GlowLayer::normalized).filter(GlowLayer::isVisible).toList(),
                    visibleThroughObjects, previousMask, maskProgress, renderInInventory);
        }
    }

    /**
     * Returns the outline for an item in a display context, or null to draw none.
     */
    @FunctionalInterface
    public interface OutlineProvider {
        @Nullable
        Outline get(ItemStack itemStack, ItemDisplayContext itemContext);
    }

    /**
     * Item registry entry pairing the context filter with the provider.
     */
    private record Registration(Predicate<ItemDisplayContext> contexts, OutlineProvider provider) {}

    /**
     * Hue = (hash & Integer.MAX_VALUE) / Integer.MAX_VALUE, which lies in 0..1; it goes to
     * Mth.m_14169_ with 0.8 and 1.0, and the result is masked to 24 bits, dropping any alpha.
     */
    private static int getFallbackColor(LivingEntity entity) {
        float hue = (entity.m_20148_().hashCode() & Integer.MAX_VALUE)
                / (float) Integer.MAX_VALUE;
        return Mth.m_14169_(hue, 0.8f, 1.0f) & 0xFFFFFF;
    }

    /**
     * Draws every geometry registered for the entity's type in registration order, at full-bright
     * light and with the default overlay; types with none return at once.
     */
    private static <T extends LivingEntity> void renderGeometry(
            T entity, PoseStack poseStack, VertexConsumer vertexConsumer, float partialTick, Pass pass) {
        List<LuminousGeometry<?>> renderers = GEOMETRY.get(entity.m_6095_());
        if (renderers == null) return;

        for (LuminousGeometry<?> renderer : renderers) {
            // The unchecked cast relies on registerGeometry storing a LuminousGeometry<T> only
            // under an EntityType<T>.
            @SuppressWarnings("unchecked")
            LuminousGeometry<T> cast = (LuminousGeometry<T>) renderer;
            cast.render(entity, poseStack, vertexConsumer,
                    15728880, OverlayTexture.f_118083_, partialTick, pass);
        }
    }

    /**
     * Maps the flicker from -0.26..0.26 to 0..1 and scales it by strength, so alpha runs from 1 -
     * strength up to 1. Example: strength 0.5 and flicker 0 give 1 - 0.5 x 0.5 = 0.75.
     */
    private static float sampleAlpha(float strength, float speed, float ageTicks, int entityId) {
        if (strength <= 0.0f || speed <= 0.0f) return 1.0f;
        return 1.0f - strength * (sampleFlicker(ageTicks, entityId, speed) / 0.26f + 1.0f) * 0.5f;
    }

    /**
     * Sum of two sines with amplitudes 0.18 and 0.08, so the result is within +-0.26; the entity
     * id shifts the phase of both.
     */
    private static float sampleFlicker(float ageTicks, int entityId, float speed) {
        float phaseRadians = entityId * ENTITY_FLICKER_PHASE_STEP;
        float timeRadians = ageTicks * speed;
        return Mth.m_14031_(timeRadians * 1.1f + phaseRadians) * 0.18f
                + Mth.m_14031_(timeRadians * 2.9f + phaseRadians * 1.7f) * 0.08f;
    }

    /**
     * Sign of the offset from the centre; a coordinate exactly at the centre gives 0, so that axis
     * is not expanded.
     */
    private static float directionFromCenter(float coordinate, float center) {
        return coordinate < center ? -1.0f : coordinate > center ? 1.0f : 0.0f;
    }

    /**
     * Returns null when the item has no registration, the context predicate fails, the provider
     * returns null, or the outline does not support the context.
     */
    @Nullable
    private static Outline getItemOutline(ItemStack itemStack, ItemDisplayContext itemContext) {
        Registration registration = REGISTRATIONS.get(itemStack.m_41720_());
        Outline outline = registration != null && registration.contexts().test(itemContext)
                ? registration.provider().get(itemStack, itemContext)
                : null;
        return outline != null && outline.supports(itemContext) ? outline : null;
    }

    /**
     * Held means a first-person context per m_269069_, or one of the two third-person hand
     * contexts.
     */
    private static boolean isHeld(ItemDisplayContext itemContext) {
        return itemContext.m_269069_()
                || itemContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || itemContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * Shader setters passed to registerShaders as callbacks.
     */
    private static void setMaskShader(ShaderInstance shader) {
        maskShader = shader;
    }

    private static void setCompositeShader(ShaderInstance shader) {
        compositeShader = shader;
    }

    /**
     * The composite shader as an anonymous subclass whose m_173363_ override adds blend state for
     * block passes on top of the base behaviour.
     */
    private static ShaderInstance createCompositeShader(ResourceProvider resources) throws IOException {
        return new ShaderInstance(resources,
                new ResourceLocation("turtlecore", "silhouette_composite"),
                DefaultVertexFormat.f_85817_) {
            @Override
            public void m_173363_() {
                super.m_173363_();
                // The ExpandedMask uniform carries the MaskMode ordinal set by
                // configureCompositeShader; only the BLOCK_LUMINOUS value changes blending here.
                Uniform mode = m_173348_("ExpandedMask");
                if (mode == null || mode.m_166760_().get(0) != MaskMode.BLOCK_LUMINOUS.ordinal()) return;
                RenderSystem.enableBlend();
                // GL_FUNC_ADD
                RenderSystem.blendEquation(32774);
                // Colour blends by source alpha, while alpha uses ONE and ONE_MINUS_SRC_ALPHA, so
                // repeated layers build up coverage in the alpha channel.
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }
        };
    }

    /**
     * A reloaded item mask shader makes ItemGlowGeometry's cached state outdated, so it is
     * cleared.
     */
    private static void setItemMaskShader(ShaderInstance shader) {
        itemMaskShader = shader;
        ItemGlowGeometry.clear();
    }

    /**
     * Decides by ray tests from the camera whether an entity's feet and camera-facing side are
     * unobstructed by blocks or other living entities, caching results per frame.
     */
    private static final class SurfaceVisibility {
        /**
         * Keyed by entity identity; entries live until beginFrame or close clear them.
         */
        private static final Map<Entity, Cached> CACHE = new IdentityHashMap<>();

        static void beginFrame() {
            CACHE.clear();
        }

        static boolean fullyVisible(Entity entity, float partialTick) {
            return evaluate(entity, partialTick).fullyVisible();
        }

        /**
         * Outside a world frame the result is computed fresh and not cached; inside one, a cached
         * entry is reused only when partialTick matches exactly.
         */
        static Visibility evaluate(Entity entity, float partialTick) {
            if (!TintRenderer.isWorldFrame()) return evaluateUncached(entity, partialTick);
            Cached cached = CACHE.get(entity);
            if (cached != null && cached.partialTick == partialTick) return cached.value;
            Visibility result = evaluateUncached(entity, partialTick);
            CACHE.put(entity, new Cached(partialTick, result));
            return result;
        }

        /**
         * Builds 14 points: one foot centre, four foot corners at 72% of the half-extents, and a 3
         * by 3 grid just outside the box face that points toward the camera, at 24%, 55% and 86%
         * of the height. evaluateSamples depends on the first five being the foot points.
         */
        static List<Vec3> samples(AABB bounds, Vec3 camera) {
            Vec3 center = bounds.m_82399_();
            // Only the horizontal direction to the camera is used, so the sample face is a
            // vertical side of the box.
            Vec3 towardCamera = new Vec3(camera.f_82479_ - center.f_82479_, 0.0, camera.f_82481_ - center.f_82481_);
            towardCamera = towardCamera.m_82556_() < DIRECTION_EPSILON_SQUARED
                    ? new Vec3(0.0, 0.0, 1.0)
                    : towardCamera.m_82541_();
            // Perpendicular to towardCamera in the horizontal plane, used to spread samples across
            // the face.
            Vec3 right = new Vec3(-towardCamera.f_82481_, 0.0, towardCamera.f_82479_);

            // Half the box's reach along the camera direction, found by weighting the half sizes
            // by the absolute direction parts. Example: with towardCamera (1, 0, 0) it is half of
            // m_82362_, and rightExtent is half of m_82385_.
            double frontExtent = Math.abs(towardCamera.f_82479_) * bounds.m_82362_() * 0.5
                    + Math.abs(towardCamera.f_82481_) * bounds.m_82385_() * 0.5;
            double rightExtent = Math.abs(right.f_82479_) * bounds.m_82362_() * 0.5
                    + Math.abs(right.f_82481_) * bounds.m_82385_() * 0.5;
            // Pushed 0.02 past the face so the face samples sit outside the entity's own box.
            Vec3 frontCenter = center.m_82549_(towardCamera.m_82490_(frontExtent + 0.02));
            List<Vec3> samples = new ArrayList<>(14);
            // Foot samples are lifted by at most 0.001, or 1% of the height for smaller boxes, so
            // they sit just above the bottom face instead of on it.
            double footY = bounds.f_82289_ + Math.min(0.001, bounds.m_82376_() * 0.01);
            samples.add(new Vec3(center.f_82479_, footY, center.f_82481_));
            for (double x : new double[]{-0.72, 0.72}) {
                for (double z : new double[]{-0.72, 0.72}) {
                    samples.add(new Vec3(center.f_82479_ + x * bounds.m_82362_() * 0.5,
                            footY, center.f_82481_ + z * bounds.m_82385_() * 0.5));
                }
            }
            for (double vertical : new double[]{0.24, 0.55, 0.86}) {
                for (double horizontal : new double[]{-0.72, 0.0, 0.72}) {
                    samples.add(new Vec3(frontCenter.f_82479_,
                            bounds.f_82289_ + bounds.m_82376_() * vertical,
                            frontCenter.f_82481_).m_82549_(right.m_82490_(rightExtent * horizontal)));
                }
            }
            return samples;
        }

        /**
         * True for an empty list; stops at the first blocked sample.
         */
        static boolean allVisible(List<Vec3> samples, Predicate<Vec3> blocked) {
            for (Vec3 sample : samples) {
                if (blocked.test(sample)) return false;
            }
            return true;
        }

        // The first five samples sit at the feet, the rest on the camera-facing side
        static Visibility evaluateSamples(List<Vec3> samples, Predicate<Vec3> blocked) {
            // Throws when fewer than five samples are given. When the feet are blocked, the face
            // samples are never tested because the && short-circuits, and fullyVisible is false.
            boolean feetVisible = allVisible(samples.subList(0, 5), blocked);
            return new Visibility(feetVisible && allVisible(samples.subList(5, samples.size()), blocked),
                    feetVisible);
        }

        /**
         * Computes visibility without the cache; with no level or no m_91288_ both flags are
         * false.
         */
        private static Visibility evaluateUncached(Entity entity, float partialTick) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) return new Visibility(false, false);

            Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
            // The box is moved from the entity's current position to its interpolated position at
            // partialTick, so samples match where the entity is drawn.
            AABB bounds = entity.m_20191_()
                    .m_82383_(entity.m_20318_(partialTick).m_82546_(entity.m_20182_()));
            List<Vec3> samples = samples(bounds, camera);
            // A box from the camera to the entity centre, grown by the larger horizontal size and
            // by the height, gathers living entities that might stand in the way.
            AABB visionBounds = new AABB(camera, bounds.m_82399_())
                    .m_82377_(Math.max(bounds.m_82362_(), bounds.m_82385_()), bounds.m_82376_(),
                            Math.max(bounds.m_82362_(), bounds.m_82385_()));
            // The entity itself and m_91288_ are excluded, and blockers must pass m_6084_ and
            // m_6087_.
            List<LivingEntity> blockers = entity.m_9236_().m_6443_(LivingEntity.class, visionBounds,
                    other -> other != entity && other != minecraft.m_91288_()
                            && other.m_6084_() && other.m_6087_());
            // A sample counts as blocked when a visual block clip or a blocker's box inflated by
            // its m_6143_ value is hit closer to the camera than the sample, by more than
            // OCCLUSION_DISTANCE_EPSILON_SQUARED in squared distance.
            return evaluateSamples(samples, sample -> {
                double sampleDistance = camera.m_82557_(sample);
                HitResult hit = entity.m_9236_().m_45547_(new ClipContext(camera, sample,
                        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
                if (hit.m_6662_() != HitResult.Type.MISS
                        && camera.m_82557_(hit.m_82450_()) < sampleDistance - OCCLUSION_DISTANCE_EPSILON_SQUARED) return true;
                for (LivingEntity blocker : blockers) {
                    Optional<Vec3> intersection = blocker.m_20191_().m_82400_(blocker.m_6143_()).m_82371_(camera, sample);
                    if (intersection.isPresent()
                            && camera.m_82557_(intersection.get()) < sampleDistance - OCCLUSION_DISTANCE_EPSILON_SQUARED) return true;
                }
                return false;
            });
        }

        private record Cached(float partialTick, Visibility value) {}

        record Visibility(boolean fullyVisible, boolean feetVisible) {}
    }

    /**
     * Outline settings for blocks: width must be finite and in (0, 0.25], alpha in 0..1, group
     * non-null; any alpha byte in the colour is dropped.
     */
    public record BlockStyle(ResourceLocation group, int color, float width, float alpha) {
        public BlockStyle {
            Objects.requireNonNull(group);
            if (!Float.isFinite(width) || width <= 0.0f || width > 0.25f
                    || !Float.isFinite(alpha) || alpha < 0.0f || alpha > 1.0f) {
                throw new IllegalArgumentException("Invalid block outline width or alpha");
            }
            color &= 0xFFFFFF;
        }
    }

    /**
     * Animated values from sampleStyle: primary alpha, secondary alpha and secondary outline
     * width.
     */
    record Frame(float alpha, float secondaryAlpha, float secondaryWidth) {}

    /**
     * Snapshot of render state taken before drawing and restored by draw in its finally block.
     */
    private record DrawState(Matrix4f projection, VertexSorting sorting,
                             float[] color, boolean scissor, int[] box) {
        /**
         * The projection and shader colour are copied so later changes cannot alter the snapshot;
         * the scissor box is read only when scissoring is enabled and is left zeros otherwise.
         */
        static DrawState capture() {
            int[] box = new int[4];
            boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            if (scissor) GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
            return new DrawState(new Matrix4f(RenderSystem.getProjectionMatrix()),
                    RenderSystem.getVertexSorting(), RenderSystem.getShaderColor().clone(),
                    scissor, box);
        }
    }

    /**
     * The ordinal is sent to the composite shader as ExpandedMask and compared in
     * createCompositeShader, so reordering these constants changes what the shader receives.
     */
    private enum MaskMode {
        RADIAL,
        ITEM,
        LUMINOUS,
        BLOCK_LUMINOUS;

        /**
         * Entity and block luminous submissions, which endFrame draws before the rest and orders
         * by distance.
         */
        boolean isLuminous() {
            return this == LUMINOUS || this == BLOCK_LUMINOUS;
        }
    }

    /**
     * Everything needed to draw one composite: the three mask batches, matrices copied at submit
     * time, gradient, glow layers sorted thickest first, fill settings, mode and foot visibility.
     * It owns its batches and releases them in close.
     */
    private record Submission(RenderBatch body, RenderBatch mask, RenderBatch previous,
                              Matrix4f projection, Matrix4f view, Matrix4f pose, Vector4f heightPlane,
                              ColorGradient gradient, List<GlowLayer> layers,
                              boolean seeThrough, int fillMode, int fillColor,
                              float fillAlpha, float progress, MaskMode mode, boolean feetVisible) {
        private void close() {
            body.close();
            mask.close();
            previous.close();
        }
    }

    /**
     * These helpers differ only in the integer and block flag passed to
     * CoreRenderTypes.luminousMask: mask uses 0, shell and block exit use 1, entry and block mask
     * use 2.
     */
    static RenderType blockMaskType(ResourceLocation texture) {
        return CoreRenderTypes.luminousMask(texture, 2, true);
    }

    static RenderType blockShellType(ResourceLocation texture, boolean exit) {
        return CoreRenderTypes.luminousMask(texture, exit ? 1 : 2, true);
    }

    static RenderType maskType(ResourceLocation texture) {
        return CoreRenderTypes.luminousMask(texture, 0, false);
    }

    static RenderType luminousShellType(ResourceLocation texture) {
        return CoreRenderTypes.luminousMask(texture, 1, false);
    }

    static RenderType luminousEntryType(ResourceLocation texture) {
        return CoreRenderTypes.luminousMask(texture, 2, false);
    }

    /**
     * Sets two mask shader uniforms and returns the shader; maskShader must already be loaded, or
     * the call throws.
     */
    static ShaderInstance configureMaskShader(int faces, boolean components) {
        maskShader.m_173356_("BackFacesOnly").m_142617_(faces);
        maskShader.m_173356_("UseVertexColor").m_142617_(components ? 1 : 0);
        return maskShader;
    }

    /**
     * Built once per index; the supplier reads itemMaskShader each time it runs, so a reloaded
     * shader is picked up, and sets GeometryMask to the index before returning it.
     */
    static RenderType itemMaskType(boolean geometry) {
        int index = geometry ? 1 : 0;
        if (ITEM_MASK_TYPES[index] == null) {
            ITEM_MASK_TYPES[index] = CoreRenderTypes.createLuminousMask(
                    "turtlecore_item_outline_mask_" + index, InventoryMenu.f_39692_,
                    () -> {
                        itemMaskShader.m_173356_("GeometryMask").m_142617_(index);
                        return itemMaskShader;
                    });
        }
        return ITEM_MASK_TYPES[index];
    }

    /**
     * Radial submission: a white gradient fading between fadeStart and fadeEnd, fill mode 1 or 0,
     * and layer thickness later converted to screen pixels by getProjectedRadius.
     */
    static void submit(RenderBatch body, RenderBatch mask, RenderBatch previous, Matrix4f poseMatrix,
                       Vector4f heightPlane, float fadeStart, float fadeEnd, List<GlowLayer> layers,
                       boolean seeThrough, boolean fill, int fillColor, float fillOpacity,
                       float progress, MultiBufferSource bufferSource) {
        submit(body, mask, previous, poseMatrix, heightPlane,
                ColorGradient.fade(0xFFFFFF, fadeStart, fadeEnd), layers, seeThrough,
                fill ? 1 : 0, fillColor, fillOpacity, progress, bufferSource, MaskMode.RADIAL, false);
    }

    /**
     * Item submission with one layer, no height plane, no gradient and no fill; its thickness is
     * used directly as the pixel radius.
     */
    static void submitExpanded(RenderBatch body, RenderBatch mask, RenderBatch previous,
                               Matrix4f poseMatrix, GlowLayer layer, boolean seeThrough,
                               float progress, MultiBufferSource bufferSource) {
        submit(body, mask, previous, poseMatrix, new Vector4f(), null, List.of(layer),
                seeThrough, 0, 0, 0.0f, progress, bufferSource, MaskMode.ITEM, false);
    }

    /**
     * Uses a new empty entry batch; an empty previous batch means draw skips the part-depth step,
     * and with progress 1 no previous mask is drawn.
     */
    static void submitLuminous(RenderBatch body, RenderBatch mask, Matrix4f poseMatrix,
                               Vector4f heightPlane, ColorGradient gradient, GlowLayer layer,
                               boolean seeThrough, boolean feetVisible, int fillMode,
                               MultiBufferSource bufferSource) {
        submitLuminous(body, mask, new RenderBatch(), poseMatrix, heightPlane, gradient,
                layer, seeThrough, feetVisible, fillMode, bufferSource);
    }

    /**
     * A fill pass carries no glow layers, and the layer's colour and alpha become the fill values;
     * an outline pass keeps the single layer and fill mode 0, so no fill composite runs.
     */
    static void submitLuminous(RenderBatch body, RenderBatch mask, RenderBatch entry,
                               Matrix4f poseMatrix, Vector4f heightPlane,
                               ColorGradient gradient, GlowLayer layer, boolean seeThrough,
                               boolean feetVisible, int fillMode, MultiBufferSource bufferSource) {
        submit(body, mask, entry, poseMatrix, heightPlane, gradient,
                fillMode != 0 ? List.of() : List.of(layer),
                seeThrough, fillMode, layer.color(), layer.alpha(), 1.0f, bufferSource,
                MaskMode.LUMINOUS, feetVisible);
    }

    /**
     * Block submission: the exit batch goes in the previous slot and is always drawn for this
     * mode, with no see-through, no fill and no height plane.
     */
    static void submitBlockLuminous(RenderBatch body, RenderBatch mask, RenderBatch exit,
                                    Matrix4f poseMatrix, ColorGradient gradient,
                                    GlowLayer layer, MultiBufferSource bufferSource) {
        submit(body, mask, exit, poseMatrix, new Vector4f(), gradient, List.of(layer),
                false, 0, 0, 0.0f, 1.0f, bufferSource, MaskMode.BLOCK_LUMINOUS, false);
    }

    /**
     * Draws and releases every queued submission. renderedBody is reset first since bodyTarget may
     * hold an earlier frame's silhouette.
     */
    public static void endFrame() {
        renderedBody = null;
        if (PENDING.isEmpty()) return;
        try {
            ensureTargets();
            // sceneTarget is prepared from TintRenderer's occlusion target; it is later bound as
            // SceneDepthSampler during compositing.
            sceneTarget.m_83945_(TintRenderer.getOcclusionTarget());
            // Luminous submissions first, nearest to the camera first
            PENDING.sort(Comparator
                    .comparingInt((Submission submission) -> submission.mode().isLuminous() ? 0 : 1)
                    .thenComparingDouble(submission -> submission.mode().isLuminous()
                            ? new Matrix4f(submission.view()).mul(submission.pose()).getTranslation(new Vector3f()).lengthSquared()
                            : 0.0));
            // One snapshot serves every submission, so each draw restores the state from before
            // the frame's drawing.
            DrawState drawState = DrawState.capture();
            for (Submission submission : PENDING) draw(submission, drawState);
        } finally {
            for (Submission submission : PENDING) submission.close();
            PENDING.clear();
        }
    }

    static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /**
     * Frees everything: captured data, blocks, queued submissions, caches, the RenderBatch pool
     * and the offscreen targets. The targets are nulled so ensureTargets recreates them on next
     * use.
     */
    public static void close() {
        LuminousCapture.clear();
        LuminousBlocks.clear();
        clearSubmissions();
        SurfaceVisibility.beginFrame();
        ItemGlowGeometry.clear();
        RenderBatch.clearPool();
        if (bodyTarget != null) bodyTarget.m_83930_();
        if (maskTarget != null) maskTarget.m_83930_();
        if (previousTarget != null) previousTarget.m_83930_();
        if (sceneTarget != null) sceneTarget.m_83930_();
        bodyTarget = maskTarget = previousTarget = sceneTarget = null;
    }

    /**
     * Expands one style into passes and submits each. Feet visibility is evaluated only for living
     * entities whose style is not see-through, and is false otherwise.
     */
    private static void renderStyle(MultiBufferSource bufferSource, Entity entity,
                                    ResourceLocation texture, float partialTick,
                                    Matrix4f rootMatrix, float height, LuminousStyle style,
                                    Geometry geometry, RenderBatch body) {
        boolean feetVisible = entity instanceof LivingEntity
                && !style.seeThrough()
                && SurfaceVisibility.evaluate(entity, partialTick).feetVisible();
        // Negative-tint styles run on the level's m_46467_ time plus partialTick when a level
        // exists; all others run on the entity's f_19797_ plus partialTick.
        float ageTicks = style.negativeTint() && Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_() + partialTick
                : entity.f_19797_ + partialTick;
        forEachPass(style, ageTicks, entity.m_19879_(),
                (pass, gradient) -> submitPass(body, texture, rootMatrix, height, bufferSource,
                        geometry, style.seeThrough(), feetVisible, pass, gradient));
    }

    /**
     * Captures the pass into a new mask batch and submits it together with the shared body batch,
     * which takes the MASK silhouette on the first pass only.
     */
    private static void submitPass(RenderBatch body, ResourceLocation texture,
                                   Matrix4f rootMatrix, float height,
                                   MultiBufferSource bufferSource, Geometry geometry,
                                   boolean seeThrough, boolean feetVisible,
                                   Pass pass, ColorGradient gradient) {
        RenderBatch mask = new RenderBatch();
        try {
            if (body.isEmpty()) {
                // A MASK pass has width 0, so the silhouette is captured without shell expansion.
                capture(body, texture, new Pass(PassType.MASK, 0.0f, 0xFFFFFF, 1.0f), geometry);
            }
            capture(mask, texture, pass, geometry);
            submitLuminous(body, mask, rootMatrix, getHeightPlane(rootMatrix, height), gradient,
                    pass.getGlowLayer(), seeThrough, feetVisible, pass.getFillMode(),
                    bufferSource);
        } catch (RuntimeException | Error failure) {
            body.close();
            mask.close();
            throw failure;
        }
    }

    /**
     * Inverse of the root matrix times the model matrix: the model pose expressed relative to the
     * root.
     */
    static Matrix4f getRelativePose(Matrix4f rootMatrix, Matrix4f modelMatrix) {
        return new Matrix4f(rootMatrix).invert().mul(modelMatrix);
    }

    /**
     * Inverse of getRelativePose with an extra translation: root, then the offset, then the local
     * pose.
     */
    static Matrix4f restoreWorldPose(Matrix4f rootMatrix, Matrix4f localMatrix,
                                     double x, double y, double z) {
        return new Matrix4f(rootMatrix).translate((float) x, (float) y, (float) z).mul(localMatrix);
    }

    /**
     * Takes row 1 of the inverted root matrix and divides it by height, so its dot product with a
     * homogeneous point gives that point's local Y over height. Example: height 2 scales by 0.5,
     * so local Y 1 gives 0.5. Height is floored at 0.001 to avoid dividing by zero or a negative
     * value.
     */
    static Vector4f getHeightPlane(Matrix4f rootMatrix, float height) {
        Matrix4f inverseMatrix = new Matrix4f(rootMatrix).invert();
        float scale = 1.0f / Math.max(0.001f, height);
        return new Vector4f(inverseMatrix.m01(), inverseMatrix.m11(), inverseMatrix.m21(),
                inverseMatrix.m31()).mul(scale);
    }

    private static void submit(RenderBatch body, RenderBatch mask, RenderBatch previous, Matrix4f poseMatrix,
                               Vector4f heightPlane, ColorGradient gradient, List<GlowLayer> layers,
                               boolean seeThrough, int fillMode, int fillColor, float fillOpacity,
                               float progress, MultiBufferSource bufferSource, MaskMode mode,
                               boolean feetVisible) {
        // Matrices and the plane are copied so later changes by the caller or the render system do
        // not affect queued submissions; layers are ordered thickest first, so thinner layers
        // composite over wider ones.
        Submission submission = new Submission(body, mask, previous,
                new Matrix4f(RenderSystem.getProjectionMatrix()), new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(poseMatrix), new Vector4f(heightPlane), gradient,
                layers.stream().sorted(Comparator.comparingDouble(GlowLayer::thickness).reversed()).toList(),
                seeThrough, fillMode, fillColor, fillOpacity, progress, mode, feetVisible);
        if (TintRenderer.isWorldFrame()) {
            PENDING.add(submission);
            return;
        }
        // Outside the world frame the submission is drawn immediately
        try {
            // Pending tint work is flushed and sceneTarget is prepared from the main target before
            // this submission draws immediately.
            TintRenderer.flush(bufferSource);
            ensureTargets();
            sceneTarget.m_83945_(Minecraft.m_91087_().m_91385_());
            // The body batch is not in the queue, so bodyTarget is treated as stale and redrawn.
            renderedBody = null;
            draw(submission);
        } finally {
            // The submission is closed even when drawing fails, since it is never queued.
            submission.close();
        }
    }

    /**
     * Closes and drops queued submissions without drawing them.
     */
    private static void clearSubmissions() {
        renderedBody = null;
        for (Submission submission : PENDING) submission.close();
        PENDING.clear();
    }

    private static void draw(Submission submission) {
        draw(submission, DrawState.capture());
    }

    /**
     * Draws one submission: renders its masks into the offscreen targets, then composites the fill
     * and each glow layer over the main target inside a scissor. All render state from drawState
     * is restored afterwards.
     */
    private static void draw(Submission submission, DrawState drawState) {
        // Without the needed shaders the submission is closed and skipped; item mode also needs
        // the item mask shader.
        if (maskShader == null
                || compositeShader == null
                || submission.mode() == MaskMode.ITEM && itemMaskShader == null) {
            submission.close();
            return;
        }

        Matrix4f projection = drawState.projection();
        VertexSorting sorting = drawState.sorting();
        PoseStack viewPoseStack = RenderSystem.getModelViewStack();
        float[] color = drawState.color();
        boolean scissor = drawState.scissor();
        int[] previousScissor = drawState.box();
        // Scissoring is turned off here so the full-target body render is not clipped; the
        // original box is intersected with the composite scissor later.
        RenderSystem.disableScissor();
        viewPoseStack.m_85836_();
        try {
            RenderSystem.setProjectionMatrix(submission.projection(), sorting);
            viewPoseStack.m_85850_().m_252922_().set(submission.view());
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            // Luminous modes cut mask alpha at 0.1 and the other modes at 0.01.
            maskShader.m_173356_("AlphaCutoff").m_5985_(submission.mode().isLuminous() ? 0.1f : 0.01f);

            int[] clearBounds = getMaskClearBounds(submission);
            // Part depth applies to entity luminous submissions whose entry batch has geometry.
            boolean partDepth = submission.mode() == MaskMode.LUMINOUS
                    && !submission.previous().isEmpty();
            if (renderedBody != submission.body()) {
                // The body mask is cleared and redrawn over the whole target, since later
                // submissions sharing this body reuse it without redrawing.
                renderMask(bodyTarget, submission.body(), new Vector4f(), null,
                        new int[]{0, 0, bodyTarget.f_83915_, bodyTarget.f_83916_});
                renderedBody = submission.body();
            }
            renderMask(maskTarget, submission.mask(), submission.heightPlane(), submission.gradient(), clearBounds);
            // Part depth draws the entry batch with no height plane and no gradient; block
            // submissions and mask transitions with progress below 1 draw the previous batch with
            // this submission's plane and gradient.
            if (partDepth) {
                renderMask(previousTarget, submission.previous(), new Vector4f(), null, clearBounds);
            } else if (submission.mode() == MaskMode.BLOCK_LUMINOUS || submission.progress() < 1.0f) {
                renderMask(previousTarget, submission.previous(), submission.heightPlane(),
                        submission.gradient(), clearBounds);
            }

            // Composites draw into the main target with depth testing, depth writes and culling
            // off, since the full-screen quad must cover every pixel under the scissor.
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

            // The composite scissor is the masks' screen bounds padded by 25 pixels. With an
            // earlier scissor active it is intersected with it; example: bounds x 100 width 200
            // and an earlier box x 150 width 100 give x 150 and width 100. Negative sizes become
            // 0.
            int[] bounds = getScreenBounds(submission, 25);
            int x = bounds[0];
            int y = bounds[1];
            int right = x + bounds[2];
            int top = y + bounds[3];
            if (scissor) {
                x = Math.max(x, previousScissor[0]);
                y = Math.max(y, previousScissor[1]);
                right = Math.min(right, previousScissor[0] + previousScissor[2]);
                top = Math.min(top, previousScissor[1] + previousScissor[3]);
            }
            RenderSystem.enableScissor(x, y, Math.max(0, right - x), Math.max(0, top - y));
            configureCompositeShader(submission, partDepth);
            // The fill, when present, is drawn before the outline layers, with radius 0.
            if (submission.fillMode() != 0) {
                composite(submission.fillColor(), submission.fillAlpha(), 0.0f, submission.fillMode());
            }
            for (GlowLayer layer : submission.layers()) {
                // Radial layers turn thickness into a screen radius here, and layers whose alpha
                // or radius is not positive are skipped.
                float radius = submission.mode() == MaskMode.RADIAL
                        ? getProjectedRadius(submission, layer.thickness())
                        : layer.thickness();
                if (layer.alpha() > 0.0f && radius > 0.0f) {
                    composite(layer.color(), layer.alpha(), radius, 0);
                }
            }
        } finally {
            submission.close();
            viewPoseStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            if (scissor) RenderSystem.enableScissor(previousScissor[0], previousScissor[1],
                    previousScissor[2], previousScissor[3]);
            else RenderSystem.disableScissor();
            Minecraft.m_91087_().m_91385_().m_83947_(true);
        }
    }

    /**
     * Binds the colour and depth textures of all four targets and sets per-submission uniforms:
     * progress, see-through, mode ordinal, part depth, block depth options, inverse projection and
     * foot data.
     */
    private static void configureCompositeShader(Submission submission, boolean partDepth) {
        compositeShader.m_173350_("BodySampler", bodyTarget.m_83975_());
        compositeShader.m_173350_("BodyDepthSampler", bodyTarget.m_83980_());
        compositeShader.m_173350_("MaskSampler", maskTarget.m_83975_());
        compositeShader.m_173350_("MaskDepthSampler", maskTarget.m_83980_());
        compositeShader.m_173350_("PreviousSampler", previousTarget.m_83975_());
        compositeShader.m_173350_("PreviousDepthSampler", previousTarget.m_83980_());
        compositeShader.m_173350_("SceneDepthSampler", sceneTarget.m_83980_());
        // One texel in the mask target's normalised texture coordinates.
        compositeShader.m_173356_("TexelSize").m_7971_(1.0f / maskTarget.f_83915_, 1.0f / maskTarget.f_83916_);
        compositeShader.m_173356_("MaskProgress").m_5985_(submission.progress());
        compositeShader.m_173356_("SeeThrough").m_142617_(submission.seeThrough() ? 1 : 0);
        compositeShader.m_173356_("ExpandedMask").m_142617_(submission.mode().ordinal());
        compositeShader.m_173356_("PartDepth").m_142617_(partDepth ? 1 : 0);
        // DepthFootprint is set only for block submissions when RendererLighting reports a shader
        // pack in use; ContactDepthScale only for block submissions.
        compositeShader.m_173356_("DepthFootprint")
                .m_5985_(submission.mode() == MaskMode.BLOCK_LUMINOUS
                        && RendererLighting.isShaderPackInUse() ? 1.0f : 0.0f);
        compositeShader.m_173356_("ContactDepthScale")
                .m_5985_(submission.mode() == MaskMode.BLOCK_LUMINOUS ? 1.0f : 0.0f);
        compositeShader.m_173356_("InverseProjection").m_5679_(
                new Matrix4f(submission.projection()).invert());
        compositeShader.m_173356_("FeetVisible").m_142617_(submission.feetVisible() ? 1 : 0);
        // Height 1 makes the plane give a point's unscaled local Y under view times pose.
        compositeShader.m_173356_("FootPlane").m_142558_(
                getHeightPlane(new Matrix4f(submission.view()).mul(submission.pose()), 1.0f));
    }

    /**
     * Masks are cleared over a 50-pixel padding, 25 pixels wider than the composite scissor from
     * getScreenBounds with 25.
     */
    private static int[] getMaskClearBounds(Submission submission) {
        return getScreenBounds(submission, 50);
    }

    /**
     * Unions the three batches' screen bounds, which are fractions of the target, scales them to
     * pixels, pads them and clamps them to the target. Example: a horizontal range 0.4 to 0.6 on a
     * 1000-pixel target with padding 25 gives x 375 and width 250. Returns x, y, width and height.
     */
    private static int[] getScreenBounds(Submission submission, int padding) {
        float[] body = submission.body().getScreenBounds();
        float[] mask = submission.mask().getScreenBounds();
        float[] previous = submission.previous().getScreenBounds();
        int x = Math.max(0, (int) Math.floor(Math.min(body[0], Math.min(mask[0], previous[0]))
                * maskTarget.f_83915_) - padding);
        int y = Math.max(0, (int) Math.floor(Math.min(body[1], Math.min(mask[1], previous[1]))
                * maskTarget.f_83916_) - padding);
        int right = Math.min(maskTarget.f_83915_, (int) Math.ceil(Math.max(body[2],
                Math.max(mask[2], previous[2])) * maskTarget.f_83915_) + padding);
        int top = Math.min(maskTarget.f_83916_, (int) Math.ceil(Math.max(body[3],
                Math.max(mask[3], previous[3])) * maskTarget.f_83916_) + padding);
        return new int[]{x, y, Math.max(0, right - x), Math.max(0, top - y)};
    }

    /**
     * Clears the target's colour and depth inside clearBounds only, binds it, sets the height
     * plane and gradient uniforms, then draws the batch.
     */
    private static void renderMask(TextureTarget target, RenderBatch batch,
                                           Vector4f plane, ColorGradient gradient,
                                           int[] clearBounds) {
        // Depth writes must be on for the clear to reset the depth buffer.
        RenderSystem.depthMask(true);
        target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        // The scissor limits the m_83954_ clear to clearBounds and is turned off before drawing.
        RenderSystem.enableScissor(clearBounds[0], clearBounds[1], clearBounds[2], clearBounds[3]);
        target.m_83954_(Minecraft.f_91002_);
        RenderSystem.disableScissor();
        target.m_83947_(true);
        maskShader.m_173356_("HeightPlane").m_142558_(plane);
        // A null gradient sends a count of 0; each stop sends its height and its ARGB colour as
        // RGBA floats.
        maskShader.m_173356_("GradientCount").m_142617_(gradient == null ? 0 : gradient.stops().size());
        if (gradient != null) {
            for (int i = 0; i < gradient.stops().size(); i++) {
                ColorGradient.Stop stop = gradient.stops().get(i);
                int color = stop.argb();
                maskShader.m_173356_("GradientStop" + i).m_5985_(stop.height());
                // Example: 0x80FF8000 becomes r 1.0, g 128/255 (about 0.502), b 0, a 128/255.
                maskShader.m_173356_("GradientColor" + i).m_5805_(
                        ((color >> 16) & 0xFF) / 255.0f,
                        ((color >> 8) & 0xFF) / 255.0f,
                        (color & 0xFF) / 255.0f,
                        (color >>> 24) / 255.0f);
            }
        }
        batch.draw();
    }

    /**
     * Converts a world-space width to a pixel radius at the pose's origin: width x largest axis
     * scale of model-view x |projection m11| x target height / (2|w|), clamped to 1..24. Example:
     * width 0.05, scale 1, m11 1.5, height 1080 and w 5 give 8.1 pixels. A width of 0 or less
     * returns 0, so the layer is skipped.
     */
    private static float getProjectedRadius(Submission submission, float width) {
        if (width <= 0.0f) return 0.0f;
        Matrix4f modelView = new Matrix4f(submission.view()).mul(submission.pose());
        Vector4f center = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f)
                .mul(modelView)
                .mul(submission.projection());
        // The longest of the first three columns is the largest axis scale, so non-uniformly
        // scaled poses use their widest axis.
        float scale = Math.max(modelView.getColumn(0, new Vector4f()).length(),
                Math.max(modelView.getColumn(1, new Vector4f()).length(),
                        modelView.getColumn(2, new Vector4f()).length()));
        return Mth.m_14036_(width * scale * Math.abs(submission.projection().m11())
                * maskTarget.f_83916_ / (2.0f * Math.max(0.001f, Math.abs(center.w))), 1.0f, 24.0f);
    }

    /**
     * Sets the colour, radius and fill mode uniforms, then draws one quad over the whole viewport
     * through the composite shader; the active scissor limits which pixels change.
     */
    private static void composite(int color, float opacity, float radius, int fillMode) {
        compositeShader.m_173356_("OutlineColor").m_5805_(((color >> 16) & 0xFF) / 255.0f,
                ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, opacity);
        compositeShader.m_173356_("Radius").m_5985_(radius);
        compositeShader.m_173356_("FillPass").m_142617_(fillMode);
        RenderSystem.setShader(() -> compositeShader);
        // Full-screen quad in clip space
        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        // Same vertex format the composite shader was registered with, giving positions in clip
        // space and UVs from 0 to 1.
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bufferBuilder.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0f, 0.0f).m_5752_();
        bufferBuilder.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0f, 0.0f).m_5752_();
        bufferBuilder.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0f, 1.0f).m_5752_();
        bufferBuilder.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0f, 1.0f).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // Called after the quad is drawn.
        compositeShader.m_173362_();
    }

    /**
     * Keeps all four offscreen targets at the main target's current size.
     */
    private static void ensureTargets() {
        bodyTarget = resize(bodyTarget);
        maskTarget = resize(maskTarget);
        previousTarget = resize(previousTarget);
        sceneTarget = resize(sceneTarget);
    }

    /**
     * Creates a target with depth at the main target's size, resizes it when the size differs, and
     * enables stencil when the main target has it, so the composites have matching buffers.
     */
    private static TextureTarget resize(TextureTarget target) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (target == null) {
            target = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
        } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
            target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        if (main.isStencilEnabled() && !target.isStencilEnabled()) {
            target.enableStencil();
        }
        return target;
    }
}
