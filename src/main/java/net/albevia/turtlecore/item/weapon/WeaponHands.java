/*
 * Static checks for the two-handed weapon rules, all of which are bypassed while the WEAPONS
 * module is disabled. A stack counts as two-handed by its class or by the two_handed_weapons tag.
 * A two-handed main-hand item reserves the off hand, and a two-handed item may not sit in the off
 * hand. canUseHand and canPlaceInOffHand answer whether an action is allowed. clearOffHand
 * enforces the rules on a server player by emptying the off hand, resyncing the slot and returning
 * the item to the inventory.
 */
package net.albevia.turtlecore.item.weapon;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

@CoreFeature(CoreModule.WEAPONS)
public final class WeaponHands {
    @CoreFeature(CoreModule.WEAPONS)
    public static final TagKey<Item> TWO_HANDED_WEAPONS =
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("turtlecore", "two_handed_weapons"));

    /**
     * Throwing here blocks instantiation even through reflection. The class holds only static
     * members.
     */
    private WeaponHands() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static boolean isTwoHanded(ItemStack stack) {
        return !stack.m_41619_()
                && (stack.m_41720_() instanceof TwoHandedWeaponItem || stack.m_204117_(TWO_HANDED_WEAPONS));
    }

    /**
     * True while the weapons module is enabled and a two-handed weapon occupies the main hand.
     */
    public static boolean isOffHandReserved(Player player) {
        return CoreModules.isCommonEnabled(CoreModule.WEAPONS) && isTwoHanded(player.m_21205_());
    }

    public static boolean canUseHand(Player player, InteractionHand hand) {
        // The main hand is always usable. The off hand is blocked while it is reserved or while it
        // holds a two-handed item itself.
        return !CoreModules.isCommonEnabled(CoreModule.WEAPONS) || hand != InteractionHand.OFF_HAND
                || (!isOffHandReserved(player) && !isTwoHanded(player.m_21206_()));
    }

    public static boolean canPlaceInOffHand(Player player, ItemStack stack) {
        // An empty stack can always be placed, so clearing the off hand is never blocked.
        return !CoreModules.isCommonEnabled(CoreModule.WEAPONS) || stack.m_41619_()
                || (!isOffHandReserved(player) && !isTwoHanded(stack));
    }

    public static void clearOffHand(ServerPlayer player) {
        if (!CoreModules.isCommonEnabled(CoreModule.WEAPONS)) {
            return;
        }

        ItemStack offhand = player.m_21206_();
        // Nothing is done unless the off hand is reserved or already holds a two-handed item.
        if (!isOffHandReserved(player) && !isTwoHanded(offhand)) {
            return;
        }

        // Stop any use of the item in that hand
        if (player.m_6117_() && player.m_7655_() == InteractionHand.OFF_HAND) {
            player.m_5810_();
        }

        // If there was something to remove, remove it
        if (!offhand.m_41619_()) {
            // The slot is emptied before the removed stack is returned, so the item is not in two
            // places at once.
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);

            // Explicitly tell the client slot 40 is now empty
            player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
                    -2,                      // inventory menu id
                    0,                       // state id
                    40,                      // slot index for offhand
                    ItemStack.f_41583_
            ));

            // The removed stack goes back into the player's inventory instead of being deleted.
            player.m_150109_().m_150079_(offhand);
            // Broadcasting on the inventory menu, and also on any different open container menu,
            // pushes the slot changes to the client.
            player.f_36095_.m_38946_();
            if (player.f_36096_ != player.f_36095_) {
                player.f_36096_.m_38946_();
            }
        }
    }

}
