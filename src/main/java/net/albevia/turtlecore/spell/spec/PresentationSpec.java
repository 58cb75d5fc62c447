/*
 * Describes the particles, sounds and action groups played for a spell event, together with the
 * JSON codec that reads and writes them. createCodec builds one field schema for Particle and one
 * for Sound. It nests them, with Placement's codec, inside the outer schema. The record
 * constructors repeat the range checks, so specs built in code meet the same limits as decoded
 * ones. validateEvents checks a map of event names to specs against an allowed set. validate
 * passes a built spec with CODEC to SpellManager.validateValue and reports any
 * JsonValidationException under a JSON path.
 */
package net.albevia.turtlecore.spell.spec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValidationException;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.spell.SpellManager;

import org.jetbrains.annotations.Nullable;

public record PresentationSpec(int intervalTicks, List<Particle> particles, List<Sound> sounds,
        List<ActionGroupSpec> actionGroups) {
    /**
     * All four keys of the outer schema are optional, so an empty JSON object decodes to the same
     * values as EMPTY: interval 1 and three empty lists.
     */
    public static final JsonCodec<PresentationSpec> CODEC =
            JsonCodecs.lazy(PresentationSpec::createCodec);
    /**
     * Reads a particle ID string in which the literal "none" yields null instead of a location,
     * and writes null back as "none".
     */
    public static final JsonCodec<ResourceLocation> PARTICLE_CODEC =
            JsonCodecs.lazy(PresentationSpec::createParticleCodec);
    public static final PresentationSpec EMPTY =
            new PresentationSpec(1, List.of(), List.of(), List.of());

    /**
     * Null lists become empty lists. Non-null lists are copied into unmodifiable lists, so later
     * changes to the caller's list do not reach the spec. List.copyOf throws NullPointerException
     * if any element is null.
     */
    public PresentationSpec {
        particles = particles == null ? List.of() : List.copyOf(particles);
        sounds = sounds == null ? List.of() : List.copyOf(sounds);
        actionGroups = actionGroups == null ? List.of() : List.copyOf(actionGroups);
    }

    public enum Anchor { POSITION, CASTER_CENTER, HIT_ENTITY_POSITION, BLOCK_POSITION, HIT_ENTITY_BLOCK,
        SOURCE_POSITION, SOURCE_BLOCK }

    public enum ParticleDelivery { FORCED, WORLD, NEAR }

    /**
     * Offsets are limited to ±256 on each axis. DEFAULT is used when a particle has no placement:
     * POSITION with zero offset, unsampled, and FORCED delivery.
     */
    public record Placement(Anchor anchor, double x, double y, double z,
                            boolean sampled, ParticleDelivery delivery) {
        public static final Placement DEFAULT =
                new Placement(Anchor.POSITION, 0.0D, 0.0D, 0.0D, false, ParticleDelivery.FORCED);
        /**
         * Each key falls back to the matching value of DEFAULT, so a missing placement object and
         * an empty one decode alike.
         */
        public static final JsonCodec<Placement> CODEC = JsonCodecs.lazy(() -> {
            JsonSchema.Fields<Placement> f = JsonSchema.fields();
            var anchor = f.optional("anchor", JsonCodecs.enumeration(Anchor.class), Anchor.POSITION, Placement::anchor);
            var x = f.optional("offset_x", JsonCodecs.decimal(-256.0D, 256.0D), 0.0D, Placement::x);
            var y = f.optional("offset_y", JsonCodecs.decimal(-256.0D, 256.0D), 0.0D, Placement::y);
            var z = f.optional("offset_z", JsonCodecs.decimal(-256.0D, 256.0D), 0.0D, Placement::z);
            var sampled = f.optional("sampled", JsonCodecs.BOOLEAN, false, Placement::sampled);
            var delivery = f.optional("delivery", JsonCodecs.enumeration(ParticleDelivery.class),
                    ParticleDelivery.FORCED, Placement::delivery);
            return f.build(v -> new Placement(
                    v.get(anchor), v.get(x), v.get(y), v.get(z), v.get(sampled), v.get(delivery)));
        });
        public Placement {
            Objects.requireNonNull(anchor);
            Objects.requireNonNull(delivery);
            // Double.isFinite is tested first because NaN fails every comparison, so Math.abs(x) >
            // 256 alone would accept it. For example, x = 300 and x = NaN both throw.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 256.0D || Math.abs(y) > 256.0D || Math.abs(z) > 256.0D) {
                throw new IllegalArgumentException("Invalid presentation offset");
            }
        }
    }

    /**
     * scale and colorRgb stay null when the JSON leaves them out. A null placement is replaced by
     * Placement.DEFAULT in the compact constructor.
     */
    public record Particle(ResourceLocation particle, int count,
                           double spreadX, double spreadY, double spreadZ,
                           double speed, @Nullable Float scale, @Nullable Integer colorRgb,
                           Placement placement) {
        public Particle {
            placement = placement == null ? Placement.DEFAULT : placement;
        }
        /**
         * Shorthand for a particle with Placement.DEFAULT.
         */
        public Particle(ResourceLocation particle, int count, double spreadX, double spreadY,
                        double spreadZ, double speed, @Nullable Float scale, @Nullable Integer colorRgb) {
            this(particle, count, spreadX, spreadY, spreadZ, speed, scale, colorRgb, Placement.DEFAULT);
        }
        public @Nullable Float scale() { return scale; }
        public @Nullable Integer colorRgb() { return colorRgb; }
    }

    public record Sound(ResourceLocation sound, float volume, float pitch, SoundSource category,
                        Anchor anchor, float randomRange, float divisor, boolean reciprocal) {
        /**
         * An explicit canonical constructor replaces a null category with PLAYERS and a null
         * anchor with POSITION before the fields are set. The float bounds match the codec's
         * floatRange limits. The isFinite checks reject NaN and infinities, which the comparisons
         * alone miss; pitch 0.005 or divisor 0 both throw.
         */
        public Sound(ResourceLocation sound, float volume, float pitch, SoundSource category,
                     Anchor anchor, float randomRange, float divisor, boolean reciprocal) {
            category = category == null ? SoundSource.PLAYERS : category;
            anchor = anchor == null ? Anchor.POSITION : anchor;
            if (!Float.isFinite(volume) || volume < 0.0F || volume > 16.0F
                    || !Float.isFinite(pitch) || pitch < 0.01F || pitch > 4.0F
                    || !Float.isFinite(randomRange) || randomRange < 0.0F || randomRange > 4.0F
                    || !Float.isFinite(divisor) || divisor < 0.01F || divisor > 4.0F) {
                throw new IllegalArgumentException("Invalid presentation sound");
            }
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.category = category;
            this.anchor = anchor;
            this.randomRange = randomRange;
            this.divisor = divisor;
            this.reciprocal = reciprocal;
        }
        /**
         * Uses the PLAYERS category, the POSITION anchor, no random range, divisor 1 and
         * reciprocal off. These are the same values the codec uses for absent keys.
         */
        public Sound(ResourceLocation sound, float volume, float pitch) {
            this(sound, volume, pitch, SoundSource.PLAYERS, Anchor.POSITION, 0.0F, 1.0F, false);
        }
    }

    private static JsonCodec<ResourceLocation> createParticleCodec() {
        return new JsonCodec<>() {
            @Override
            public ResourceLocation decode(JsonElement value, String path) {
                String text = JsonCodecs.STRING.decode(value, path);
                // "none" switches particles off and decodes to null. Because encodeValue maps null
                // back to "none", decoding and encoding round-trip.
                if (text.equals("none")) return null;
                // An empty string is rejected with a message that points the author at "none"
                // rather than being passed to the parser.
                if (text.isEmpty()) {
                    throw new JsonValidationException(
                            path, "blank particle ID; use \"none\" to disable particles");
                }
                // Parse failures from JsonValues.parseResource are converted into
                // JsonValidationException, so the error carries the JSON path.
                try { return JsonValues.parseResource(text); }
                catch (IllegalArgumentException invalid) {
                    throw new JsonValidationException(path, "invalid particle ID");
                }
            }
            @Override
            public JsonElement encode(ResourceLocation value) {
                return encodeValue(value).json();
            }
            @Override
            public Encoded<ResourceLocation> encodeValue(ResourceLocation value) {
                return new Encoded<>(new JsonPrimitive(value == null ? "none" : value.toString()), value);
            }
        };
    }

    /**
     * The Particle and Sound schemas are built first because the outer schema needs their codecs
     * for the particles and sounds lists.
     */
    private static JsonCodec<PresentationSpec> createCodec() {
        JsonSchema.Fields<Particle> particleFields = JsonSchema.fields();
        var particle = particleFields.required("particle", JsonCodecs.RESOURCE_LOCATION, Particle::particle);
        // count may be 0. Absent keys fall back to count 1 and to zero spread and speed.
        var count = particleFields.optional("count", JsonCodecs.integer(0, 256), 1, Particle::count);
        var spreadX = particleFields.optional("spread_x", JsonCodecs.decimal(0.0D, 128.0D), 0.0D, Particle::spreadX);
        var spreadY = particleFields.optional("spread_y", JsonCodecs.decimal(0.0D, 128.0D), 0.0D, Particle::spreadY);
        var spreadZ = particleFields.optional("spread_z", JsonCodecs.decimal(0.0D, 128.0D), 0.0D, Particle::spreadZ);
        var speed = particleFields.optional("speed", JsonCodecs.decimal(0.0D, 128.0D), 0.0D, Particle::speed);
        // scale and color_rgb default to null. color_rgb takes a packed value from 0 through
        // 0xFFFFFF, such as 16744448 (0xFF8000).
        var scale = particleFields.optional("scale", JsonCodecs.floatRange(0.01D, 4.0D), null, Particle::scale);
        var colorRgb = particleFields.optional("color_rgb", JsonCodecs.integer(0, 0xFFFFFF), null, Particle::colorRgb);
        var placement = particleFields.optional("placement", Placement.CODEC, Placement.DEFAULT, Particle::placement);
        JsonCodec<Particle> particleCodec = particleFields.build(v -> new Particle(
                v.get(particle), v.get(count), v.get(spreadX), v.get(spreadY), v.get(spreadZ),
                v.get(speed), v.get(scale), v.get(colorRgb), v.get(placement)));

        JsonSchema.Fields<Sound> soundFields = JsonSchema.fields();
        var sound = soundFields.required("sound", JsonCodecs.RESOURCE_LOCATION, Sound::sound);
        // Defaults for volume, pitch, category, anchor, random_range, divisor and reciprocal equal
        // those of the three-argument Sound constructor. The ranges mirror the constructor's
        // checks.
        var volume = soundFields.optional("volume", JsonCodecs.floatRange(0.0D, 16.0D), 1.0F, Sound::volume);
        var pitch = soundFields.optional("pitch", JsonCodecs.floatRange(0.01D, 4.0D), 1.0F, Sound::pitch);
        var category = soundFields.optional("category", JsonCodecs.enumeration(SoundSource.class), SoundSource.PLAYERS, Sound::category);
        var soundAnchor = soundFields.optional("anchor", JsonCodecs.enumeration(Anchor.class), Anchor.POSITION, Sound::anchor);
        var random = soundFields.optional("random_range", JsonCodecs.floatRange(0.0D, 4.0D), 0.0F, Sound::randomRange);
        var divisor = soundFields.optional("divisor", JsonCodecs.floatRange(0.01D, 4.0D), 1.0F, Sound::divisor);
        var reciprocal = soundFields.optional("reciprocal", JsonCodecs.BOOLEAN, false, Sound::reciprocal);
        JsonCodec<Sound> soundCodec = soundFields.build(v -> new Sound(
                v.get(sound), v.get(volume), v.get(pitch), v.get(category), v.get(soundAnchor),
                v.get(random), v.get(divisor), v.get(reciprocal)));

        JsonSchema.Fields<PresentationSpec> f = JsonSchema.fields();
        // interval_ticks is limited to 1 through 12000 only here; the record constructor does not
        // check it.
        var interval = f.optional("interval_ticks", JsonCodecs.integer(1, 12000), 1, PresentationSpec::intervalTicks);
        // The particle and sound lists pass 16 to JsonCodecs.list. Action groups use
        // ActionGroupSpec's own list codec.
        var particles = f.optional("particles", JsonCodecs.list(particleCodec, 16), List.of(), PresentationSpec::particles);
        var sounds = f.optional("sounds", JsonCodecs.list(soundCodec, 16), List.of(), PresentationSpec::sounds);
        var actionGroups = f.optional("action_groups", ActionGroupSpec.LIST_CODEC, List.of(), PresentationSpec::actionGroups);
        return f.build(v -> new PresentationSpec(
                v.get(interval), v.get(particles), v.get(sounds), v.get(actionGroups)));
    }

    /**
     * Each key of events must appear in allowed; otherwise SpellManager.requireValid is called
     * with false and a message naming the event. A "cancelled" event must also have no action
     * groups, so a cancelled spec with a non-empty action_groups list is rejected. An empty map
     * runs no checks.
     */
    public static void validateEvents(
            ResourceLocation id,
            String path,
            Map<String, PresentationSpec> events,
            Set<String> allowed) {
        events.forEach((event, spec) -> {
            SpellManager.requireValid(allowed.contains(event), id, path + " has unknown event: " + event);
            if (event.equals("cancelled")) {
                SpellManager.requireValid(spec.actionGroups().isEmpty(), id,
                        path + ".cancelled only supports presentation");
            }
        });
    }

    /**
     * Checks an already-built spec through SpellManager.validateValue with CODEC. A
     * JsonValidationException is rethrown via error.at with the path prefixed by "$." unless it
     * already starts with "$". For example, "events.cast" becomes "$.events.cast".
     */
    public static void validate(ResourceLocation id, String path, PresentationSpec presentation) {
        try { SpellManager.validateValue(id, CODEC, presentation); }
        catch (JsonValidationException error) {
            throw error.at(path.startsWith("$") ? path : "$." + path);
        }
    }
}
