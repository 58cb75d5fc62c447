/*
 * Replaces the element builder used when baking layered item models with
 * ItemStitching.createLayer, then reapplies any Forge face data to every element it returns.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraftforge.client.model.ForgeFaceData;
import net.minecraftforge.client.model.ItemLayerModel;
import net.albevia.turtlecore.client.renderer.model.ItemStitching;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ItemLayerModel.class, remap = false)
public abstract class MixinItemLayerModel {

    /**
     * The wrapped original is never called, so ItemStitching alone builds the elements; the sprite
     * is the second TextureAtlasSprite local in bake (ordinal 1). The layer name follows the
     * index, so tint index 2 becomes "layer2".
     */
    @WrapOperation(method = "bake",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/client/model/geometry/UnbakedGeometryHelper;createUnbakedItemElements(ILnet/minecraft/client/renderer/texture/SpriteContents;Lnet/minecraftforge/client/model/ForgeFaceData;)Ljava/util/List;"))
    private List<BlockElement> turtlecore$createLayer(int tintIndex,
                                                      SpriteContents spriteContents,
                                                      ForgeFaceData faceData,
                                                      Operation<List<BlockElement>> original,
                                                      @Local(ordinal = 1) TextureAtlasSprite sprite) {
        List<BlockElement> elements = ItemStitching.createLayer(tintIndex, "layer" + tintIndex, spriteContents, sprite.m_118417_());
        // Null face data leaves the elements exactly as ItemStitching built them.
        if (faceData != null) {
            for (BlockElement element : elements) {
                element.setFaceData(faceData);
            }
        }
        return elements;
    }
}
