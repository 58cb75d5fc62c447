/*
 * Wraps another vertex consumer and rewrites each vertex's colour and packed light from coloured
 * light before passing it on. Attribute calls only store their values and push a code into order.
 * The end-of-vertex call maps the position back to world space through inversePose plus
 * worldOffset, samples moving emission from the LightSnapshot and placed light from the
 * BlockLightField, and derives new colour channels from the 16×16×3 palette. It then replays the
 * stored calls to the wrapped consumer in their original order. Per-vertex state is cleared
 * afterwards, so every vertex must end with that call before the next begins.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ColoredLightVertexConsumer implements VertexConsumer {
    /**
     * At or below this open weight, sampleUnfaded found only opaque cells and placed light is
     * ignored.
     */
    private static final double MIN_PLACED_BRIGHTNESS = 1.0 / Math.pow(10.0, 5.0);
    /**
     * Emission counts as tinted only when red differs from green or from blue by more than this.
     */
    private static final double COLOR_DIFFERENCE_EPSILON = 1.0 / Math.pow(1000.0, 2.0);
    private static final double MIN_COLOR_CHANNEL = 0.001;
    /**
     * Moves the level-light sample off the surface along the normal, into the block the face looks
     * toward.
     */
    private static final double NORMAL_SAMPLE_OFFSET_BLOCKS = 0.05;

    private final VertexConsumer vertexConsumer;
    private final BlockAndTintGetter level;
    private final LightSnapshot lightSnapshot;
    private final Matrix4f inversePose;
    private final Vec3 worldOffset;
    /**
     * 16 sky levels × 16 block levels × 3 channels, indexed (sky * 16 + block) * 3 + channel.
     */
    private final float[] palette;
    private final double[] emission = new double[3];
    private final double[] placed = new double[3];
    /**
     * Read once at construction, so this consumer keeps sampling the same field for its whole
     * life.
     */
    private final BlockLightField blockLightField = PlacedLighting.getField();
    /**
     * Attribute codes 0–5 in call order, at most eight per vertex.
     */
    private final int[] order = new int[8];
    private int count;
    private double x;
    private double y;
    private double z;
    private int r = 255;
    private int g = 255;
    private int b = 255;
    private int a = 255;
    private int overlay;
    private int light;
    private float u;
    private float v;
    private float nx;
    private float ny;
    private float nz;
    /**
     * Set only by the light call; without it the vertex passes through unshaded.
     */
    private boolean hasLight;
    private boolean defaultColor;
    private final Vector3f world = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private final BlockPos.MutableBlockPos samplePosition = new BlockPos.MutableBlockPos();

    public ColoredLightVertexConsumer(
            VertexConsumer vertexConsumer,
            BlockAndTintGetter level,
            LightSnapshot lightSnapshot,
            Matrix4f inversePose,
            Vec3 worldOffset,
            float[] palette
    ) {
        if (palette.length != 768) {
            throw new IllegalArgumentException("Invalid light palette size");
        }
        this.vertexConsumer = vertexConsumer;
        this.level = level;
        this.lightSnapshot = lightSnapshot;
        // Copied, so later changes to the caller's matrix do not move these samples.
        this.inversePose = new Matrix4f(inversePose);
        this.worldOffset = worldOffset;
        this.palette = palette;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Nothing goes downstream yet; the code keeps the caller's call order for the replay.
        this.add(0);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        this.add(1);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        this.add(2);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        // u in the low 16 bits and v in the high ones, replayed later as one int.
        this.overlay = u | v << 16;
        this.add(3);
        return this;
    }

    public VertexConsumer m_7120_(int u, int v) {
        // Same packing as overlay; shading later reads the block level from the low 16 bits and
        // the sky level from bits 20–23.
        this.light = u | v << 16;
        this.hasLight = true;
        this.add(4);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        this.nx = x;
        this.ny = y;
        this.nz = z;
        this.add(5);
        return this;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        // Forwarded at once and remembered, so the end call can swap the shaded colour in for one
        // vertex.
        this.defaultColor = true;
        this.vertexConsumer.m_7404_(r, g, b, a);
    }

    @Override
    public void m_141991_() {
        this.defaultColor = false;
        this.vertexConsumer.m_141991_();
    }

    @Override
    public void m_5752_() {
        int red = this.r;
        int green = this.g;
        int blue = this.b;
        int packed = this.light;
        if (this.hasLight) {
            this.inversePose.transformPosition(this.world.set((float) this.x, (float) this.y, (float) this.z));
            double worldX = this.world.x + this.worldOffset.f_82479_;
            double worldY = this.world.y + this.worldOffset.f_82480_;
            double worldZ = this.world.z + this.worldOffset.f_82481_;
            if (Double.isFinite(worldX) && Double.isFinite(worldY) && Double.isFinite(worldZ)) {
                this.lightSnapshot.sampleEmission(worldX, worldY, worldZ, this.emission);
                double coverage = this.blockLightField.sampleCoverage(worldX, worldY, worldZ);
                // Placed light applies only inside the field's fade zone and where at least one of
                // the eight nearby cells is open.
                if (coverage > 0.0
                        && this.blockLightField.sampleUnfaded(worldX, worldY, worldZ, this.placed) <= MIN_PLACED_BRIGHTNESS) {
                    coverage = 0.0;
                }
                if (coverage > 0.0) {
                    double peak = 0.0;
                    for (int c = 0; c < 3; c++) {
                        peak = Math.max(peak, Math.max(this.emission[c], this.placed[c]));
                    }
                    // Sky level comes from bits 20–23; block level comes from the low 16 bits in
                    // sixteenths, capped at 15, so 240 gives 15.
                    int sky = Math.max(0, Math.min(15, this.light >>> 20 & 15));
                    double natural = Math.min(15.0, (this.light & 65535) / 16.0);
                    double movingPeak = Math.max(this.emission[0], Math.max(this.emission[1], this.emission[2]));
                    double energy = 0.0;
                    double added = 0.0;
                    for (int c = 0; c < 3; c++) {
                        // energy is the largest palette gain the peak gives over darkness, and
                        // added is the largest gain moving light gives over the natural level.
                        energy = Math.max(energy, sampleChannel(peak, sky, c) - sampleChannel(0.0, sky, c));
                        added = Math.max(added, sampleChannel(movingPeak, sky, c) - sampleChannel(natural, sky, c));
                    }
                    red = spatialShade(this.r, 0, sky, natural, peak, movingPeak, energy, added, coverage);
                    green = spatialShade(this.g, 1, sky, natural, peak, movingPeak, energy, added, coverage);
                    blue = spatialShade(this.b, 2, sky, natural, peak, movingPeak, energy, added, coverage);
                    packed = LightSnapshot.combine(this.light, 15.0);
                } else if (ColoredLighting.enabled) {
                    double brightness = Math.max(this.emission[0], Math.max(this.emission[1], this.emission[2]));
                    if (brightness > 0.0 && (
                            Math.abs(this.emission[0] - this.emission[1]) > COLOR_DIFFERENCE_EPSILON
                                    || Math.abs(this.emission[0] - this.emission[2]) > COLOR_DIFFERENCE_EPSILON
                    )) {
                        // A zero-length normal is left unnormalized, so the sample falls at the
                        // vertex itself.
                        this.inversePose.transformDirection(this.normal.set(this.nx, this.ny, this.nz));
                        if (this.normal.lengthSquared() > 0.0F) {
                            this.normal.normalize();
                        }
                        this.samplePosition.m_122169_(
                                worldX + this.normal.x * NORMAL_SAMPLE_OFFSET_BLOCKS,
                                worldY + this.normal.y * NORMAL_SAMPLE_OFFSET_BLOCKS,
                                worldZ + this.normal.z * NORMAL_SAMPLE_OFFSET_BLOCKS
                        );
                        int natural = this.level.m_45517_(LightLayer.BLOCK, this.samplePosition);
                        // Takes the larger of the level's stored block light and the block's own
                        // emission at that spot.
                        natural = Math.max(natural, this.level.m_8055_(this.samplePosition).getLightEmission(this.level, this.samplePosition));
                        packed = LightSnapshot.combine(this.light, brightness);
                        int sky = Math.max(0, Math.min(15, packed >>> 20 & 15));
                        int full = Math.max(0, Math.min(15, (packed & 65535) >> 4));
                        // Palette offsets of the red entry for the natural and the boosted level;
                        // shade adds the channel index.
                        int baseline = (sky * 16 + Math.min(15, natural)) * 3;
                        int enhanced = (sky * 16 + full) * 3;
                        // Each fraction is that channel's share of the brightest channel, from 0
                        // to 1.
                        red = this.shade(this.r, baseline, enhanced, 0, this.emission[0] / brightness);
                        green = this.shade(this.g, baseline, enhanced, 1, this.emission[1] / brightness);
                        blue = this.shade(this.b, baseline, enhanced, 2, this.emission[2] / brightness);
                    }
                }
            }
        }

        try {
            // The shaded colour briefly replaces the default colour downstream; finally puts the
            // stored one back.
            if (this.defaultColor) {
                this.vertexConsumer.m_7404_(red, green, blue, this.a);
            }
            for (int i = 0; i < this.count; i++) {
                switch (this.order[i]) {
                    case 0 -> this.vertexConsumer.m_5483_(this.x, this.y, this.z);
                    case 1 -> this.vertexConsumer.m_6122_(red, green, blue, this.a);
                    case 2 -> this.vertexConsumer.m_7421_(this.u, this.v);
                    case 3 -> this.vertexConsumer.m_86008_(this.overlay);
                    case 4 -> this.vertexConsumer.m_85969_(packed);
                    case 5 -> this.vertexConsumer.m_5601_(this.nx, this.ny, this.nz);
                    default -> {}
                }
            }
            this.vertexConsumer.m_5752_();
        } finally {
            this.count = 0;
            this.hasLight = false;
            this.nx = this.ny = this.nz = 0.0F;
            if (this.defaultColor) {
                this.vertexConsumer.m_7404_(this.r, this.g, this.b, this.a);
            }
        }
    }

    /**
     * Multiplier taken from the natural and boosted palette entries for this channel, then applied
     * to the colour and clamped to 0–255.
     */
    private int shade(int value, int base, int full, int channel, double fraction) {
        float multiplier = ColoredLighting.getMultiplier(this.palette[base + channel], this.palette[full + channel], fraction);
        return Math.max(0, Math.min(255, Math.round(value * multiplier)));
    }

    /**
     * Linear blend of the two integer block levels around the clamped level within one sky row;
     * level 7.25 mixes 75% of entry 7 with 25% of entry 8.
     */
    private double sampleChannel(double level, int sky, int channel) {
        level = Math.max(0.0, Math.min(15.0, level));
        int low = (int) level;
        int high = Math.min(15, low + 1);
        double fraction = level - low;
        return this.palette[(sky * 16 + low) * 3 + channel] * (1.0 - fraction)
                + this.palette[(sky * 16 + high) * 3 + channel] * fraction;
    }

    /**
     * Blends a placed-light target with a natural fallback by coverage, then divides by the
     * palette's level-15 value to get a colour multiplier. With coloured lighting on, the target
     * adds energy scaled by this channel's share of the peak, so hue follows the light. Otherwise
     * each channel gets its own palette gain. Coverage 0.25 mixes 75% fallback with 25% target.
     */
    private int spatialShade(
            int value,
            int c,
            int sky,
            double natural,
            double peak,
            double movingPeak,
            double energy,
            double added,
            double coverage
    ) {
        boolean colored = ColoredLighting.enabled;
        double ambient = sampleChannel(0.0, sky, c);
        double contribution = colored
                ? energy
                : Math.max(0.0, sampleChannel(peak, sky, c) - ambient);
        double channelFraction = colored ? Math.max(this.emission[c], this.placed[c]) / Math.max(MIN_COLOR_CHANNEL, peak) : 1.0;
        double desired = ambient + contribution * channelFraction;
        double fallback = sampleChannel(natural, sky, c);
        // Moving light above the natural level adds its extra to the fallback, tinted by this
        // channel's share when coloured lighting is on.
        if (movingPeak > natural) {
            fallback += (colored ? added : Math.max(0.0, sampleChannel(movingPeak, sky, c) - fallback))
                    * (colored ? this.emission[c] / movingPeak : 1.0);
        }
        double ratio = (fallback * (1.0 - coverage) + desired * coverage)
                / Math.max(MIN_COLOR_CHANNEL, sampleChannel(15.0, sky, c));
        return (int) Math.max(0L, Math.min(255L, Math.round(value * ratio)));
    }

    private void add(int attribute) {
        // Fails once eight attributes are stored without an end call.
        if (this.count >= this.order.length) {
            throw new IllegalStateException("Too many vertex attributes");
        }
        this.order[this.count++] = attribute;
    }
}
