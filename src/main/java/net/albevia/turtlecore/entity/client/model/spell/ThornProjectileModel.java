/*
 * Describes and draws a thorn-shaped projectile model whose single root child, thorn, carries two
 * children, face1 and face2. createBodyLayer lays out the parts. The constructor keeps the thorn
 * part from the built root. m_7695_ sends every render argument to that part alone, and the empty
 * m_6973_ leaves all inputs unused.
 */
package net.albevia.turtlecore.entity.client.model.spell;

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

public class ThornProjectileModel<T extends Entity> extends EntityModel<T> {
    /**
     * Public and static so that other code can name this model's layer by the
     * turtlecore:thorn_projectile id with the main name.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("turtlecore", "thorn_projectile"), "main");
    private final ModelPart thorn;
    public ThornProjectileModel(ModelPart root) {
        // The string must equal the name given to the root child in createBodyLayer.
        this.thorn = root.m_171324_("thorn");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.m_171576_();

        // The thorn part is set with m_171419_(0, 24, 0), whereas the icicle model uses 16 for the
        // second value.
        PartDefinition thorn = partDefinition.m_171599_("thorn", CubeListBuilder.m_171558_().m_171514_(2, 8).m_171481_(-2.0F, -10.0F, 2.0F, 4.0F, 4.0F, 0.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Both faces share the same m_171481_ arguments and the same m_171423_ offset (0, -8, -3).
        // Their last m_171423_ angle differs: π here and -π/2 for face1, with face2 added first.
        thorn.m_171599_("face2", CubeListBuilder.m_171558_().m_171514_(0, -2).m_171481_(0.0F, -2.0F, -6.0F, 0.0F, 4.0F, 6.0F), PartPose.m_171423_(0.0F, -8.0F, -3.0F, (float)-Math.PI, 0.0F, (float)Math.PI));

        thorn.m_171599_("face1", CubeListBuilder.m_171558_().m_171514_(0, -6).m_171481_(0.0F, -2.0F, -6.0F, 0.0F, 4.0F, 6.0F), PartPose.m_171423_(0.0F, -8.0F, -3.0F, (float)-Math.PI, 0.0F, (float)-Math.PI / 2F));

        // Sixteen and sixteen are passed with the mesh, compared with 32 and 16 in the icicle
        // model.
        return LayerDefinition.m_171565_(meshDefinition, 16, 16);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float r, float g, float b, float alpha) {
        // Only the thorn part is called, because it is the single child kept from the root.
        thorn.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, r, g, b, alpha);
    }
}
