/*
 * Immutable vertical colour gradient of one to eight ARGB stops whose heights lie in 0..1 and
 * strictly increase, with factories for solid, gauge and fade shapes. sample eases between
 * neighbouring stops with smoothstep, and lerp blends two gradients stop by stop. write/read and
 * save/load move a gradient through a network buffer or NBT. Every path that builds a gradient
 * ends in the canonical constructor, so malformed data surfaces as IllegalArgumentException.
 */
package net.albevia.turtlecore.effect.style;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

public record ColorGradient(List<ColorGradient.Stop> stops) {
    public static final int MAX_STOPS = 8;
    private static final float MIN_FADE_HEIGHT = 0.0001F;

    public ColorGradient {
        stops = List.copyOf(stops);
        if (stops.isEmpty() || stops.size() > MAX_STOPS) {
            throw new IllegalArgumentException("Expected 1 to 8 gradient stops");
        }
        // Strictly increasing heights also keep the divisor in sample above zero.
        for (int i = 1; i < stops.size(); ++i) {
            if (stops.get(i).height() <= stops.get(i - 1).height()) {
                throw new IllegalArgumentException("Gradient stops must increase from bottom to top");
            }
        }
    }

    public static ColorGradient of(Stop... stops) {
        return new ColorGradient(List.of(stops));
    }

    /**
     * Takes a percentage: stop(25, c) gives height 0.25.
     */
    public static Stop stop(float percent, int colorArgb) {
        return new Stop(percent / 100.0F, colorArgb);
    }

    public static ColorGradient solid(int colorArgb) {
        return of(new Stop(0.0F, colorArgb));
    }

    /**
     * Opaque colour up to 60% of the gauge height, fading to transparent at the height itself;
     * height 0.5 gives stops at 0.3 and 0.5. nextDown keeps the first stop strictly below the
     * second.
     */
    public static ColorGradient gauge(int colorRgb, float height) {
        if (!Float.isFinite(height) || height < 0.0F || height > 1.0F) {
            throw new IllegalArgumentException("Invalid gauge height");
        }
        // Two stops at height 0 would be rejected, so an empty gauge uses two transparent stops
        // 0.0001 apart.
        if (height == 0.0F) {
            return of(new Stop(0.0F, colorRgb & 0xFFFFFF), new Stop(MIN_FADE_HEIGHT, colorRgb & 0xFFFFFF));
        }

        return of(
                new Stop(Math.min(height * 0.60F, Math.nextDown(height)), 0xFF000000 | colorRgb),
                new Stop(height, colorRgb & 0xFFFFFF));
    }

    public ColorGradient lerp(ColorGradient target, float progress) {
        if (!Float.isFinite(progress)) {
            throw new IllegalArgumentException("Gradient progress must be finite");
        }
        if (progress <= 0.0F) {
            return this;
        }
        // Mismatched stop counts cannot be paired, so the result snaps straight to the target.
        if (progress >= 1.0F || stops.size() != target.stops().size()) {
            return target;
        }

        List<Stop> result = new ArrayList<>(stops.size());
        float previousHeight = -1.0F;
        for (int index = 0; index < stops.size(); ++index) {
            Stop from = stops.get(index);
            Stop to = target.stops().get(index);
            // Heights move linearly: stops (0, 1) moving toward (0.2, 0.6) at progress 0.5 give
            // (0.1, 0.8).
            float height = from.height() + (to.height() - from.height()) * progress;
            // If rounding leaves heights not strictly increasing, the target is returned instead
            // of letting the constructor throw.
            if (height <= previousHeight) {
                return target;
            }
            result.add(new Stop(height, lerpColor(from.argb(), to.argb(), progress)));
            previousHeight = height;
        }
        return new ColorGradient(result);
    }

    public static ColorGradient fade(int colorRgb, float start, float end) {
        if (!Float.isFinite(start) || !Float.isFinite(end) || start < 0.0F || start > 1.0F
                || end < start || end > 1.0F) {
            throw new IllegalArgumentException("Invalid gradient fade range");
        }
        int colorArgb = 0xFF000000 | colorRgb;
        // A start of 1 leaves no room for a fade, so the whole gradient is opaque.
        if (start == 1.0F) {
            return solid(colorArgb);
        }
        // The end is raised to at least 0.0001 above start and capped at 1, so start 0.4 with end
        // 0.4 fades between 0.4 and 0.4001.
        return of(
                new Stop(start, colorArgb),
                new Stop(Math.min(1.0F, Math.max(start + MIN_FADE_HEIGHT, end)), colorArgb & 0xFFFFFF));
    }

    public int sample(float height) {
        if (!Float.isFinite(height)) {
            throw new IllegalArgumentException("Gradient height must be finite");
        }

        Stop previous = stops.get(0);
        // Heights below the first stop take its colour, and heights past the last stop take the
        // last colour.
        if (height <= previous.height()) {
            return previous.argb();
        }

        for (int index = 1; index < stops.size(); ++index) {
            Stop next = stops.get(index);
            if (height <= next.height()) {
                // After the easing below, a linear progress of 0.25 becomes 0.15625.
                float progress = (height - previous.height()) / (next.height() - previous.height());
                // Smoothstep easing between neighbouring stops
                progress = progress * progress * (3.0F - 2.0F * progress);
                return lerpColor(previous.argb(), next.argb(), progress);
            }
            previous = next;
        }
        return previous.argb();
    }

    public void write(FriendlyByteBuf buffer) {
        // Wire format is a varint count followed by a float height and an int colour per stop,
        // which read consumes in the same order.
        buffer.m_130130_(stops.size());
        for (Stop stop : stops) {
            buffer.writeFloat(stop.height());
            buffer.writeInt(stop.argb());
        }
    }

    public static ColorGradient read(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 1 || count > MAX_STOPS) {
            throw new IllegalArgumentException("Invalid gradient stop count");
        }
        List<Stop> stops = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            stops.add(new Stop(buffer.readFloat(), buffer.readInt()));
        }
        return new ColorGradient(stops);
    }

    public ListTag save() {
        ListTag result = new ListTag();
        for (Stop stop : stops) {
            CompoundTag entry = new CompoundTag();
            entry.m_128350_("height", stop.height());
            entry.m_128405_("argb", stop.argb());
            result.add(entry);
        }
        return result;
    }

    /**
     * Rejects empty or oversized lists and stops missing either key; bad heights or ordering throw
     * from the constructor.
     */
    public static ColorGradient load(ListTag tag) {
        if (tag.size() < 1 || tag.size() > MAX_STOPS) {
            throw new IllegalArgumentException("Invalid gradient stop count");
        }
        List<Stop> stops = new ArrayList<>(tag.size());
        for (int index = 0; index < tag.size(); ++index) {
            CompoundTag entry = tag.m_128728_(index);
            // 99 matches any numeric tag type
            if (!entry.m_128425_("height", 99) || !entry.m_128425_("argb", 99)) {
                throw new IllegalArgumentException("Incomplete gradient stop");
            }
            stops.add(new Stop(entry.m_128457_("height"), entry.m_128451_("argb")));
        }
        return new ColorGradient(stops);
    }

    /**
     * Returns null when the key is absent, is not a list, or holds an invalid gradient.
     */
    @Nullable
    public static ColorGradient loadOptional(CompoundTag tag, String key) {
        // 9 is the list tag type, 10 the compound tag type
        if (!tag.m_128425_(key, 9)) {
            return null;
        }
        try {
            return load(tag.m_128437_(key, 10));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static int lerpColor(int fromColor, int toColor, float progress) {
        int color = 0;
        // Blends each 8-bit channel at shifts 0, 8, 16 and 24 separately and rounds; halfway from
        // 0x00 to 0xFF gives 0x80.
        for (int shift = 0; shift <= 24; shift += 8) {
            int from = fromColor >>> shift & 0xFF;
            int to = toColor >>> shift & 0xFF;
            color |= Math.round(from + (to - from) * progress) << shift;
        }
        return color;
    }

    /**
     * A stop's height must be finite and within 0..1; any int is accepted as the colour.
     */
    public record Stop(float height, int argb) {
        public Stop {
            if (!Float.isFinite(height) || height < 0.0F || height > 1.0F) {
                throw new IllegalArgumentException("Gradient stop must be between 0% and 100%");
            }
        }
    }
}
