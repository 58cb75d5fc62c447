/*
 * Wraps the slot write in the creative-mode slot handler so that off-hand placements must pass
 * WeaponHands.canPlaceInOffHand, the same rule MixinSlot applies to mayPlace. A rejected stack is
 * never written to the slot. Allowed stacks, and every other slot or container, go through the
 * original call.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.item.weapon.WeaponHands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MixinServerGamePacketListenerImpl {

    @WrapOperation(method = "handleSetCreativeModeSlot",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;setByPlayer(Lnet/minecraft/world/item/ItemStack;)V"))
    private void turtlecore$checkCreativeOffHandPlacement(Slot slot, ItemStack stack,
                                                          Operation<Void> original) {
        // 40 is the off-hand slot index of the player inventory
        if (slot.f_40218_ instanceof Inventory inventory && slot.getSlotIndex() == 40
                && !WeaponHands.canPlaceInOffHand(inventory.f_35978_, stack)) {
            // Only a ServerPlayer owner is sent the packet. For any other owner the write is
            // simply skipped. The packet carries m_21206_ of the player, taken after the rejected
            // write was skipped.
            if (inventory.f_35978_ instanceof ServerPlayer player) {
                // Resync the off-hand slot so the client drops the rejected item
                player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(-2, 0,
                        40, player.m_21206_()));
            }
            // Returning without original.call leaves the server-side slot unchanged.
            return;
        }

        original.call(slot, stack);
    }
}
