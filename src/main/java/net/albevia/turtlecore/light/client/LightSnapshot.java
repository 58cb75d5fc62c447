/*
 * Holds an immutable set of dynamic light samples, indexed under every chunk section that each
 * light's radius reaches, so that a point query looks only at the lights listed for the section
 * containing the point. Emission queries take the per-channel maximum of each light's linearly
 * attenuated color. Brightness queries take the highest sample brightness, and combine merges that
 * brightness into a packed lightmap value. The constructor indexes lights through forEachSection,
 * and point lookups build their keys the same way.
 */
package net.albevia.turtlecore.light.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.albevia.turtlecore.light.LightEmission;

public final class LightSnapshot {
    /**
     * Shared snapshot with no lights and no sections, so every lookup on it finds no list and
     * returns dark, zero or false.
     */
    public static final LightSnapshot EMPTY = new LightSnapshot(List.of());
    /**
     * Maps each section key to the lights whose radius, with no padding, reaches that section; a
     * light spanning several sections appears in the list of each one.
     */
    private final Map<Long, List<LightSample>> sections;

    private final boolean colored;
    private final List<LightSample> sources;

    /** Creates an immutable snapshot of the given lights, indexed by the chunk sections they reach. */
    public LightSnapshot(Collection<LightSample> samples) {
        this.sources = List.copyOf(samples);
        Map<Long, List<LightSample>> index = new HashMap<>();
        for (LightSample sample : sources) {
            // Builds the index with the same key function that the queries use, so a point lookup
            // finds every light whose radius could reach that point.
            forEachSection(sample, 0.0, key -> index.computeIfAbsent(key, ignored -> new ArrayList<>()).add(sample));
        }
        // The lists and the map are turned into immutable copies, so the snapshot can be shared
        // without callers changing it.
        index.replaceAll((key, value) -> List.copyOf(value));
        this.sections = Map.copyOf(index);
        // Computed once here, so hasColorInSection can return false without scanning any list when
        // no light is colored.
        this.colored = sources.stream().anyMatch(sample -> sample.emission().isColored());
    }

    public List<LightSample> getSources() {return sources;}

    public int getSize() { return sources.size(); }

    public int getSectionCount() { return sections.size(); }

    public boolean hasColor() { return colored; }

    /** Returns whether the containing chunk section has colored light. */
    public boolean hasColorInSection(int blockX, int blockY, int blockZ) {
        // Block coordinates shifted right by 4 give section coordinates, which produce the same
        // key the index was built with.
        List<LightSample> lights = sections.get(SectionPos.m_123209_(blockX >> 4, blockY >> 4, blockZ >> 4));
        if (!colored || lights == null) {
            return false;
        }
        for (LightSample light : lights) {
            if (light.emission().isColored()) {
                return true;
            }
        }
        return false;
    }

    public LightEmission sampleEmission(double x, double y, double z) {
        // Only lights indexed in the containing chunk section are considered.
        double[] color = new double[3];
        // Delegates to the array form; an all-zero result maps to the shared DARK constant instead
        // of allocating a new emission.
        sampleEmission(x, y, z, color);
        return color[0] == 0.0 && color[1] == 0.0 && color[2] == 0.0
                ? LightEmission.DARK
                : new LightEmission(color[0], color[1], color[2]);
    }

    /**
     * Fills {@code color} with red, green, and blue emission without allocating a result.
     */
    public void sampleEmission(double x, double y, double z, double[] color) {
        // The array must hold at least three elements; it is cleared first, so a section with no
        // lights leaves it black.
        color[0] = color[1] = color[2] = 0.0;
        List<LightSample> nearby = sections.get(SectionPos.m_123209_(net.minecraft.util.Mth.m_14107_(x) >> 4,
                net.minecraft.util.Mth.m_14107_(y) >> 4, net.minecraft.util.Mth.m_14107_(z) >> 4));
        if (nearby == null) {
            return;
        }
        double red = 0.0;
        double green = 0.0;
        double blue = 0.0;
        for (LightSample light : nearby) {
            LightEmission emission = light.emission();
            // Attenuation never exceeds 1, so a light whose full emission is already matched on
            // every channel cannot raise the result and is skipped before any distance work.
            if (red >= emission.red() && green >= emission.green() && blue >= emission.blue()) {
                continue;
            }
            double dx = x - light.position().f_82479_;
            double dy = y - light.position().f_82480_;
            double dz = z - light.position().f_82481_;
            double squared = dx * dx + dy * dy + dz * dz;
            double lightRadius = light.radius();
            // Points at or beyond the radius get nothing; this also skips a zero radius, so the
            // division below never divides by zero.
            if (squared >= lightRadius * lightRadius) {
                continue;
            }
            // Linear falloff from 1 at the light's position to 0 at its radius: radius 10 at
            // distance 5 gives 0.5, so a red channel of 0.8 contributes 0.4.
            double attenuation = 1.0 - Math.sqrt(squared) / lightRadius;
            // Channels combine by maximum, not by sum, so overlapping lights never exceed the
            // strongest single light on each channel.
            red = Math.max(red, emission.red() * attenuation);
            green = Math.max(green, emission.green() * attenuation);
            blue = Math.max(blue, emission.blue() * attenuation);
        }
        color[0] = red;
        color[1] = green;
        color[2] = blue;
    }

    public double sampleBrightness(double x, double y, double z) {
        List<LightSample> nearby = sections.get(SectionPos.m_123209_(net.minecraft.util.Mth.m_14107_(x) >> 4,
                net.minecraft.util.Mth.m_14107_(y) >> 4, net.minecraft.util.Mth.m_14107_(z) >> 4));
        if (nearby == null) {
            return 0.0;
        }
        double brightest = 0.0;
        for (LightSample sample : nearby) {
            // A sample is evaluated only when its getBrightness is above the best value found so
            // far; the result is the maximum over the samples evaluated.
            if (sample.getBrightness() > brightest) {
                brightest = Math.max(brightest, sample.sampleBrightness(x, y, z));
            }
        }
        return brightest;
    }

    /**
     * Combines a packed vanilla lightmap value with the dynamic brightness at the given position.
     */
    public int getLightmap(double x, double y, double z, int vanilla) {
        return combine(vanilla, sampleBrightness(x, y, z));
    }

    /**
     * Keeps the sky half of the packed lightmap and raises the block half to the clamped
     * dynamic brightness; a non-finite brightness leaves the value unchanged.
     */
    public static int combine(int vanillaLightmap, double brightness) {
        if (!Double.isFinite(brightness)) return vanillaLightmap;
        // Clamps to 0..MAX_BRIGHTNESS, scales by 16 and truncates, so a negative brightness gives
        // 0 and keeps the vanilla block value.
        int dynamic = (int) (Math.max(0.0, Math.min(LightEmission.MAX_BRIGHTNESS, brightness)) * 16.0);
        int sky = vanillaLightmap & 0xffff0000;
        // Example, with MAX_BRIGHTNESS at least 5: vanilla 0x00F00030 and brightness 5 give a
        // dynamic value of 80 (0x50), a block part of max(0x30, 0x50) = 0x50 and a result of
        // 0x00F00050. The dynamic value only raises the block part and never lowers it.
        int blockAndDynamic = Math.max(vanillaLightmap & 0xffff, dynamic);
        return sky | blockAndDynamic;
    }

    /**
     * Visits every chunk section touched by the light's radius plus {@code padding};
     * the padding must be finite and between 0 and 32.
     */
    public static void forEachSection(LightSample sample, double padding, LongConsumer consumer) {
        // Non-finite padding, or padding outside 0..32, is rejected with IllegalArgumentException
        // before any section is visited.
        if (!Double.isFinite(padding) || padding < 0.0 || padding > 32.0) {
            throw new IllegalArgumentException("Invalid light section padding");
        }
        double radius = sample.radius() + padding;
        // Bounds are inclusive section coordinates taken from the rounded extremes: x 30 with
        // radius 5 spans blocks 25 to 35, which are sections 1 to 2.
        int minX = net.minecraft.util.Mth.m_14107_(sample.position().f_82479_ - radius) >> 4;
        int maxX = net.minecraft.util.Mth.m_14107_(sample.position().f_82479_ + radius) >> 4;
        int minY = net.minecraft.util.Mth.m_14107_(sample.position().f_82480_ - radius) >> 4;
        int maxY = net.minecraft.util.Mth.m_14107_(sample.position().f_82480_ + radius) >> 4;
        int minZ = net.minecraft.util.Mth.m_14107_(sample.position().f_82481_ - radius) >> 4;
        int maxZ = net.minecraft.util.Mth.m_14107_(sample.position().f_82481_ + radius) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Each section of the box is passed exactly once per call, so a consumer that
                    // appends to lists never adds the same light twice.
                    consumer.accept(SectionPos.m_123209_(x, y, z));
                }
            }
        }
    }
}
