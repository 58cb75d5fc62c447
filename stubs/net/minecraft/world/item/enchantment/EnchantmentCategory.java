// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Holds only six of the game's categories; digger, fishing rod and the per-slot armour ones are
 * absent.
 */
public enum EnchantmentCategory {
    ARMOR { @Override public boolean m_7454_(Item item) { return item instanceof ArmorItem; } },
    WEAPON { @Override public boolean m_7454_(Item item) { return item instanceof SwordItem; } },
    TRIDENT { @Override public boolean m_7454_(Item item) { return item instanceof TridentItem; } },
    BOW { @Override public boolean m_7454_(Item item) { return item instanceof BowItem; } },
    BREAKABLE { @Override public boolean m_7454_(Item item) { return item.canBeDepleted(); } },
    CROSSBOW { @Override public boolean m_7454_(Item item) { return item instanceof CrossbowItem; } };

    public abstract boolean m_7454_(Item item);
}
