package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemModelGenerator;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.albevia.turtlecore.client.renderer.model.ItemStitching;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The vanilla counterpart of MixinItemLayerModel: item/generated and item/handheld models are
 * built here, not through Forge's ItemLayerModel.
 */
@Mixin(ItemModelGenerator.class)
public abstract class MixinItemModelGenerator {

    /**
     * Replaces the default per-layer element generation. The original operation is never called.
     * The layer's sprite is looked up again through the bake's sprite getter, from the material
     * the model names for the layer.
     */
    @WrapOperation(method = "generateBlockModel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/block/model/ItemModelGenerator;processFrames(ILjava/lang/String;Lnet/minecraft/client/renderer/texture/SpriteContents;)Ljava/util/List;"))
    private List<BlockElement> turtlecore$createLayer(ItemModelGenerator generator,
                                                      int tintIndex,
                                                      String spriteName,
                                                      SpriteContents spriteContents,
                                                      Operation<List<BlockElement>> original,
                                                      @Local(argsOnly = true) Function<Material, TextureAtlasSprite> spriteGetter,
                                                      @Local(argsOnly = true) BlockModel model) {
        // The layer name is the model's texture key, e.g. "layer1" for tint index 1.
        TextureAtlasSprite sprite = spriteGetter.apply(model.m_111480_(spriteName));
        return ItemStitching.createLayer(tintIndex, spriteName, spriteContents, sprite.m_118417_());
    }
}
