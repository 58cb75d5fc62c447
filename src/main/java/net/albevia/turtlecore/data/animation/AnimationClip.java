/*
 * Models an animation clip as a timeline of keyframes. Each keyframe maps integer frames to
 * transforms for body parts and named particle emitters, next to frame-tied effects (damage
 * frames, impact particles, rumbles), references to layer clips and an item display filter.
 * Sampling looks up the nearest keyframes before and after a frame that carry the requested track,
 * eases the progress between them and interpolates the transforms. sampleWithLayers then adds the
 * samples of the clips in resolvedAnimationLayers, after converting the frame to each layer's
 * frame rate. Editing methods pass frames through m_14045_ with 0 and durationFrames.
 * setDurationFrames trims every timeline, and a duration of 0 (a pose) forbids looping and all
 * effects.
 */
package net.albevia.turtlecore.data.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.data.json.JsonValues;

import org.jetbrains.annotations.Nullable;

public class AnimationClip {

    /**
     * Body and render parts that keyframes can transform. The serialized names are the keys used
     * to read and write clips.
     */
    public enum AnimationPart {
        HEAD("head"),
        BODY("body"),
        LEFT_ARM("left_arm"),
        RIGHT_ARM("right_arm"),
        LEFT_ITEM("left_item"),
        RIGHT_ITEM("right_item"),
        LEFT_LEG("left_leg"),
        RIGHT_LEG("right_leg"),
        LEFT_GRIP("left_grip"),
        RIGHT_GRIP("right_grip"),
        CAMERA("camera"),
        LEFT_MODEL("left_model"),
        RIGHT_MODEL("right_model"),
        LEFT_DISPLAY("left_display"),
        RIGHT_DISPLAY("right_display");

        private final String serializedName;

        AnimationPart(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /**
         * Turns underscores into spaces and upper-cases only the first character, so "left_arm"
         * becomes "Left arm". An empty serialized name would throw here, but every constant has
         * one.
         */
        public String getDisplayName() {
            String readable = serializedName.replace('_', ' ');
            return Character.toUpperCase(readable.charAt(0)) + readable.substring(1);
        }

        /**
         * Unlike the other enums in this class, an unknown name gives null rather than a default
         * constant, so callers must check the result.
         */
        @Nullable
        public static AnimationPart fromSerializedName(String name) {
            for (AnimationPart part : values()) {
                if (part.serializedName.equals(name)) return part;
            }

            return null;
        }
    }

    public enum AnimationPerspective {
        FIRST_PERSON("first_person"),
        THIRD_PERSON("third_person"),
        CAMERA("camera");

        private final String serializedName;

        AnimationPerspective(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /**
         * Unknown names fall back to FIRST_PERSON instead of failing.
         */
        public static AnimationPerspective fromSerializedName(String name) {
            for (AnimationPerspective perspective : values()) {
                if (perspective.serializedName.equals(name)) return perspective;
            }

            return FIRST_PERSON;
        }
    }

    public enum RigSpace {
        HAND,
        VIEW
    }

    /**
     * Points a particle emitter can be attached to. MAIN_ITEM and OFF_ITEM depend on handedness
     * and are mapped to a concrete side by resolvePhysicalAnchor.
     */
    public enum EmitterAnchor {
        SCREEN_CENTER("screen_center", "Screen Center"),
        LEFT_HAND("left_hand", "Left Hand"),
        RIGHT_HAND("right_hand", "Right Hand"),
        LEFT_ITEM("left_item", "Left Item"),
        RIGHT_ITEM("right_item", "Right Item"),
        MAIN_ITEM("main_item", "Main-hand Item"),
        OFF_ITEM("off_item", "Off-hand Item");

        private final String serializedName;
        private final String displayName;

        EmitterAnchor(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Maps the hand-relative anchors to the left or right item. With a left main arm,
         * MAIN_ITEM gives LEFT_ITEM and OFF_ITEM gives RIGHT_ITEM, and with any other arm the
         * result is mirrored. Every other anchor is returned unchanged.
         */
        public EmitterAnchor resolvePhysicalAnchor(HumanoidArm mainArm) {
            return switch (this) {
                case MAIN_ITEM -> mainArm == HumanoidArm.LEFT ? LEFT_ITEM : RIGHT_ITEM;
                case OFF_ITEM -> mainArm == HumanoidArm.LEFT ? RIGHT_ITEM : LEFT_ITEM;
                default -> this;
            };
        }

        /**
         * Unknown names fall back to SCREEN_CENTER.
         */
        public static EmitterAnchor fromSerializedName(String name) {
            for (EmitterAnchor anchor : values()) {
                if (anchor.serializedName.equals(name)) return anchor;
            }

            return SCREEN_CENTER;
        }
    }

    /**
     * Controls which held items displaysItem lets through: every non-empty stack, only whitelisted
     * ids and tags, or none.
     */
    public enum ItemDisplayMode {
        ALL("all", "All Items"),
        WHITELIST("whitelist", "Whitelist"),
        NONE("none", "Hidden");

        private final String serializedName;
        private final String displayName;

        ItemDisplayMode(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        public String getSerializedName() { return serializedName; }
        public String getDisplayName() { return displayName; }

        /**
         * Cycles in declaration order and wraps around: NONE has ordinal 2, (2 + 1) % 3 = 0, so it
         * returns ALL.
         */
        public ItemDisplayMode next() {
            ItemDisplayMode[] modes = values();
            return modes[(ordinal() + 1) % modes.length];
        }

        /**
         * Unknown names fall back to ALL.
         */
        public static ItemDisplayMode fromSerializedName(String name) {
            for (ItemDisplayMode mode : values()) {
                if (mode.serializedName.equals(name)) return mode;
            }

            return ALL;
        }
    }

    /**
     * Upper bounds checked by setDurationFrames and setFramesPerSecond, and used by the particle
     * count setters.
     */
    public static final int MAX_DURATION_FRAMES = 1_000_000;
    public static final float MAX_FRAMES_PER_SECOND = 10_000.0F;
    public static final int MAX_PARTICLE_COUNT = 256;

    /**
     * A mutable set of one float per TransformChannel, indexed by the channel's ordinal. Adding,
     * removing or reordering channels changes the array layout.
     */
    public static class PartTransform {
        /**
         * A new instance holds each channel's default: 0 for translation, rotation and pivot, and
         * 1 for the scale channels.
         */
        private final float[] values = new float[TransformChannel.values().length];

        public PartTransform() {
            for (TransformChannel channel : TransformChannel.values()) {
                values[channel.ordinal()] = channel.getDefaultValue();
            }
        }

        public PartTransform(PartTransform source) {
            System.arraycopy(source.values, 0, this.values, 0, this.values.length);
        }

        public float get(TransformChannel channel) {
            return values[channel.ordinal()];
        }

        /**
         * Only rejects NaN and infinities. The channel's minimum and maximum are not applied here.
         */
        public void set(TransformChannel channel, float value) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Non-finite animation transform");
            }

            values[channel.ordinal()] = value;
        }

        public PartTransform copy() {
            return new PartTransform(this);
        }

        public void add(PartTransform other) {
            add(other, 1.0F);
        }

        /**
         * Layers another transform onto this one in place, with translation, rotation and pivot
         * summed. Because it goes through set, a non-finite result throws part way through and
         * leaves the earlier channels already changed.
         */
        public void add(PartTransform other, float weight) {
            for (TransformChannel channel : TransformChannel.values()) {
                // Scale channels multiply rather than add. The factor is m_14179_ of the weight
                // between the channel default (1) and the other scale, so a layer at default scale
                // leaves this scale as it is.
                if (channel.isScale()) {
                    set(channel, get(channel) * Mth.m_14179_(weight, channel.getDefaultValue(), other.get(channel)));
                } else {
                    set(channel, get(channel) + (other.get(channel) * weight));
                }
            }
        }

        /**
         * Builds a fresh transform channel by channel with m_14179_ over alpha, so neither input
         * is changed.
         */
        public static PartTransform interpolate(PartTransform first, PartTransform second, float alpha) {
            PartTransform interpolated = new PartTransform();

            for (TransformChannel channel : TransformChannel.values()) {
                interpolated.set(
                        channel,
                        Mth.m_14179_(alpha, first.get(channel), second.get(channel))
                );
            }

            return interpolated;
        }
    }

    /**
     * Each channel has an editor label, a minimum and maximum, and a default that the
     * four-argument constructor sets explicitly.
     */
    public enum TransformChannel {
        TRANSLATION_X("TX", -1.5F, 1.5F),
        TRANSLATION_Y("TY", -1.5F, 1.5F),
        TRANSLATION_Z("TZ", -1.5F, 1.5F),
        PITCH("Pitch", -180.0F, 180.0F),
        YAW("Yaw", -180.0F, 180.0F),
        ROLL("Roll", -180.0F, 180.0F),
        PIVOT_X("Pivot X", -1.5F, 1.5F),
        PIVOT_Y("Pivot Y", -1.5F, 1.5F),
        PIVOT_Z("Pivot Z", -1.5F, 1.5F),
        SCALE_X("Scale X", 0.01F, 10.0F, 1.0F),
        SCALE_Y("Scale Y", 0.01F, 10.0F, 1.0F),
        SCALE_Z("Scale Z", 0.01F, 10.0F, 1.0F);

        private final String displayName;
        private final float minimum;
        private final float maximum;
        private final float defaultValue;

        /**
         * Channels declared without a default start at 0.
         */
        TransformChannel(String displayName, float minimum, float maximum) {
            this(displayName, minimum, maximum, 0.0F);
        }

        TransformChannel(String displayName, float minimum, float maximum, float defaultValue) {
            this.displayName = displayName;
            this.minimum = minimum;
            this.maximum = maximum;
            this.defaultValue = defaultValue;
        }

        public String getDisplayName() {
            return displayName;
        }

        public float getMinimum() {
            return minimum;
        }

        public float getMaximum() {
            return maximum;
        }

        public float getDefaultValue() {
            return defaultValue;
        }

        public boolean isScale() {
            return this == SCALE_X || this == SCALE_Y || this == SCALE_Z;
        }
    }

    /**
     * Easing curves applied to the progress between two keyframes. A keyframe's easingOut shapes
     * the segment leaving it and its easingIn the segment arriving at it.
     */
    public enum AnimationEasing {
        NONE,
        SINE,
        QUADRATIC,
        CUBIC,
        IN_OUT_SINE,
        OUT_BACK,
        IN_OUT_EXPO;

        /**
         * Overshoot constants for OUT_BACK. BACK_SCALE is BACK_OVERSHOOT + 1, which makes the
         * curve end exactly at 1.
         */
        private static final double BACK_OVERSHOOT = 1.70158D;
        private static final double BACK_SCALE = 2.70158D;

        public AnimationEasing next() {
            AnimationEasing[] shapes = values();

            return shapes[(this.ordinal() + 1) % shapes.length];
        }

        public String getDisplayName() {
            return switch (this) {
                case NONE -> "None";
                case SINE -> "Sine";
                case QUADRATIC -> "Quadratic";
                case CUBIC -> "Cubic";
                case IN_OUT_SINE -> "In/out sine";
                case OUT_BACK -> "Out back";
                case IN_OUT_EXPO -> "In/out expo";
            };
        }

        /**
         * Shapes progress as it leaves a keyframe, from the value m_14036_ gives with bounds 0 and
         * 1. When that value is 0.5, QUADRATIC returns 0.25 and CUBIC 0.125.
         */
        public float applyDeparture(float progress) {
            float clamped = Mth.m_14036_(progress, 0.0F, 1.0F);

            return switch (this) {
                case NONE -> clamped;
                case SINE -> 1.0F - Mth.m_14089_(clamped * 3.1415927F * 0.5F);
                case QUADRATIC -> clamped * clamped;
                case CUBIC -> clamped * clamped * clamped;
                // Symmetric curve built on Math.cos: 0 gives 0, 0.5 gives 0.5, 1 gives 1.
                case IN_OUT_SINE -> (float) (-(Math.cos(Math.PI * clamped) - 1.0D) / 2.0D);
                // At 0 it gives 1 - 2.70158 + 1.70158 = 0, at 1 it gives 1, and in between it
                // rises above 1 before settling.
                case OUT_BACK -> (float) (1.0D + BACK_SCALE * Math.pow(clamped - 1.0F, 3.0D)
                        + BACK_OVERSHOOT * Math.pow(clamped - 1.0F, 2.0D));
                // The ends are returned as they are, because the exponential halves only come near
                // 0 and 1 without reaching them. At 0.5 the upper half gives (2 - 2^0) / 2 = 0.5.
                case IN_OUT_EXPO -> clamped == 0.0F || clamped == 1.0F ?
                        clamped : (float) (clamped < 0.5F ?
                        Math.pow(2.0D, 20.0F * clamped - 10.0F) / 2.0D :
                        (2.0D - Math.pow(2.0D, -20.0F * clamped + 10.0F)) / 2.0D);
            };
        }

        /**
         * Mirror of applyDeparture for the curves that have a separate arrival form. At 0.5,
         * QUADRATIC gives 1 - 0.25 = 0.75 and CUBIC 1 - 0.125 = 0.875.
         */
        public float applyArrival(float progress) {
            float clamped = Mth.m_14036_(progress, 0.0F, 1.0F);

            return switch (this) {
                case NONE -> clamped;
                case SINE -> Mth.m_14031_(clamped * 3.1415927F * 0.5F);
                case QUADRATIC -> 1.0F - (1.0F - clamped) * (1.0F - clamped);
                case CUBIC -> 1.0F - (float) Math.pow(1.0F - clamped, 3.0D);
                // These curves are already symmetric, so arrival reuses the departure shape.
                case IN_OUT_SINE, OUT_BACK, IN_OUT_EXPO -> applyDeparture(clamped);
            };
        }

        /**
         * Combines the outgoing key's departure curve with the incoming key's arrival curve. When
         * only one side is NONE, the other side's curve is used alone.
         */
        public static float interpolate(float progress, AnimationEasing departure, AnimationEasing arrival) {
            if (departure == NONE && arrival == NONE) {
                return Mth.m_14036_(progress, 0.0F, 1.0F);
            }

            if (departure == NONE) {
                return arrival.applyArrival(progress);
            }

            if (arrival == NONE) {
                return departure.applyDeparture(progress);
            }

            // When both sides set a curve, their results are averaged. For QUADRATIC out and CUBIC
            // in at 0.5 the result is (0.25 + 0.875) / 2 = 0.5625.
            return (departure.applyDeparture(progress) + arrival.applyArrival(progress)) * 0.5F;
        }
    }

    /**
     * Used by effect setters so that NaN or infinite input throws instead of being stored. Finite
     * input is passed through m_14036_ with the given bounds.
     */
    private static float clampFinite(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite animation effect value");
        }

        return Mth.m_14036_(value, minimum, maximum);
    }

    /**
     * One key on the timeline. It holds optional per-part and per-emitter transforms; a part or
     * emitter missing from a map has no key here, and sampling skips this keyframe for that track.
     */
    public static class AnimationKeyframe {
        /**
         * Per-part visibility switches. A part missing from this map inherits its state from other
         * keyframes, as resolved in isPartEnabled.
         */
        private final EnumMap<AnimationPart, Boolean> enabled = new EnumMap<>(AnimationPart.class);
        private int animationFrame;
        private AnimationEasing easingIn = AnimationEasing.NONE;
        private AnimationEasing easingOut = AnimationEasing.NONE;
        private final EnumMap<AnimationPart, PartTransform> transforms = new EnumMap<>(AnimationPart.class);
        /**
         * Keyed by emitter name, so renaming an emitter without updating these keys separates it
         * from its track. The map keeps insertion order.
         */
        private final Map<String, PartTransform> emitterTransforms = new LinkedHashMap<>();

        public AnimationKeyframe(int frame) {
            this.animationFrame = frame;
        }

        public Map<AnimationPart, Boolean> getEnabled() {
            return enabled;
        }

        public int getFrame() {
            return animationFrame;
        }

        public void setFrame(int frame) {
            this.animationFrame = frame;
        }

        public AnimationEasing getEasingIn() {
            return easingIn;
        }

        public void setEasingIn(AnimationEasing shape) {
            this.easingIn = shape;
        }

        public AnimationEasing getEasingOut() {
            return easingOut;
        }

        public void setEasingOut(AnimationEasing shape) {
            this.easingOut = shape;
        }

        @Nullable
        public PartTransform getTransform(AnimationPart part) {
            return transforms.get(part);
        }

        /**
         * Creates and stores a default transform the first time a part is edited on this keyframe.
         */
        public PartTransform getOrCreateTransform(AnimationPart part) {
            return transforms.computeIfAbsent(part, key -> new PartTransform());
        }

        public void setTransform(AnimationPart part, PartTransform transform) {
            transforms.put(part, transform);
        }

        public Map<AnimationPart, PartTransform> getTransforms() {
            return transforms;
        }

        @Nullable
        public PartTransform getEmitterTransform(String emitterName) {
            return emitterTransforms.get(emitterName);
        }

        public PartTransform getOrCreateEmitterTransform(String emitterName) {
            return emitterTransforms.computeIfAbsent(emitterName, key -> new PartTransform());
        }

        public void setEmitterTransform(String emitterName, PartTransform transform) {
            emitterTransforms.put(emitterName, transform);
        }

        public void removeEmitterTransform(String emitterName) {
            emitterTransforms.remove(emitterName);
        }

        public Map<String, PartTransform> getEmitterTransforms() {
            return emitterTransforms;
        }

        /**
         * Deep-copies transforms so that editing the copy cannot change this keyframe. The enabled
         * flags are copied as entries, and easing is carried over.
         */
        public AnimationKeyframe copy(int targetFrame) {
            AnimationKeyframe copy = new AnimationKeyframe(targetFrame);

            copy.enabled.putAll(enabled);
            copy.setEasingIn(easingIn);
            copy.setEasingOut(easingOut);
            for (Map.Entry<AnimationPart, PartTransform> entry : transforms.entrySet()) {
                copy.setTransform(entry.getKey(), entry.getValue().copy());
            }

            for (Map.Entry<String, PartTransform> entry : emitterTransforms.entrySet()) {
                copy.setEmitterTransform(entry.getKey(), entry.getValue().copy());
            }

            return copy;
        }
    }

    /**
     * A named emitter whose position follows its own track of keyframe transforms, looked up by
     * name. Setters bound the numeric fields and reject non-finite values.
     */
    public static class ParticleEmitter {
        public final EmitterRules rules = new EmitterRules();
        private final String name;
        private String particle = "minecraft:crit";
        private EmitterAnchor anchor = EmitterAnchor.SCREEN_CENTER;
        private int count = 1;
        private float size = 0.25F;
        private float spreadX = 0.1F;
        private float spreadY = 0.1F;
        private float spreadZ = 0.1F;
        private float speedX;
        private float speedY;
        private float speedZ;

        public ParticleEmitter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getParticle() {
            return particle;
        }

        public void setParticle(String particle) {
            this.particle = particle;
        }

        public EmitterAnchor getAnchor() {
            return anchor;
        }

        public void setAnchor(EmitterAnchor anchor) {
            // A null anchor is stored as SCREEN_CENTER, so getAnchor never returns null.
            this.anchor = anchor == null ? EmitterAnchor.SCREEN_CENTER : anchor;
        }

        public int getCount() {
            return count;
        }

        /**
         * Passed through m_14045_ with 0 and MAX_PARTICLE_COUNT. A count of 0 is allowed.
         */
        public void setCount(int count) {
            this.count = Mth.m_14045_(count, 0, MAX_PARTICLE_COUNT);
        }

        public float getSize() {
            return size;
        }

        public void setSize(float size) {
            this.size = clampFinite(size, 0.01F, 10.0F);
        }

        public float getSpreadX() {
            return spreadX;
        }

        public void setSpreadX(float spreadX) {
            this.spreadX = clampFinite(spreadX, 0.0F, 8.0F);
        }

        public float getSpreadY() {
            return spreadY;
        }

        public void setSpreadY(float spreadY) {
            this.spreadY = clampFinite(spreadY, 0.0F, 8.0F);
        }

        public float getSpreadZ() {
            return spreadZ;
        }

        public void setSpreadZ(float spreadZ) {
            this.spreadZ = clampFinite(spreadZ, 0.0F, 8.0F);
        }

        public float getSpeedX() {
            return speedX;
        }

        public void setSpeedX(float speedX) {
            this.speedX = clampFinite(speedX, -4.0F, 4.0F);
        }

        public float getSpeedY() {
            return speedY;
        }

        public void setSpeedY(float speedY) {
            this.speedY = clampFinite(speedY, -4.0F, 4.0F);
        }

        public float getSpeedZ() {
            return speedZ;
        }

        public void setSpeedZ(float speedZ) {
            this.speedZ = clampFinite(speedZ, -4.0F, 4.0F);
        }
    }

    /**
     * A one-shot particle burst tied to a timeline frame. Its frame is kept in step with keyframe
     * moves by moveKeyframe.
     */
    public static class ImpactParticle {
        private int animationFrame;
        private String particle;
        private int count = 1;
        private float xOffset;
        private float yOffset;
        private float zOffset;
        private float spread;
        private float size = 1.0F;
        private float speedX;
        private float speedY;
        private float speedZ;

        public ImpactParticle(int frame, String particle) {
            this.animationFrame = frame;
            this.particle = particle;
        }

        public int getFrame() {
            return animationFrame;
        }

        public void setFrame(int frame) {
            // Negative frames become 0. The upper bound is applied by the clip when the particle
            // is added.
            this.animationFrame = Math.max(frame, 0);
        }

        public String getParticle() {
            return particle;
        }

        public void setParticle(String particle) {
            this.particle = particle;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = Mth.m_14045_(count, 0, MAX_PARTICLE_COUNT);
        }

        public float getXOffset() {
            return xOffset;
        }

        public void setXOffset(float xOffset) {
            this.xOffset = clampFinite(xOffset, -8.0F, 8.0F);
        }

        public float getYOffset() {
            return yOffset;
        }

        public void setYOffset(float yOffset) {
            this.yOffset = clampFinite(yOffset, -8.0F, 8.0F);
        }

        public float getZOffset() {
            return zOffset;
        }

        public void setZOffset(float zOffset) {
            this.zOffset = clampFinite(zOffset, -8.0F, 8.0F);
        }

        public float getSpread() {
            return spread;
        }

        public void setSpread(float spread) {
            this.spread = clampFinite(spread, 0.0F, 8.0F);
        }

        public float getSize() {
            return size;
        }

        public void setSize(float size) {
            this.size = clampFinite(size, 0.01F, 10.0F);
        }

        public float getSpeedX() {
            return speedX;
        }

        public void setSpeedX(float speedX) {
            this.speedX = clampFinite(speedX, -4.0F, 4.0F);
        }

        public float getSpeedY() {
            return speedY;
        }

        public void setSpeedY(float speedY) {
            this.speedY = clampFinite(speedY, -4.0F, 4.0F);
        }

        public float getSpeedZ() {
            return speedZ;
        }

        public void setSpeedZ(float speedZ) {
            this.speedZ = clampFinite(speedZ, -4.0F, 4.0F);
        }

        /**
         * Rebuilds the copy through the setters, so the stored values are bounded and checked
         * again.
         */
        public ImpactParticle copy(int targetFrame) {
            ImpactParticle copy = new ImpactParticle(targetFrame, particle);

            copy.setCount(count);
            copy.setXOffset(xOffset);
            copy.setYOffset(yOffset);
            copy.setZOffset(zOffset);
            copy.setSpread(spread);
            copy.setSize(size);
            copy.setSpeedX(speedX);
            copy.setSpeedY(speedY);
            copy.setSpeedZ(speedZ);

            return copy;
        }
    }

    /**
     * A rumble event at a frame. The clip keeps at most one per frame, as setRumble enforces.
     */
    public static class Rumble {
        private int animationFrame;
        private float strength;
        private int durationTicks;

        /**
         * Strength and duration go through their setters here, so out-of-range constructor
         * arguments are bounded. The frame is stored as given.
         */
        public Rumble(int frame, float strength, int durationTicks) {
            this.animationFrame = frame;
            setStrength(strength);
            setDurationTicks(durationTicks);
        }

        public int getFrame() {
            return animationFrame;
        }

        public void setFrame(int frame) {
            this.animationFrame = Math.max(frame, 0);
        }

        public float getStrength() {
            return strength;
        }

        public void setStrength(float strength) {
            this.strength = clampFinite(strength, 0.0F, 10.0F);
        }

        public int getDurationTicks() {
            return durationTicks;
        }

        public void setDurationTicks(int durationTicks) {
            // Duration in ticks is passed through m_14045_ with bounds 1 and 200, so a rumble
            // always has a duration of at least 1.
            this.durationTicks = Mth.m_14045_(durationTicks, 1, 200);
        }

        public Rumble copy(int targetFrame) {
            return new Rumble(targetFrame, strength, durationTicks);
        }
    }

    /**
     * Cache of frame-0 samples per part, filled lazily by getReferenceTransform. It holds stale
     * values after keyframes change until resetReferencePose clears it.
     */
    private final EnumMap<AnimationPart, PartTransform> referencePose = new EnumMap<>(AnimationPart.class);

    public Map<AnimationPart, PartTransform> getReferencePose() {
        return referencePose;
    }

    public PartTransform getReferenceTransform(AnimationPart part) {
        // On first request the part is sampled at frame 0 and a copy is stored, so later calls
        // return that same stored instance.
        return referencePose.computeIfAbsent(part, key -> sample(key, 0f).copy());
    }

    public void resetReferencePose() {
        referencePose.clear();
    }

    private String driverId = "";
    private final Map<String, Float> motion = new LinkedHashMap<>();

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(@Nullable String driverId) {
        // Null and empty both become "". Other ids pass through AnimationProcessor.getAnimationId,
        // in the same way as clip and layer names.
        this.driverId = driverId == null || driverId.isEmpty() ? "" : AnimationProcessor.getAnimationId(driverId);
    }

    public Map<String, Float> getMotion() {
        return motion;
    }

    /**
     * Motion variables that were never set read as 0.
     */
    public float getMotionValue(String motionVariable) {
        return motion.getOrDefault(motionVariable, 0.0F);
    }

    public RigSpace getRigSpace() {
        return rigSpace;
    }

    public void setRigSpace(RigSpace rigSpace) {
        this.rigSpace = Objects.requireNonNull(rigSpace);
    }

    private final EnumMap<HumanoidArm, GripSettings> grips = new EnumMap<>(HumanoidArm.class);

    /**
     * Creates and stores a new GripSettings the first time an arm is requested, so the result is
     * never null.
     */
    public GripSettings getGrip(HumanoidArm arm) {
        return grips.computeIfAbsent(arm, key -> new GripSettings());
    }

    public void setGrip(HumanoidArm arm, GripSettings grip) {
        grips.put(Objects.requireNonNull(arm), Objects.requireNonNull(grip));
    }

    /**
     * Parts for which this clip reports that it replaces the part, as read through replaces.
     */
    private final Set<AnimationPart> replacementParts = EnumSet.noneOf(AnimationPart.class);

    private RigSpace rigSpace = RigSpace.HAND;

    private boolean twoHanded;

    public boolean isTwoHanded() {
        return twoHanded;
    }

    public void setTwoHanded(boolean twoHanded) {
        this.twoHanded = twoHanded;
    }

    public boolean replaces(AnimationPart part) {
        return replacementParts.contains(part);
    }

    public void setReplaces(AnimationPart part, boolean replaces) {
        if (replaces) replacementParts.add(part);
        else replacementParts.remove(part);
    }

    /**
     * True if any keyframe of this clip keys the part or, recursively, any resolved layer does.
     * Only transforms count; enabled flags alone do not.
     */
    public boolean hasPart(AnimationPart part) {
        return keyframes.values().stream().anyMatch(keyframe -> keyframe.getTransform(part) != null) ||
                resolvedAnimationLayers.stream().anyMatch(layer -> layer.hasPart(part));
    }

    /**
     * Resolves visibility from the enabled flags, not from transforms. The most recent keyframe at
     * or before the frame that mentions the part wins.
     */
    public boolean isPartEnabled(AnimationPart part, float animationFrame) {
        // The frame is turned into an integer with m_14143_. headMap is inclusive and
        // descendingMap walks from the latest keyframe back to frame 0.
        for (AnimationKeyframe keyframe : keyframes.headMap(Mth.m_14143_(animationFrame), true).descendingMap().values()) {
            if (keyframe.enabled.containsKey(part)) return keyframe.enabled.get(part);
        }

        // If nothing at or before the frame mentions the part, the earliest keyframe that does is
        // used. A part first disabled at frame 10 is therefore also treated as disabled at frame
        // 3.
        for (AnimationKeyframe keyframe : keyframes.values()) {
            if (keyframe.enabled.containsKey(part)) return keyframe.enabled.get(part);
        }

        // Parts that no keyframe mentions are enabled.
        return true;
    }

    /**
     * Checks the arm, item and grip parts of the given side, through layers as well, as hasPart
     * does.
     */
    public boolean hasRigParts(HumanoidArm arm) {
        boolean left = arm == HumanoidArm.LEFT;

        return hasPart(left ? AnimationPart.LEFT_ARM : AnimationPart.RIGHT_ARM) ||
                hasPart(left ? AnimationPart.LEFT_ITEM : AnimationPart.RIGHT_ITEM) ||
                hasPart(left ? AnimationPart.LEFT_GRIP : AnimationPart.RIGHT_GRIP);
    }

    private String name;
    private final AnimationPerspective animationPerspective;
    private boolean looping;
    private int durationFrames;
    private int loopStartFrame;
    private float framesPerSecond;

    /**
     * Sorted by frame, which lets the sampling code find neighbouring keys with floorEntry,
     * ceilingEntry and the lower and higher lookups.
     */
    private final NavigableMap<Integer, AnimationKeyframe> keyframes = new TreeMap<>();
    private final NavigableSet<Integer> damageFrames = new TreeSet<>();
    private final List<ParticleEmitter> particleEmitters = new ArrayList<>();
    private final List<ImpactParticle> impactParticles = new ArrayList<>();
    private final List<Rumble> rumbles = new ArrayList<>();
    private final List<String> animationLayers = new ArrayList<>();
    /**
     * Clip objects for the names in animationLayers. They are supplied from outside through
     * setResolvedAnimationLayers; this class never looks names up itself.
     */
    private final List<AnimationClip> resolvedAnimationLayers = new ArrayList<>();
    private ItemDisplayMode itemDisplayMode = ItemDisplayMode.ALL;
    private final List<String> itemWhitelist = new ArrayList<>();
    private final List<String> itemTagWhitelist = new ArrayList<>();

    public AnimationClip(String name,
                         AnimationPerspective animationPerspective,
                         int durationFrames,
                         float framesPerSecond) {
        // The perspective is fixed at construction. Duration is set before frame rate, and both
        // setters throw on invalid values, so a clip cannot be built with a bad duration or frame
        // rate.
        this.name = AnimationProcessor.getAnimationId(name);
        this.animationPerspective = Objects.requireNonNull(animationPerspective);
        setDurationFrames(durationFrames);
        setFramesPerSecond(framesPerSecond);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = AnimationProcessor.getAnimationId(name);
    }

    public AnimationPerspective getPerspective() {
        return animationPerspective;
    }

    /**
     * A duration of 0 marks a single static pose. Such a clip cannot loop or carry damage frames,
     * impact particles or rumbles.
     */
    public boolean isPose() {
        return durationFrames == 0;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Poses silently stay non-looping.
     */
    public void setLooping(boolean looping) {
        this.looping = looping && !isPose();
    }

    public int getDurationFrames() {
        return durationFrames;
    }

    /**
     * Shrinking the duration drops every keyframe, damage frame and effect that lies beyond the
     * new end. Frames equal to the duration are kept, so valid frames run from 0 to durationFrames
     * inclusive.
     */
    public void setDurationFrames(int durationFrames) {
        if (!JsonValues.isInRange(durationFrames, 0.0D, MAX_DURATION_FRAMES)) {
            throw new IllegalArgumentException("duration_frames must be between 0 and " + MAX_DURATION_FRAMES);
        }

        this.durationFrames = durationFrames;
        // Keeps the loop start within 0 to durationFrames - 1. Shrinking from 100 to 20 frames
        // with a loop start of 50 moves it to 19.
        this.loopStartFrame = Math.min(loopStartFrame, Math.max(0, durationFrames - 1));
        // tailMap from durationFrames + 1 inclusive removes only keys strictly past the end.
        keyframes.tailMap(this.durationFrames + 1, true).clear();
        damageFrames.tailSet(this.durationFrames + 1, true).clear();
        impactParticles.removeIf(particle -> particle.getFrame() > this.durationFrames);
        rumbles.removeIf(rumble -> rumble.getFrame() > this.durationFrames);
        // Converting to a pose also clears the effects at frame 0, which the trimming above keeps.
        if (isPose()) {
            looping = false;
            damageFrames.clear();
            impactParticles.clear();
            rumbles.clear();
        }
    }

    public int getLoopStartFrame() {
        return loopStartFrame;
    }

    public void setLoopStartFrame(int loopStartFrame) {
        // Allowed range is 0 to durationFrames - 1, so a 20-frame clip accepts 0 to 19 and a pose
        // only 0.
        if (loopStartFrame < 0 || loopStartFrame > Math.max(0, durationFrames - 1)) {
            throw new IllegalArgumentException("Loop start must be within the animation duration");
        }

        this.loopStartFrame = loopStartFrame;
    }

    /**
     * Frames before the end are returned unchanged; later ones wrap into the range from
     * loopStartFrame to the end. With duration 20, loop start 5 and frame 27 the result is 5 + (22
     * % 15) = 12. Poses always give 0.
     */
    public float loopFrame(float frame) {
        return isPose() ? 0F : frame < durationFrames ? frame :
                loopStartFrame + ((frame - loopStartFrame) % (durationFrames - loopStartFrame));
    }

    public float getFramesPerSecond() {
        return framesPerSecond;
    }

    public void setFramesPerSecond(float framesPerSecond) {
        // Bounds are checked through JsonValues.isInRange. A rate of at least 1 keeps the division
        // in sampleLayerFrame from using zero.
        if (!JsonValues.isInRange(framesPerSecond, 1.0D, MAX_FRAMES_PER_SECOND)) {
            throw new IllegalArgumentException("frames_per_second must be finite and between 1 and " +
                    MAX_FRAMES_PER_SECOND);
        }

        this.framesPerSecond = framesPerSecond;
    }

    public ItemDisplayMode getItemDisplayMode() {
        return itemDisplayMode;
    }

    public void setItemDisplayMode(ItemDisplayMode mode) {
        // Null is stored as ALL.
        this.itemDisplayMode = mode == null ? ItemDisplayMode.ALL : mode;
    }

    public List<String> getItemWhitelist() {
        return itemWhitelist;
    }

    public List<String> getItemTagWhitelist() {
        return itemTagWhitelist;
    }

    /**
     * Ignores duplicates, so each id appears at most once. Item ids are compared as plain strings
     * in displaysItem.
     */
    public void addWhitelistedItem(String itemId) {
        if (!itemWhitelist.contains(itemId)) itemWhitelist.add(itemId);
    }

    public void removeWhitelistedItem(String itemId) {
        itemWhitelist.remove(itemId);
    }

    public void addWhitelistedItemTag(String tagId) {
        if (!itemTagWhitelist.contains(tagId)) itemTagWhitelist.add(tagId);
    }

    public void removeWhitelistedItemTag(String tagId) {
        itemTagWhitelist.remove(tagId);
    }

    /**
     * Filters which held items this clip shows. Stacks reported by m_41619_ and the NONE mode hide
     * the item, and ALL shows every other stack.
     */
    public boolean displaysItem(ItemStack stack) {
        if (stack.m_41619_() || itemDisplayMode == ItemDisplayMode.NONE) return false;
        if (itemDisplayMode == ItemDisplayMode.ALL) return true;

        // Compares the item's registry key, as a string, against the id whitelist.
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        if (itemWhitelist.contains(itemId)) return true;

        // Tag entries are checked in list order, and the first tag the stack belongs to accepts
        // it.
        for (String tagId : itemTagWhitelist) {
            // Entries for which ResourceLocation.m_135820_ returns null are skipped instead of
            // failing the whole check.
            ResourceLocation id = ResourceLocation.m_135820_(tagId);
            if (id != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, id))) return true;
        }

        return false;
    }

    public NavigableMap<Integer, AnimationKeyframe> getKeyframes() {
        return keyframes;
    }

    @Nullable
    public AnimationKeyframe getKeyframe(int frame) {
        return keyframes.get(frame);
    }

    public NavigableSet<Integer> getDamageFrames() {
        return damageFrames;
    }

    public List<ParticleEmitter> getParticleEmitters() {
        return particleEmitters;
    }

    @Nullable
    public ParticleEmitter getParticleEmitter(String name) {
        for (ParticleEmitter emitter : particleEmitters) {
            if (emitter.getName().equals(name)) return emitter;
        }

        return null;
    }

    /**
     * Makes the name unique first. Every existing keyframe then gets a default transform for the
     * new emitter, so its track is keyed wherever the clip already has keys.
     */
    public ParticleEmitter addParticleEmitter(String name) {
        name = getUniqueEmitterName(name);
        ParticleEmitter emitter = new ParticleEmitter(name);
        particleEmitters.add(emitter);

        for (AnimationKeyframe keyframe : keyframes.values()) {
            keyframe.setEmitterTransform(name, new PartTransform());
        }

        return emitter;
    }

    /**
     * Adds an already built emitter only if its name is unused, and gives keyframes no transforms
     * for it, unlike the name-based overload.
     */
    public void addParticleEmitter(ParticleEmitter emitter) {
        if (getParticleEmitter(emitter.getName()) == null) particleEmitters.add(emitter);
    }

    /**
     * Removes the emitter and its transform from every keyframe, so a later emitter with the same
     * name starts with no track.
     */
    public void removeParticleEmitter(String name) {
        particleEmitters.removeIf(emitter -> emitter.getName().equals(name));

        for (AnimationKeyframe keyframe : keyframes.values()) keyframe.removeEmitterTransform(name);
    }

    /**
     * Samples an emitter that may belong to this clip or to one of its layers. Returns null only
     * when no clip in the layer tree owns it.
     */
    @Nullable
    public PartTransform sampleEmitterWithLayers(ParticleEmitter emitter, float frame) {
        // Ownership is checked by object in the list, not by name.
        if (particleEmitters.contains(emitter)) return sampleEmitter(emitter.getName(), frame);

        // Layers are searched in order and the first one that owns the emitter wins. Its frame is
        // converted to the layer's rate first.
        for (AnimationClip layer : resolvedAnimationLayers) {
            float layerFrame = sampleLayerFrame(layer, frame);
            PartTransform transform = layer.sampleEmitterWithLayers(emitter, layerFrame);

            if (transform != null) return transform;
        }

        return null;
    }

    /**
     * Never returns null. An emitter with no keys samples as a default transform.
     */
    public PartTransform sampleEmitter(String name, float frame) {
        return sampleTrack(null, name, frame);
    }

    public List<ImpactParticle> getImpactParticles() {
        return impactParticles;
    }

    /**
     * Filters by exact frame and returns a new list, so changes to the result do not change the
     * clip.
     */
    public List<ImpactParticle> getImpactParticles(int frame) {
        return impactParticles.stream().filter(particle -> particle.getFrame() == frame).toList();
    }

    /**
     * Several impact particles may share a frame, unlike rumbles.
     */
    public void addImpactParticle(ImpactParticle particle) {
        if (isPose()) throw new IllegalArgumentException("A pose cannot contain impact effects");

        // The particle object itself is changed: its frame is passed through m_14045_ with 0 and
        // durationFrames before it is stored.
        particle.setFrame(Mth.m_14045_(particle.getFrame(), 0, durationFrames));
        impactParticles.add(particle);
    }

    public void removeImpactParticle(ImpactParticle particle) {
        impactParticles.remove(particle);
    }

    public List<Rumble> getRumbles() {
        return rumbles;
    }

    @Nullable
    public Rumble getRumble(int frame) {
        for (Rumble rumble : rumbles) if (rumble.getFrame() == frame) return rumble;

        return null;
    }

    /**
     * Replaces any rumble already on the same frame, so each frame holds at most one.
     */
    public void setRumble(Rumble rumble) {
        if (isPose()) throw new IllegalArgumentException("A pose cannot contain rumble effects");

        rumble.setFrame(Mth.m_14045_(rumble.getFrame(), 0, durationFrames));
        // Runs after the frame is bounded, so the removal targets the frame the rumble will
        // actually occupy.
        removeRumble(rumble.getFrame());
        rumbles.add(rumble);
    }

    public void removeRumble(int frame) {
        rumbles.removeIf(rumble -> rumble.getFrame() == frame);
    }

    /**
     * Drops all impact particles and the rumble on the frame. Damage frames are left alone.
     */
    public void removeEffects(int frame) {
        impactParticles.removeIf(particle -> particle.getFrame() == frame);
        removeRumble(frame);
    }

    /**
     * Adds the default particle and rumble only where the frame has none of that kind, so existing
     * effects are kept. On a pose the particle step throws, because addImpactParticle rejects
     * poses.
     */
    public void addDefaultImpactEffects(int frame) {
        if (getImpactParticles(frame).isEmpty()) {
            addImpactParticle(new ImpactParticle(frame, "turtlecore:impact_ring"));
        }

        if (getRumble(frame) == null) {
            setRumble(new Rumble(frame, 0.65F, 5));
        }
    }

    public List<String> getAnimationLayers() {
        return animationLayers;
    }

    /**
     * The name is passed through getAnimationId before the duplicate check, so two spellings that
     * map to the same id are stored once.
     */
    public void addAnimationLayer(String name) {
        name = AnimationProcessor.getAnimationId(name);
        if (!animationLayers.contains(name)) animationLayers.add(name);
    }

    public void removeAnimationLayer(String name) {
        animationLayers.remove(name);
    }

    public List<AnimationClip> getResolvedAnimationLayers() {
        return resolvedAnimationLayers;
    }

    /**
     * Replaces the resolved layer clips with a shallow copy of the given list.
     */
    public void setResolvedAnimationLayers(List<AnimationClip> layers) {
        // Passing the list returned by getResolvedAnimationLayers would otherwise be cleared and
        // then refilled from itself, leaving it empty.
        if (layers == resolvedAnimationLayers) return;

        resolvedAnimationLayers.clear();
        resolvedAnimationLayers.addAll(layers);
    }

    public boolean isDamageFrame(int frame) {
        return damageFrames.contains(frame);
    }

    /**
     * Turning a frame off is allowed even on a pose, which lets callers clear flags without
     * checking first.
     */
    public void setDamageFrame(int frame, boolean damageFrame) {
        if (damageFrame && isPose()) throw new IllegalArgumentException("A pose cannot contain damage frames");

        frame = Mth.m_14045_(frame, 0, durationFrames);
        if (damageFrame) damageFrames.add(frame);
        else damageFrames.remove(frame);
    }

    /**
     * Stores the keyframe under its bounded frame and updates the object to match. Any keyframe
     * already on that frame is replaced.
     */
    public void putKeyframe(AnimationKeyframe keyframe) {
        int frame = Mth.m_14045_(keyframe.getFrame(), 0, durationFrames);
        keyframe.setFrame(frame);
        keyframes.put(frame, keyframe);
    }

    /**
     * Keys the given parts, and every emitter of this clip, at their current sampled values, so
     * adding a key does not change the motion.
     */
    public AnimationKeyframe createKeyframe(int frame, AnimationPart... parts) {
        frame = Mth.m_14045_(frame, 0, durationFrames);

        AnimationKeyframe keyframe = new AnimationKeyframe(frame);

        // Sampling runs before the new keyframe is stored. An existing keyframe at the same frame
        // is therefore read for its values, then replaced; its enabled flags and easing are not
        // kept.
        for (AnimationPart part : parts) keyframe.setTransform(part, sample(part, frame));
        for (ParticleEmitter emitter : particleEmitters) {
            keyframe.setEmitterTransform(emitter.getName(), sampleEmitter(emitter.getName(), frame));
        }
        // The new keyframe replaces any keyframe already at this frame.
        keyframes.put(frame, keyframe);

        return keyframe;
    }

    /**
     * Keys every part that already has a key somewhere in this clip or its layers, leaving parts
     * without keys out.
     */
    public AnimationKeyframe keyExistingTracks(int frame) {
        AnimationPart[] parts = Arrays.stream(AnimationPart.values())
                .filter(this::hasPart)
                .toArray(AnimationPart[]::new);

        return createKeyframe(frame, parts);
    }

    /**
     * Also clears the damage frame and the effects on that frame, so they do not stay behind
     * without a keyframe.
     */
    public void deleteKeyframe(int frame) {
        keyframes.remove(frame);
        damageFrames.remove(frame);
        removeEffects(frame);
    }

    /**
     * Moves a keyframe together with its damage flag, impact particles and rumble, and returns the
     * frame it ended on. If there is no keyframe at from, nothing changes and from is returned.
     */
    public int moveKeyframe(int from, int to) {
        AnimationKeyframe keyframe = keyframes.remove(from);
        if (keyframe == null) return from;

        int destination = Mth.m_14045_(to, 0, durationFrames);
        // The source frame's flag and effects are read before the destination is cleared, so
        // clearing cannot lose them when the frames differ.
        boolean damage = damageFrames.remove(from);
        List<ImpactParticle> movedParticles = getImpactParticles(from);
        Rumble movedRumble = getRumble(from);
        // Anything already on the destination is discarded: its damage flag and effects here, and
        // its keyframe by the put below.
        if (destination != from) {
            damageFrames.remove(destination);
            removeEffects(destination);
        }
        keyframe.setFrame(destination);
        keyframes.put(destination, keyframe);
        if (damage) damageFrames.add(destination);
        // The particles are still in impactParticles, so changing their frame is enough to move
        // them.
        for (ImpactParticle particle : movedParticles) particle.setFrame(destination);
        // The rumble is still in the list too. After its frame changes, setRumble removes it by
        // that frame and adds it back, leaving one entry.
        if (movedRumble != null) {
            movedRumble.setFrame(destination);
            setRumble(movedRumble);
        }

        return destination;
    }

    /**
     * Disabled parts sample as a default transform rather than their keyed values.
     */
    public PartTransform sample(AnimationPart part, float frame) {
        return isPartEnabled(part, frame) ? sampleTrack(part, null, frame) : new PartTransform();
    }

    /**
     * Starts from this clip's sample, which is a fresh object, and adds each layer's recursive
     * sample at full weight. A layer's scale multiplies and its other channels add.
     */
    public PartTransform sampleWithLayers(AnimationPart part, float frame) {
        PartTransform transform = sample(part, frame);

        for (AnimationClip layer : resolvedAnimationLayers) {
            float layerFrame = sampleLayerFrame(layer, frame);
            // Layer frames are converted from this clip's rate. At frame 10 with 20 fps here and a
            // 40 fps layer, the layer is sampled at frame 20.
            transform.add(layer.sampleWithLayers(part, layerFrame));
        }

        return transform;
    }

    /**
     * Converts a frame of this clip into the layer's timeline by time. A looping layer wraps
     * through its loopFrame, while a non-looping one holds at its last frame.
     */
    public float sampleLayerFrame(AnimationClip layer, float frame) {
        float layerFrame = frame / framesPerSecond * layer.getFramesPerSecond();

        return layer.isLooping() ? layer.loopFrame(layerFrame) :
                Math.min(layerFrame, layer.getDurationFrames());
    }

    /**
     * Interpolates one track, either a part or, when part is null, the named emitter. It returns
     * copies or new objects, so callers may change the result without changing keyframes.
     */
    private PartTransform sampleTrack(@Nullable AnimationPart part, @Nullable String emitter, float frame) {
        Map.Entry<Integer, AnimationKeyframe> before = findTrackKeyframe(part, emitter, Mth.m_14143_(frame), true);
        Map.Entry<Integer, AnimationKeyframe> after = findTrackKeyframe(part, emitter, Mth.m_14167_(frame), false);
        PartTransform beforeTransform = before == null ? null : getTrackTransform(before.getValue(), part, emitter);
        PartTransform afterTransform = after == null ? null : getTrackTransform(after.getValue(), part, emitter);

        // A track with no keys samples as a default transform. Before the first key it holds the
        // first key, and after the last key it holds the last.
        if (beforeTransform == null && afterTransform == null) return new PartTransform();
        if (beforeTransform == null) return afterTransform.copy();
        if (afterTransform == null || before.getKey().equals(after.getKey())) return beforeTransform.copy();

        // Progress within the segment. With keys at 10 and 20 and frame 15 this is 0.5, which is
        // then eased by the first key's easingOut and the second key's easingIn.
        float t = (frame - before.getKey()) / (float) (after.getKey() - before.getKey());
        float blend = AnimationEasing.interpolate(
                t,
                before.getValue().getEasingOut(),
                after.getValue().getEasingIn()
        );

        return PartTransform.interpolate(beforeTransform, afterTransform, blend);
    }

    /**
     * Finds the nearest keyframe at or before (or at or after) the frame that actually carries
     * this track, so each track interpolates between its own keys. With HEAD keyed at 0 and 20 and
     * only BODY at 10, HEAD at frame 12 uses keys 0 and 20, giving progress 0.6.
     */
    @Nullable
    private Map.Entry<Integer, AnimationKeyframe> findTrackKeyframe(@Nullable AnimationPart part,
                                                                     @Nullable String emitter,
                                                                     int frame,
                                                                     boolean before) {
        var entry = before ? keyframes.floorEntry(frame) : keyframes.ceilingEntry(frame);

        // Keyframes without this track are skipped one step at a time until a match is found or
        // the timeline ends.
        while (entry != null && getTrackTransform(entry.getValue(), part, emitter) == null) {
            entry = before ? keyframes.lowerEntry(entry.getKey()) : keyframes.higherEntry(entry.getKey());
        }

        return entry;
    }

    /**
     * A null part selects the emitter map. Otherwise the part map is used and the emitter name is
     * ignored.
     */
    @Nullable
    private static PartTransform getTrackTransform(AnimationKeyframe keyframe,
                                                   @Nullable AnimationPart part,
                                                   @Nullable String emitter) {
        return part == null ? keyframe.getEmitterTransform(emitter) : keyframe.getTransform(part);
    }

    /**
     * Null or blank names become "Emitter" and other names are trimmed. A taken name gets a
     * numeric suffix starting at 2, so with "Spark" and "Spark 2" in use the result is "Spark 3".
     */
    private String getUniqueEmitterName(@Nullable String requestedName) {
        String baseName = requestedName == null || requestedName.isBlank() ? "Emitter" : requestedName.trim();
        String name = baseName;
        int suffix = 2;

        while (getParticleEmitter(name) != null) name = baseName + " " + suffix++;

        return name;
    }
}
