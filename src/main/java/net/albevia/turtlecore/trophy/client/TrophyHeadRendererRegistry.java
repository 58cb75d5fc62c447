/*
 * Client-side tables for drawing trophy heads: one maps entity type IDs to head renderers, the
 * other maps entity types to adapters that locate the head part of a model. Both are concurrent
 * maps filled by register calls, and a later registration for the same key replaces the earlier
 * one.
 */
package net.albevia.turtlecore.trophy.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.trophy.TrophyHeadData;

public final class TrophyHeadRendererRegistry {
    private static final Map<ResourceLocation, TrophyHeadRenderer> RENDERERS = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, EntityHeadAdapter<?>> HEAD_ADAPTERS = new ConcurrentHashMap<>();

    public static void register(ResourceLocation entityTypeId, TrophyHeadRenderer renderer) {
        RENDERERS.put(Objects.requireNonNull(entityTypeId, "entityTypeId"),
                Objects.requireNonNull(renderer, "trophyHeadRenderer"));
    }

    public static boolean render(TrophyHeadData trophyHeadData, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay, float partialTick) {
        // A false result tells the caller nothing was drawn. m_85849_ runs in finally, pairing it
        // with m_85836_ even when the renderer throws.
        TrophyHeadRenderer renderer = RENDERERS.get(trophyHeadData.entityTypeId());
        if (renderer == null) {
            return false;
        }

        poseStack.m_85836_();
        try {
            renderer.render(trophyHeadData, poseStack, bufferSource, packedLight, packedOverlay, partialTick);
        } finally {
            poseStack.m_85849_();
        }
        return true;
    }

    public static <T extends LivingEntity> void registerHeadAdapter(EntityType<T> entityType,
            EntityHeadAdapter<T> adapter) {
        HEAD_ADAPTERS.put(Objects.requireNonNull(entityType, "entityType"),
                Objects.requireNonNull(adapter, "headAdapter"));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static ModelPart findHead(LivingEntity entity, EntityModel<?> model) {
        // The cast relies on registerHeadAdapter storing each adapter under the EntityType it was
        // typed for, the key read here from the entity's m_6095_().
        EntityHeadAdapter<LivingEntity> adapter = (EntityHeadAdapter<LivingEntity>) HEAD_ADAPTERS.get(entity.m_6095_());
        if (adapter != null) {
            return adapter.findHead(entity, model);
        }

        // Without an adapter, a HeadedModel supplies its part through m_5585_() and any other
        // model yields null; a null from a registered adapter is returned as is, without this
        // fallback.
        return model instanceof HeadedModel headedModel ? headedModel.m_5585_() : null;
    }

    @FunctionalInterface
    public interface TrophyHeadRenderer {
        void render(TrophyHeadData trophyHeadData, PoseStack poseStack, MultiBufferSource bufferSource,
                int packedLight, int packedOverlay, float partialTick);
    }

    @FunctionalInterface
    public interface EntityHeadAdapter<T extends LivingEntity> {
        @Nullable
        ModelPart findHead(T entity, EntityModel<?> model);
    }
}
