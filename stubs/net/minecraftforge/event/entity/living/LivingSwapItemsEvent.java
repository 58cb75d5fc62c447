// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

public class LivingSwapItemsEvent extends LivingEvent {
    public LivingSwapItemsEvent(LivingEntity entity) { super(entity); }

    @Cancelable
    public static class Hands extends LivingSwapItemsEvent {
        private ItemStack toMainHand;
        private ItemStack toOffHand;

        public Hands(LivingEntity entity, ItemStack toMainHand, ItemStack toOffHand) {
            super(entity);
            this.toMainHand = toMainHand;
            this.toOffHand = toOffHand;
        }

        public ItemStack getItemSwappedToMainHand() { return toMainHand; }

        public ItemStack getItemSwappedToOffHand() { return toOffHand; }

        public void setItemSwappedToMainHand(ItemStack stack) { toMainHand = stack; }

        public void setItemSwappedToOffHand(ItemStack stack) { toOffHand = stack; }
    }
}
