// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers plain items under their field names as ids when the class loads; in the game each item
 * has its own id, and several, such as the dyes, arrow and milk bucket, have their own classes.
 */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41905_ = register("f_41905_", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("f_42383_", new Item(new Item.Properties()));
    public static final Item f_42398_ = register("f_42398_", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("f_42402_", new Item(new Item.Properties()));
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("f_42415_", new Item(new Item.Properties()));
    public static final Item f_42430_ = register("f_42430_", new Item(new Item.Properties()));
    public static final Item f_42451_ = register("f_42451_", new Item(new Item.Properties()));
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42487_ = register("f_42487_", new Item(new Item.Properties()));
    public static final Item f_42494_ = register("blue_dye", new Item(new Item.Properties()));
    public static final Item f_42497_ = register("red_dye", new Item(new Item.Properties()));
    public static final Item f_42524_ = register("clock", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("f_42525_", new Item(new Item.Properties()));
    public static final Item f_42540_ = register("green_dye", new Item(new Item.Properties()));
    public static final Item f_42542_ = register("f_42542_", new Item(new Item.Properties()));
    public static final Item f_42545_ = register("f_42545_", new Item(new Item.Properties()));
    public static final Item f_42585_ = register("f_42585_", new Item(new Item.Properties()));
    public static final Item f_42593_ = register("f_42593_", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("f_42613_", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("f_42616_", new Item(new Item.Properties()));
    public static final Item f_42686_ = register("f_42686_", new Item(new Item.Properties()));
    public static final Item f_42695_ = register("f_42695_", new Item(new Item.Properties()));
    /**
     * The trident here, and the shield and bow below, get no durability, while in the game each
     * wears out.
     */
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42716_ = register("f_42716_", new Item(new Item.Properties()));
    public static final Item f_151056_ = register("f_151056_", new Item(new Item.Properties()));
    public static final Item f_151079_ = register("f_151079_", new Item(new Item.Properties()));
    public static final Item f_220224_ = register("f_220224_", new Item(new Item.Properties()));

    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties()));
    public static final Item f_42656_ = register("name_tag", new NameTagItem(new Item.Properties()));

    static {
        // The game's shield, bow and torch, for /give (a parry shield, a barrage bow) and the item light rules.
        register("shield", new ShieldItem(new Item.Properties().m_41487_(1)));
        register("bow", new BowItem(new Item.Properties().m_41487_(1)));
        // Only the standing torch can be placed from this item; the game's torch item also goes on
        // walls.
        register("torch", new BlockItem(net.minecraft.world.level.block.Blocks.f_50081_, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(id), item);
    }
}
