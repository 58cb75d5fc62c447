package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.api.IThrownTridentAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ThrownTrident.class)
public abstract class MixinThrownTrident implements IThrownTridentAccessor {

    /**
     * Mixin generates this getter for the trident's item field. The stack itself is returned, not
     * a copy.
     */
    @Override
    @Accessor("tridentItem")
    public abstract ItemStack getTridentItem();
}
