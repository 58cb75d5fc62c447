/*
 * Declares one setter for a mob effect instance's duration in ticks.
 */
package net.albevia.turtlecore.api;

public interface IMobEffectInstanceAccessor {
    void setDurationTicks(int durationTicks);
}
