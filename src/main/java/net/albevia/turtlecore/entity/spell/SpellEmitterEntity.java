/*
 * Runs a spell emitter entity. It is configured from a caster, an optional target and a spell
 * definition. It then turns one spell into timed cloud projectiles, staged ground spikes or a
 * rising spiral that pulls nearby creatures. configure captures a spell snapshot and writes the
 * layout values into synced entity data. The save and load overrides round-trip that data, and
 * server and client both derive spike offsets and spike settings from it. On the server,
 * unscheduled spells do their work each tick from the entity's age, while scheduled spells hand
 * off to a scheduler callback that counts its own steps. An optional execution scope is retained
 * when attached and released once on removal, and a change in the gameplay-definition generation
 * stops the emitter.
 */
package net.albevia.turtlecore.entity.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.data.StrictJson;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.SpellType;
import net.albevia.turtlecore.spell.SpellWorkBudget;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.shapes.ProjectileSpell;
import net.albevia.turtlecore.spell.spec.EmitterBehavior;
import net.albevia.turtlecore.spell.spec.EmitterSpec;
import net.albevia.turtlecore.spell.spec.PresentationSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Layout values that clients need live in synced data: mode, seed, yaw, count, arc, radii,
 * intervals, spike text and fixed offsets. The caster and target UUIDs, the spell snapshot, the
 * fixed origin and the scope live only in plain fields that configure sets and the saved tag
 * restores.
 */
@CoreFeature(CoreModule.SPELLS)
public class SpellEmitterEntity extends Entity {
    /**
     * Squared length below which a random or computed direction counts as zero and is replaced by
     * a fixed axis; 1.0E-6 is a length of 0.001.
     */
    private static final double MIN_RANDOM_DIRECTION_LENGTH_SQUARED = 1.0E-6D;
    /**
     * Works out to 1.0E-6 as well, a distance of 0.001; the unscheduled spiral skips its pull for
     * creatures closer than this to the spiral point.
     */
    private static final double MINIMUM_DIRECTION_LENGTH_SQUARED = 1.0D / Math.pow(1000.0D, 2.0D);
    /**
     * Compared against the cloud radius, squared radius or height to avoid dividing by a near-zero
     * size; such clouds get no dome shaping or wind lean from that term.
     */
    private static final double MINIMUM_CLOUD_SIZE = 1.0D / Math.pow(1000.0D, 2.0D);
    /**
     * Radians of wind angle per unit of seed in the unscheduled cloud; for example, a seed of
     * 10,000,000 gives a wind angle of 1 radian.
     */
    private static final double WIND_ANGLE_PER_SEED = 1.0D/ Math.pow(10.0D, 7.0D);

    /**
     * SPELL_ID holds the spell id as text and MODE holds an EmitterSpec.Mode name; configure
     * writes both and the load override restores them from the tag.
     */
    private static final EntityDataAccessor<String> SPELL_ID =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> MODE =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> SEED =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> BASE_YAW_DEGREES =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> COUNT =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> ARC_DEGREES =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MIN_RADIUS =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MAX_RADIUS =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> INTERVAL_TICKS =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> STAGE_INTERVAL_TICKS =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135028_);
    /**
     * SPIKES carries the emitter's encoded "spikes" sub-document as JSON text, or empty when there
     * is none; getSpikeSettings decodes it on either side.
     */
    private static final EntityDataAccessor<String> SPIKES =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135030_);
    /**
     * FIXED_OFFSETS is filled only for target-arc emitters; while it is empty, getSpikeOffsets
     * derives offsets from COUNT, ARC_DEGREES, the radii, BASE_YAW_DEGREES and SEED.
     */
    private static final EntityDataAccessor<String> FIXED_OFFSETS =
            SynchedEntityData.m_135353_(SpellEmitterEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Holds the text that cachedSpikes was decoded from. It starts empty, matching the synced
     * default, so the first read returns DEFAULT without parsing.
     */
    private String cachedSpikesJson = "";
    private EmitterSpec.SpikeSettings cachedSpikes = EmitterSpec.SpikeSettings.DEFAULT;
    /**
     * Records the gameplay-definition generation when this entity was built. The tick and the
     * scheduled timeline stop the emitter once the current generation differs, so it never keeps
     * running against reloaded definitions.
     */
    private final long definitionGeneration =
            GameplayDefinitions.getCurrent().generation();
    /**
     * Offset list built lazily; it is dropped whenever any synced value changes.
     */
    @Nullable private List<Vec3> spikeOffsets;
    @Nullable private UUID casterUuid;
    @Nullable private UUID targetUuid;
    /**
     * Spell spec taken at configure time or from the saved tag. It lives only on the server and is
     * preferred over a lookup by id.
     */
    @Nullable private SpellSpec spellSnapshot;
    /**
     * Origin resolved from the spell's origin setting; null means positions follow the caster or
     * the target instead.
     */
    @Nullable private Vec3 fixedOrigin;
    @Nullable private SpellDispatcher.ExecutionScope executionScope;
    /**
     * Set once the scope has been released, so release runs at most once and a later attach is
     * refused.
     */
    private boolean executionScopeReleased;
    /**
     * Step counter of the scheduled timeline; -1 means no step has run yet, so the first
     * pre-increment yields step 0.
     */
    private int scheduledStep = -1;
    private boolean scheduledTimelineStarted;
    /**
     * Horizontal direction along which the scheduled cloud leans with height; configure picks it
     * for scheduled clouds, and otherwise it stays +X.
     */
    private Vec3 cloudWind = new Vec3(1.0D, 0.0D, 0.0D);

    public SpellEmitterEntity(EntityType<? extends SpellEmitterEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    /**
     * Builds the emitter with the entity type registered in CoreEntities.
     */
    public SpellEmitterEntity(Level level) {
        this(CoreEntities.SPELL_EMITTER.get(), level);
    }

    /**
     * Keeps at most one scope. A second attach, an attach to a removed emitter or an attach after
     * release is ignored, so each successful retain is matched by the single release in the
     * removal override.
     */
    public void attachExecutionScope(@Nullable SpellDispatcher.ExecutionScope scope) {
        if (scope != null
                && this.executionScope == null
                && !this.m_213877_()
                && !this.executionScopeReleased) {
            this.executionScope = scope;
            this.executionScope.retain();
        }
    }

    /**
     * Registers every synced value with its default. An empty SPELL_ID, SPIKES or FIXED_OFFSETS
     * means absent, and the numeric layout values come from EmitterSpec.DEFAULT until configure
     * overwrites them.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(SPELL_ID, "");
        this.f_19804_.m_135372_(MODE, EmitterSpec.Mode.CLOUD_PROJECTILES.name());
        this.f_19804_.m_135372_(SEED, 0L);
        this.f_19804_.m_135372_(BASE_YAW_DEGREES, 0.0F);
        this.f_19804_.m_135372_(COUNT, EmitterSpec.DEFAULT.count());
        this.f_19804_.m_135372_(ARC_DEGREES, EmitterSpec.DEFAULT.arcDegrees());
        this.f_19804_.m_135372_(MIN_RADIUS, EmitterSpec.DEFAULT.minimumRadius());
        this.f_19804_.m_135372_(MAX_RADIUS, EmitterSpec.DEFAULT.maximumRadius());
        this.f_19804_.m_135372_(INTERVAL_TICKS, EmitterSpec.DEFAULT.intervalTicks());
        this.f_19804_.m_135372_(STAGE_INTERVAL_TICKS, EmitterSpec.DEFAULT.stageIntervalTicks());
        this.f_19804_.m_135372_(SPIKES, "");
        this.f_19804_.m_135372_(FIXED_OFFSETS, "");
    }

    /**
     * Meant to run on a freshly built emitter before it ticks. Throws IllegalArgumentException
     * when the definition has no spell spec, when the spikes document cannot be written, or when
     * its text is too long to sync. Missing emitter settings fall back to EmitterSpec.DEFAULT.
     */
    public void configure(
            LivingEntity caster, @Nullable LivingEntity target, SpellManager.SpellDefinition definition) {
        SpellSpec spell = definition.spellSpec();
        if (spell == null) {
            throw new IllegalArgumentException("An emitter needs a spell specification");
        }
        EmitterSpec emitter = spell.emitter() != null ? spell.emitter() : EmitterSpec.DEFAULT;
        // The emitter is encoded so its "spikes" sub-document can be synced as text, while the
        // decoded value fills the settings cache in the same step.
        JsonCodec.Encoded<EmitterSpec> encoded = EmitterSpec.CODEC.encodeValue(emitter);
        String spikes;
        try {
            var document = encoded.json().getAsJsonObject().get("spikes");
            spikes = document == null ? "" : StrictJson.writeDocument(document);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid spike presentation", exception);
        }
        applySpikePresentation(spikes, encoded.value().spikes());
        this.spellSnapshot = spell;
        this.fixedOrigin = SpellDispatcher.resolveOrigin(spell.origin(), caster, spell.range());
        this.casterUuid = caster.m_20148_();
        this.targetUuid = target != null ? target.m_20148_() : null;
        this.f_19804_.m_135381_(SPELL_ID, definition.spellId().toString());
        this.f_19804_.m_135381_(MODE, emitter.mode().name());
        // With shared randomness the seed comes from this emitter's f_19796_ source; otherwise it
        // comes from the caster's random source. Clients rebuild the spike order from this seed.
        this.f_19804_.m_135381_(SEED, emitter.behavior().sharedRandom()
                ? this.f_19796_.m_188505_()
                : caster.m_217043_().m_188505_());
        float yaw = Mth.m_14177_(caster.m_146908_());
        float minimumRadius = emitter.minimumRadius();
        float maximumRadius = emitter.maximumRadius();
        // Ground spikes aimed at a target turn the yaw from the origin, or the caster, toward the
        // target, using the same convention getSpikeOffsets reads back (x = -sin, z = cos). Both
        // radii become the clamped horizontal distance, so every spike sits at that range. For
        // example, a target 10 blocks away with radii 2 to 8 gives radius 8 for all spikes.
        if (emitter.mode() == EmitterSpec.Mode.GROUND_SPIKES && target != null) {
            Vec3 direction = target.m_20182_().m_82546_(fixedOrigin != null ? fixedOrigin : caster.m_20182_());
            yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            minimumRadius = maximumRadius = Mth.m_14036_(
                    (float) direction.m_165924_(), emitter.minimumRadius(), emitter.maximumRadius());
        }
        this.f_19804_.m_135381_(BASE_YAW_DEGREES, yaw);
        this.f_19804_.m_135381_(COUNT, emitter.count());
        this.f_19804_.m_135381_(ARC_DEGREES, emitter.arcDegrees());
        this.f_19804_.m_135381_(MIN_RADIUS, minimumRadius);
        this.f_19804_.m_135381_(MAX_RADIUS, maximumRadius);
        this.f_19804_.m_135381_(INTERVAL_TICKS, emitter.intervalTicks());
        this.f_19804_.m_135381_(STAGE_INTERVAL_TICKS, emitter.stageIntervalTicks());
        // A cloud with a target starts above the target's head by its height plus verticalOffset,
        // and any other case starts verticalOffset above the caster; a fixed origin overrides
        // both.
        Vec3 initialPosition = emitter.mode() == EmitterSpec.Mode.CLOUD_PROJECTILES && target != null
                ? target.m_20182_().m_82520_(0.0D, target.m_20206_() + emitter.verticalOffset(), 0.0D)
                : caster.m_20182_().m_82520_(0.0D, emitter.verticalOffset(), 0.0D);
        this.m_146884_(fixedOrigin != null
                ? fixedOrigin.m_82520_(0.0D, emitter.verticalOffset(), 0.0D)
                : initialPosition);
        // Scheduled clouds draw a random horizontal wind direction and normalise it; when both
        // components are almost zero it falls back to +X so that normalising has a usable length.
        if (emitter.behavior().scheduled()
                && emitter.mode() == EmitterSpec.Mode.CLOUD_PROJECTILES) {
            RandomSource wind = emitterRandom(emitter);
            cloudWind = new Vec3(wind.m_188500_() - 0.5D, 0.0D, wind.m_188500_() - 0.5D);
            if (cloudWind.m_82556_() < MIN_RANDOM_DIRECTION_LENGTH_SQUARED) {
                cloudWind = new Vec3(1.0D, 0.0D, 0.0D);
            }
            cloudWind = cloudWind.m_82541_();
        }
        // Target-arc layouts spread the offsets evenly over arcDegrees around the caster-to-target
        // bearing, measured as an x-z angle with x = cos and z = sin, at the clamped horizontal
        // distance. For example, count 3 with arc 60 gives slots -0.5, 0 and 0.5, that is the
        // bearing -30°, the bearing itself and the bearing +30°. A count of 1 puts its single
        // offset on the bearing. A coin flip reverses the slot order, which changes which end
        // fires first in tickSpikes.
        if (emitter.behavior().targetArc() && target != null) {
            Vec3 direction = target.m_20182_().m_82546_(caster.m_20182_());
            double center = Math.atan2(direction.f_82481_, direction.f_82479_);
            double radius = Mth.m_14008_(
                    direction.m_165924_(), emitter.minimumRadius(), emitter.maximumRadius());
            boolean reverse = emitterRandom(emitter).m_188499_();
            List<Vec3> offsets = new ArrayList<>();
            for (int position = 0; position < emitter.count(); position++) {
                int slot = reverse ? emitter.count() - 1 - position : position;
                double normalized = emitter.count() == 1 ? 0.0D
                        : (double) slot / (double) (emitter.count() - 1) - 0.5D;
                double angle = center + normalized * Math.toRadians(emitter.arcDegrees());
                offsets.add(new Vec3(
                        Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius));
            }
            this.spikeOffsets = List.copyOf(offsets);
            // Offsets are synced as a JSON array of [x, y, z] triples.
            JsonArray fixed = new JsonArray();
            for (Vec3 offset : offsets) {
                JsonArray values = new JsonArray();
                values.add(offset.f_82479_);
                values.add(offset.f_82480_);
                values.add(offset.f_82481_);
                fixed.add(values);
            }
            this.f_19804_.m_135381_(FIXED_OFFSETS, fixed.toString());
        }
    }

    /**
     * Unknown or empty mode names, for example from a tag without "Mode", read as
     * CLOUD_PROJECTILES instead of throwing.
     */
    public EmitterSpec.Mode getEmitterMode() {
        try {
            return EmitterSpec.Mode.valueOf(this.f_19804_.m_135370_(MODE));
        } catch (IllegalArgumentException ignored) {
            return EmitterSpec.Mode.CLOUD_PROJECTILES;
        }
    }

    public long getEmitterSeed() {
        return this.f_19804_.m_135370_(SEED);
    }

    public int getEmitterCount() {
        return this.f_19804_.m_135370_(COUNT);
    }

    public int getEmitterIntervalTicks() {
        return this.f_19804_.m_135370_(INTERVAL_TICKS);
    }

    public int getEmitterStageIntervalTicks() {
        return this.f_19804_.m_135370_(STAGE_INTERVAL_TICKS);
    }

    /**
     * Decodes the synced spikes text only when it differs from the last text seen. Empty text or a
     * decode failure yields SpikeSettings.DEFAULT, and that result is cached until the text
     * changes again.
     */
    public EmitterSpec.SpikeSettings getSpikeSettings() {
        String data = this.f_19804_.m_135370_(SPIKES);
        if (!data.equals(this.cachedSpikesJson)) {
            this.cachedSpikesJson = data;
            try {
                this.cachedSpikes = data.isEmpty()
                        ? EmitterSpec.SpikeSettings.DEFAULT
                        : EmitterSpec.SpikeSettings.CODEC.readText(data);
            } catch (IOException | IllegalArgumentException ignored) {
                this.cachedSpikes = EmitterSpec.SpikeSettings.DEFAULT;
            }
        }
        return this.cachedSpikes;
    }

    /**
     * Returns the cached list when one exists. Otherwise explicit FIXED_OFFSETS text takes
     * priority, and only when it is empty are the offsets derived from the layout values.
     */
    public List<Vec3> getSpikeOffsets() {
        if (this.spikeOffsets != null) {
            return this.spikeOffsets;
        }
        String fixed = this.f_19804_.m_135370_(FIXED_OFFSETS);
        // Explicit offsets are checked: at most 256 entries, each exactly three finite numbers
        // within ±128. Any failure, including malformed JSON, caches an empty list, so no spikes
        // appear.
        if (!fixed.isEmpty()) {
            List<Vec3> values = new ArrayList<>();
            try {
                JsonArray fixedArray = JsonParser.parseString(fixed).getAsJsonArray();
                if (fixedArray.size() > 256) {
                    throw new IllegalArgumentException("Too many spike offsets");
                }
                for (var value : fixedArray) {
                    JsonArray array = value.getAsJsonArray();
                    if (array.size() != 3) {
                        throw new IllegalArgumentException("Invalid spike offset");
                    }
                    Vec3 offset = new Vec3(
                            array.get(0).getAsDouble(),
                            array.get(1).getAsDouble(),
                            array.get(2).getAsDouble());
                    if (!Double.isFinite(offset.f_82479_) || !Double.isFinite(offset.f_82480_)
                            || !Double.isFinite(offset.f_82481_)
                            || Math.abs(offset.f_82479_) > 128.0D
                            || Math.abs(offset.f_82480_) > 128.0D
                            || Math.abs(offset.f_82481_) > 128.0D) {
                        throw new IllegalArgumentException("Invalid spike offset");
                    }
                    values.add(offset);
                }
            } catch (RuntimeException ignored) {
                this.spikeOffsets = List.of();
                return this.spikeOffsets;
            }
            this.spikeOffsets = List.copyOf(values);
            return this.spikeOffsets;
        }
        // Derived layout: the count is clamped to 1..256, and each offset steps from -arc/2 to
        // +arc/2 around the base yaw while its radius rises from minimum to maximum. For example,
        // count 3 with arc 60 and radii 2 to 4 gives angles -30, 0 and 30 at radii 2, 3 and 4. A
        // count of 1 uses progress 0.5, so angle 0 at the middle radius.
        int count = Mth.m_14045_(this.f_19804_.m_135370_(COUNT), 1, 256);
        float arc = this.f_19804_.m_135370_(ARC_DEGREES);
        float minimumRadius = this.f_19804_.m_135370_(MIN_RADIUS);
        float maximumRadius = this.f_19804_.m_135370_(MAX_RADIUS);
        float baseYaw = this.f_19804_.m_135370_(BASE_YAW_DEGREES);
        // A java.util.Random seeded from the synced seed gives server and client the same reverse
        // flag, and so the same spike order.
        Random random = new Random(this.f_19804_.m_135370_(SEED));
        boolean reverse = random.nextBoolean();
        List<Vec3> offsets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int order = reverse ? count - 1 - index : index;
            float progress = count <= 1 ? 0.5F : order / (float) (count - 1);
            float angle = Mth.m_14179_(progress, -arc * 0.5F, arc * 0.5F);
            float radius = Mth.m_14179_(progress, minimumRadius, maximumRadius);
            double radians = Math.toRadians(baseYaw + angle);
            offsets.add(new Vec3(-Math.sin(radians) * radius, 0.0D, Math.cos(radians) * radius));
        }
        this.spikeOffsets = List.copyOf(offsets);
        return this.spikeOffsets;
    }

    /**
     * Snaps the x and z of the offset point to the block centre, and takes y as the floor of the
     * emitter's own height, ignoring the offset's y. For example, an emitter at (10.3, 64.7, -2.2)
     * with offset (1.5, 0, 0) gives (11.5, 64, -2.5).
     */
    public Vec3 getGroundPosition(Vec3 offset) {
        Vec3 origin = this.m_20182_().m_82549_(offset);
        return new Vec3(Math.floor(origin.f_82479_) + 0.5D, Math.floor(this.m_20186_()),
                Math.floor(origin.f_82481_) + 0.5D);
    }

    /**
     * On the server, a changed definition generation stops the emitter before the parent tick
     * runs, and clients only run the parent tick. A cancelled scope also stops the emitter;
     * otherwise the server work runs inside the scope, or directly when no scope is attached.
     */
    @Override
    public void m_8119_() {
        if (!this.m_9236_().m_5776_()
                && this.definitionGeneration
                != GameplayDefinitions.getCurrent().generation()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            return;
        }
        if (this.executionScope != null) {
            if (this.executionScope.isCancelled()) {
                this.m_146870_();
                return;
            }
            this.executionScope.run(this::tickServer);
        } else {
            this.tickServer();
        }
    }

    /**
     * Releases the retained scope once when the emitter is removed. The flag is set first, so a
     * second removal or a later attach does nothing.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (!this.executionScopeReleased && this.executionScope != null) {
            this.executionScopeReleased = true;
            this.executionScope.release();
        }
    }

    /**
     * Registers a per-tick scheduler callback at most once per loaded emitter, and only on a
     * server level with a snapshot. The callback pre-increments scheduledStep, so steps run from
     * 0, or from the step after a saved one, up to durationTicks inclusive, and then the emitter
     * is stopped. It also stops early when the caster is gone or dead, the scope is cancelled or
     * the definition generation changed.
     */
    public void startScheduledTimeline() {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.spellSnapshot == null
                || this.scheduledTimelineStarted) {
            return;
        }
        this.scheduledTimelineStarted = true;
        int totalTicks = this.spellSnapshot.emitter().durationTicks();
        SpellScheduler.repeatWhile(level, 0L, 1, () -> {
            if (this.m_213877_()) {
                return false;
            }
            int step = ++this.scheduledStep;
            LivingEntity current = this.resolveLiving(this.casterUuid);
            if (current == null || !current.m_6084_()
                    || step > totalTicks
                    || this.executionScope != null
                    && this.executionScope.isCancelled()
                    || this.definitionGeneration
                    != GameplayDefinitions.getCurrent().generation()) {
                this.m_146870_();
                return false;
            }
            // The dispatcher's current spell id is switched to this emitter's id for the step. In
            // finally it is restored, or cleared when nothing was set before, so an exception
            // cannot leave it behind.
            ResourceLocation previousSpell = SpellDispatcher.CURRENT_SPELL_ID.get();
            SpellDispatcher.CURRENT_SPELL_ID.set(
                    ResourceLocation.m_135820_(this.f_19804_.m_135370_(SPELL_ID)));
            try {
                EmitterSpec emitter = this.spellSnapshot.emitter();
                // The start event fires only on step 0, so a timeline resumed from a saved step
                // does not repeat it.
                if (step == 0) {
                    this.fireEvent(current, this.spellSnapshot, emitter, "start", null,
                            this.m_20182_(), SpellActions.ActionPhase.START_EVENT);
                }
                // Cloud and spiral use their shared variants here, which draw from emitterRandom
                // and advance with scheduledStep; spikes reuse tickSpikes, which reads
                // scheduledStep itself when the behaviour is scheduled.
                switch (emitter.mode()) {
                    case CLOUD_PROJECTILES -> this.tickSharedCloud(current, this.spellSnapshot, emitter);
                    case GROUND_SPIKES -> this.tickSpikes(current, this.spellSnapshot, emitter);
                    case SPIRAL_FORCE -> this.tickSharedSpiral(current, this.spellSnapshot, emitter);
                }
            } finally {
                if (previousSpell == null) {
                    SpellDispatcher.CURRENT_SPELL_ID.remove();
                } else {
                    SpellDispatcher.CURRENT_SPELL_ID.set(previousSpell);
                }
            }
            if (step == totalTicks) {
                this.m_146870_();
            }
            return !this.m_213877_();
        });
    }

    /**
     * Any synced change drops the cached spike offsets, so the next read rebuilds them from the
     * new values.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        this.spikeOffsets = null;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Scheduled spells only start the timeline and return, every tick, so all their work runs in
     * the scheduler callback and none of it runs here.
     */
    private void tickServer() {
        if (this.spellSnapshot != null
                && this.spellSnapshot.emitter().behavior().scheduled()) {
            if (!this.scheduledTimelineStarted) {
                this.startScheduledTimeline();
            }
            return;
        }
        LivingEntity caster = this.resolveLiving(this.casterUuid);
        // Prefers the snapshot and otherwise looks the spell up by the synced id. A missing spell,
        // or a caster that is absent, dead or removed, stops the emitter.
        SpellSpec spell = this.spellSnapshot;
        if (spell == null) {
            SpellManager.SpellDefinition definition = this.resolveDefinition();
            spell = definition != null ? definition.spellSpec() : null;
        }
        if (spell == null || caster == null || !caster.m_6084_()
                || caster.m_213877_()) {
            this.m_146870_();
            return;
        }
        EmitterSpec emitter = spell.emitter() != null ? spell.emitter() : EmitterSpec.DEFAULT;
        // An age past durationTicks stops the emitter, so the work below runs for ages up to
        // durationTicks.
        if (this.f_19797_ > emitter.durationTicks()) {
            this.m_146870_();
            return;
        }
        ResourceLocation previousSpell = SpellDispatcher.CURRENT_SPELL_ID.get();
        ResourceLocation spellId = ResourceLocation.m_135820_(this.f_19804_.m_135370_(SPELL_ID));
        if (spellId != null) {
            SpellDispatcher.CURRENT_SPELL_ID.set(spellId);
        }
        try {
            // The start event fires only while the age is exactly 1.
            if (this.f_19797_ == 1) {
                this.fireEvent(caster, spell, emitter, "start", null,
                        this.m_20182_(), SpellActions.ActionPhase.START_EVENT);
            }
            // The pulse event fires whenever the age is a multiple of the pulse interval; an
            // interval of 5 fires at ages 5, 10 and 15. A zero interval would throw
            // ArithmeticException here.
            PresentationSpec pulse = emitter.events().get("pulse");
            if (pulse != null && this.f_19797_ % pulse.intervalTicks() == 0) {
                this.fireEvent(caster, spell, emitter, "pulse", null,
                        this.m_20182_(), SpellActions.ActionPhase.PULSE_EVENT);
            }
            switch (emitter.mode()) {
                case CLOUD_PROJECTILES -> this.tickCloud(caster, spell, emitter);
                case GROUND_SPIKES -> this.tickSpikes(caster, spell, emitter);
                case SPIRAL_FORCE -> this.tickSpiral(caster, spell, emitter);
            }
        } finally {
            if (previousSpell == null) {
                SpellDispatcher.CURRENT_SPELL_ID.remove();
            } else {
                SpellDispatcher.CURRENT_SPELL_ID.set(previousSpell);
            }
        }
    }

    /**
     * Scheduled cloud: follows the living target each step and stops when the target is missing or
     * dead. Every particleIntervalTicks steps it emits particlesPerPulse points sampled from the
     * cloud. Every intervalTicks steps it fires one child projectile from a fresh cloud point
     * toward a jittered spot near the target; a missing child spell, or one without a spec, skips
     * the firing.
     */
    private void tickSharedCloud(
            LivingEntity caster, SpellSpec spell, EmitterSpec emitter) {
        LivingEntity target = this.resolveLiving(this.targetUuid);
        if (target == null || !target.m_6084_()) {
            this.m_146870_();
            return;
        }
        this.m_146884_(target.m_20182_().m_82520_(
                0.0D, target.m_20206_() + decimal(emitter.verticalOffset()), 0.0D));
        if (this.scheduledStep % emitter.particleIntervalTicks() == 0) {
            var particle = SpellActions.getSpellParticle(
                    spell.particle(), spell.colorRgb(), SpellActions.getParticleScale(spell));
            for (int index = 0; particle != null && index < emitter.particlesPerPulse(); index++) {
                Vec3 position = this.sampleSharedCloud(emitter);
                SpellActions.emitParticles((ServerLevel) this.m_9236_(), caster, particle,
                        position.f_82479_, position.f_82480_, position.f_82481_, 1,
                        0.0D, 0.0D, 0.0D, 0.0D, emitter.behavior().particleDelivery());
            }
        }
        if (this.scheduledStep % emitter.intervalTicks() != 0
                || emitter.childSpell() == null) {
            return;
        }
        SpellManager.SpellDefinition childDefinition = SpellManager.getById(emitter.childSpell());
        if (childDefinition == null || childDefinition.spellSpec() == null) {
            return;
        }
        Vec3 origin = this.sampleSharedCloud(emitter);
        // The aim point sits targetHeightFraction of the target's height up and is pushed along
        // its horizontal velocity by targetLeadTicks. The impact distance is u^exponent ×
        // impactRadius, so exponents above 1 pull hits inward: u = 0.5 with exponent 2 gives a
        // quarter of the radius.
        Vec3 impactCenter = target.m_20182_()
                .m_82520_(0.0D, target.m_20206_() * emitter.behavior().targetHeightFraction(), 0.0D)
                .m_82520_(target.m_20184_().f_82479_ * decimal(emitter.targetLeadTicks()), 0.0D,
                        target.m_20184_().f_82481_ * decimal(emitter.targetLeadTicks()));
        RandomSource random = this.emitterRandom(emitter);
        double impactDistance = Math.pow(random.m_188500_(), decimal(emitter.impactBiasExponent()))
                * decimal(emitter.impactRadius());
        double angle = random.m_188500_() * Math.PI * 2.0D;
        Vec3 impact = impactCenter.m_82520_(
                Math.cos(angle) * impactDistance,
                (random.m_188500_() - 0.5D) * decimal(emitter.impactHeightJitter()),
                Math.sin(angle) * impactDistance);
        // The direction is normalised, and a near-zero gap aims straight down. Positive inaccuracy
        // adds Gaussian noise on each axis, with the vertical axis scaled by
        // verticalAimSpreadMultiplier, and then normalises again.
        Vec3 velocity = impact.m_82546_(origin);
        if (velocity.m_82556_() < MIN_RANDOM_DIRECTION_LENGTH_SQUARED) {
            velocity = new Vec3(0.0D, -1.0D, 0.0D);
        }
        velocity = velocity.m_82541_();
        double inaccuracy =
                decimal(childDefinition.spellSpec().projectile().inaccuracy());
        if (inaccuracy > 0.0D) {
            velocity = velocity.m_82520_(
                            random.m_188583_() * inaccuracy,
                            random.m_188583_()
                                    * (inaccuracy
                                    * emitter.behavior().verticalAimSpreadMultiplier()),
                            random.m_188583_() * inaccuracy)
                    .m_82541_();
        }
        ProjectileSpell.spawnProjectile(
                (ServerLevel) this.m_9236_(), caster, target, childDefinition,
                origin, velocity, 0, 1);
    }

    /**
     * Shared randomness draws from the level's f_46441_ source, and otherwise from this emitter's
     * f_19796_ source; every scheduled-cloud sample and impact draw goes through here.
     */
    private RandomSource emitterRandom(EmitterSpec emitter) {
        return emitter.behavior().sharedRandom() ? this.m_9236_().f_46441_ : this.f_19796_;
    }

    /**
     * Samples a point in a dome over the emitter. Taking the square root of a uniform draw spreads
     * points evenly over the disc area. The height limit shrinks toward the rim as sqrt(1 - r²/R²)
     * × height, and y is uniform below it; for example, radius 4 at local radius 2 allows up to
     * about 0.866 × height. x and z then lean along cloudWind by windShear × y/height.
     */
    private Vec3 sampleSharedCloud(EmitterSpec emitter) {
        RandomSource random = this.emitterRandom(emitter);
        double radius = decimal(emitter.radius());
        double height = decimal(emitter.height());
        double localRadius = Math.sqrt(random.m_188500_()) * radius;
        double angle = random.m_188500_() * Math.PI * 2.0D;
        double edgeY = Math.sqrt(Math.max(
                0.0D, 1.0D - (radius <= MINIMUM_CLOUD_SIZE
                        ? 0.0D : localRadius * localRadius / (radius * radius)))) * height;
        double y = random.m_188500_() * edgeY;
        double shear = decimal(emitter.windShear());
        return this.m_20182_().m_82520_(
                Math.cos(angle) * localRadius + cloudWind.f_82479_
                        * shear * (height <= MINIMUM_CLOUD_SIZE ? 0.0D : y / height),
                y,
                Math.sin(angle) * localRadius + cloudWind.f_82481_
                        * shear * (height <= MINIMUM_CLOUD_SIZE ? 0.0D : y / height));
    }

    /**
     * Scheduled spiral: progress is scheduledStep / durationTicks, so the point turns once from
     * the origin and reaches full radius and height on the last step. The particle count grows
     * from 1 toward particlesPerPulse, and flooring and rounding differ at halves: progress 0.5
     * with 8 gives 4.5, floored to 4 and rounded to 5.
     */
    private void tickSharedSpiral(
            LivingEntity caster, SpellSpec spell, EmitterSpec emitter) {
        double progress = (double) this.scheduledStep / emitter.durationTicks();
        double angle = progress * Math.PI * 2.0D;
        double radius = decimal(emitter.radius()) * progress;
        Vec3 origin = this.fixedOrigin == null ? caster.m_20182_() : this.fixedOrigin;
        Vec3 position = origin.m_82520_(
                Math.sin(angle) * radius, decimal(emitter.height()) * progress,
                Math.cos(angle) * radius);
        this.m_146884_(position);
        int count = emitter.behavior().floorParticleCount()
                ? (int) Mth.m_14139_(progress, 1.0D, emitter.particlesPerPulse())
                : Math.round((float) Mth.m_14139_(
                        progress, 1.0D, emitter.particlesPerPulse()));
        double spread = Mth.m_14139_(progress, 0.25D, 1.0D)
                * emitter.behavior().particleSpreadMultiplier();
        var particle = SpellActions.getSpellParticle(
                spell.particle(), spell.colorRgb(), SpellActions.getParticleScale(spell));
        for (int index = 0; particle != null && index < count; index++) {
            double x = position.f_82479_ + (this.emitterRandom(emitter).m_188500_() - 0.5D) * spread * 2.0D;
            double y = position.f_82480_ + (this.emitterRandom(emitter).m_188500_() - 0.5D) * spread * 2.0D;
            double z = position.f_82481_ + (this.emitterRandom(emitter).m_188500_() - 0.5D) * spread * 2.0D;
            SpellActions.emitParticles((ServerLevel) this.m_9236_(), caster, particle,
                    x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D,
                    emitter.behavior().particleDelivery());
        }
        // The search box is the caster's bounds grown by the radius when casterBounds is set;
        // otherwise it is a box around the origin reaching the radius horizontally and the height
        // vertically.
        AABB area = emitter.behavior().casterBounds()
                ? caster.m_20191_().m_82400_(decimal(emitter.radius()))
                : new AABB(origin, origin).m_82377_(decimal(emitter.radius()),
                decimal(emitter.height()), decimal(emitter.radius()));
        // The force grows with progress but never drops below minimumForce. Each candidate's
        // velocity gains (spiral point − candidate) × force, pulling it inward. Once the work
        // budget refuses, the loop stops and the remaining candidates are untouched this step.
        double force = Math.max(
                decimal(emitter.minimumForce()), decimal(emitter.maximumForce()) * progress);
        for (LivingEntity candidate : this.m_9236_().m_45976_(LivingEntity.class, area)) {
            if (candidate == caster
                    || !emitter.canAffectAllies() && Parties.isAlly(caster, candidate)) {
                continue;
            }
            if (!SpellWorkBudget.take((ServerLevel) this.m_9236_(), caster.m_20148_(),
                    SpellWorkBudget.Work.ACTION, 1)) {
                break;
            }
            candidate.m_20256_(candidate.m_20184_().m_82549_(
                    position.m_82546_(candidate.m_20182_()).m_82490_(force)));
            candidate.f_19864_ = true;
            SpellActions.applyHitActionGroups(caster, new EntityHitResult(candidate),
                    candidate.m_20182_(), spell.range(), spell.actionGroups());
        }
    }

    // Widens a float through its decimal text, so e.g. 0.1F becomes 0.1 rather than 0.10000000149.
    private static double decimal(float value) {
        return Double.parseDouble(Float.toString(value));
    }

    /**
     * Unscheduled cloud: sits at the fixed origin or above the target each tick, and stops if the
     * target is gone. Draws come from a java.util.Random seeded with seed + age × 31, so each
     * tick's draws are reproducible. Particles and projectile use identical seeds, so on ticks
     * when both run the projectile starts at the first particle's point.
     */
    private void tickCloud(LivingEntity caster, SpellSpec spell, EmitterSpec emitter) {
        LivingEntity target = this.resolveLiving(this.targetUuid);
        if (target == null || !target.m_6084_()) {
            this.m_146870_();
            return;
        }

        this.m_146884_(this.fixedOrigin != null
                ? this.fixedOrigin.m_82520_(
                0.0D, emitter.verticalOffset(), 0.0D)
                : target.m_20182_().m_82520_(
                0.0D,
                target.m_20206_() + emitter.verticalOffset(),
                0.0D));

        if (this.f_19797_ % emitter.particleIntervalTicks() == 0) {
            var particle = SpellActions.getSpellParticle(
                    spell.particle(),
                    spell.colorRgb(),
                    SpellActions.getParticleScale(spell));
            if (particle != null) {
                Random random = new Random(
                        this.getEmitterSeed() + this.f_19797_ * 31L);
                int count = emitter.particlesPerPulse();
                for (int index = 0; index < count; index++) {
                    Vec3 position = this.getRandomPointInCloud(emitter, random);
                    SpellActions.emitParticles(
                            (ServerLevel) this.m_9236_(), particle,
                            position.f_82479_, position.f_82480_,
                            position.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }

        if (this.f_19797_ % emitter.intervalTicks() != 0
                || emitter.childSpell() == null) {
            return;
        }

        SpellManager.SpellDefinition childDefinition = SpellManager.getById(emitter.childSpell());
        if (childDefinition == null || childDefinition.spellSpec() == null) {
            return;
        }

        Random random = new Random(
                this.getEmitterSeed() + this.f_19797_ * 31L);
        Vec3 origin = this.getRandomPointInCloud(emitter, random);
        // The aim centre is 0.45 of the target's height up, led by its horizontal velocity ×
        // targetLeadTicks. The distance is u^impactBiasExponent × impactRadius, and the vertical
        // jitter spans ±half of impactHeightJitter. The velocity passed on is destination −
        // origin, not normalised.
        Vec3 centre = target.m_20182_().m_82520_(
                0.0D, target.m_20206_() * 0.45D, 0.0D).m_82549_(
                target.m_20184_().m_82542_(
                        emitter.targetLeadTicks(), 0.0D,
                        emitter.targetLeadTicks()));
        double biasedDistance = Math.pow(
                random.nextDouble(), emitter.impactBiasExponent())
                * emitter.impactRadius();
        double angle = random.nextDouble() * Math.PI * 2.0D;
        Vec3 destination = centre.m_82520_(
                Math.cos(angle) * biasedDistance,
                (random.nextDouble() - 0.5D) * emitter.impactHeightJitter(),
                Math.sin(angle) * biasedDistance);

        ProjectileSpell.spawnProjectile(
                (ServerLevel) this.m_9236_(), caster, target,
                childDefinition, origin, destination.m_82546_(origin),
                0, 1);
    }

    /**
     * Each offset is a spike whose timeline starts index × intervalTicks later. The local tick is
     * the step when scheduled, or age − 1 otherwise, minus that delay. Stages fire at multiples of
     * stageIntervalTicks up to (stages − 1) × stageIntervalTicks, each raised by stage ×
     * stageHeight, and stage 0 also fires "placed". For example, with interval 2, stage interval 3
     * and 3 stages, spike 1 stages at ticks 2, 5 and 8 and impacts at 8.
     */
    private void tickSpikes(LivingEntity caster, SpellSpec spell, EmitterSpec emitter) {
        List<Vec3> offsets = this.getSpikeOffsets();
        for (int index = 0; index < offsets.size(); index++) {
            int localTick = (emitter.behavior().scheduled()
                    ? this.scheduledStep : this.f_19797_ - 1)
                    - index * emitter.intervalTicks();
            int maximumStageTick = emitter.stageIntervalTicks()
                    * (emitter.spikes().stages() - 1);
            if (localTick >= 0 && localTick <= maximumStageTick
                    && localTick % emitter.stageIntervalTicks() == 0) {
                int stage = localTick / emitter.stageIntervalTicks();
                Vec3 position = this.getGroundPosition(offsets.get(index))
                        .m_82520_(
                                0.0D, stage
                                * emitter.spikes().stageHeight(), 0.0D);
                this.fireEvent(caster, spell, emitter, "stage", null, position,
                        SpellActions.ActionPhase.STAGE_EVENT);
                if (stage == 0) {
                    this.fireEvent(caster, spell, emitter, "placed", null,
                            position, SpellActions.ActionPhase.PLACED_EVENT);
                }
            }
            // Freezing happens once per spike, when its local tick is 0, independent of the stage
            // check.
            if (localTick == 0 && emitter.freezeTerrain()) {
                this.freezeTerrainAt(caster, offsets.get(index));
            }
            // The impact runs on the last stage tick; with one stage that is the same tick as
            // stage 0. The hit box is hitWidth × hitDepth around the cell's x and z and hitHeight
            // tall from the cell's y. When hitHeight is 0 or less, it is instead a cube of
            // hitRadius around the ground point.
            if (localTick == maximumStageTick) {
                Vec3 ground = this.getGroundPosition(offsets.get(index))
                        .m_82520_(0.0D, 0.1D, 0.0D);
                EmitterBehavior behavior = emitter.behavior();
                BlockPos cell = BlockPos.m_274446_(ground);
                AABB area = behavior.hitHeight() > 0.0D
                        ? new AABB(cell.m_123341_() - behavior.hitWidth() / 2.0D,
                        cell.m_123342_(), cell.m_123343_() - behavior.hitDepth() / 2.0D,
                        cell.m_123341_() + behavior.hitWidth() / 2.0D,
                        cell.m_123342_() + behavior.hitHeight(),
                        cell.m_123343_() + behavior.hitDepth() / 2.0D)
                        : new AABB(ground, ground).m_82400_(
                        emitter.spikes().hitRadius());
                this.fireEvent(caster, spell, emitter, "impact", null,
                        ground, SpellActions.ActionPhase.IMPACT_EVENT);
                // Non-hit actions run once at the ground point. Hit actions then run for each
                // living entity that passes the delivery filter and the ally rule.
                SpellActions.applyNonHitActionGroups(caster, ground,
                        spell.range(), spell.actionGroups());
                for (LivingEntity victim : SpellActions.findLivingEntities(
                        (ServerLevel) this.m_9236_(), area,
                        target -> SpellActions.acceptsHitDeliveryTarget(
                                caster, target, spell.actionGroups(), false)
                                && (emitter.canAffectAllies()
                                || !Parties.isAlly(caster, target)))) {
                    SpellActions.applyHitActionGroups(
                            caster, new EntityHitResult(victim), ground,
                            spell.range(), spell.actionGroups());
                }
            }
        }
    }

    /**
     * Unscheduled spiral: progress is age / durationTicks, with the divisor at least 1. The point
     * turns once while rising by height above verticalOffset and widening to radius. Particles
     * appear every particleIntervalTicks; their count is the rounded lerp but at least 1, and
     * their spread grows from 0.25 to 1.
     */
    private void tickSpiral(LivingEntity caster, SpellSpec spell, EmitterSpec emitter) {
        float progress = (float) this.f_19797_
                / Math.max(1, emitter.durationTicks());
        double angle = progress * Math.PI * 2.0D;
        double radius = emitter.radius() * progress;
        Vec3 origin = this.fixedOrigin != null ? this.fixedOrigin : caster.m_20182_();
        Vec3 position = origin.m_82520_(
                Math.sin(angle) * radius, emitter.verticalOffset()
                        + emitter.height() * progress,
                Math.cos(angle) * radius);
        this.m_146884_(position);
        if (emitter.particlesPerPulse() > 0
                && this.f_19797_ % emitter.particleIntervalTicks() == 0) {
            int count = Math.max(1, Math.round(
                    Mth.m_14179_(progress, 1.0F, emitter.particlesPerPulse())));
            float particleSpread = Mth.m_14179_(progress, 0.25F, 1.0F);
            this.sendSpiralParticles(spell, count, particleSpread);
        }
        AABB area = new AABB(origin, origin).m_82377_(emitter.radius(),
                emitter.height(), emitter.radius());
        // Victims are living non-caster entities inside the box around the origin; allies are
        // included only when canAffectAllies is set.
        List<LivingEntity> victims = SpellActions.findLivingEntities(
                (ServerLevel) this.m_9236_(), area,
                target -> target.m_6084_() && target != caster
                        && (emitter.canAffectAllies()
                        || !Parties.isAlly(caster, target)));
        // Every intervalTicks, non-hit actions run once at the spiral point and hit actions run
        // for each victim. Pulls apply every tick, each only when the victim is farther than 0.001
        // away and the budget grants a unit. A refused budget skips the pull but not the hit
        // actions.
        boolean applyEffect = this.f_19797_ % emitter.intervalTicks() == 0;
        if (applyEffect) {
            SpellActions.applyNonHitActionGroups(caster, position,
                    spell.range(), spell.actionGroups());
        }
        for (LivingEntity victim : victims) {
            Vec3 force = position.m_82546_(victim.m_20182_());
            if (force.m_82556_() > MINIMUM_DIRECTION_LENGTH_SQUARED
                    && SpellWorkBudget.take((ServerLevel) this.m_9236_(),
                    caster.m_20148_(), SpellWorkBudget.Work.ACTION, 1)) {
                float strength = Math.max(emitter.minimumForce(),
                        emitter.maximumForce() * progress);
                victim.m_20256_(victim.m_20184_().m_82549_(
                        force.m_82490_(strength)));
                victim.f_19864_ = true;
            }
            if (applyEffect) {
                SpellActions.applyHitActionGroups(caster,
                        new EntityHitResult(victim), victim.m_20182_(),
                        spell.range(), spell.actionGroups());
            }
        }
    }

    /**
     * Looks up the named event; an absent key does nothing, so every event is optional per
     * emitter.
     */
    private void fireEvent(LivingEntity caster, SpellSpec spell,
                           EmitterSpec emitter, String key,
                           @Nullable EntityHitResult hit, Vec3 position,
                           SpellActions.ActionPhase phase) {
        PresentationSpec event = emitter.events().get(key);
        if (event == null) {
            return;
        }
        SpellActions.applyPresentation(caster, hit, position, spell.range(),
                SpellActions.getParticleScale(spell), spell.colorRgb(), event,
                phase);
    }

    /**
     * Scatters points uniformly in a cube of half-width burstSpread around the current position,
     * drawing from this emitter's own f_19796_ source rather than emitterRandom.
     */
    private void sendSpiralParticles(SpellSpec spell, int particleCount,
                                     float burstSpread) {
        var particle = SpellActions.getSpellParticle(
                spell.particle(), spell.colorRgb(),
                SpellActions.getParticleScale(spell));
        if (particle == null || particleCount <= 0) {
            return;
        }

        for (int index = 0; index < particleCount; index++) {
            Vec3 position = this.m_20182_().m_82520_(
                    (this.f_19796_.m_188500_() * 2.0D - 1.0D) * burstSpread,
                    (this.f_19796_.m_188500_() * 2.0D - 1.0D) * burstSpread,
                    (this.f_19796_.m_188500_() * 2.0D - 1.0D) * burstSpread);
            SpellActions.emitParticles(
                    (ServerLevel) this.m_9236_(),
                    particle, position.f_82479_, position.f_82480_,
                    position.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Same dome shape as sampleSharedCloud, but drawn from the given Random so results repeat. The
     * wind direction comes from seed × WIND_ANGLE_PER_SEED instead of cloudWind. Sizes at or below
     * MINIMUM_CLOUD_SIZE drop the dome and wind terms.
     */
    private Vec3 getRandomPointInCloud(EmitterSpec emitter, Random random) {
        double radialDistance = Math.sqrt(random.nextDouble())
                * emitter.radius();
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double horizontalX = Math.cos(angle) * radialDistance;
        double horizontalZ = Math.sin(angle) * radialDistance;
        double radiusSquared = emitter.radius() * emitter.radius();
        double horizontalRatio = radiusSquared <= MINIMUM_CLOUD_SIZE
                ? 0.0D
                : (radialDistance * radialDistance) / radiusSquared;
        double maximumVerticalOffset = Math.sqrt(Math.max(
                0.0D, 1.0D - horizontalRatio)) * emitter.height();
        double verticalOffset = random.nextDouble()
                * maximumVerticalOffset;
        double windAngle = this.getEmitterSeed() * WIND_ANGLE_PER_SEED;
        double verticalRatio = emitter.height() <= MINIMUM_CLOUD_SIZE
                ? 0.0D : verticalOffset / emitter.height();
        double windOffsetX =
                Math.cos(windAngle) * emitter.windShear() * verticalRatio;
        double windOffsetZ =
                Math.sin(windAngle) * emitter.windShear() * verticalRatio;
        return this.m_20182_().m_82520_(
                horizontalX + windOffsetX, verticalOffset, horizontalZ + windOffsetZ);
    }

    /**
     * Acts on the block at the spike's ground position, and only on a server level. The level's
     * two position checks must pass and the caster's work budget must grant one BLOCK unit;
     * otherwise nothing changes.
     */
    private void freezeTerrainAt(LivingEntity caster, Vec3 offset) {
        BlockPos target = BlockPos.m_274446_(
                this.getGroundPosition(offset));
        if (!(this.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(target)
                || !level.m_6857_().m_61937_(target)
                || !SpellWorkBudget.take(level, caster.m_20148_(),
                SpellWorkBudget.Work.BLOCK, 1)) {
            return;
        }
        // With freezeBelow set, the block under the target is examined. If it holds f_76193_ fluid
        // and lacks the f_61362_ property, both that block and the target become the f_50126_
        // default state. If its f_61362_ property is true, only that property is switched off. The
        // target's own block is not examined in this branch.
        if (this.spellSnapshot != null
                && this.spellSnapshot.emitter().behavior().freezeBelow()) {
            BlockState floor = this.m_9236_().m_8055_(target
                    .m_7495_());
            if (floor.m_60819_()
                    .m_76152_() == Fluids.f_76193_
                    && !floor.m_61138_(BlockStateProperties.f_61362_)) {
                this.m_9236_().m_46597_(target.m_7495_(),
                        Blocks.f_50126_
                                .m_49966_());
                this.m_9236_().m_46597_(target,
                        Blocks.f_50126_
                                .m_49966_());
            } else if (floor.m_61138_(
                    BlockStateProperties.f_61362_)
                    && floor.m_61143_(
                    BlockStateProperties.f_61362_)) {
                this.m_9236_().m_7731_(target.m_7495_(),
                        floor.m_61124_(BlockStateProperties.f_61362_,
                                false),
                        3);
            }
            return;
        }
        // Without freezeBelow, the target itself is examined: an f_49990_ block becomes f_50126_,
        // and a true f_61362_ property is switched off.
        BlockState current = this.m_9236_().m_8055_(target);
        if (current.m_60713_(Blocks.f_49990_)) {
            this.m_9236_().m_46597_(target,
                    Blocks.f_50126_.m_49966_());
        } else if (current.m_61138_(BlockStateProperties.f_61362_)
                && current.m_61143_(BlockStateProperties.f_61362_)) {
            this.m_9236_().m_46597_(target,
                    current.m_61124_(BlockStateProperties.f_61362_,
                            false));
        }
    }

    /**
     * Resolves the definition through the synced id. Returns null when the id text yields no
     * location or no definition is registered under it.
     */
    @Nullable
    private SpellManager.SpellDefinition resolveDefinition() {
        ResourceLocation spellId = ResourceLocation.m_135820_(
                this.f_19804_.m_135370_(SPELL_ID));
        return spellId != null ? SpellManager.getById(spellId) : null;
    }

    /**
     * Looks the UUID up in the server level. Returns null on the client, for a null UUID, or when
     * the entity is not found or is not a LivingEntity.
     */
    @Nullable
    private LivingEntity resolveLiving(@Nullable UUID uuid) {
        if (uuid == null || !(this.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * A non-finite value falls back to the minimum, and anything else is clamped. For example, NaN
     * gives the minimum, and 500 with bounds 0..128 gives 128.
     */
    private static float readFinite(
            CompoundTag tag, String key, float minimum, float maximum) {
        float value = tag.m_128457_(key);
        return Float.isFinite(value)
                ? Mth.m_14036_(value, minimum, maximum) : minimum;
    }

    /**
     * Restores state from the tag with clamps: age 0..12,000, step -1..12,000, count 1..256, arc
     * 0..360, radii 0..128 with maximum at least minimum, and intervals 1..12,000.
     * scheduledTimelineStarted is reset, so tickServer registers a new timeline that continues
     * from the saved step.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_19797_ = Mth.m_14045_(tag.m_128451_("EmitterAge"), 0, 12_000);
        this.scheduledStep = Mth.m_14045_(tag.m_128451_("ScheduledStep"), -1, 12_000);
        this.scheduledTimelineStarted = false;
        double x = tag.m_128459_("CloudWindX");
        double z = tag.m_128459_("CloudWindZ");
        // Each wind component is clamped to ±1 but the vector is not renormalised, and a
        // non-finite component gives +X.
        this.cloudWind = Double.isFinite(x) && Double.isFinite(z)
                ? new Vec3(Mth.m_14008_(x, -1.0D, 1.0D), 0.0D, Mth.m_14008_(z, -1.0D, 1.0D))
                : new Vec3(1.0D, 0.0D, 0.0D);
        String fixedOffsets = tag.m_128461_("FixedOffsets");
        // Offset text longer than Short.MAX_VALUE is dropped, the same limit that
        // applySpikePresentation enforces on spike text.
        this.f_19804_.m_135381_(FIXED_OFFSETS,
                fixedOffsets.length() <= Short.MAX_VALUE
                        ? fixedOffsets : "");
        this.f_19804_.m_135381_(SPELL_ID, tag.m_128461_("SpellId"));
        this.f_19804_.m_135381_(MODE, tag.m_128461_("Mode"));
        this.f_19804_.m_135381_(SEED, tag.m_128454_("Seed"));
        this.f_19804_.m_135381_(BASE_YAW_DEGREES, Mth.m_14177_(
                readFinite(tag, "BaseYaw", -Float.MAX_VALUE, Float.MAX_VALUE)));
        this.f_19804_.m_135381_(COUNT, Mth.m_14045_(tag.m_128451_("Count"), 1, 256));
        this.f_19804_.m_135381_(ARC_DEGREES, readFinite(tag, "Arc", 0.0F, 360.0F));
        this.f_19804_.m_135381_(
                MIN_RADIUS, readFinite(tag, "MinimumRadius", 0.0F, 128.0F));
        // MIN_RADIUS is already written at this point, so it serves as the lower bound and keeps
        // maximum at least minimum: saved values 5 and 3 load as 5 and 5.
        this.f_19804_.m_135381_(MAX_RADIUS,
                readFinite(tag, "MaximumRadius",
                        this.f_19804_.m_135370_(MIN_RADIUS), 128.0F));
        this.f_19804_.m_135381_(INTERVAL_TICKS,
                Mth.m_14045_(tag.m_128451_("Interval"), 1, 12_000));
        this.f_19804_.m_135381_(STAGE_INTERVAL_TICKS,
                Mth.m_14045_(tag.m_128451_("StageInterval"), 1, 12_000));
        this.casterUuid = tag.m_128403_("Caster") ? tag.m_128342_("Caster") : null;
        this.targetUuid = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        // The snapshot is decoded from text; a non-EMITTER type or a decode failure stops the
        // emitter and skips restoring the origin. The spikes sub-document is written back to text
        // and re-applied, because the SPIKES text itself is not saved.
        try {
            var decodedSpell = SpellSpec.CODEC.readTextValue(tag.m_128461_("SpellSnapshot"));
            this.spellSnapshot = decodedSpell.value();
            if (this.spellSnapshot.type() != SpellType.EMITTER) {
                this.m_146870_();
                return;
            }
            var spell = decodedSpell.json().getAsJsonObject().getAsJsonObject("spell");
            var emitterJson = spell.getAsJsonObject("emitter");
            var spikes = emitterJson == null ? null : emitterJson.get("spikes");
            this.applySpikePresentation(
                    spikes == null ? "" : StrictJson.writeDocument(spikes),
                    this.spellSnapshot.emitter().spikes());
        } catch (IOException | IllegalArgumentException exception) {
            this.m_146870_();
            return;
        }
        double originX = tag.m_128459_("OriginX");
        double originY = tag.m_128459_("OriginY");
        double originZ = tag.m_128459_("OriginZ");
        // The fixed origin is restored only when its flag is set and all three coordinates are
        // finite; otherwise positions follow the caster or target.
        this.fixedOrigin = tag.m_128471_("FixedOrigin")
                && Double.isFinite(originX) && Double.isFinite(originY)
                && Double.isFinite(originZ)
                ? new Vec3(originX, originY, originZ) : null;
    }

    /**
     * Writes everything the load override reads, except the spikes text, which loading rebuilds
     * from the snapshot. A snapshot that fails to encode throws IllegalStateException.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.fixedOrigin != null) {
            tag.m_128379_("FixedOrigin", true);
            tag.m_128347_("OriginX", this.fixedOrigin.f_82479_);
            tag.m_128347_("OriginY", this.fixedOrigin.f_82480_);
            tag.m_128347_("OriginZ", this.fixedOrigin.f_82481_);
        }
        if (this.spellSnapshot != null) {
            try {
                tag.m_128359_("SpellSnapshot",
                        SpellSpec.CODEC.writeText(this.spellSnapshot));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot save emitter definition", exception);
            }
        }
        tag.m_128405_("EmitterAge", this.f_19797_);
        tag.m_128405_("ScheduledStep", this.scheduledStep);
        tag.m_128347_("CloudWindX", this.cloudWind.f_82479_);
        tag.m_128347_("CloudWindZ", this.cloudWind.f_82481_);
        tag.m_128359_("FixedOffsets", this.f_19804_.m_135370_(FIXED_OFFSETS));
        tag.m_128359_("SpellId", this.f_19804_.m_135370_(SPELL_ID));
        tag.m_128359_("Mode", this.f_19804_.m_135370_(MODE));
        tag.m_128356_("Seed", this.f_19804_.m_135370_(SEED));
        tag.m_128350_("BaseYaw", this.f_19804_.m_135370_(BASE_YAW_DEGREES));
        tag.m_128405_("Count", this.f_19804_.m_135370_(COUNT));
        tag.m_128350_("Arc", this.f_19804_.m_135370_(ARC_DEGREES));
        tag.m_128350_("MinimumRadius", this.f_19804_.m_135370_(MIN_RADIUS));
        tag.m_128350_("MaximumRadius", this.f_19804_.m_135370_(MAX_RADIUS));
        tag.m_128405_("Interval", this.f_19804_.m_135370_(INTERVAL_TICKS));
        tag.m_128405_("StageInterval", this.f_19804_.m_135370_(STAGE_INTERVAL_TICKS));
        if (this.casterUuid != null) {
            tag.m_128362_("Caster", this.casterUuid);
        }
        if (this.targetUuid != null) {
            tag.m_128362_("Target", this.targetUuid);
        }
    }

    /**
     * Rejects text longer than Short.MAX_VALUE (32,767) characters with IllegalArgumentException.
     * It then sets the synced text and the cache together, so getSpikeSettings returns these
     * settings without parsing again.
     */
    private void applySpikePresentation(
            String presentation, EmitterSpec.SpikeSettings settings) {
        if (presentation.length() > Short.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Spike presentation exceeds synchronized data limit");
        }
        this.f_19804_.m_135381_(SPIKES, presentation);
        this.cachedSpikesJson = presentation;
        this.cachedSpikes = settings;
    }
}
