// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import org.joml.Quaternionf;

/**
 * Hands each entity to its renderer, built by reload, after only a translate; the game's shadows,
 * fire, hitboxes and render offsets are absent.
 */
public class EntityRenderDispatcher {
    public Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = Map.of();
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final ItemInHandRenderer itemInHandRenderer;
    private final EntityModelSet entityModels;
    private EntityRendererProvider.Context context;
    public Camera f_114358_;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;
    /** The name tags drawn since the frame began. */
    public final List<Component> nameTags = new ArrayList<>();

    public EntityRenderDispatcher(ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher,
                                  ItemInHandRenderer itemInHandRenderer, EntityModelSet entityModels) {
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemInHandRenderer = itemInHandRenderer;
        this.entityModels = entityModels;
    }

    public EntityRendererProvider.Context reload() {
        this.context = new EntityRendererProvider.Context(this, this.itemRenderer, this.blockRenderDispatcher, this.entityModels);
        this.renderers = EntityRenderers.m_174049_(this.context);
        this.playerRenderers = EntityRenderers.m_174051_(this.context);
        return this.context;
    }

    public Map<String, EntityRenderer<? extends AbstractClientPlayer>> getSkinMap() {
        return this.playerRenderers;
    }

    /**
     * Stores only the camera and its rotation; the level and crosshair entity are ignored, and
     * nameTags is not cleared.
     */
    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.f_114358_ = camera;
        this.cameraOrientation = new Quaternionf(camera.m_253121_());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Every player gets the "default" renderer, where the game picks one by the player's skin
        // model.
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T>) this.playerRenderers.get("default");
        }
        return (EntityRenderer<? super T>) this.renderers.get(entity.m_6095_());
    }

    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        EntityRenderer<? super E> renderer = this.m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = this.m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        BlockPos pos = entity.m_20183_();
        // Uses the block position and ignores partialTick and renderer overrides, where the game
        // samples a light probe position.
        int blockLight = entity.m_6060_() ? 15 : entity.m_9236_().m_45517_(LightLayer.BLOCK, pos);
        return LightTexture.m_109885_(blockLight, entity.m_9236_().m_45517_(LightLayer.SKY, pos));
    }

    public Quaternionf m_253208_() {
        return this.cameraOrientation;
    }

    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    public void m_114468_(boolean shouldRenderShadow) {
        this.shouldRenderShadow = shouldRenderShadow;
    }

    public void m_114473_(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean m_114377_() {
        return this.renderHitBoxes;
    }

    public ItemInHandRenderer m_234586_() {
        return this.itemInHandRenderer;
    }
}
