// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.util.Mth;

public class RangedAttribute extends Attribute {
    private final double f_22307_;
    private final double f_22308_;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.f_22307_ = minValue;
        this.f_22308_ = maxValue;
        if (minValue > maxValue) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        // One message covers both bad defaults; Minecraft words the too-low and too-high cases
        // apart.
        if (defaultValue < minValue || defaultValue > maxValue) throw new IllegalArgumentException("Default value out of range");
    }

    @Override
    public double m_6740_(double value) {
        return Double.isNaN(value) ? f_22307_ : Mth.m_14008_(value, f_22307_, f_22308_);
    }
}
