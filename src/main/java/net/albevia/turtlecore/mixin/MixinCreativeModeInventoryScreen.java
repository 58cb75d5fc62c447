/*
 * Applies the off-hand swap rule to the creative inventory screen, whose slotClicked is handled
 * separately from container menus. A swap is cancelled when WeaponHands rejects the slot's item
 * for the local player.
 */
package net.albevia.turtlecore.mixin;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.albevia.turtlecore.item.weapon.WeaponHands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class MixinCreativeModeInventoryScreen {
    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void turtlecore$checkCreativeOffHandSwap(
            @Nullable Slot slot, int slotId, int button, ClickType clickType, CallbackInfo callbackInfo
    ) {
        // A null slot, or any click other than a SWAP to index 40 (the off-hand), goes through
        // untouched.
        if (slot == null || clickType != ClickType.SWAP || button != 40) {
            return;
        }

        // Without a local player, the click is never cancelled.
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        if (localPlayer != null && !WeaponHands.canPlaceInOffHand(localPlayer, slot.getItem())) {
            callbackInfo.cancel();
        }
    }
}
