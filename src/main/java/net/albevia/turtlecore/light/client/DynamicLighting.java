/*
 * Computes the client-side dynamic light sources for the current frame and turns them into a
 * published snapshot for lightmap queries. Each frame `update` detects a world change, refreshes
 * the helper lighting systems, and, once the configured interval has passed, rebuilds a desired
 * map of samples from entities, tracked block entities and the personal light. The tracker smooths
 * that map over time, and `publish` diffs the result against the last published map. Only changed
 * samples mark render sections as pending, and `drainSections` rebuilds a capped number of those
 * each frame unless GPU lighting is active. All state is static and shared: `reset` clears it, and
 * `invalidate` forces the next update to recompute.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.data.animation.AnimationTime;
import net.albevia.turtlecore.light.DynamicLightProvider;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.light.LightEmission;
import net.albevia.turtlecore.light.LightProfile;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class DynamicLighting {
    /**
     * Used twice per hand light: once as the sideways distance from the origin and once as the
     * downward drop.
     */
    private static final double HAND_LIGHT_OFFSET_BLOCKS = 0.35D;

    /**
     * Identifies one light channel of one owner. Because it is a record, equality comes from both
     * components, so the same owner can hold many channels.
     */
    private record Key(Object owner, Object channel) {
    }

    /**
     * Compared with the squared velocity length, so trails only appear above a length of 0.1.
     */
    private static final double MIN_TRAIL_SPEED_SQUARED = 0.01D;
    /**
     * Trail point i sits i * 0.5 velocity steps behind the item, so the three points are 0.5, 1.0
     * and 1.5 steps back.
     */
    private static final double TRAIL_SPACING_TICKS = 0.5D;
    /**
     * Trail point i is scaled by 1 - i * 0.2, which gives 0.8, 0.6 and 0.4 of the item's emission.
     */
    private static final double TRAIL_FADE_STEP = 0.2D;
    private static final long SECTION_PRUNE_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1L);

    /**
     * Volatile, so a reader of `getSnapshot` sees a fully built snapshot. It is only ever replaced
     * with a new instance and never changed in place.
     */
    private static volatile LightSnapshot snapshot = LightSnapshot.EMPTY;
    /**
     * Concurrent because it is filled by `trackBlockEntity` and filtered with `removeIf` in
     * `collect` and `untrackChunk`.
     */
    private static final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    private static final LightTracker tracker = new LightTracker();
    /**
     * Last map handed to the snapshot. `publish` replaces it with a copy and never edits it in
     * place.
     */
    private static Map<Object, LightSample> published = Map.of();
    /**
     * Insertion-ordered and duplicate-free, so the sections queued first are drained first and a
     * section queued twice is rebuilt once.
     */
    private static final LinkedHashSet<Long> pendingSections = new LinkedHashSet<>();
    /**
     * Time of the last rebuild for each section, used to rebuild a section at most once per tick
     * interval.
     */
    private static final Map<Long, Long> sectionUpdates = new HashMap<>();
    private static long lastSectionPruneTimeMillis;
    private static final Set<Object> warnedProviders = new HashSet<>();
    private static ClientLevel world;
    private static long lastUpdateTimeMillis;
    /**
     * `Long.MIN_VALUE` is a sentinel that no world time matches, so `discover` must run again.
     */
    private static volatile long discoveryTick = Long.MIN_VALUE;
    private static long discoveredRevision = -1L;
    private static final List<Entity> candidates = new ArrayList<>();
    /**
     * Identity map, so entities are told apart by instance rather than by `equals`. It caches one
     * `Key` per entity and channel.
     */
    private static final Map<Entity, Map<Object, Key>> sourceKeys = new IdentityHashMap<>();
    /**
     * Preallocated names for the first six equipment slots. Later slots build their name as a
     * string each time.
     */
    private static final String[] EQUIPMENT_CHANNELS = {
            "equipment0",
            "equipment1",
            "equipment2",
            "equipment3",
            "equipment4",
            "equipment5"
    };
    /**
     * The last config lists seen, kept so the derived sets below are only rebuilt when the config
     * changes.
     */
    private static List<? extends String> disabledEntityConfig = List.of();
    private static List<? extends String> disabledBlockConfig = List.of();
    private static Set<String> disabledEntityTypes = Set.of();
    private static Set<String> disabledBlockTypes = Set.of();

    private static volatile boolean invalidated = true;
    private static int lastRebuilds;

    private static volatile boolean colorsDirty;

    /**
     * Only sets a flag. The next `update` re-dirties the sections of colored samples, and only
     * when GPU lighting is inactive.
     */
    public static void invalidateColors() {
        colorsDirty = true;
    }

    public static LightSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * With the module off, the vanilla value comes back unchanged. Otherwise the snapshot's value
     * is merged with the placed-light brightness at the same point.
     */
    public static int getLightmap(double x, double y, double z, int vanilla) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return vanilla;
        return LightSnapshot.combine(
                snapshot.getLightmap(x, y, z, vanilla),
                PlacedLighting.getField().sampleBrightness(x, y, z));
    }

    public static int getPendingSectionCount() {
        return pendingSections.size();
    }

    public static int getLastRebuildCount() {
        return lastRebuilds;
    }

    /**
     * Clearing `discoveryTick` as well makes the next update rebuild the candidate list, not just
     * reuse the one from this tick.
     */
    public static void invalidate() {
        invalidated = true;
        discoveryTick = Long.MIN_VALUE;
    }

    public static void trackBlockEntity(BlockEntity blockEntity) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        // Only block entities whose level is a `ClientLevel` are tracked. A later entry at the
        // same key replaces the earlier one.
        if (blockEntity.m_58904_() instanceof ClientLevel) {
            blockEntities.put(blockEntity.m_58899_().m_7949_(), blockEntity);
        }
    }

    public static void untrackChunk(ClientLevel level, int x, int z) {
        // Shifting right by 4 floors the coordinate divided by 16, so 17 gives chunk 1 and -1
        // gives chunk -1. These values are compared with the chunk x and z passed in.
        blockEntities.entrySet().removeIf(entry -> entry.getValue().m_58904_() == level
                && (entry.getKey().m_123341_() >> 4) == x
                && (entry.getKey().m_123343_() >> 4) == z);
    }

    /**
     * Returns early when the module is disabled, leaving all state untouched.
     */
    public static void reset() {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        TransientLighting.clear();
        PlacedLighting.reset();
        GpuLighting.reset();
        ColoredLighting.reset();
        ItemLightRules.clearProviderWarnings();
        candidates.clear();
        sourceKeys.clear();
        discoveredRevision = -1L;
        discoveryTick = Long.MIN_VALUE;
        snapshot = LightSnapshot.EMPTY;
        published = Map.of();
        tracker.clear();
        pendingSections.clear();
        sectionUpdates.clear();
        blockEntities.clear();
        warnedProviders.clear();
        world = null;
        lastUpdateTimeMillis = 0L;
        lastSectionPruneTimeMillis = 0L;
        lastRebuilds = 0;
        colorsDirty = false;
        invalidated = true;
    }

    public static void update(float partialTick) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // On a world change, the tracked block entities are copied before `reset` clears them, and
        // only those belonging to the new world are tracked again.
        if (minecraft.f_91073_ != world) {
            List<BlockEntity> incoming = new ArrayList<>(blockEntities.values());
            reset();
            world = minecraft.f_91073_;
            for (BlockEntity blockEntity : incoming) {
                if (blockEntity.m_58904_() == world) trackBlockEntity(blockEntity);
            }
        }
        // No further work happens without a world, a player, or loaded client config. Section
        // draining is skipped as well.
        if (world == null || minecraft.f_91074_ == null || !TurtleClientConfig.SPEC.isLoaded()) return;

        TransientLighting.prune(((double) world.m_46467_() + partialTick) / 20.0D);
        GpuLighting.updateBackend();
        PlacedLighting.update();
        boolean colorEnabled = TurtleClientConfig.COLORED_LIGHTING.get();
        // Toggling colored lighting marks colors dirty. The extra call on `f_91060_` is only made
        // on the non-GPU path when placed lights exist.
        if (ColoredLighting.enabled != colorEnabled) {
            ColoredLighting.enabled = colorEnabled;
            colorsDirty = true;
            if (!GpuLighting.isActive() && !PlacedLighting.getField().isEmpty()) {
                minecraft.f_91060_.m_109818_();
            }
        }
        // Only colored samples are re-queued, since uncolored ones render the same either way.
        if (colorsDirty && !GpuLighting.isActive()) {
            colorsDirty = false;
            published.values().stream().filter(sample -> sample.emission().isColored())
                    .forEach(DynamicLighting::dirty);
        }

        long nowMillis = AnimationTime.getPlaybackTimeMillis();
        TurtleClientConfig.LightingQuality quality = TurtleClientConfig.LIGHTING_QUALITY.get();
        boolean enabled = quality != TurtleClientConfig.LightingQuality.OFF;
        // The effective interval is the larger of the quality's own interval and the configured
        // minimum. For example, 50 and 100 give 100.
        int updateIntervalMillis = Math.max(quality.updateIntervalMillis,
                TurtleClientConfig.MINIMUM_UPDATE_INTERVAL_MILLIS.get());
        // When quality is OFF this branch runs every frame. After the first empty publish,
        // `publish` returns at once because both maps are empty.
        if (invalidated || !enabled || nowMillis - lastUpdateTimeMillis >= updateIntervalMillis) {
            lastUpdateTimeMillis = nowMillis;
            invalidated = false;

            // Clearing the tracker means no faded-out samples linger if lighting is switched back
            // on.
            if (!enabled) {
                tracker.clear();
                publish(Map.of());
            } else if (minecraft.m_91104_()) {
                // Keep the last computed light state while paused.
            } else {
                // While paused, the timestamp above still advances, so recomputation resumes one
                // interval after unpausing.
                ItemLightRules.refreshConfig();
                Map<Object, LightSample> desired = collect(partialTick);
                long fadeDurationMillis = TurtleClientConfig.FADE_DURATION_TICKS.get()
                        * AnimationTime.MILLIS_PER_TICK;
                long cleanupDelayMillis = TurtleClientConfig.CLEANUP_DELAY_TICKS.get()
                        * AnimationTime.MILLIS_PER_TICK;
                // The tracker turns the desired samples into the ones to show, using the fade and
                // cleanup durations converted from ticks to milliseconds.
                publish(tracker.update(desired, nowMillis,
                        TurtleClientConfig.SMOOTH_LIGHT_TRANSITIONS.get(),
                        fadeDurationMillis, cleanupDelayMillis));
            }
        }

        // Runs every frame, even when no recompute happened, so queued sections keep draining.
        drainSections(minecraft);
    }

    private static Map<Object, LightSample> collect(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When the first lookup is null, the player's position is used as the camera position
        // instead.
        Vec3 camera = minecraft.m_91288_() == null ? minecraft.f_91074_.m_20182_()
                : minecraft.m_91288_().m_20182_();
        // Range scales by 16 per unit plus 32. For a value of 12, distance is 224 and entities
        // farther than 224 are skipped by the squared comparison.
        double distance = minecraft.f_91066_.m_193772_() * 16 + 32.0D;
        Map<Object, LightSample> result = new HashMap<>();

        discover();
        Set<String> disabled = disabledEntityTypes;
        List<ItemEntity> dropped = new ArrayList<>();
        for (Entity entity : candidates) {
            // Players are still considered when entity lighting is off. The local player is
            // skipped only when self lighting is disabled.
            if ((!TurtleClientConfig.ENTITY_LIGHTING.get() && !(entity instanceof Player)) || entity.m_213877_()
                    || !entity.m_6084_() || entity.m_5833_() || entity.m_20238_(camera) > distance * distance
                    || entity == minecraft.f_91074_ && !TurtleClientConfig.SELF_LIGHTING.get()
                    || !disabled.isEmpty() && disabled.contains(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString())) continue;
            // Dropped items are deferred so the per-frame item limit can be applied nearest first.
            // A scan radius of 0 means no extra radius check.
            if (entity instanceof ItemEntity itemEntity) {
                int radius = TurtleClientConfig.DROPPED_ITEM_SCAN_RADIUS_BLOCKS.get();
                if (TurtleClientConfig.DROPPED_ITEM_LIGHTING.get() && (radius == 0 || entity.m_20238_(camera) <= (double) radius * radius)) dropped.add(itemEntity);
                continue;
            }
            collectEntity(entity, result, partialTick);
        }
        if (TurtleClientConfig.MAXIMUM_DROPPED_ITEM_SOURCES.get() > 0) {
            // Sorting only matters when there is a limit. Ties in distance are broken by the id
            // value, so the order is stable between frames.
            dropped.sort(Comparator.comparingDouble((ItemEntity item) -> item.m_20238_(camera)).thenComparingInt(Entity::m_19879_));
        }
        int limit = TurtleClientConfig.MAXIMUM_DROPPED_ITEM_SOURCES.get();
        int luminousItems = 0;
        for (ItemEntity itemEntity : dropped) {
            // Only items that added at least one sample count toward the limit. For example, with
            // a limit of 2 and items A (dark), B and C, all three are processed and then the loop
            // stops.
            if (limit > 0 && luminousItems >= limit) break;
            int before = result.size();
            collectEntity(itemEntity, result, partialTick);
            if (result.size() > before) luminousItems++;
        }

        if (TurtleClientConfig.BLOCK_ENTITY_LIGHTING.get()) {
            Set<String> disabledBlocks = disabledBlockTypes;
            // Entries where `m_58901_()` is true, or whose level is not the current world, are
            // removed before iterating, so the map does not grow across chunks.
            blockEntities.entrySet().removeIf(entry -> entry.getValue().m_58901_() || entry.getValue().m_58904_() != world);
            for (BlockEntity blockEntity : blockEntities.values()) {
                if (DynamicLightRegistry.getBlockEntities(blockEntity.m_58903_()).isEmpty()
                        || Vec3.m_82512_(blockEntity.m_58899_()).m_82557_(camera) > distance * distance
                        || !disabledBlocks.isEmpty() && disabledBlocks.contains(ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(blockEntity.m_58903_()).toString())) continue;
                for (DynamicLightRegistry.BlockEntry entry : DynamicLightRegistry.getBlockEntities(blockEntity.m_58903_())) {
                    // Keyed by position plus provider id, so several providers on one block entity
                    // stay separate. The wet flag comes from a fluid tag check at that position.
                    provide(result, new Key(blockEntity.m_58899_(), entry.id()), entry.id(), blockEntity, entry.provider(),
                            world.m_6425_(blockEntity.m_58899_()).m_205070_(FluidTags.f_13131_), partialTick);
                }
            }
        }

        // The personal light uses a plain string key, which never equals a `Key` record, so it
        // cannot collide with entity channels.
        if (TurtleClientConfig.PERSONAL_LIGHT_ENABLED.get()
                && TurtleClientConfig.SELF_LIGHTING.get()
                && !minecraft.f_91074_.m_5833_()) {
            double brightness;
            double timeSeconds = ((double) world.m_46467_() + partialTick) / 20.0D;
            // NORMAL uses a fixed brightness, while BREATHING and FLICKERING vary with world time
            // in seconds (ticks plus partial tick, divided by 20).
            brightness = switch (TurtleClientConfig.PERSONAL_LIGHT_MODE.get()) {
                case NORMAL -> TurtleClientConfig.PERSONAL_LIGHT_BRIGHTNESS.get();
                case BREATHING -> LightProfile.breathing(timeSeconds,
                        TurtleClientConfig.BREATHING_MINIMUM_BRIGHTNESS.get(),
                        TurtleClientConfig.BREATHING_MAXIMUM_BRIGHTNESS.get(),
                        TurtleClientConfig.BREATHING_DURATION_SECONDS.get());
                case FLICKERING -> LightProfile.flickering(timeSeconds,
                        TurtleClientConfig.PERSONAL_LIGHT_BRIGHTNESS.get(),
                        TurtleClientConfig.FLICKER_STRENGTH.get(),
                        TurtleClientConfig.FLICKER_STEPS_PER_SECOND.get());
            };
            put(result, "personal", minecraft.f_91074_.m_20318_(partialTick).m_82520_(0.0D,
                            TurtleClientConfig.PERSONAL_LIGHT_OFFSET_BLOCKS.get(), 0.0D),
                    LightEmission.of(brightness,
                            LightEmission.parseColor(TurtleClientConfig.PERSONAL_LIGHT_COLOR.get())), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
        }
        return result;
    }

    private static void collectEntity(Entity entity, Map<Object, LightSample> result, float partialTick) {
        // All channels of this entity share this origin, time and wet flag. The hand and trail
        // channels offset from it.
        Vec3 origin = entity.m_20299_(partialTick);
        boolean wet = entity.m_5842_();
        double seconds = ((double) entity.m_9236_().m_46467_() + partialTick) / 20.0D;
        // The event channel always runs. Dark results are dropped by `put`, so an entity without a
        // transient light adds nothing here.
        put(result, key(entity, "event"), origin, TransientLighting.sampleEmission(entity, seconds), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
        if (entity instanceof LivingEntity livingEntity && TurtleClientConfig.EQUIPMENT_LIGHTING.get()) {
            int slot = 0;
            // With hand offsets on, a different equipment list is iterated, because the hands get
            // their own offset channels further down.
            for (ItemStack itemStack : TurtleClientConfig.HAND_LIGHT_OFFSETS.get()
                    ? livingEntity.m_6168_()
                    : livingEntity.m_20158_()) {
                // `slot++` runs in whichever branch is taken, so the channels are numbered 0, 1, 2
                // and so on in iteration order. From slot 6 on, the name is built as a string.
                put(result, key(entity, slot < EQUIPMENT_CHANNELS.length
                                ? EQUIPMENT_CHANNELS[slot++]
                                : "equipment" + slot++), origin,
                        ItemLightRules.sampleEmission(itemStack, wet, seconds,
                                entity.m_19879_()), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
            }
        }

        LightEmission dropped = LightEmission.DARK;
        if (entity instanceof ItemEntity itemEntity) {
            // The dropped-item emission is kept in `dropped` because the trail below scales it.
            dropped = ItemLightRules.sampleEmission(itemEntity.m_32055_(), wet, seconds, entity.m_19879_())
                    .scale(TurtleClientConfig.DROPPED_ITEM_BRIGHTNESS_MULTIPLIER.get());
            put(result, key(entity, "item"), origin, dropped, DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
        } else if (entity instanceof ItemFrame itemFrame) {
            put(result, key(entity, "frame"), origin,
                    ItemLightRules.sampleEmission(itemFrame.m_31822_(), wet, seconds, entity.m_19879_()), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
        }

        if (entity instanceof LivingEntity livingEntity && (TurtleClientConfig.HAND_LIGHT_OFFSETS.get()
                && TurtleClientConfig.EQUIPMENT_LIGHTING.get())) {
            // A sideways vector of length 0.35 is built from a cross product with straight up. It
            // is flipped when `m_5737_()` returns LEFT, so the main hand stays on the correct
            // side.
            Vec3 right = livingEntity.m_20252_(partialTick).m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_()
                    .m_82490_(HAND_LIGHT_OFFSET_BLOCKS);
            if (livingEntity.m_5737_() == HumanoidArm.LEFT) right = right.m_82490_(-1.0D);
            // The main hand sits at origin plus the sideways vector and the off hand at origin
            // minus it, both 0.35 lower.
            put(result, key(entity, "main_hand"), origin.m_82549_(right).m_82520_(0.0D, -HAND_LIGHT_OFFSET_BLOCKS, 0.0D),
                    ItemLightRules.sampleEmission(livingEntity.m_21205_(), wet, seconds, entity.m_19879_()), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
            put(result, key(entity, "off_hand"), origin.m_82546_(right).m_82520_(0.0D, -HAND_LIGHT_OFFSET_BLOCKS, 0.0D),
                    ItemLightRules.sampleEmission(livingEntity.m_21206_(), wet, seconds, entity.m_19879_()), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
        }

        // Trails only apply to moving items. Since `dropped` stays DARK for non-items, the scaled
        // trail of a dark item is dropped by `put`.
        if (entity instanceof ItemEntity && TurtleClientConfig.ITEM_LIGHT_TRAILS.get()
                && entity.m_20184_().m_82556_() > MIN_TRAIL_SPEED_SQUARED) {
            for (int i = 1; i <= 3; i++) {
                put(result, key(entity, "trail" + i), origin.m_82546_(entity.m_20184_().m_82490_(i * TRAIL_SPACING_TICKS)),
                        dropped.scale(1D - i * TRAIL_FADE_STEP), DynamicLightProvider.DEFAULT_RADIUS_BLOCKS);
            }
        }

        // Type-specific providers run first, then every global behavior runs for each entity. A
        // behavior with the same id as a type entry overwrites it in the result map.
        for (DynamicLightRegistry.EntityEntry entry : DynamicLightRegistry.getEntities(entity.m_6095_())) provide(result, key(entity, entry.id()), entry.id(), entity, entry.provider(), entity.m_5842_(), partialTick);
        for (DynamicLightRegistry.EntityEntry entry : DynamicLightRegistry.getBehaviors()) provide(result, key(entity, entry.id()), entry.id(), entity, entry.provider(), wet, partialTick);
    }

    /**
     * The seed is the key's hash, so each source and channel gets its own stable variation.
     */
    private static <T> void provide(Map<Object, LightSample> result, Object key, ResourceLocation id, T source,
                                    DynamicLightProvider<T> provider, boolean wet, float partialTick) {
        try {
            // Water-sensitive providers produce no sample while their source is wet and the config
            // option is on.
            if (wet && TurtleClientConfig.WATER_SENSITIVE_LIGHTING.get()
                    && provider.isWaterSensitive(source)) return;
            LightEmission emission = provider.sampleEmission(source, wet,
                    ((double) world.m_46467_() + partialTick) / 20.0D, key.hashCode());
            if (emission.getBrightness() <= 0.0D) return;
            put(result, key, provider.getPosition(source, partialTick), emission,
                    provider.getRadiusBlocks(source));
        } catch (RuntimeException error) {
            // A failing provider loses only this sample. It is logged once per id until `reset`
            // clears the warned set.
            if (warnedProviders.add(id)) LogUtils.getLogger()
                    .error("Dynamic light provider {} failed; ignoring its invalid sample", id, error);
        }
    }

    private static void put(Map<Object, LightSample> result, Object key, Vec3 position,
                            LightEmission light, double radius) {
        // Non-positive brightness leaves the key out entirely, and `publish` treats a missing key
        // as a removed light.
        if (light.getBrightness() <= 0.0D) return;
        result.put(key, new LightSample(position, light, radius));
    }

    /**
     * Copy-on-write diff: a new map is only created on the first real change. Both the old and the
     * new sample mark their sections, so the area being vacated and the area being lit are both
     * rebuilt.
     */
    private static void publish(Map<Object, LightSample> proposed) {
        Map<Object, LightSample> next = null;
        for (Map.Entry<Object, LightSample> entry : proposed.entrySet()) {
            LightSample previous = published.get(entry.getKey());
            LightSample sample = entry.getValue();
            if (!sample.isVisiblyDifferent(previous)) continue;
            if (next == null) next = new HashMap<>(published);
            if (previous != null) dirty(previous);
            dirty(sample);
            next.put(entry.getKey(), sample);
        }
        // With no visible change and equal sizes, the scan for removed keys is skipped.
        if (next == null && proposed.size() == published.size()) return;
        // Keys missing from the proposal are removed, and their sections are dirtied so the old
        // light disappears.
        for (Map.Entry<Object, LightSample> entry : published.entrySet()) {
            if (!proposed.containsKey(entry.getKey())) {
                if (next == null) next = new HashMap<>(published);
                dirty(entry.getValue());
                next.remove(entry.getKey());
            }
        }
        // The snapshot is rebuilt only when something changed, keeping readers on the same
        // instance otherwise.
        if (next != null) {
            published = next;
            snapshot = new LightSnapshot(next.values());
        }
    }

    private static void dirty(LightSample sample) {
        // The GPU path needs no section rebuilds, so nothing is queued.
        if (GpuLighting.isActive()) return;
        LightSnapshot.forEachSection(sample, 1.0D, pendingSections::add);
    }

    private static void drainSections(Minecraft minecraft) {
        lastRebuilds = 0;
        // Any queue left over from the CPU path is discarded when the GPU path is active.
        if (GpuLighting.isActive()) {
            pendingSections.clear();
            return;
        }
        long nowMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        // About once a second, rebuild times older than a second are dropped, so `sectionUpdates`
        // stays bounded.
        if (nowMillis - lastSectionPruneTimeMillis > SECTION_PRUNE_INTERVAL_MILLIS) {
            sectionUpdates.values().removeIf(time -> nowMillis - time > SECTION_PRUNE_INTERVAL_MILLIS);
            lastSectionPruneTimeMillis = nowMillis;
        }
        var iterator = pendingSections.iterator();
        // The per-frame budget counts only sections actually rebuilt. Skipped and out-of-range
        // sections cost nothing.
        while (iterator.hasNext() && lastRebuilds < TurtleClientConfig.SECTION_UPDATES_PER_FRAME.get()) {
            long section = iterator.next();
            // A section rebuilt less than a tick ago stays queued and is retried on a later frame.
            if (nowMillis - sectionUpdates.getOrDefault(section, 0L) < AnimationTime.MILLIS_PER_TICK) continue;
            iterator.remove();
            int x = SectionPos.m_123213_(section), y = SectionPos.m_123225_(section), z = SectionPos.m_123230_(section);
            // Sections outside the world's vertical range, or failing the `m_7232_` check, are
            // dropped from the queue without being rebuilt.
            if (y < world.m_151560_() || y >= world.m_151561_() || !world.m_7232_(x, z)) continue;
            minecraft.f_91060_.m_109770_(x, y, z);
            sectionUpdates.put(section, nowMillis);
            lastRebuilds++;
        }
    }

    private static Key key(Entity entity, Object channel) {
        // The same `Key` instance is returned for an entity and channel on every call. Entries for
        // entities that fail the checks in `discover` are removed there.
        return sourceKeys.computeIfAbsent(entity, ignored -> new HashMap<>())
                .computeIfAbsent(channel, value -> new Key(entity.m_19879_(), value));
    }

    private static boolean isPotentialSource(Entity entity) {
        if (TransientLighting.hasLight(entity)) return true;
        // Any registered global behavior makes every entity a candidate, since a behavior may
        // apply to any type.
        if (!DynamicLightRegistry.getBehaviors().isEmpty()) return true;
        if (!DynamicLightRegistry.getEntities(entity.m_6095_()).isEmpty()) return true;
        if (entity instanceof ItemEntity || entity instanceof ItemFrame) return true;
        // With equipment lighting on, a living entity is a candidate only while one of the stacks
        // in `m_20158_()` is non-empty.
        if (entity instanceof LivingEntity living && TurtleClientConfig.EQUIPMENT_LIGHTING.get()) {
            for (ItemStack itemStack : living.m_20158_()) {
                if (!itemStack.m_41619_()) return true;
            }
        }
        return false;
    }

    private static void discover() {
        long registryRevision = DynamicLightRegistry.getRevision();
        // Runs at most once per world time value, unless the registry revision changes or
        // `invalidate` or `reset` sets the sentinel.
        if (discoveryTick == world.m_46467_() && registryRevision == discoveredRevision)
            return;
        discoveryTick = world.m_46467_();
        discoveredRevision = registryRevision;
        candidates.clear();
        for (Entity entity : world.m_104735_()) {
            if (isPotentialSource(entity)) candidates.add(entity);
        }
        // Keys are dropped for entities that fail `m_213877_()` or whose level is no longer the
        // current world, so the identity map does not hold them forever.
        sourceKeys.keySet().removeIf(entity -> entity.m_213877_() || entity.m_9236_() != world);
        List<? extends String> entities = TurtleClientConfig.DISABLED_ENTITY_TYPES.get();
        // The lists are compared by value, so the sets are only rebuilt when the config contents
        // change. The copies keep a snapshot that later config edits cannot alter.
        if (!entities.equals(disabledEntityConfig)) {
            disabledEntityConfig = List.copyOf(entities);
            disabledEntityTypes = Set.copyOf(entities);
        }
        List<? extends String> blocks = TurtleClientConfig.DISABLED_BLOCK_ENTITY_TYPES.get();
        if (!blocks.equals(disabledBlockConfig)) {
            disabledBlockConfig = List.copyOf(blocks);
            disabledBlockTypes = Set.copyOf(blocks);
        }
    }
}
