// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey(new ResourceLocation("block"));
    public static final TagKey<Block> f_13043_ = create("gold_ores");
    public static final TagKey<Block> f_13076_ = create("fire");
    public static final TagKey<Block> f_144258_ = create("iron_ores");
    public static final TagKey<Block> f_144259_ = create("diamond_ores");
    public static final TagKey<Block> f_144260_ = create("redstone_ores");
    public static final TagKey<Block> f_144261_ = create("lapis_ores");
    public static final TagKey<Block> f_144262_ = create("coal_ores");
    public static final TagKey<Block> f_144263_ = create("emerald_ores");
    public static final TagKey<Block> f_144264_ = create("copper_ores");
    public static final TagKey<Block> f_144280_ = create("mineable/axe");
    public static final TagKey<Block> f_144284_ = create("needs_diamond_tool");
    public static final TagKey<Block> f_144285_ = create("needs_iron_tool");
    public static final TagKey<Block> f_144286_ = create("needs_stone_tool");
    public static final TagKey<Block> f_278394_ = create("replaceable");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(BLOCK, new ResourceLocation(name));
    }
}
