/*
 * Hides the empty off-hand placeholder icon in container screens while WeaponHands reports the
 * local player's off hand as reserved.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.util.Pair;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.albevia.turtlecore.item.weapon.WeaponHands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractContainerScreen.class)
public abstract class MixinAbstractContainerScreen {
    @Nullable
    @WrapOperation(
            method = "renderSlot",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;getNoItemIcon()Lcom/mojang/datafixers/util/Pair;"
            )
    )
    private Pair<ResourceLocation, ResourceLocation> turtlecore$hideReservedOffHandIcon(
            Slot slot,
            Operation<Pair<ResourceLocation, ResourceLocation>> original
    ) {
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        // Only the local player's own inventory slot at index 40, the off-hand, is affected. The
        // container check is by reference, so index 40 in any other container keeps its icon.
        if (localPlayer != null
                && WeaponHands.isOffHandReserved(localPlayer)
                && slot.container == localPlayer.getInventory()
                && slot.getSlotIndex() == 40) {
            // renderSlot draws the placeholder only for a non-null pair, so returning null leaves
            // the slot blank.
            return null;
        }
        return original.call(slot);
    }
}
