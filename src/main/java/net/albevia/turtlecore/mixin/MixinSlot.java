/*
 * Makes Slot.mayPlace return false at the player inventory's off-hand index when
 * WeaponHands.canPlaceInOffHand rejects the stack for the inventory's owner. Any other slot or
 * container, and any accepted stack, continues into the original mayPlace logic, which can still
 * reject it.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.item.weapon.WeaponHands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slot.class)
public abstract class MixinSlot {

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void turtlecore$checkOffHandPlacement(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        Slot self = (Slot) (Object) this;
        // 40 is the off-hand slot index of the player inventory
        if (self.f_40218_ instanceof Inventory inventory && self.getSlotIndex() == 40
                && !WeaponHands.canPlaceInOffHand(inventory.f_35978_, stack)) {
            // Setting a return value at HEAD cancels the method, so the original rules never run
            // for a rejected stack.
            cir.setReturnValue(false);
        }
    }
}
