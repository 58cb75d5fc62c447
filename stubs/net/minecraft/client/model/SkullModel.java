// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

public class SkullModel extends Model {
    private final ModelPart root;
    private final ModelPart head;

    public SkullModel(ModelPart root) {
        // Uses RenderType::m_110458_, whereas the game's skull model gets the translucent entity
        // render type from its SkullModelBase parent, which this stub does not extend.
        super(RenderType::m_110458_);
        this.root = root;
        this.head = root.m_171324_("head");
    }

    public void m_6251_(float mouthAnimation, float yRot, float xRot) {
        this.head.f_104204_ = yRot * ((float) Math.PI / 180.0F);
        this.head.f_104203_ = xRot * ((float) Math.PI / 180.0F);
    }

    public static LayerDefinition m_170947_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition head = mesh.m_171576_().m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        head.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.25F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
