/*
 * Builds a dome mesh from thin box panels. For each of three elevation bands, 16 panels are placed
 * around a circle at the band's middle elevation and tilted to follow the curve. A flat square cap
 * closes the opening above 80 degrees. createBodyLayer produces the layer definition registered
 * under SANCTUARY_DOME_LAYER. The constructor then takes the "dome" child from the baked root, and
 * rendering draws that one part with the caller's tint and alpha. Nothing is animated.
 */
package net.albevia.turtlecore.entity.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * A hemisphere of radius one block (16 model units), y up: three rings of tilted panels and a
 * cap. The renderer scales it to the dome's radius.
 */
public class SanctuaryDomeModel<T extends Entity> extends EntityModel<T> {
    public static final ModelLayerLocation SANCTUARY_DOME_LAYER =
            new ModelLayerLocation(new ResourceLocation("turtlecore", "sanctuary_dome"), "main");
    private static final float RADIUS = 16.0F;
    private static final int PANELS_PER_RING = 16;
    /** Elevation bands of the rings, in degrees. */
    private static final float[][] BANDS = {{0.0F, 30.0F}, {30.0F, 60.0F}, {60.0F, 80.0F}};
    private final ModelPart dome;

    public SanctuaryDomeModel(ModelPart root) {
        // The name must match the part created in createBodyLayer; all panels and the cap hang
        // under it.
        this.dome = root.m_171324_("dome");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition dome = mesh.m_171576_().m_171599_("dome", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        for (int ring = 0; ring < BANDS.length; ring++) {
            float low = (float) Math.toRadians(BANDS[ring][0]);
            float high = (float) Math.toRadians(BANDS[ring][1]);
            // Panels sit at the band's middle elevation. Band 0 (0 to 30 degrees) uses 15 degrees,
            // so its ring radius is 16 × cos 15 ≈ 15.45 units.
            float middle = (low + high) / 2.0F;
            float ringRadius = RADIUS * (float) Math.cos(middle);
            // Each panel is the ring's circumference divided by 16, about 6.07 units for band 0.
            // Adding 0.2 makes neighbouring flat panels overlap slightly so no gap shows between
            // them.
            float width = (float) (2.0D * Math.PI * ringRadius / PANELS_PER_RING) + 0.2F;
            // Height is the arc length of the band. For band 0 that is 16 × (π / 6) ≈ 8.38 units.
            float height = RADIUS * (high - low);
            for (int panel = 0; panel < PANELS_PER_RING; panel++) {
                float yaw = (float) (2.0D * Math.PI * panel / PANELS_PER_RING);
                // The panel is thin in z and centred on its pose. It is placed on the ring at its
                // yaw, then tilted back by the middle elevation so its face follows the sphere.
                dome.m_171599_("panel_" + ring + "_" + panel,
                        CubeListBuilder.m_171558_().m_171514_(0, 0)
                                .m_171481_(-width / 2.0F, -height / 2.0F, -0.25F, width, height, 0.5F),
                        PartPose.m_171423_(ringRadius * (float) Math.sin(yaw), RADIUS * (float) Math.sin(middle),
                                ringRadius * (float) Math.cos(yaw), -middle, yaw, 0.0F));
            }
        }
        // The cap sits at 16 × sin 80 ≈ 15.76 units up. It is a square about 5.56 units wide,
        // matching the top ring's upper edge.
        float capTop = RADIUS * (float) Math.sin(Math.toRadians(80.0D));
        float capHalf = RADIUS * (float) Math.cos(Math.toRadians(80.0D));
        dome.m_171599_("cap", CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-capHalf, -0.25F, -capHalf, capHalf * 2.0F, 0.5F, capHalf * 2.0F),
                PartPose.m_171419_(0.0F, capTop, 0.0F));
        // Every panel and the cap use texture offset 0,0, so they all sample the same area of a 64
        // × 32 texture.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
                        float r, float g, float b, float alpha) {
        // Only the root part is drawn. The tint and alpha passed in by the renderer apply to every
        // panel.
        dome.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, r, g, b, alpha);
    }
}
