/*
 * Sets accumulated X and Y mouse deltas and exposes the two SmoothDouble turn values.
 */
package net.albevia.turtlecore.api;

import net.minecraft.util.SmoothDouble;

public interface IMouseHandlerAccessor {
    void setAccumulatedDeltaX(double d);
    void setAccumulatedDeltaY(double d);
    SmoothDouble getSmoothTurnX();
    SmoothDouble getSmoothTurnY();
}
