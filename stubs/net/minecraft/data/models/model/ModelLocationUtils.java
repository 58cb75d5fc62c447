// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.models.model;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class ModelLocationUtils {
    public static ResourceLocation m_125571_(Item item) { return m_125573_(item, ""); }

    public static ResourceLocation m_125573_(Item item, String suffix) {
        return TextureMapping.under(ForgeRegistries.ITEMS.getKey(item), "item/", suffix);
    }

    public static ResourceLocation m_125576_(Block block) { return m_125578_(block, ""); }

    public static ResourceLocation m_125578_(Block block, String suffix) {
        return TextureMapping.under(ForgeRegistries.BLOCKS.getKey(block), "block/", suffix);
    }
}
