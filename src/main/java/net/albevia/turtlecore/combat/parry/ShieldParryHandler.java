/*
 * Runs the shield parry on the server using Forge events and one shared PlayerParryState. Starting
 * to use a shield with the parry enchantment opens a short window for the hand that holds it,
 * unless a cooldown is running. tick clears the window when the player stops using that shield,
 * and it adds a missed-parry cooldown when the window runs out while the shield is still in use.
 * An attack that arrives inside the window, from the front or through the shield-block event, goes
 * to completeParry. completeParry clears the window, sets cooldowns and hands the rest to
 * ParryHandler.complete.
 */
package net.albevia.turtlecore.combat.parry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.albevia.turtlecore.enchantment.CoreEnchantments;

import org.jetbrains.annotations.Nullable;

public final class ShieldParryHandler {
    private static final int PARRY_WINDOW_TICKS = 6;
    private static final int MISSED_PARRY_COOLDOWN_TICKS = 40;
    private static final int SUCCESSFUL_PARRY_COOLDOWN_TICKS = 10;
    private static final int SHIELD_COOLDOWN_TICKS = 100;
    private static final int ENHANCED_SHIELD_COOLDOWN_TICKS = 60;
    private static final int STUN_DURATION_TICKS = 10;
    private static final int ENHANCED_STUN_DURATION_TICKS = 20;
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0D / Math.pow(1000.0D, 2.0D);
    /**
     * A single static instance means every handler here reads and writes the same persisted keys
     * under the "shield_parry" prefix.
     */
    private static final PlayerParryState PARRY_STATE = new PlayerParryState("shield_parry");

    public static void onStartUsingItem(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        ItemStack shieldItemStack = event.getItem();
        long gameTick = serverPlayer.m_9236_().m_46467_();
        // Clearing here stops an old window from surviving when the new use is not a parry shield
        // or a cooldown is running.
        if (!isParryShield(shieldItemStack) || PARRY_STATE.isOnCooldown(serverPlayer, gameTick)) {
            PARRY_STATE.clearWindow(serverPlayer);
            return;
        }

        // The hand is found by identity of the stack object, not by item equality, so a stack that
        // is held but is not the same object returns null.
        InteractionHand parryHand = resolveShieldHand(serverPlayer, shieldItemStack);
        if (parryHand == null) {
            PARRY_STATE.clearWindow(serverPlayer);
            return;
        }

        PARRY_STATE.open(serverPlayer, parryHand, PARRY_WINDOW_TICKS);
    }

    public static void tick(ServerPlayer serverPlayer) {
        if (!PARRY_STATE.hasWindow(serverPlayer)) {
            return;
        }

        // Once the player stops using the shield, changes hand or holds an item that is not a
        // parry shield, the window is dropped with no cooldown.
        if (!isActivelyParrying(serverPlayer)) {
            PARRY_STATE.clearWindow(serverPlayer);
            return;
        }

        // Still using the shield after the end tick counts as a miss and starts the 40-tick
        // cooldown, so holding the shield up does not keep opening windows.
        if (!PARRY_STATE.isActive(serverPlayer, serverPlayer.m_9236_().m_46467_())) {
            PARRY_STATE.setCooldown(serverPlayer, MISSED_PARRY_COOLDOWN_TICKS);
            PARRY_STATE.clearWindow(serverPlayer);
        }
    }

    public static void onIncomingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Both the tick window and the current use must still match, because tick may not have run
        // yet this game tick.
        if (!PARRY_STATE.isActive(serverPlayer, serverPlayer.m_9236_().m_46467_()) || !isActivelyParrying(serverPlayer)) {
            return;
        }

        if (!isFrontFacingBlockableAttack(serverPlayer, event.getSource())) {
            return;
        }

        // Cancelling after completeParry stops the attack from going on; completeParry has already
        // cleared the window, so a later event in the same window finds isActive false.
        completeParry(serverPlayer, serverPlayer.m_21211_(), event.getSource(), event.getAmount());
        event.setCanceled(true);
    }

    public static void onShieldBlock(ShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // No front-facing check here, unlike onIncomingAttack; only the window and the current use
        // are checked.
        if (!PARRY_STATE.isActive(serverPlayer, serverPlayer.m_9236_().m_46467_()) || !isActivelyParrying(serverPlayer)) {
            return;
        }

        completeParry(serverPlayer, serverPlayer.m_21211_(), event.getDamageSource(), event.getBlockedDamage());
        event.setShieldTakesDamage(false);
    }

    private static void completeParry(ServerPlayer serverPlayer, ItemStack shieldItemStack, DamageSource damageSource, float blockedDamage) {
        int parryLevel = getParryLevel(shieldItemStack);
        // The hand is read before clearWindow, since clearWindow removes the hand key and getHand
        // would then return MAIN_HAND.
        InteractionHand parryHand = PARRY_STATE.getHand(serverPlayer);

        PARRY_STATE.clearWindow(serverPlayer);
        // The 10-tick cooldown makes onStartUsingItem refuse a new window straight after a
        // success.
        PARRY_STATE.setCooldown(serverPlayer, SUCCESSFUL_PARRY_COOLDOWN_TICKS);

        // Parry level 2 or more shortens the shield item cooldown from 100 to 60 ticks and doubles
        // the stun from 10 to 20 ticks.
        int shieldCooldownTicks = parryLevel >= 2 ? ENHANCED_SHIELD_COOLDOWN_TICKS : SHIELD_COOLDOWN_TICKS;
        serverPlayer.m_36335_().m_41524_(shieldItemStack.m_41720_(), shieldCooldownTicks);
        serverPlayer.m_5810_();

        int stunDurationTicks = parryLevel >= 2 ? ENHANCED_STUN_DURATION_TICKS : STUN_DURATION_TICKS;
        ParryHandler.complete(serverPlayer, damageSource, blockedDamage, parryHand, stunDurationTicks);
    }

    private static boolean isActivelyParrying(ServerPlayer serverPlayer) {
        return serverPlayer.m_6117_()
                && serverPlayer.m_7655_() == PARRY_STATE.getHand(serverPlayer)
                && isParryShield(serverPlayer.m_21211_());
    }

    private static boolean isFrontFacingBlockableAttack(ServerPlayer serverPlayer, DamageSource damageSource) {
        // Sources carrying the f_276146_ tag and arrows whose m_36796_ value is above zero are
        // never parried from this path.
        if (damageSource.m_269533_(DamageTypeTags.f_276146_)) {
            return false;
        }

        Entity directEntity = damageSource.m_7640_();
        if (directEntity instanceof AbstractArrow abstractArrow && abstractArrow.m_36796_() > 0) {
            return false;
        }

        // The position falls back from m_7270_ to the direct entity's position, then to the
        // m_7639_ entity's position; with none of them the attack is not parried.
        Vec3 sourcePosition = damageSource.m_7270_();
        if (sourcePosition == null && directEntity != null) {
            sourcePosition = directEntity.m_20182_();
        } else if (sourcePosition == null && damageSource.m_7639_() != null) {
            sourcePosition = damageSource.m_7639_().m_20182_();
        }

        if (sourcePosition == null) {
            return false;
        }

        Vec3 lookDirection = serverPlayer.m_20252_(1.0f).m_82542_(1.0D, 0.0D, 1.0D);
        Vec3 attackDirection = sourcePosition.m_82505_(serverPlayer.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // A source at the player's own position falls below the threshold and is rejected before
        // m_82541_ is applied; otherwise a negative m_82526_ result against the look vector
        // decides.
        return attackDirection.m_82556_() >= MIN_DIRECTION_LENGTH_SQUARED && attackDirection.m_82541_().m_82526_(lookDirection) < 0.0D;
    }

    @Nullable
    private static InteractionHand resolveShieldHand(ServerPlayer serverPlayer, ItemStack usedItemStack) {
        if (serverPlayer.m_21205_() == usedItemStack) {
            return InteractionHand.MAIN_HAND;
        }
        if (serverPlayer.m_21206_() == usedItemStack) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    private static boolean isParryShield(ItemStack itemStack) {
        return !itemStack.m_41619_()
                && itemStack.m_41720_() instanceof ShieldItem
                && getParryLevel(itemStack) > 0;
    }

    private static int getParryLevel(ItemStack itemStack) {
        return EnchantmentHelper.m_44843_(CoreEnchantments.PARRY.get(), itemStack);
    }
}
