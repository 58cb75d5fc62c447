/*
 * A thrown weapon type that adds only constructors bound to its registered entity type; all
 * behaviour comes from the base class.
 */
package net.albevia.turtlecore.entity.weapons;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.entity.CoreEntities;

/** A light thrown blade: no knockback. */
public class ThrowableDagger extends AbstractThrowableWeapon {
    public ThrowableDagger(EntityType<? extends ThrowableDagger> type, Level level) {
        super(type, level);
    }

    public ThrowableDagger(Level level, Player thrower, ItemStack weapon, ResourceLocation textureId, float thrownDamage) {
        // Never sets a knockback level, so the base push step does nothing for a dagger.
        super(CoreEntities.THROWABLE_DAGGER.get(), level, thrower, weapon, textureId, thrownDamage);
    }
}
