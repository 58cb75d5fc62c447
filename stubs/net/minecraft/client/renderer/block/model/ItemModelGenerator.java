// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.block.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** Builds the elements of an item/generated model from its layer textures. */
public class ItemModelGenerator {
    public static final List<String> f_111635_ = List.of("layer0", "layer1", "layer2", "layer3", "layer4");

    /** generateBlockModel: layer0, layer1, ... up to the first the model lacks, each through processFrames. */
    public BlockModel m_111670_(Function<Material, TextureAtlasSprite> spriteGetter, BlockModel model) {
        Map<String, Material> textures = new HashMap<>();
        List<BlockElement> elements = new ArrayList<>();
        for (int i = 0; i < f_111635_.size() && model.m_111477_(f_111635_.get(i)); i++) {
            textures.put(f_111635_.get(i), model.m_111480_(f_111635_.get(i)));
            elements.addAll(m_111638_(i, f_111635_.get(i), spriteGetter.apply(textures.get(f_111635_.get(i))).m_245424_()));
        }
        return new BlockModel(model.m_111491_(), textures, elements);
    }

    /** processFrames: the layer on the front and back of a one-pixel slab (the game's edge faces are rendering, left out). */
    public List<BlockElement> m_111638_(int tintIndex, String key, SpriteContents sprite) {
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        faces.put(Direction.SOUTH, new BlockElementFace(null, tintIndex, key, new BlockFaceUV(new float[]{0, 0, 16, 16}, 0)));
        faces.put(Direction.NORTH, new BlockElementFace(null, tintIndex, key, new BlockFaceUV(new float[]{16, 0, 0, 16}, 0)));
        return new ArrayList<>(List.of(new BlockElement(new Vector3f(0, 0, 7.5F), new Vector3f(16, 16, 8.5F), faces, null, true)));
    }
}
