// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.util;

/** Smooths a stream of deltas (camera turns). */
public class SmoothDouble {
    private double targetValue;
    private double remainingValue;
    private double lastAmount;

    public double m_14237_(double delta, double factor) {
        targetValue += delta;
        double change = targetValue - remainingValue;
        double amount = lastAmount + (change * factor - lastAmount) * 0.5;
        if (Math.signum(change) != Math.signum(amount) || Math.abs(amount) > Math.abs(change)) amount = change;
        lastAmount = amount;
        remainingValue += amount;
        return amount;
    }

    public void reset() {
        targetValue = 0.0;
        remainingValue = 0.0;
        lastAmount = 0.0;
    }
}
