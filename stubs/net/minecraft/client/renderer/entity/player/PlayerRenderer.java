// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Builds its geometry here instead of baking the player layer from the context, and adds no
     * render layers, unlike the game, which attaches armour, held-item, cape and other layers.
     */
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(createRoot(slim), slim), 0.5F);
    }

    private static ModelPart createRoot(boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        float armWidth = slim ? 3.0F : 4.0F;
        CubeDeformation outer = new CubeDeformation(0.25F);
        root.m_171599_("head", box(0, 0, -4, -8, -4, 8, 8, 8, 0.0F), PartPose.m_171419_(0, 0, 0));
        root.m_171599_("hat", box(32, 0, -4, -8, -4, 8, 8, 8, 0.5F), PartPose.m_171419_(0, 0, 0));
        root.m_171599_("body", box(16, 16, -4, 0, -2, 8, 12, 4, 0.0F), PartPose.m_171419_(0, 0, 0));
        root.m_171599_("jacket", box(16, 32, -4, 0, -2, 8, 12, 4, 0.25F), PartPose.m_171419_(0, 0, 0));
        root.m_171599_("right_arm", box(40, 16, -armWidth + 1, -2, -2, armWidth, 12, 4, 0.0F), PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("right_sleeve", box(40, 32, -armWidth + 1, -2, -2, armWidth, 12, 4, 0.25F), PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("left_arm", box(32, 48, -1, -2, -2, armWidth, 12, 4, 0.0F), PartPose.m_171419_(5, 2, 0));
        root.m_171599_("left_sleeve", box(48, 48, -1, -2, -2, armWidth, 12, 4, 0.25F), PartPose.m_171419_(5, 2, 0));
        root.m_171599_("right_leg", box(0, 16, -2, 0, -2, 4, 12, 4, 0.0F), PartPose.m_171419_(-1.9F, 12, 0));
        root.m_171599_("right_pants", box(0, 32, -2, 0, -2, 4, 12, 4, 0.25F), PartPose.m_171419_(-1.9F, 12, 0));
        root.m_171599_("left_leg", box(16, 48, -2, 0, -2, 4, 12, 4, 0.0F), PartPose.m_171419_(1.9F, 12, 0));
        root.m_171599_("left_pants", box(0, 48, -2, 0, -2, 4, 12, 4, 0.25F), PartPose.m_171419_(1.9F, 12, 0));
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    private static CubeListBuilder box(int u, int v, float x, float y, float z, float width, float height, float depth, float grow) {
        return CubeListBuilder.m_171558_().m_171514_(u, v).m_171488_(x, y, z, width, height, depth, new CubeDeformation(grow));
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }

    /**
     * Posts no Forge player render events around drawing, unlike the game, where a cancelled Pre
     * event skips the player.
     */
    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        this.m_117818_(player);
        super.m_7392_(player, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Only the hat follows the player's part settings and spectators show just the head; the game
     * shows head and hat for spectators and checks jacket, sleeves and pants against the player's
     * settings too.
     */
    private void m_117818_(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = this.m_7200_();
        boolean spectator = player.m_5833_();
        model.f_102808_.f_104207_ = true;
        model.f_102809_.f_104207_ = !spectator && player.m_36170_(PlayerModelPart.HAT);
        for (ModelPart part : new ModelPart[]{model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_,
                model.f_102814_, model.f_103374_, model.f_103375_, model.f_103376_, model.f_103377_, model.f_103378_}) {
            part.f_104207_ = !spectator;
        }
        model.f_102817_ = player.m_6047_();
    }

    public void m_117770_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player) {
        this.m_117775_(poseStack, buffer, packedLight, player, this.m_7200_().f_102811_, this.m_7200_().f_103375_);
    }

    public void m_117813_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player) {
        this.m_117775_(poseStack, buffer, packedLight, player, this.m_7200_().f_102812_, this.m_7200_().f_103374_);
    }

    private void m_117775_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                           ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> model = this.m_7200_();
        this.m_117818_(player);
        model.f_102608_ = 0.0F;
        model.f_102817_ = false;
        model.f_102818_ = 0.0F;
        model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.f_104203_ = 0.0F;
        arm.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(player.m_108560_())), packedLight, OverlayTexture.f_118083_);
        sleeve.f_104203_ = 0.0F;
        sleeve.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110473_(player.m_108560_())), packedLight, OverlayTexture.f_118083_);
    }
}
