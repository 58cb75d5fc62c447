/*
 * Draws a spell projectile from the appearance data it carries. Rendering stops early for the NONE
 * kind, for non-positive opacity, or while a young projectile is within the near-camera hide
 * radius. Otherwise it applies translation, scale, three spins and either camera facing or travel
 * orientation to the pose stack, then branches on the appearance kind. Block, item and sprite draw
 * through one tint wrapper built from the entity colour and opacity, while custom models build a
 * wrapper per part from a per-renderer cache of baked layers. Block kind can add a crack cube
 * whose stage comes from remaining health over maximum health.
 */
package net.albevia.turtlecore.entity.client.renderer.spell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.client.renderer.buffer.RenderVertices;
import net.albevia.turtlecore.entity.spell.SpellProjectileEntity;
import net.albevia.turtlecore.spell.spec.ProjectileSpec;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a projectile as one of four appearances: a block model, an item, a
 * sprite quad, or a custom skeletal model. Optionally draws a crack
 * overlay based on the projectile's remaining health.
 *
 * <p><b>Everything visual is data driven</b>: where it renders, how it tints,
 * spins, orients, hides up close, or shows fracture cracks all comes from the
 * {@link ProjectileSpec.Appearance} on the entity. Custom models name their parts as
 * {@code /}-separated paths with per-part texture and tint.</p>
 *
 * @param <T> the projectile carrying the data
 */
public class SpellProjectileRenderer<T extends SpellProjectileEntity> extends EntityRenderer<T> {

    /**
     * Resource turtlecore:spell_projectile with layer name main; getModel builds its layer
     * locations the same way, always with the layer name main, from the appearance resource.
     */
    public static final ModelLayerLocation PROJECTILE_LAYER = new ModelLayerLocation(
            new ResourceLocation("turtlecore", "spell_projectile"), "main");

    /** Squared velocity lengths at or below this are treated as stationary. */
    private static final double MINIMUM_DIRECTION_LENGTH_SQUARED = 1.0 / Math.pow(10000.0, 2.0);
    /** Outward inflation that keeps the crack overlay outside the block faces. */
    private static final float CRACK_MARGIN = 0.0025F;
    /** The vanilla break-animation textures, in order of damage. */
    private static final ResourceLocation[] CRACK_TEXTURES =
            IntStream.range(0, 10)
                    .mapToObj(index -> new ResourceLocation("minecraft",
                            "textures/block/destroy_stage_" + index + ".png"))
                    .toArray(ResourceLocation[]::new);
    /** Upper bound on cached custom models (a crude eviction limit). */
    private static final int MAX_CACHED_MODELS = 64;

    /**
     * Insertion order lets getModel evict the oldest-inserted key; reads do not reorder entries.
     * An empty Optional records a layer that failed to bake, so that layer is not retried every
     * frame.
     */
    private final Map<ResourceLocation, Optional<ModelPart>> models = new LinkedHashMap<>();

    /**
     * Kept so getModel can bake custom layers lazily, on first use of each resource.
     */
    private final EntityRendererProvider.Context rendererContext;
    /**
     * The item and block renderers are taken from the context once and used by the ITEM and BLOCK
     * branches.
     */
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderer;

    public SpellProjectileRenderer(EntityRendererProvider.Context rendererContext) {
        super(rendererContext);
        this.f_114477_ = 0.3125F;
        this.rendererContext = rendererContext;
        this.itemRenderer = rendererContext.m_174025_();
        this.blockRenderer = rendererContext.m_234597_();
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // A null texture falls back to the missing-texture location instead of returning null.
        ResourceLocation texture = entity.getAppearance().texture();
        return texture != null ? texture : MissingTextureAtlasSprite.m_118071_();
    }

    /**
     * Builds the generic bolt-shaped skeletal model.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Two cubes: a 5x5x5 head and a 5x5x4 trail that starts at z 2.5. With the pivot offset of
        // 5, the y span of -5..0 ends up at 0..5.
        partdefinition.m_171599_("bolt",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-2.5F, -5.0F, -2.5F, 5.0F, 5.0F, 5.0F,
                                new CubeDeformation(0.0F))
                        .m_171514_(1, 10).m_171488_(-2.5F, -5.0F, 2.5F, 5.0F, 5.0F, 4.0F,
                                new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 5.0F, 0.0F));

        // The overlay parts repeat the bolt cubes with a 0.1 deformation, so they enclose it
        // slightly. They are split into main and trail so spec part paths can pick each one alone.
        partdefinition.m_171599_("bolt_overlay_main",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-2.5F, -5.0F, -2.5F, 5.0F, 5.0F, 5.0F,
                                new CubeDeformation(0.1F)),
                PartPose.m_171419_(0.0F, 5.0F, 0.0F));

        partdefinition.m_171599_("bolt_overlay_trail",
                CubeListBuilder.m_171558_()
                        .m_171514_(1, 10).m_171488_(-2.5F, -5.0F, 2.5F, 5.0F, 5.0F, 4.0F,
                                new CubeDeformation(0.1F)),
                PartPose.m_171419_(0.0F, 5.0F, 0.0F));

        // Texture size is 32x32; the head uses UV offset (0,0) and the trail uses (1,10).
        return LayerDefinition.m_171565_(meshdefinition, 32, 32);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        ProjectileSpec.Appearance appearance = entity.getAppearance();
        // Returns before touching the pose stack, so nothing needs restoring.
        if (appearance.kind() == ProjectileSpec.Appearance.Kind.NONE || appearance.opacity() <= 0.0F) return;
        ProjectileSpec.Transform transform = appearance.transform();

        Entity camera = this.f_114476_.f_114358_.m_90592_();
        if (camera != null) {
            // Hides only while both limits hold. Squared values are compared, so no square root is
            // needed: a hide distance of 1.5 gives 2.25, and a camera 1.2 blocks away (1.44) is
            // hidden while f_19797_ is below nearCameraHideTicks.
            if (entity.f_19797_ < transform.nearCameraHideTicks()
                    && camera.m_20280_(entity) < transform.nearCameraHideDistance() * transform.nearCameraHideDistance()) {
                return;
            }
        }

        poseStack.m_85836_();
        try {
            if (!appearance.transform().localTranslation()) poseStack.m_252880_(0.0F, appearance.translateY(), 0.0F);

            // Spins are applied after scale in the getter order Y, X, Z. Rotations don't commute,
            // so reordering them changes the result.
            float scale = entity.getVisualScale(partialTick);
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.getSpinYDegrees(partialTick)));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.getSpinXDegrees(partialTick)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.getSpinZDegrees(partialTick)));

            // Billboard takes precedence: when it is set, orientToMotion is ignored. A 180-degree
            // turn follows the dispatcher rotation.
            if (appearance.billboard()) {
                poseStack.m_252781_(this.f_114476_.m_253208_());
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            } else if (appearance.orientToMotion()) {
                orientProjectile(entity, poseStack, partialTick);
            }

            // Local translation happens after scale and rotation, so it runs along the rotated,
            // scaled axis: translateY 0.5 at scale 2 moves 1.0 along the spun y axis.
            if (appearance.transform().localTranslation()) poseStack.m_252880_(0.0F, appearance.translateY(), 0.0F);

            // Tint strength is 1 or 0. The opacity becomes alpha. The MODEL branch instead gets
            // the raw bufferSource and builds its own styles.
            MultiBufferSource tinted = TintRenderer.wrap(bufferSource,
                    new TintRenderer.Style(entity.getColorRgb(), appearance.tint() ? 1.0F : 0.0F).withAlpha(appearance.opacity()));

            switch (appearance.kind()) {
                case BLOCK -> renderBlock(entity, appearance, poseStack, tinted, packedLight);
                // A new ItemStack is made every frame from a registry lookup of the appearance
                // resource.
                case ITEM -> this.itemRenderer.m_269128_(
                        new ItemStack(BuiltInRegistries.f_257033_.m_7745_(appearance.resource())),
                        ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_, poseStack, tinted,
                        entity.m_9236_(), entity.m_19879_());
                case SPRITE -> renderSprite(appearance, poseStack, tinted);
                case MODEL -> renderModel(entity, appearance, poseStack, bufferSource, packedLight);
                default -> {
                }
            }
        } finally {
            poseStack.m_85849_();
        }
        // Called after the finally block, so it sees the pose stack without this renderer's
        // transforms.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Gets a cached custom model, or creates one; missing layers are cached as empty. */
    private Optional<ModelPart> getModel(ResourceLocation resource) {
        // Null means the resource was never requested. A stored empty Optional is non-null and
        // returns at once.
        Optional<ModelPart> cached = this.models.get(resource);
        if (cached != null) return cached;
        // At 64 entries the first key in iteration order, the oldest insert, is dropped, so the
        // size never exceeds 64 after the put.
        if (this.models.size() >= MAX_CACHED_MODELS) this.models.remove(this.models.keySet().iterator().next());
        Optional<ModelPart> part;
        try {
            // An IllegalArgumentException from baking is treated as a missing layer and cached as
            // empty.
            part = Optional.of(this.rendererContext.m_174023_(new ModelLayerLocation(resource, "main")));
        } catch (IllegalArgumentException missing) {
            part = Optional.empty();
        }
        this.models.put(resource, part);
        return part;
    }

    /**
     * Renders a custom model baked from the layer named by the appearance resource.
     * {@code /}-separated spec parts select sub-parts; a missing layer renders
     * nothing, missing parts are skipped, and an empty list draws the whole model
     * with the appearance texture.
     */
    private void renderModel(T entity, ProjectileSpec.Appearance appearance, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight) {
        Optional<ModelPart> root = getModel(appearance.resource());
        if (root.isEmpty()) return;

        // With no spec parts, the whole root is drawn once with the appearance texture, tint and
        // opacity.
        if (appearance.parts().isEmpty()) {
            MultiBufferSource tinted = TintRenderer.wrap(bufferSource,
                    new TintRenderer.Style(entity.getColorRgb(), appearance.tint() ? 1.0F : 0.0F).withAlpha(appearance.opacity()));
            // The cutout flag chooses between two render-type factories for the texture. Colour
            // arguments stay at 1.0 because tint and alpha come from the wrapper.
            root.get().m_104306_(poseStack,
                    tinted.m_6299_(appearance.transform().cutout() ? RenderType.m_110452_(appearance.texture()) : RenderType.m_110470_(appearance.texture())),
                    packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }

        // Each path starts again from the root. "bolt_overlay_main" is one step; "a/b" would
        // descend into child b of child a.
        for (ProjectileSpec.Part part : appearance.parts()) {
            ModelPart node = root.get();
            try {
                // A NoSuchElementException on any step skips only this part; the other parts still
                // draw.
                for (String step : part.part().split("/")) node = node.m_171324_(step);
            } catch (NoSuchElementException missing) {
                continue;
            }
            // The part alpha multiplies with the appearance alpha: opacity 0.8 times part opacity
            // 0.5 gives 0.4.
            MultiBufferSource tinted = TintRenderer.wrap(bufferSource,
                    new TintRenderer.Style(entity.getColorRgb(), part.tint() ? 1.0F : 0.0F)
                            .withAlpha(appearance.opacity() * part.opacity()));
            node.m_104306_(poseStack,
                    tinted.m_6299_(appearance.transform().cutout() ? RenderType.m_110452_(part.texture()) : RenderType.m_110470_(part.texture())),
                    packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Renders the sprite as a full-bright unit quad centred on the origin.
     */
    private void renderSprite(ProjectileSpec.Appearance appearance, PoseStack poseStack, MultiBufferSource bufferSource) {
        // The source passed in from render is already tint-wrapped, so the white vertex colour
        // here is changed by the wrapper.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(appearance.texture()));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        // Corners run counter-clockwise at ±0.5 in the xy plane. V is flipped, so the top of the
        // texture is at y +0.5.
        RenderVertices.addFullBrightVertex(consumer, pose, normal, -0.5F, -0.5F, 0.0F, 0.0F, 1.0F, 255, 255, 255, 255);
        RenderVertices.addFullBrightVertex(consumer, pose, normal,  0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 255, 255, 255, 255);
        RenderVertices.addFullBrightVertex(consumer, pose, normal,  0.5F,  0.5F, 0.0F, 1.0F, 0.0F, 255, 255, 255, 255);
        RenderVertices.addFullBrightVertex(consumer, pose, normal, -0.5F,  0.5F, 0.0F, 0.0F, 0.0F, 255, 255, 255, 255);
    }

    /** Orients the model along the travel direction (or the interpolated entity rotation when the transform asks for it). */
    private void orientProjectile(T entity, PoseStack poseStack, float partialTick) {
        // Blends the previous and current yaw and pitch fields by partialTick to get smooth motion
        // between ticks.
        if (entity.getAppearance().transform().entityRotation()) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(
                    Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()) - 180.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(
                    Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));
            return;
        }

        Vec3 velocity = entity.m_20184_();
        // At or below 1e-8 (a speed of 1e-4), atan2 of near-zero parts would jitter, so the stored
        // rotation is used instead.
        if (velocity.m_82556_() > MINIMUM_DIRECTION_LENGTH_SQUARED) {
            // Yaw is atan2(x, z): velocity (0,0,1) gives 0 and (1,0,0) gives 90. The rotation
            // applied is yaw minus 180.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 180.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        } else {
            // The stationary fallback uses the current rotation without interpolation.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_() - 180.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
        }
    }

    private void renderBlock(T entity, ProjectileSpec.Appearance appearance, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight) {
        // Shifts by half a block so the unit block cube centres on the pose origin. The crack cube
        // is drawn in the same shifted space, so it lines up with the block.
        poseStack.m_85837_(-0.5, -0.5, -0.5);
        this.blockRenderer.renderSingleBlock(
                BuiltInRegistries.f_256975_.m_7745_(appearance.resource()).m_49966_(),
                poseStack, bufferSource, packedLight, OverlayTexture.f_118083_,
                ModelData.EMPTY, RenderType.m_110466_());

        // Stage 0 draws no cracks even when cracks are enabled, so CRACK_TEXTURES[0] is never used
        // here.
        int stage = getCrackStage(entity);
        if (appearance.cracks() && stage > 0) {
            VertexConsumer consumer = bufferSource.m_6299_(
                    RenderType.m_110473_(CRACK_TEXTURES[stage]));
            drawCrackCube(poseStack, consumer);
        }
    }

    /** Maps remaining health to a vanilla break-animation stage (0-9). */
    private static int getCrackStage(SpellProjectileEntity entity) {
        float max = entity.getProjectileMaxHealth();
        // A non-positive maximum gives stage 0 and avoids dividing by zero.
        if (max <= 0.0F) return 0;
        // The cast truncates and the result is clamped: health 3 of 10 gives 0.7 times 9 = 6.3, so
        // stage 6; zero health gives 9; health above max goes negative and clamps to 0.
        return Mth.m_14045_((int) ((1.0F - entity.getProjectileHealth() / max) * 9.0F), 0, 9);
    }

    private static void drawCrackCube(PoseStack poseStack, VertexConsumer consumer) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        // Each face sits at -0.0025 or 1.0025, just outside the 0..1 block faces, so the overlay
        // does not z-fight with them.
        final float inset = -CRACK_MARGIN;
        final float outset = 1.0F + CRACK_MARGIN;

        // front
        crackFace(consumer, pose, normal, inset, inset, outset,
                outset, inset, outset,
                outset, outset, outset,
                inset, outset, outset);

        // back
        crackFace(consumer, pose, normal, outset, inset, inset,
                inset, inset, inset,
                inset, outset, inset,
                outset, outset, inset);

        // right
        crackFace(consumer, pose, normal, outset, inset, outset,
                outset, inset, inset,
                outset, outset, inset,
                outset, outset, outset);

        // left
        crackFace(consumer, pose, normal, inset, inset, inset,
                inset, inset, outset,
                inset, outset, outset,
                inset, outset, inset);

        // top
        crackFace(consumer, pose, normal, inset, outset, outset,
                outset, outset, outset,
                outset, outset, inset,
                inset, outset, inset);

        // bottom
        crackFace(consumer, pose, normal, inset, inset, inset,
                outset, inset, inset,
                outset, inset, outset,
                inset, inset, outset);
    }

    private static void crackFace(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  float x3, float y3, float z3,
                                  float x4, float y4, float z4) {
        // The corners passed in map to UVs (0,1), (1,1), (1,0), (0,0) in that order. Alpha 170 of
        // 255 leaves the cracks about two-thirds opaque, at full brightness.
        RenderVertices.addFullBrightVertex(consumer, pose, normal, x1, y1, z1, 0.0F, 1.0F, 255, 255, 255, 170);
        RenderVertices.addFullBrightVertex(consumer, pose, normal, x2, y2, z2, 1.0F, 1.0F, 255, 255, 255, 170);
        RenderVertices.addFullBrightVertex(consumer, pose, normal, x3, y3, z3, 1.0F, 0.0F, 255, 255, 255, 170);
        RenderVertices.addFullBrightVertex(consumer, pose, normal, x4, y4, z4, 0.0F, 0.0F, 255, 255, 255, 170);
    }
}
