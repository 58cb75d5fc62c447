// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final EntityRenderDispatcher f_109465_;
    private final RenderBuffers f_109464_;
    private final Set<Long> dirtySections = new HashSet<>();
    private boolean needsFullRebuild;

    public LevelRenderer(EntityRenderDispatcher entityRenderDispatcher, RenderBuffers renderBuffers) {
        this.f_109465_ = entityRenderDispatcher;
        this.f_109464_ = renderBuffers;
    }

    public void m_109818_() {
        this.dirtySections.clear();
        this.needsFullRebuild = true;
    }

    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        this.dirtySections.add(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
    }

    /**
     * renderLevel's entity pass: every entity of the level in the frustum is drawn into the frame's
     * buffers, but not the camera's own entity unless the camera is detached or it sleeps, nor
     * the local player when another entity is the camera; then the last batch ends.
     */
    public void renderEntities(ClientLevel level, Camera camera, Frustum frustum, PoseStack poseStack, float partialTick) {
        Vec3 cam = camera.m_90583_();
        MultiBufferSource.BufferSource bufferSource = this.f_109464_.m_110104_();
        for (Entity entity : level.m_104735_()) {
            if (!this.f_109465_.m_114397_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) continue;
            if (entity == camera.m_90592_() && !camera.m_90594_() && !(entity instanceof LivingEntity living && living.m_5803_())) continue;
            if (entity instanceof LocalPlayer && camera.m_90592_() != entity) continue;
            this.m_109517_(entity, cam.f_82479_, cam.f_82480_, cam.f_82481_, partialTick, poseStack, bufferSource);
        }
        bufferSource.m_173043_();
    }

    private void m_109517_(Entity entity, double cameraX, double cameraY, double cameraZ, float partialTick, PoseStack poseStack,
                           MultiBufferSource bufferSource) {
        Vec3 position = entity.m_20318_(partialTick);
        this.f_109465_.m_114384_(entity, position.f_82479_ - cameraX, position.f_82480_ - cameraY, position.f_82481_ - cameraZ,
                Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()), partialTick, poseStack, bufferSource,
                this.f_109465_.m_114394_(entity, partialTick));
    }
}
