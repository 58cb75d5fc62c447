/*
 * Holds a box of packed per-block colour light, built by flooding emitted colour outward through a
 * grid of cells and read back by interpolated sampling. build copies the emitter array and spreads
 * light breadth-first, losing some light at each step and stopping at closed faces. It then stamps
 * an opacity flag into the top byte and wraps the result in an immutable field. getCell,
 * sampleUnfaded, sampleCoverage and sample read that array in world coordinates, and
 * sampleCoverage fades the field out over the last eight blocks inside each face of the box. Cells
 * are indexed as (z * sy + y) * sx + x, and every array passed to build must use that layout.
 */
package net.albevia.turtlecore.light.client;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import net.albevia.turtlecore.light.LightEmission;

public final class BlockLightField {
    private static final double EDGE_FADE_BLOCKS = 8.0;
    private static final int AIR_TAIL_ATTENUATION = 9;
    /**
     * Floor for the divisor in sampleUnfaded, so a sample whose eight cells are all opaque divides
     * its zero sums by a tiny value instead of zero and stays black.
     */
    private static final double MIN_SAMPLE_WEIGHT = 1.0 / Math.pow(10.0, 5.0);

    /**
     * Zero-size field: isEmpty is true, coverage is 0 and every cell reads as 0; build also
     * returns it when interrupted.
     */
    public static final BlockLightField EMPTY = new BlockLightField(0, 0, 0, 0, 0, 0, new int[0]);

    public final int x;
    public final int y;
    public final int z;
    public final int sx;
    public final int sy;
    public final int sz;
    /**
     * Red sits in bits 0–7, green in 8–15 and blue in 16–23, on a scale where 17 units make one
     * light level; after build, bit 31 marks an opaque cell and bits 24–30 hold half the flame
     * value.
     */
    final int[] pixels;
    private final boolean hasLight;

    private BlockLightField(int x, int y, int z, int sx, int sy, int sz, int[] pixels) {
        // multiplyExact throws ArithmeticException on int overflow instead of wrapping to a size
        // that could falsely match.
        if (sx < 0 || sy < 0 || sz < 0 || pixels.length != Math.multiplyExact(Math.multiplyExact(sx, sy), sz)) {
            throw new IllegalArgumentException("Light field dimensions do not match its pixels");
        }
        this.x = x;
        this.y = y;
        this.z = z;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.pixels = pixels;
        boolean lit = false;
        // Only the colour bytes count, so a cell that carries just the opaque flag or a flame byte
        // is not lit.
        for (int pixel : pixels) {
            if ((pixel & 0x00_FF_FF_FF) != 0) {
                lit = true;
                break;
            }
        }
        this.hasLight = lit;
    }

    public boolean hasLight() {
        return this.hasLight;
    }

    public boolean isEmpty() {
        return this.pixels.length == 0;
    }

    /**
     * Scales each channel by 17 and, for flames, copies the largest scaled channel into the top
     * byte; red 15, green 8, blue 0 gives 255, 136, 0 with a flame byte of 255.
     */
    public static int pack(LightEmission lightEmission, boolean flame) {
        int r = (int) Math.round(lightEmission.red() * 17.0);
        int g = (int) Math.round(lightEmission.green() * 17.0);
        int b = (int) Math.round(lightEmission.blue() * 17.0);
        return r | g << 8 | b << 16 | (flame ? Math.max(r, Math.max(g, b)) << 24 : 0);
    }

    public static BlockLightField build(
            int x,
            int y,
            int z,
            int sx,
            int sy,
            int sz,
            int[] emit,
            byte[] opacity,
            byte[] faces
    ) {
        if (sx < 0 || sy < 0 || sz < 0
                || emit.length != Math.multiplyExact(Math.multiplyExact(sx, sy), sz)
                || opacity.length != emit.length || faces.length != emit.length) {
            throw new IllegalArgumentException("Light propagation arrays do not match the field dimensions");
        }

        // Propagation works on a copy, because the check below still needs to know which cells
        // were original emitters.
        int[] values = emit.clone();
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        for (int i = 0; i < values.length; i++) {
            if ((values[i] & 0x00_FF_FF_FF) != 0) {
                queue.enqueue(i);
            }
        }

        // Directions 0/1 are -x/+x, 2/3 are -y/+y and 4/5 are -z/+z, so directionIndex ^ 1 is
        // always the opposite direction.
        final int[] offsets = {-1, 1, -sx, sx, -sx * sy, sx * sy};
        while (!queue.isEmpty()) {
            // Cancelling the building thread discards the partial result and returns EMPTY.
            if (Thread.currentThread().isInterrupted()) {
                return EMPTY;
            }

            int cellIndex = queue.dequeueInt();
            int px = cellIndex % sx;
            int py = (cellIndex / sx) % sy;
            int pz = cellIndex / (sx * sy);
            int value = values[cellIndex];
            for (int directionIndex = 0; directionIndex < 6; directionIndex++) {
                // Skips steps that would leave the box; otherwise the flat index would wrap into
                // the next row or layer.
                if (directionIndex == 0 && px == 0
                        || directionIndex == 1 && px == sx - 1
                        || directionIndex == 2 && py == 0
                        || directionIndex == 3 && py == sy - 1
                        || directionIndex == 4 && pz == 0
                        || directionIndex == 5 && pz == sz - 1) {
                    continue;
                }

                int neighborIndex = cellIndex + offsets[directionIndex];
                // faces holds one closed-face bit per direction. Light is blocked when the
                // neighbour closes its face pointing back here, or when this cell closes its own
                // face; an original emitter can still shine out through its own closed faces.
                if ((faces[neighborIndex] & (1 << (directionIndex ^ 1))) != 0
                        || (emit[cellIndex] & 0x00_FF_FF_FF) == 0
                        && (faces[cellIndex] & (1 << directionIndex)) != 0) {
                    continue;
                }

                int peak = Math.max(value & 255, Math.max((value >>> 8) & 255, (value >>> 16) & 255));
                // A step into clear air costs one level (17), but once the peak is one level or
                // less it costs only 9. A peak of 17 therefore leaves an 8 tail that dies one step
                // later. Opaque neighbours cost 17 per opacity unit, with zero counted as one.
                int loss = (opacity[neighborIndex] & 255) == 0 && peak <= 17
                        ? AIR_TAIL_ATTENUATION
                        : Math.max(1, opacity[neighborIndex] & 255) * 17;
                int candidate = attenuate(value, loss);
                if (candidate == 0) {
                    continue;
                }
                // Each byte keeps its maximum, and a cell is queued again only when it actually
                // grew, so values only rise and the loop ends.
                int merged = merge(values[neighborIndex], candidate);
                if (merged != values[neighborIndex]) {
                    values[neighborIndex] = merged;
                    queue.enqueue(neighborIndex);
                }
            }
        }

        for (int i = 0; i < values.length; i++) {
            // Rewrites the top byte: half the spread flame value goes in bits 24–30, and bit 31 is
            // set for opacity 15 or more, which sampleUnfaded treats as a wall.
            int alpha = (values[i] >>> 24) / 2 | ((opacity[i] & 255) >= 15 ? 128 : 0);
            values[i] = (values[i] & 0x00_FF_FF_FF) | (alpha << 24);
        }
        return new BlockLightField(x, y, z, sx, sy, sz, values);
    }

    public int getCell(int worldX, int worldY, int worldZ) {
        int px = worldX - this.x;
        int py = worldY - this.y;
        int pz = worldZ - this.z;
        if (px < 0 || py < 0 || pz < 0 || px >= this.sx || py >= this.sy || pz >= this.sz) {
            // A point outside the box reads as unlit but not opaque, so it still adds weight when
            // sampleUnfaded blends cells.
            return 0;
        }
        return this.pixels[(pz * this.sy + py) * this.sx + px];
    }

    public void sample(double worldX, double worldY, double worldZ, double[] channels) {
        sampleUnfaded(worldX, worldY, worldZ, channels);
        double fade = sampleCoverage(worldX, worldY, worldZ);
        for (int c = 0; c < 3; c++) {
            channels[c] *= fade;
        }
    }

    public double sampleCoverage(double worldX, double worldY, double worldZ) {
        if (isEmpty()) {
            return 0.0;
        }
        // Smallest distance to any face of the box, negative outside; a point 2 blocks inside its
        // nearest face fades to 2 / 8 = 0.25.
        double edge = Math.min(Math.min(worldX - this.x, this.x + this.sx - worldX),
                Math.min(Math.min(worldY - this.y, this.y + this.sy - worldY),
                        Math.min(worldZ - this.z, this.z + this.sz - worldZ)));
        return Math.max(0.0, Math.min(1.0, edge / EDGE_FADE_BLOCKS));
    }

    public double sampleUnfaded(double worldX, double worldY, double worldZ, double[] channels) {
        channels[2] = 0.0;
        channels[1] = 0.0;
        channels[0] = 0.0;
        // Cell centres sit at integer + 0.5, so shifting by a half makes ix and ix + 1 the two
        // nearest centres; worldX 10.75 gives ix 10 and fx 0.25, weighting cell 10 by 0.75 and
        // cell 11 by 0.25.
        double ax = worldX - 0.5;
        double ay = worldY - 0.5;
        double az = worldZ - 0.5;
        int ix = (int) Math.floor(ax);
        int iy = (int) Math.floor(ay);
        int iz = (int) Math.floor(az);
        double fx = ax - ix;
        double fy = ay - iy;
        double fz = az - iz;
        double totalWeight = 0.0;
        for (int dz = 0; dz <= 1; dz++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = 0; dx <= 1; dx++) {
                    double weight = (dx == 0 ? 1.0 - fx : fx) * (dy == 0 ? 1.0 - fy : fy) * (dz == 0 ? 1.0 - fz : fz);
                    int value = getCell(ix + dx, iy + dy, iz + dz);
                    // Opaque cells are dropped together with their weight, and the later division
                    // spreads their share over the open cells rather than darkening next to walls.
                    if ((value & 0x80_00_00_00) != 0) {
                        continue;
                    }
                    totalWeight += weight;
                    for (int c = 0; c < 3; c++) {
                        channels[c] += ((value >>> (c * 8)) & 0xFF) * weight / 17.0;
                    }
                }
            }
        }
        for (int c = 0; c < 3; c++) {
            channels[c] /= Math.max(MIN_SAMPLE_WEIGHT, totalWeight);
        }
        // The open weight is returned so callers can tell that all eight cells were opaque (result
        // 0).
        return totalWeight;
    }

    public double sampleBrightness(double x, double y, double z) {
        // Nearest cell only, no blending; the result is its brightest channel in light levels.
        int value = getCell((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return Math.max(value & 255, Math.max((value >>> 8) & 255, (value >>> 16) & 255)) / 17.0;
    }

    private static int merge(int a, int b) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            result |= Math.max((a >>> shift) & 255, (b >>> shift) & 255) << shift;
        }
        return result;
    }

    /**
     * Scales all four bytes by (peak - loss) / peak so the hue holds while the brightest channel
     * drops by loss; 255, 136, 0 with loss 17 becomes 238, 126, 0, and a peak at or below loss
     * gives 0.
     */
    private static int attenuate(int color, int loss) {
        int peak = Math.max(color & 255, Math.max((color >>> 8) & 255, (color >>> 16) & 255));
        if (peak <= loss) {
            return 0;
        }
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            result |= ((color >>> shift) & 255) * (peak - loss) / peak << shift;
        }
        return result;
    }
}
