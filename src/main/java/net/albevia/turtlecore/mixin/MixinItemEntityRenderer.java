package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.item.ItemEntity;
import net.albevia.turtlecore.client.renderer.ItemRenderContext;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemEntityRenderer.class)
public abstract class MixinItemEntityRenderer {
    /**
     * The whole ground-item render runs inside a surface scope for this entity, so item outlines
     * drawn in GROUND context can ask whether the item entity is fully visible.
     */
    @WrapMethod(method = "render(Lnet/minecraft/world/entity/item/ItemEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void turtlecore$renderGroundItem(ItemEntity itemEntity, float entityYaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                             Operation<Void> original) {
        ItemRenderContext.withGroundEntity(itemEntity, partialTick,
                () -> original.call(itemEntity, entityYaw, partialTick, poseStack, buffer, packedLight));
    }
}
