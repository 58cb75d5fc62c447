/*
 * At the start of ItemRenderer.renderModelLists, this swaps the vertex consumer for the one
 * LuminousRenderer.captureBakedItem returns. The current pose stack and the negation of the baked
 * model's m_7539_ flag are passed along with it, so the quads drawn for the item's baked model can
 * be captured or altered as they are written.
 */
package net.albevia.turtlecore.mixin.luminous;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemRenderer.class)
public abstract class MixinItemRenderer {

    @ModifyVariable(method = "renderModelLists",
            at = @At("HEAD"),
            argsOnly = true)
    private VertexConsumer turtlecore$captureBakedVertices(VertexConsumer original,
                                                           BakedModel model,
                                                           ItemStack stack,
                                                           int packedLight,
                                                           int packedOverlay,
                                                           PoseStack poseStack,
                                                           VertexConsumer fallback) {
        // The returned consumer replaces the consumer argument for the whole method, so if
        // captureBakedItem returns original, item rendering is unchanged.
        return LuminousRenderer.captureBakedItem(original, poseStack, !model.m_7539_());
    }
}
