/*
 * Maintains a grid of block light data for a box of chunk sections around the camera and rebuilds
 * it in the background. Each update call recomputes the box when the camera section, the radius
 * setting or the light definitions change, and queues sections that lack captured data, nearest
 * first. It then captures a few queued sections from loaded chunks and launches a build on a
 * single worker thread from an immutable copy of the captures. A finished, non-empty build
 * replaces the field returned by getField. The block and chunk change hooks requeue affected
 * in-bounds sections, and reset drops all state when the level changes or lighting is turned off.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.shapes.Shapes;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.light.LightEmission;
import net.albevia.turtlecore.light.LightProfile;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class PlacedLighting {
    /**
     * At most 8 sections are captured per update call; after the first one, capturing also stops
     * once CAPTURE_BUDGET_NANOS has passed.
     */
    private static final int MAX_CAPTURES_PER_FRAME = 8;
    /**
     * Before any field exists, a build may start once this many sections are captured, without
     * waiting for the whole queue to drain.
     */
    private static final int INITIAL_CAPTURE_SECTIONS = 27;
    /**
     * The index of each direction is the bit set for it in a block's faces mask, so reordering the
     * array changes the meaning of stored masks.
     */
    private static final net.minecraft.core.Direction[] DIRECTIONS = {
            net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST,
            net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP,
            net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH
    };
    private static final long CAPTURE_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(2L);
    /**
     * Minimum time between build launches, so a stream of block changes does not start a new build
     * on every update.
     */
    private static final long BUILD_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(100L);
    /**
     * Per-section arrays of 4096 entries, one per block, indexed (y * 16 + z) * 16 + x; emission
     * holds BlockLightField.pack values, and opacity ranges from 0 to 15.
     */
    private record Section(int[] emission, byte[] opacity, byte[] faces) {}
    /**
     * Shared by every section that capture reports as empty, with no emission, opacity or faces;
     * its arrays are only ever read.
     */
    private static final Section AIR = new Section(new int[4096], new byte[4096], new byte[4096]);
    private static final Section MISSING;

    static {
        // Unloaded chunks are treated as fully opaque.
        byte[] opaque = new byte[4096];
        Arrays.fill(opaque, (byte) 15);
        MISSING = new Section(new int[4096], opaque, new byte[4096]);
    }

    /**
     * A single daemon thread runs builds one after another and does not keep the JVM alive at
     * exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TurtleCore block lighting");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Captured data by section key. Only in-bounds keys are kept, and entries are replaced rather
     * than changed in place, so a copied snapshot stays consistent.
     */
    private static final Map<Long, Section> sections = new HashMap<>();
    /**
     * Sections waiting for capture, kept in insertion order with no repeats; the sort in update
     * puts the sections nearest the camera first.
     */
    private static final LinkedHashSet<Long> pending = new LinkedHashSet<>();
    private static final Set<Object> warnedProviders = new HashSet<>();

    /**
     * Published by a volatile write, so a reader on another thread sees a complete new field.
     */
    private static volatile BlockLightField field = BlockLightField.EMPTY;
    private static ClientLevel world;
    /**
     * The build in progress, or null; cancelling it interrupts the worker, whose build then
     * returns EMPTY, which update does not publish.
     */
    private static Future<BlockLightField> job;
    /**
     * Set when captures have changed since the last launched build, and cleared when a build is
     * launched.
     */
    private static boolean dirty;
    /**
     * Compared with DynamicLightRegistry.getBlockRevision on each update; a mismatch recomputes
     * the bounds and drops all captures.
     */
    private static long revision = -1;
    private static long lastLaunchTimeNanos;
    /**
     * MIN_VALUE forces the first update after a reset to recompute the bounds.
     */
    private static int cx = Integer.MIN_VALUE;
    private static int cy;
    private static int cz;
    /**
     * Half-width of the box in sections; the min bounds are inclusive and the max bounds
     * exclusive, as isInBounds checks.
     */
    private static int radius;
    private static int minX;
    private static int minY;
    private static int minZ;
    private static int maxX;
    private static int maxY;
    private static int maxZ;
    private static long builds;
    private static long captures;

    public static BlockLightField getField() {
        return field;
    }

    public static long getBuildCount() {
        return builds;
    }

    public static long getCaptureCount() {
        return captures;
    }

    public static int getPendingCount() {
        // A running build counts as one pending item.
        return pending.size() + (job == null ? 0 : 1);
    }

    public static void invalidate() {
        // The next update compares -1 with the registry revision; on a mismatch it clears all
        // captures and queues the whole box again.
        revision = -1;
    }

    public static void reset() {
        // Cancels with interruption, so a running build stops at its next section check; the
        // bounds fields are left as they are, but cx going back to MIN_VALUE forces new ones.
        if (job != null) job.cancel(true);
        job = null;
        sections.clear();
        pending.clear();
        warnedProviders.clear();
        field = BlockLightField.EMPTY;
        world = null;
        cx = Integer.MIN_VALUE;
        revision = -1;
        dirty = false;
        captures = 0L;
        builds = 0L;
        lastLaunchTimeNanos = 0L;
    }

    /** Marks the changed section, and the neighbouring sections when the block lies on a section edge. */
    public static void onBlockChanged(ClientLevel changedWorld, BlockPos position) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        // Ignored before update has picked a level, for any other level, and when no block lights
        // are registered.
        if (changedWorld != world || DynamicLightRegistry.getBlocks().isEmpty()) return;
        long section = SectionPos.m_175568_(position);
        if (isInBounds(section)) pending.add(section);
        // A block at local coordinate 0 or 15 on any axis also queues, when in bounds, the section
        // of position.m_121945_ in each of the six directions; the set ignores keys that are
        // already queued.
        if ((position.m_123341_() & 15) == 0 || (position.m_123341_() & 15) == 15
                || (position.m_123342_() & 15) == 0 || (position.m_123342_() & 15) == 15
                || (position.m_123343_() & 15) == 0 || (position.m_123343_() & 15) == 15) {
            for (Direction direction : DIRECTIONS) {
                long neighbor = SectionPos.m_175568_(position.m_121945_(direction));
                if (isInBounds(neighbor)) pending.add(neighbor);
            }
        }
    }

    /** Marks every in-bounds section of the chunk column for recapture. */
    public static void onChunkChanged(ClientLevel changedWorld, int chunkX, int chunkZ) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        if (changedWorld != world) return;
        // Walks the column's section heights from minY up to maxY, exclusive; before the first
        // update sets the bounds both are zero, so nothing is queued.
        for (int y = minY; y < maxY; y++) {
            long section = SectionPos.m_123209_(chunkX, y, chunkZ);
            if (isInBounds(section)) pending.add(section);
        }
    }

    public static void update() {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        Minecraft client = Minecraft.m_91087_();
        // A level change, including leaving a level, drops all state tied to the old level.
        if (client.f_91073_ != world) {
            reset();
            world = client.f_91073_;
        }
        if (world == null || client.f_91074_ == null) return;
        if (DynamicLightRegistry.getBlocks().isEmpty()
                || !TurtleClientConfig.PLACED_LIGHTING.get()
                || TurtleClientConfig.LIGHTING_QUALITY.get() == TurtleClientConfig.LightingQuality.OFF) {
            // Resets only when something remains to drop, so this work runs once rather than on
            // every call while lighting is off.
            if (!field.isEmpty() || !sections.isEmpty()) {
                reset();
                world = client.f_91073_;
                client.f_91060_.m_109818_();
            }
            return;
        }

        // Uses the camera entity when one is set, and the player otherwise.
        Entity camera = client.m_91288_() == null ? client.f_91074_ : client.m_91288_();
        int nextX = camera.m_146903_() >> 4;
        // The camera's section y is clamped into the range from m_151560_ to one below m_151561_.
        int nextY = Mth.m_14045_(camera.m_146904_() >> 4, world.m_151560_(), world.m_151561_() - 1);
        int nextZ = camera.m_146907_() >> 4;
        // Converts the block radius to sections, rounded up, plus one: 32 blocks gives 47 / 16 + 1
        // = 3 sections.
        int nextRadius = (TurtleClientConfig.PLACED_LIGHT_RADIUS_BLOCKS.get() + 15) / 16 + 1;
        long nextRevision = DynamicLightRegistry.getBlockRevision();
        if (nextX != cx || nextY != cy || nextZ != cz || nextRadius != radius
                || revision != nextRevision) {
            boolean lightDefinitionsChanged = revision != nextRevision;
            if (lightDefinitionsChanged) client.f_91060_.m_109818_();
            cx = nextX;
            cy = nextY;
            cz = nextZ;
            radius = nextRadius;
            revision = nextRevision;
            // Example with cx 10 and radius 3: x sections 7 to 12 are in bounds, 6 wide, because
            // maxX is exclusive; y is also clamped to the level's range.
            minX = cx - radius;
            maxX = cx + radius;
            minZ = cz - radius;
            maxZ = cz + radius;
            minY = Math.max(world.m_151560_(), cy - radius);
            maxY = Math.min(world.m_151561_(), cy + radius);
            // A build running for the old bounds or definitions is cancelled, since its grid would
            // not match the new ones.
            if (job != null) job.cancel(true);
            job = null;
            // Changed definitions can change every captured emission, so all captures are dropped;
            // a camera move keeps overlapping captures and drops only those now outside the box.
            if (lightDefinitionsChanged) {
                sections.clear();
            } else {
                sections.keySet().removeIf(section -> !isInBounds(section));
            }
            pending.removeIf(section -> !isInBounds(section));

            ArrayList<Long> missing = new ArrayList<>();
            for (int z = minZ; z < maxZ; z++) {
                for (int y = minY; y < maxY; y++) {
                    for (int x = minX; x < maxX; x++) {
                        long section = SectionPos.m_123209_(x, y, z);
                        if (!sections.containsKey(section)) missing.add(section);
                    }
                }
            }
            // Sorted by Manhattan distance in sections from the camera: with the camera in section
            // (5, 4, 5), section (6, 4, 5) at distance 1 is captured before (7, 6, 5) at distance
            // 4. Keys already pending keep their earlier place.
            missing.sort(Comparator.comparingInt(section -> Math.abs(SectionPos.m_123213_(section) - cx)
                    + Math.abs(SectionPos.m_123225_(section) - cy)
                    + Math.abs(SectionPos.m_123230_(section) - cz)));
            pending.addAll(missing);
            dirty = true;
        }

        long captureStart = System.nanoTime();
        int captured = 0;
        Iterator<Long> iterator = pending.iterator();
        // The captured == 0 test lets at least one section be captured per call, even when the
        // time budget is already spent.
        while (iterator.hasNext() && captured < MAX_CAPTURES_PER_FRAME
                && (captured == 0 || System.nanoTime() - captureStart < CAPTURE_BUDGET_NANOS)) {
            long section = iterator.next();
            iterator.remove();
            // Each capture builds new arrays, or returns a shared constant, so a snapshot already
            // handed to the worker keeps its old data unchanged.
            sections.put(section, capture(section));
            captured++;
            captures++;
            dirty = true;
        }

        if (job != null && job.isDone()) {
            try {
                BlockLightField result = job.get();
                // An empty result, such as one returned by an interrupted build, is not published,
                // and the previous field stays in place.
                if (!result.isEmpty()) {
                    field = result;
                    builds++;
                    if (!GpuLighting.isActive()) client.f_91060_.m_109818_();
                }
            } catch (CancellationException ignored) {
                // Builds are cancelled when the capture bounds or light definitions change.
            } catch (InterruptedException exception) {
                // Restores the interrupt flag on the calling thread.
                Thread.currentThread().interrupt();
            } catch (ExecutionException exception) {
                LogUtils.getLogger().error("Block lighting propagation failed", exception);
            }
            job = null;
        }

        // Publish fast from the captured geometry, then replace it with the complete field.
        if (job == null && dirty && (pending.isEmpty() || field.isEmpty()
                && sections.size() >= INITIAL_CAPTURE_SECTIONS)
                && System.nanoTime() - lastLaunchTimeNanos > BUILD_INTERVAL_NANOS) {
            // && binds tighter than ||, so a build starts when the queue is empty, or when no
            // field exists yet and at least 27 sections are captured. The copy keeps the worker
            // off the HashMap that later updates change.
            Map<Long, Section> snapshot = Map.copyOf(sections);
            // Origin and sizes are in blocks; radius 3 with no y clamping gives a 96 by 96 by 96
            // grid.
            int ox = minX * 16;
            int oy = minY * 16;
            int oz = minZ * 16;
            int width = (maxX - minX) * 16;
            int height = (maxY - minY) * 16;
            int depth = (maxZ - minZ) * 16;
            job = WORKER.submit(() -> build(snapshot, ox, oy, oz, width, height, depth));
            // Captures made while this build runs set dirty again, which launches another build
            // after this one finishes.
            dirty = false;
            lastLaunchTimeNanos = System.nanoTime();
        }
    }

    private static Section capture(long sectionKey) {
        int originX = SectionPos.m_123213_(sectionKey) * 16;
        int originY = SectionPos.m_123225_(sectionKey) * 16;
        int originZ = SectionPos.m_123230_(sectionKey) * 16;
        LevelChunk chunk = world.m_7726_().m_62227_(originX >> 4, originZ >> 4, false);
        // A null chunk yields MISSING, so the section counts as fully opaque with no light.
        if (chunk == null) return MISSING;

        LevelChunkSection source = chunk.m_183278_(world.m_151564_(originY));
        // Sections for which m_188008_ holds share the AIR instance instead of allocating new
        // arrays.
        if (source.m_188008_()) return AIR;

        int[] emission = new int[4096];
        byte[] opacity = new byte[4096];
        byte[] faces = new byte[4096];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Same layout as Section: x varies fastest, then z, then y.
                    int index = (y * 16 + z) * 16 + x;
                    BlockState state = source.m_62982_(x, y, z);
                    // Blocks for which m_60795_ holds are skipped, leaving zero emission, opacity
                    // and faces.
                    if (state.m_60795_()) continue;
                    cursor.m_122178_(originX + x, originY + y, originZ + z);
                    // Clamped to 15 to match the 0 to 15 opacity scale that MISSING and the
                    // default in build use.
                    opacity[index] = (byte) Math.min(15, state.m_60739_(world, cursor));
                    if (state.m_60787_()) {
                        for (int i = 0; i < DIRECTIONS.length; i++) {
                            // Bit i is set when the face toward DIRECTIONS[i] passes the
                            // Shapes.m_83145_ test against Shapes.m_83040_.
                            if (Shapes.m_83145_(
                                    state.m_60655_(world, cursor, DIRECTIONS[i]), Shapes.m_83040_())) {
                                faces[index] |= (byte) (1 << i);
                            }
                        }
                    }
                    // Starts from the block's own emission as white light; a registered provider
                    // replaces it.
                    double vanilla = state.getLightEmission(world, cursor);
                    LightEmission value = LightEmission.white(vanilla);
                    boolean flicker = false;
                    DynamicLightRegistry.StateEntry profileEntry =
                            DynamicLightRegistry.getBlocks().get(state.m_60734_());
                    if (profileEntry != null) {
                        try {
                            LightProfile profile = profileEntry.provider()
                                    .getLightProfile(state, world, cursor);
                            // The profile is sampled with the fixed arguments 0.0 and 0L; a
                            // flickering, lit profile then stores its constant brightness and
                            // color instead, with the flicker flag packed beside it.
                            value = profile.sample(state.m_60819_().m_205070_(FluidTags.f_13131_), 0.0, 0L);
                            if (profile.flicker() && value.getBrightness() > 0.0) {
                                value = LightEmission.of(profile.brightness(), profile.color());
                            }
                            flicker = profile.flicker();
                        } catch (RuntimeException exception) {
                            // A failing provider leaves the vanilla white value in place and is
                            // logged once per provider id, until reset clears the set.
                            if (warnedProviders.add(profileEntry.id())) {
                                LogUtils.getLogger().error(
                                        "Block light provider {} failed", profileEntry.id(), exception);
                            }
                        }
                    }
                    emission[index] = BlockLightField.pack(value, flicker);
                }
            }
        }
        return new Section(emission, opacity, faces);
    }

    private static BlockLightField build(Map<Long, Section> captured, int originX, int originY,
            int originZ, int width, int height, int depth) {
        // multiplyExact throws ArithmeticException on overflow, which reaches update as an
        // ExecutionException and is logged.
        int size = Math.multiplyExact(Math.multiplyExact(width, height), depth);
        int[] emission = new int[size];
        byte[] opacity = new byte[size];
        byte[] faces = new byte[size];
        // Cells not covered by a captured section start fully opaque with no light, the same as
        // MISSING.
        Arrays.fill(opacity, (byte) 15);
        for (Map.Entry<Long, Section> entry : captured.entrySet()) {
            // Checked between sections, so cancellation stops the copy early; update never
            // publishes the EMPTY result.
            if (Thread.currentThread().isInterrupted()) return BlockLightField.EMPTY;
            int startX = SectionPos.m_123213_(entry.getKey()) * 16 - originX;
            int startY = SectionPos.m_123225_(entry.getKey()) * 16 - originY;
            int startZ = SectionPos.m_123230_(entry.getKey()) * 16 - originZ;
            Section section = entry.getValue();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    int source = (y * 16 + z) * 16;
                    // The grid index is ((z * height + y) * width + x), so each row of 16 x values
                    // is contiguous in both layouts and can be copied at once. Example: startX 16,
                    // startY 0, startZ 32, y 2 and z 3 in a grid 96 wide and 96 high give source
                    // 560 and target (35 * 96 + 2) * 96 + 16 = 322768.
                    int target = ((startZ + z) * height + startY + y) * width + startX;
                    System.arraycopy(section.emission, source, emission, target, 16);
                    System.arraycopy(section.opacity, source, opacity, target, 16);
                    System.arraycopy(section.faces, source, faces, target, 16);
                }
            }
        }
        // Hands the merged arrays to BlockLightField.build, whose result update publishes when it
        // is not empty.
        return BlockLightField.build(
                originX, originY, originZ, width, height, depth, emission, opacity, faces);
    }

    private static boolean isInBounds(long section) {
        // Half-open on every axis: the max coordinates are excluded.
        return SectionPos.m_123213_(section) >= minX && SectionPos.m_123213_(section) < maxX
                && SectionPos.m_123225_(section) >= minY && SectionPos.m_123225_(section) < maxY
                && SectionPos.m_123230_(section) >= minZ && SectionPos.m_123230_(section) < maxZ;
    }
}
