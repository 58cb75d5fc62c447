package net.albevia.turtlecore.event.custom;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.eventbus.api.Event;

/**
 * Mutable Forge event describing a barrage shot: the primary arrow, how many follow-up arrows
 * to fire, the delay between them and their damage multiplier.
 */
public final class BarrageShotEvent extends Event {
    /**
     * Follow-up count is clamped to 0..128, so -3 becomes 0 and 500 becomes 128.
     */
    private static final int MAX_EXTRA_ARROWS = 128;
    /**
     * 20 * 60 = 1200 ticks, one minute at 20 ticks per second; the interval is clamped to 1..1200.
     */
    private static final int MAX_INTERVAL_TICKS = 20 * 60;

    private final LivingEntity shooter;
    private final Arrow arrow;
    private int extraArrows;
    private int intervalTicks = 2;
    private double damageMultiplier = 0.4D;

    public BarrageShotEvent(LivingEntity shooter, Arrow arrow, int extraArrows) {
        this.shooter = Objects.requireNonNull(shooter, "shooter");
        this.arrow = Objects.requireNonNull(arrow, "arrow");
        // Goes through the setter so the clamp also applies to the constructor argument.
        setExtraArrows(extraArrows);
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public Arrow getArrow() {
        return arrow;
    }

    /**
     * Number of follow-up arrows to schedule. Values are clamped instead of rejected.
     */
    public int getExtraArrows() {
        return extraArrows;
    }

    /**
     * Ticks between scheduled arrows.
     */
    public int getIntervalTicks() {
        return intervalTicks;
    }

    /**
     * Damage multiplier for the barrage arrows.
     */
    public double getDamageMultiplier() {
        return damageMultiplier;
    }

    public void setExtraArrows(int extraArrows) {
        this.extraArrows = Math.max(0, Math.min(MAX_EXTRA_ARROWS, extraArrows));
    }

    public void setIntervalTicks(int intervalTicks) {
        // The lower bound of 1 keeps a zero or negative interval from being stored.
        this.intervalTicks = Math.max(1, Math.min(MAX_INTERVAL_TICKS, intervalTicks));
    }

    public void setDamageMultiplier(double damageMultiplier) {
        // Unlike the counts, an invalid multiplier is rejected instead of clamped; zero is
        // accepted.
        if (!Double.isFinite(damageMultiplier) || damageMultiplier < 0.0D) {
            throw new IllegalArgumentException("Invalid barrage damage multiplier");
        }

        this.damageMultiplier = damageMultiplier;
    }
}
