/*
 * Keeps per-level client state. Providers map blocks to styles, and loaded chunks are queued and
 * scanned step by step from the client tick into TRACKED. Single block changes, chunk unloads,
 * logout and level switches patch or wipe that state. Edits to tracking set a dirty flag, and
 * component ids and exposed faces are recomputed lazily on the next query or render. The render
 * handler then groups nearby tracked blocks by style and feeds their exposed faces to
 * LuminousRenderer.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.albevia.turtlecore.client.renderer.LuminousRenderer.BlockStyle;
import net.albevia.turtlecore.client.renderer.LuminousRenderer.GlowLayer;
import net.albevia.turtlecore.client.renderer.buffer.RenderBatch;
import net.albevia.turtlecore.effect.style.ColorGradient;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-side tracking and outlining of blocks whose state has a luminous style. Loaded chunks are
 * scanned a budget of blocks per tick; block changes update single positions. Tracked blocks of
 * one style group that touch form a component, and only faces not shared with the same group are
 * drawn, so a cluster glows as one shape.
 */
final class LuminousBlocks {
    /** Face bits follow Direction order: down, up, north, south, west, east. */
    private static final int[][] FACE_OFFSETS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * At most this many block states are read per tick. A chunk layer holds 256 blocks, so one
     * tick covers 256 layers, and a chunk 384 blocks tall takes two ticks.
     */
    private static final int SCAN_BUDGET_PER_TICK = 65_536;
    /**
     * Compared with the squared distance to block centres, so only blocks within 64 blocks of the
     * camera are drawn.
     */
    private static final double RENDER_DISTANCE = 64.0D;
    /** Converts a style width (blocks) to the composite's glow radius in pixels. */
    private static final float PIXELS_PER_BLOCK_WIDTH = 64.0F;
    private static final ResourceLocation MASK_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");

    /**
     * Keyed by Block instance identity; there is one provider per block, and a later register
     * replaces the earlier one.
     */
    private static final Map<Block, Function<BlockState, BlockStyle>> PROVIDERS = new IdentityHashMap<>();
    /**
     * Keys go through immutable first, so a caller's mutable position cannot change a key after it
     * is stored.
     */
    private static final Map<BlockPos, BlockStyle> TRACKED = new HashMap<>();
    /**
     * Recorded even while no provider exists, so a later register can queue every loaded chunk for
     * scanning.
     */
    private static final Set<Long> LOADED_CHUNKS = new HashSet<>();
    private static final Deque<Long> PENDING_CHUNKS = new ArrayDeque<>();
    /**
     * COMPONENTS and EXPOSED_FACES are caches derived from TRACKED and are current only while
     * dirty is false.
     */
    private static final Map<BlockPos, Integer> COMPONENTS = new HashMap<>();
    private static final Map<BlockPos, Integer> EXPOSED_FACES = new HashMap<>();
    @Nullable
    private static ClientLevel level;
    @Nullable
    private static Scan scan;
    private static boolean dirty;

    /**
     * x and z are the chunk's corner block coordinates. cursor holds the current y and the column
     * index 0–255, so a scan can stop mid-layer and resume on the next tick.
     */
    private record Scan(long chunk, int x, int z, int minY, int maxY, int[] cursor) {}

    /**
     * Any change of providers discards all tracking and requeues every loaded chunk, since
     * existing states may now map to other styles.
     */
    static void register(Block block, Function<BlockState, BlockStyle> provider) {
        PROVIDERS.put(block, provider);
        rescanAll();
    }

    static void remove(Block block) {
        // Removing a block that has no provider changes nothing.
        if (PROVIDERS.remove(block) != null) rescanAll();
    }

    @Nullable
    static BlockStyle getStyle(BlockState state) {
        Function<BlockState, BlockStyle> provider = PROVIDERS.get(state.m_60734_());
        // A provider may return null to leave that particular state untracked.
        return provider == null ? null : provider.apply(state);
    }

    @Nullable
    static BlockStyle getStyleAt(BlockPos position) {
        return TRACKED.get(immutable(position));
    }

    static void changed(ClientLevel changedLevel, BlockPos position) {
        // With no providers nothing can be tracked, so block changes are ignored.
        if (PROVIDERS.isEmpty()) return;
        syncLevel(changedLevel);
        BlockPos key = immutable(position);
        BlockStyle style = getStyle(changedLevel.m_8055_(key));
        // Both remove and put return the old style, and the two are compared by reference. A block
        // whose provider returns the same style object again, or a block that stays untracked,
        // leaves the caches clean.
        BlockStyle previous = style == null ? TRACKED.remove(key) : TRACKED.put(key, style);
        if (previous != style) dirty = true;
    }

    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    static void chunkLoad(ChunkEvent.Load event) {
        // Only client levels count; chunk loads from any other level are ignored.
        if (!(event.getLevel() instanceof ClientLevel loadedLevel)) return;
        syncLevel(loadedLevel);
        long chunk = chunkKey(event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
        LOADED_CHUNKS.add(chunk);
        // Chunks are always recorded but queued only when a provider exists.
        if (!PROVIDERS.isEmpty()) PENDING_CHUNKS.add(chunk);
    }

    static void chunkUnload(ChunkEvent.Unload event) {
        // Unloads from a level other than the tracked one are ignored.
        if (!(event.getLevel() instanceof ClientLevel unloadedLevel) || unloadedLevel != level) return;
        long chunk = chunkKey(event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
        LOADED_CHUNKS.remove(chunk);
        PENDING_CHUNKS.remove(chunk);
        // An unfinished scan of this chunk is dropped, so the tick stops reading it.
        if (scan != null && scan.chunk() == chunk) scan = null;
        // dirty is set only when tracked positions were actually removed.
        dirty |= TRACKED.keySet().removeIf(position -> chunkKey(position) == chunk);
    }

    /** Scans pending chunks within the per-tick budget, once per tick at END. */
    static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // With no level, e.g. after leaving a world, state is wiped once; later ticks find level
        // already null.
        if (current == null) {
            if (level != null) clear();
            return;
        }
        syncLevel(current);
        if (PROVIDERS.isEmpty()) return;
        int budget = SCAN_BUDGET_PER_TICK;
        while (budget > 0) {
            if (scan == null) {
                Long next = PENDING_CHUNKS.pollFirst();
                if (next == null) break;
                // Reverses chunkKey: the high 32 bits give x, and the low 32 bits read as a signed
                // int give z. A key for chunk (-1, 2) decodes back to -1 and 2.
                int chunkX = (int) (next >> 32);
                int chunkZ = (int) (long) next;
                long chunk = next;
                // Old entries of the chunk are removed before rescanning, so blocks that are no
                // longer luminous drop out; the scan itself only adds.
                dirty |= TRACKED.keySet().removeIf(position -> chunkKey(position) == chunk);
                // Chunk coordinates times 16 give block coordinates; the cursor starts at the
                // level's minimum y and column 0.
                scan = new Scan(chunk, chunkX << 4, chunkZ << 4, current.m_141937_(), current.m_151558_(),
                        new int[]{current.m_141937_(), 0});
            }
            // When the budget runs out mid-chunk, scan stays set and the loop ends with a budget
            // of 0.
            budget = continueScan(current, scan, budget);
        }
    }

    /** Walks y, then the 256 columns of each layer; returns the budget left. */
    private static int continueScan(ClientLevel current, Scan active, int budget) {
        int[] cursor = active.cursor();
        while (cursor[0] < active.maxY()) {
            while (cursor[1] < 256) {
                // Returning before the cursor advances means the next tick starts at this same
                // block.
                if (budget-- <= 0) return 0;
                // The low four bits of the column index are the x offset and the rest are the z
                // offset, so column 37 is x + 5, z + 2.
                BlockPos position = new BlockPos(active.x() + (cursor[1] & 15), cursor[0], active.z() + (cursor[1] >> 4));
                cursor[1]++;
                BlockStyle style = getStyle(current.m_8055_(position));
                if (style != null) {
                    TRACKED.put(position, style);
                    dirty = true;
                }
            }
            cursor[0]++;
            cursor[1] = 0;
        }
        // Reached only after the top layer, so the tick loop polls the next pending chunk with
        // whatever budget is left.
        scan = null;
        return budget;
    }

    /** The tracked block's component id (from 1), or -1 for an untracked position. */
    static int getComponent(BlockPos position) {
        // Queries rebuild first, so ids always reflect the latest tracking.
        rebuild();
        return COMPONENTS.getOrDefault(immutable(position), -1);
    }

    /** Face bits (Direction order) not covered by a block of the same group; 0 when untracked. */
    static int getExposedFaces(BlockPos position) {
        rebuild();
        return EXPOSED_FACES.getOrDefault(immutable(position), 0);
    }

    /**
     * After block entities, every style with blocks near the camera is submitted as one block
     * luminous pass: exposed faces go into the body, mask and exit batches, each vertex coloured
     * with its component id so the composite outlines components separately.
     */
    static void render(RenderLevelStageEvent event) {
        // Runs at this stage only, and does nothing when no blocks are tracked.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || TRACKED.isEmpty()) return;
        rebuild();
        Vec3 camera = event.getCamera().m_90583_();
        // Insertion order keeps styles in first-seen order for submission.
        Map<BlockStyle, List<BlockPos>> byStyle = new LinkedHashMap<>();
        TRACKED.forEach((position, style) -> {
            // Distance is measured from the block centre, hence the 0.5 offsets.
            double dx = position.m_123341_() + 0.5D - camera.f_82479_;
            double dy = position.m_123342_() + 0.5D - camera.f_82480_;
            double dz = position.m_123343_() + 0.5D - camera.f_82481_;
            if (dx * dx + dy * dy + dz * dz <= RENDER_DISTANCE * RENDER_DISTANCE) {
                byStyle.computeIfAbsent(style, ignored -> new ArrayList<>()).add(position);
            }
        });
        if (byStyle.isEmpty()) return;
        PoseStack poseStack = event.getPoseStack();
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        MultiBufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
        byStyle.forEach((style, positions) -> {
            // Each style gets fresh body, mask and exit batches, so styles are submitted
            // separately.
            RenderBatch body = new RenderBatch();
            RenderBatch mask = new RenderBatch();
            RenderBatch exit = new RenderBatch();
            VertexConsumer bodyConsumer = body.m_6299_(LuminousRenderer.blockMaskType(MASK_TEXTURE));
            VertexConsumer maskConsumer = mask.m_6299_(LuminousRenderer.blockShellType(MASK_TEXTURE, false));
            VertexConsumer exitConsumer = exit.m_6299_(LuminousRenderer.blockShellType(MASK_TEXTURE, true));
            for (BlockPos position : positions) {
                int faces = EXPOSED_FACES.getOrDefault(position, 0);
                int component = COMPONENTS.getOrDefault(position, 0);
                float x = (float) (position.m_123341_() - camera.f_82479_);
                float y = (float) (position.m_123342_() - camera.f_82480_);
                float z = (float) (position.m_123343_() - camera.f_82481_);
                for (int face = 0; face < FACE_OFFSETS.length; face++) {
                    // Bit n of faces stands for FACE_OFFSETS[n]; hidden faces are left out of all
                    // three batches.
                    if ((faces & 1 << face) == 0) continue;
                    addFace(bodyConsumer, pose, normal, x, y, z, face, component);
                    addFace(maskConsumer, pose, normal, x, y, z, face, component);
                    addFace(exitConsumer, pose, normal, x, y, z, face, component);
                }
            }
            // The gradient forces the style colour fully opaque, while the glow layer takes the
            // style's own alpha.
            LuminousRenderer.submitBlockLuminous(body, mask, exit, pose,
                    ColorGradient.solid(0xFF000000 | style.color()),
                    new GlowLayer(style.color(), style.alpha(), style.width() * PIXELS_PER_BLOCK_WIDTH), bufferSource);
        });
    }

    /** One unit face of the block at (x, y, z), wound outward, coloured with the component id. */
    private static void addFace(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                float x, float y, float z, int face, int component) {
        int[] offset = FACE_OFFSETS[face];
        // Picks the one non-zero axis of the offset: face 0 (down) gives axis 1, and face 4 (west)
        // gives axis 0.
        int axis = offset[0] != 0 ? 0 : offset[1] != 0 ? 1 : 2;
        // Positive faces lie on the far side of the unit cube, and negative faces at 0.
        float plane = offset[axis] > 0 ? 1.0F : 0.0F;
        // The two in-plane axes, ordered so the corners run counter-clockwise seen from outside.
        int first = offset[axis] > 0 ? (axis + 1) % 3 : (axis + 2) % 3;
        // For the up face the corners run over z then x; for the down face over x then z, which
        // reverses the winding.
        int second = offset[axis] > 0 ? (axis + 2) % 3 : (axis + 1) % 3;
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        // The component id is split into 24 bits of colour, so ids up to 16,777,215 stay distinct;
        // id 300 gives red 0, green 1, blue 44.
        int red = component >> 16 & 0xFF;
        int green = component >> 8 & 0xFF;
        int blue = component & 0xFF;
        for (float[] corner : corners) {
            float[] local = new float[3];
            local[axis] = plane;
            local[first] = corner[0];
            local[second] = corner[1];
            consumer.m_252986_(pose, x + local[0], y + local[1], z + local[2])
                    .m_6122_(red, green, blue, 255)
                    .m_7421_(corner[0], corner[1])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(normal, offset[0], offset[1], offset[2])
                    .m_5752_();
        }
    }

    /** Recomputes components (flood fill per style group) and exposed faces when blocks changed. */
    private static void rebuild() {
        // Without changes since the last rebuild, the caches are reused.
        if (!dirty) return;
        dirty = false;
        COMPONENTS.clear();
        EXPOSED_FACES.clear();
        int nextComponent = 1;
        for (Map.Entry<BlockPos, BlockStyle> entry : TRACKED.entrySet()) {
            BlockPos start = entry.getKey();
            ResourceLocation group = entry.getValue().group();
            // A face is exposed unless its neighbour is tracked in the same group. Two stacked
            // blocks of one group give the lower block 61 (up bit cleared) and the upper block 62
            // (down bit cleared).
            int faces = 0;
            for (int face = 0; face < FACE_OFFSETS.length; face++) {
                if (!sameGroup(neighbour(start, face), group)) faces |= 1 << face;
            }
            EXPOSED_FACES.put(start, faces);
            // A position already reached by an earlier flood keeps its id, while faces are still
            // computed for every entry.
            if (COMPONENTS.containsKey(start)) continue;
            int component = nextComponent++;
            // Breadth-first fill through face neighbours of the same group, so touching blocks of
            // different groups stay in separate components. Ids run 1, 2, 3 in discovery order.
            Deque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            COMPONENTS.put(start, component);
            while (!queue.isEmpty()) {
                BlockPos current = queue.poll();
                for (int face = 0; face < FACE_OFFSETS.length; face++) {
                    BlockPos next = neighbour(current, face);
                    if (!COMPONENTS.containsKey(next) && sameGroup(next, group)) {
                        COMPONENTS.put(next, component);
                        queue.add(next);
                    }
                }
            }
        }
    }

    private static boolean sameGroup(BlockPos position, ResourceLocation group) {
        BlockStyle style = TRACKED.get(position);
        return style != null && style.group().equals(group);
    }

    private static BlockPos neighbour(BlockPos position, int face) {
        int[] offset = FACE_OFFSETS[face];
        return new BlockPos(position.m_123341_() + offset[0], position.m_123342_() + offset[1],
                position.m_123343_() + offset[2]);
    }

    /** Starts tracking the given level, dropping everything from a previous one. */
    private static void syncLevel(ClientLevel current) {
        // A different level, or the first one after clear, wipes all state before tracking starts.
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static void rescanAll() {
        // LOADED_CHUNKS survives because it is the source of the requeue. dirty forces the caches
        // to be rebuilt from the now empty TRACKED.
        TRACKED.clear();
        scan = null;
        PENDING_CHUNKS.clear();
        if (!PROVIDERS.isEmpty()) PENDING_CHUNKS.addAll(LOADED_CHUNKS);
        dirty = true;
    }

    static void clear() {
        TRACKED.clear();
        LOADED_CHUNKS.clear();
        PENDING_CHUNKS.clear();
        COMPONENTS.clear();
        EXPOSED_FACES.clear();
        scan = null;
        level = null;
        // dirty can be false here because both caches are emptied along with TRACKED.
        dirty = false;
    }

    private static BlockPos immutable(BlockPos position) {
        return new BlockPos(position.m_123341_(), position.m_123342_(), position.m_123343_());
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // z is masked to its low 32 bits so a negative z cannot fill the high half; chunk (-1, 2)
        // becomes 0xFFFFFFFF00000002.
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    private static long chunkKey(BlockPos position) {
        // The arithmetic shift rounds down, so block x = -1 lies in chunk -1, not chunk 0.
        return chunkKey(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }
}
