/*
 * Blocks an off-hand swap in any container menu when WeaponHands rejects the item in the clicked
 * slot, by cancelling clicked before vanilla handles it.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.albevia.turtlecore.item.weapon.WeaponHands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class MixinAbstractContainerMenu {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void turtlecore$checkOffHandSwap(
            int slotId, int button, ClickType clickType, Player player, CallbackInfo callbackInfo
    ) {
        // A SWAP click with button 40 targets inventory index 40, the player's off-hand slot.
        if (clickType != ClickType.SWAP || button != 40) {
            return;
        }

        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Out-of-range slot ids fall through to vanilla unchanged.
        if (slotId < 0 || slotId >= menu.slots.size()) {
            return;
        }

        Slot sourceSlot = menu.slots.get(slotId);
        if (!WeaponHands.canPlaceInOffHand(player, sourceSlot.getItem())) {
            callbackInfo.cancel();
        }
    }
}
