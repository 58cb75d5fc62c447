/*
 * A plain sword whose class alone marks it two-handed: WeaponHands.isTwoHanded tests for this
 * type, so it adds no behaviour of its own.
 */
package net.albevia.turtlecore.item.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

@CoreFeature(CoreModule.WEAPONS)
public class TwoHandedWeaponItem extends SwordItem {
    public TwoHandedWeaponItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }
}
