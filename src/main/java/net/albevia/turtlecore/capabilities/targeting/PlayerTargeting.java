package net.albevia.turtlecore.capabilities.targeting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * One player's lock-on. The target is kept by entity id and resolved in the player's current
 * level, so a lock never holds on to an unloaded entity. Nothing is saved: locks end with the
 * session.
 */
public class PlayerTargeting {
    private final Player player;
    private int lockedTargetId = -1;
    private boolean lockedOn;

    public PlayerTargeting(Player player) {
        this.player = player;
    }

    public void lockOn(LivingEntity target) {
        lockedTargetId = target.m_19879_();
        lockedOn = true;
    }

    public void clear() {
        lockedTargetId = -1;
        lockedOn = false;
    }

    public boolean isLockedOn() {
        return lockedOn;
    }

    @Nullable
    public LivingEntity getLockedTarget() {
        if (!lockedOn) return null;
        return player.m_9236_().m_6815_(lockedTargetId) instanceof LivingEntity living ? living : null;
    }

    public void copyFrom(PlayerTargeting other) {
        lockedTargetId = other.lockedTargetId;
        lockedOn = other.lockedOn;
    }
}
