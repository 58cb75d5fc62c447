// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5));
    }

    /** Draws the name tag: RenderNameTagEvent may change its text, force it (ALLOW) or hide it (DENY). */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        net.minecraftforge.client.event.RenderNameTagEvent event = new net.minecraftforge.client.event.RenderNameTagEvent(entity, entity.m_7755_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY
                && (event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW || m_6512_(entity))) {
            m_7649_(entity, event.getContent(), poseStack, buffer, packedLight);
        }
    }

    protected boolean m_6512_(T entity) {
        return entity.m_8077_() || entity instanceof net.minecraft.world.entity.player.Player;
    }

    /** Draws the name tag within 64 blocks of the camera; the dispatcher keeps the text drawn, for the frame's record. */
    protected void m_7649_(T entity, net.minecraft.network.chat.Component name, PoseStack poseStack, MultiBufferSource buffer,
                           int packedLight) {
        if (this.f_114476_.f_114358_ == null || entity.m_20238_(this.f_114476_.f_114358_.m_90583_()) <= 4096.0D) this.f_114476_.nameTags.add(name);
    }

    public abstract ResourceLocation m_5478_(T entity);
}
