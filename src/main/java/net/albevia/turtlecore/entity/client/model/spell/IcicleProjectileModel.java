/*
 * Describes and draws a projectile model with one root child named icicle, which carries two
 * children, face1 and face2. createBodyLayer builds the layer description. The constructor
 * receives the built root and keeps only the icicle part. m_7695_ passes the pose stack, vertex
 * consumer, light, overlay and colour straight to that one part.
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

public class IcicleProjectileModel<T extends Entity> extends EntityModel<T> {
    /**
     * Public and static so that other code can refer to this model's layer by the
     * turtlecore:icicle_projectile id with the main name.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("turtlecore", "icicle_projectile"), "main");
    private final ModelPart icicle;

    public IcicleProjectileModel(ModelPart root) {
        // The string must equal the part name used in createBodyLayer, or the lookup cannot find
        // the part.
        this.icicle = root.m_171324_("icicle");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.m_171576_();

        // Only this part hangs directly off the root, so it is the one part the constructor
        // fetches and the render method reaches.
        PartDefinition icicle = partDefinition.m_171599_("icicle", CubeListBuilder.m_171558_().m_171514_(8, 8).m_171481_(-2.0F, -2.0F, 6.0F, 4.0F, 4.0F, 0.0F), PartPose.m_171419_(0.0F, 16.0F, 0.0F));

        // face1 and face2 get identical m_171481_ arguments. They differ only in their m_171514_
        // pair, (0, -12) versus (0, -8), and in the third value given to m_171430_, π versus π/2.
        icicle.m_171599_("face1", CubeListBuilder.m_171558_().m_171514_(0, -12).m_171481_(0.0F, -2.0F, -6.0F, 0.0F, 4.0F, 12.0F), PartPose.m_171430_(0.0F, (float)Math.PI, 0.0F));

        icicle.m_171599_("face2", CubeListBuilder.m_171558_().m_171514_(0, -8).m_171481_(0.0F, -2.0F, -6.0F, 0.0F, 4.0F, 12.0F), PartPose.m_171430_(0.0F, (float)Math.PI, (float)Math.PI / 2F));

        // This model passes 32 and 16 here, while the thorn model passes 16 and 16.
        return LayerDefinition.m_171565_(meshDefinition, 32, 16);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float r, float g, float b, float alpha) {
        icicle.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, r, g, b, alpha);
    }
}
