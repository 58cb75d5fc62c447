package net.albevia.turtlecore.data.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.util.RandomSource;

/**
 * Conditions and tuning for one particle emitter, edited in place by the emitter screens. The
 * strings name driver signals; blank means unrestricted. values starts with every tunable key so
 * the values screen can list them; get falls back to 0 for unknown keys.
 */
public final class EmitterRules {
    public String signal = "";
    /** A signal that must be on (above 0.5) to emit, or off when written with a leading '!'. */
    public String require = "";
    /** A signal whose rising edge emits one burst; while set, nothing else emits. */
    public String event = "";
    public String alternate = "";
    public String budget = "";
    /** "", "main" or "off". */
    public String hand = "";
    public final Map<String, Float> values = new LinkedHashMap<>();
    private boolean eventWasOn;

    public EmitterRules() {
        values.put("chance", 1.0F);
        values.put("count_per_signal", 0.0F);
        values.put("max_alive", 256.0F);
        values.put("alternate_chance", 0.5F);
        values.put("spread_x_per_signal", 0.0F);
        values.put("spread_y_per_signal", 0.0F);
        values.put("spread_z_per_signal", 0.0F);
        values.put("speed_x_per_signal", 0.0F);
        values.put("speed_y_per_signal", 0.0F);
        values.put("speed_z_per_signal", 0.0F);
        values.put("random_speed_x", 0.0F);
        values.put("random_speed_y", 0.0F);
        values.put("random_speed_z", 0.0F);
        values.put("random_up_speed", 0.0F);
    }

    public float get(String key) {
        Float value = values.get(key);
        return value != null && Float.isFinite(value) ? value : 0.0F;
    }

    /** The signal's value, at least 0; 0 when no signal is named. */
    public float sampleIntensity(ToDoubleFunction<String> signals) {
        return signal.isBlank() ? 0.0F : (float) Math.max(0.0D, signals.applyAsDouble(signal.trim()));
    }

    /**
     * base plus count_per_signal per unit of intensity, when the requirement holds, the event (if
     * any) has just switched on, and a roll against chance passes; otherwise 0.
     */
    public int sampleCount(int base, ToDoubleFunction<String> signals, RandomSource random) {
        if (!require.isBlank()) {
            boolean inverted = require.startsWith("!");
            boolean on = signals.applyAsDouble(require.substring(inverted ? 1 : 0).trim()) > 0.5D;
            if (on == inverted) return 0;
        }
        if (!event.isBlank()) {
            boolean on = signals.applyAsDouble(event.trim()) > 0.5D;
            boolean risen = on && !eventWasOn;
            eventWasOn = on;
            if (!risen) return 0;
        }
        if (random.m_188501_() >= get("chance")) return 0;
        return Math.max(0, base + Math.round(sampleIntensity(signals) * get("count_per_signal")));
    }
}
