/*
 * Keeps one parry window and cooldown per player in the player's persistent data tag, under four
 * keys built from a prefix through PersistentDataKeys.key, so instances with different prefixes do
 * not share state. open records the window start, end and hand, and isActive and getHand read them
 * back. setCooldown and isOnCooldown use a separate key, and clearWindow leaves that key in place.
 */
package net.albevia.turtlecore.combat.parry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.albevia.turtlecore.util.PersistentDataKeys;

public final class PlayerParryState {
    private final String windowStartTickKey;
    private final String windowEndTickKey;
    private final String cooldownEndTickKey;
    private final String handKey;

    public PlayerParryState(String keyPrefix) {
        this.windowStartTickKey = PersistentDataKeys.key(keyPrefix + "_window_start");
        this.windowEndTickKey = PersistentDataKeys.key(keyPrefix + "_window_end");
        this.cooldownEndTickKey = PersistentDataKeys.key(keyPrefix + "_cooldown_end");
        this.handKey = PersistentDataKeys.key(keyPrefix + "_hand");
    }

    public void open(ServerPlayer player, InteractionHand hand, int windowTicks) {
        long gameTick = player.m_9236_().m_46467_();
        CompoundTag tag = player.getPersistentData();
        tag.m_128356_(windowStartTickKey, gameTick);
        // The window is inclusive at both ends: opened at tick 100 with 6 ticks, isActive is true
        // from tick 100 to tick 106, seven ticks in all; a negative length becomes 0, leaving only
        // the start tick.
        tag.m_128356_(windowEndTickKey, gameTick + Math.max(0, windowTicks));
        // The hand is stored as 1 for the off hand and 0 otherwise, and getHand maps any stored
        // value other than 1 back to MAIN_HAND.
        tag.m_128405_(handKey, hand == InteractionHand.OFF_HAND ? 1 : 0);
    }

    public boolean hasWindow(Player player) {
        // 4 is the NBT long tag type
        return player.getPersistentData().m_128425_(windowStartTickKey, 4);
    }

    public boolean isActive(Player player, long gameTick) {
        CompoundTag tag = player.getPersistentData();
        return hasWindow(player)
                && gameTick >= tag.m_128454_(windowStartTickKey)
                && gameTick <= tag.m_128454_(windowEndTickKey);
    }

    public boolean isOnCooldown(Player player, long gameTick) {
        // The comparison is strict: a cooldown of 40 set at tick 200 stores 240, so ticks 200 to
        // 239 are on cooldown and tick 240 is free.
        return player.getPersistentData().m_128454_(cooldownEndTickKey) > gameTick;
    }

    public void setCooldown(ServerPlayer player, int cooldownTicks) {
        long cooldownEndTick = player.m_9236_().m_46467_() + Math.max(0, cooldownTicks);
        player.getPersistentData().m_128356_(cooldownEndTickKey, cooldownEndTick);
    }

    public long getWindowEndTick(Player player) {
        return player.getPersistentData().m_128454_(windowEndTickKey);
    }

    public InteractionHand getHand(Player player) {
        return player.getPersistentData().m_128451_(handKey) == 1
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
    }

    /**
     * The cooldown key is left in place, so a cooldown set just before or after clearing still
     * holds.
     */
    public void clearWindow(Player player) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(windowStartTickKey);
        tag.m_128473_(windowEndTickKey);
        tag.m_128473_(handKey);
    }
}
