/*
 * A thrown weapon type that adds constructors bound to its registered entity type and gives new
 * throws a knockback level.
 */
package net.albevia.turtlecore.entity.weapons;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.entity.CoreEntities;

/** A heavier thrown axe that knocks its target back one level. */
public class ThrowableHandaxe extends AbstractThrowableWeapon {
    public ThrowableHandaxe(EntityType<? extends ThrowableHandaxe> type, Level level) {
        super(type, level);
    }

    public ThrowableHandaxe(Level level, Player thrower, ItemStack weapon, ResourceLocation textureId, float thrownDamage) {
        super(CoreEntities.THROWABLE_HANDAXE.get(), level, thrower, weapon, textureId, thrownDamage);
        // Set only on a new throw. The level then decides the push that the base class applies on
        // an entity hit.
        this.m_36735_(1);
    }
}
