/*
 * Captures a living entity's rendered geometry into plain vertex lists and redraws it later as
 * tinted, fading copies ("afterimages") in three ways. The first is a cached single snapshot per
 * entity, rebuilt only when the caller's snapshot id changes. The second is dodge drifts: capture
 * is queued, spawned at render time, moved by collision-aware ticks, and faded out over a fixed
 * life. The third is per-entity trails that sample a new mesh as the entity moves. Capture works
 * by running the entity's normal renderer into a custom MultiBufferSource. The shared static maps
 * and the capturing flag assume a single render thread and are reset by clearAll, or when the
 * client level changes.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.data.client.AfterimageClientData;
import net.albevia.turtlecore.effect.style.AfterimageStyle;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class EntitySnapshotRenderer {
    /**
     * Cached mesh per key from m_19879_, reused by render() while the caller keeps passing the
     * same snapshot id.
     */
    private static final Map<Integer, Snapshot> SNAPSHOTS = new HashMap<>();
    /**
     * Active trails keyed by the m_19879_ value, created on demand in renderTrails and dropped
     * once their style is gone and no samples remain.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    /**
     * Insertion-ordered, so the size cap in queueDodge evicts the earliest-queued key; re-queuing
     * an existing key replaces its value but keeps its original position.
     */
    private static final Map<Integer, PendingDodge> PENDING_DODGES = new LinkedHashMap<>();
    /**
     * Spawned drift meshes, re-sorted every frame farthest-from-camera first.
     */
    private static final List<Drift> DRIFTS = new ArrayList<>();
    /**
     * Upper bound shared by the pending-dodge map and the drift list.
     */
    private static final int MAX_DODGE_SNAPSHOTS = 64;
    /**
     * Drifts are removed when their pre-incremented age reaches this, so each drift moves at most
     * 5 times (ages 1 to 5) before disappearing.
     */
    private static final int DODGE_LIFETIME_TICKS = 6;
    /**
     * Per-tick velocity multiplier for drifts; for example 0.5 becomes 0.275, then about 0.151.
     */
    private static final double DODGE_DRAG = 0.55;
    /**
     * Level the drift state belongs to; any change of client level empties the dodge queues.
     */
    private static ClientLevel driftLevel;
    /**
     * Set only while captureInto runs the entity renderer, so nested captures (for example,
     * renderTrails triggered during that render) return empty instead of recursing.
     */
    private static boolean capturing;

    public static boolean isCapturing() {
        return capturing;
    }

    /**
     * Draws the cached mesh for the entity, capturing a fresh one only when no snapshot exists or
     * its id differs from snapshotId, so a caller that keeps the id fixed gets a frozen pose.
     */
    public static void render(LivingEntity livingEntity, long snapshotId, double x, double y, double z,
                              float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                              int packedLight, int colorRgb, float opacity) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        Snapshot snapshot = SNAPSHOTS.get(livingEntity.m_19879_());
        if (snapshot == null || snapshot.id() != snapshotId) {
            snapshot = new Snapshot(snapshotId, capture(livingEntity, partialTick, packedLight));
            SNAPSHOTS.put(livingEntity.m_19879_(), snapshot);
        }
        draw(snapshot.mesh(), x, y, z, poseStack, bufferSource, colorRgb, opacity);
    }

    /**
     * Returns an immutable Mesh with one Batch per texture, in the order textures were first
     * requested by the renderer; during a nested capture it returns an empty mesh.
     */
    public static Mesh capture(LivingEntity livingEntity, float partialTick, int packedLight) {
        if (capturing) return new Mesh(List.of());
        CaptureBuffer captureBuffer = new CaptureBuffer();
        captureInto(livingEntity, partialTick, packedLight, captureBuffer);
        return new Mesh(captureBuffer.batches.entrySet().stream()
                .map(entry -> new Batch(entry.getKey(), entry.getValue().vertices)).toList());
    }

    public static void draw(Mesh mesh, double x, double y, double z, PoseStack poseStack,
                            MultiBufferSource bufferSource, int colorRgb, float opacity) {
        draw(mesh, x, y, z, poseStack, bufferSource, colorRgb, opacity, 1.0F);
    }

    /**
     * Public entry that checks the module is enabled, then always runs the depth prepass before
     * the tinted colour pass.
     */
    public static void draw(Mesh mesh, double x, double y, double z, PoseStack poseStack,
                            MultiBufferSource bufferSource, int colorRgb, float opacity, float tintStrength) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        drawMesh(mesh, x, y, z, poseStack, bufferSource, colorRgb, opacity, tintStrength, true);
    }

    /**
     * Reuses the DynamicMesh's arrays instead of allocating a new Mesh; if a capture is already
     * running, the mesh is left cleared and empty.
     */
    public static void capture(LivingEntity livingEntity, float partialTick, int packedLight, DynamicMesh mesh) {
        mesh.clear();
        captureInto(livingEntity, partialTick, packedLight, mesh);
    }

    /**
     * Renders the entity through its normal renderer into the given buffer with a fresh PoseStack,
     * so recorded positions are relative to the entity origin and drawing only needs to translate
     * by x, y, z.
     */
    private static void captureInto(LivingEntity livingEntity, float partialTick, int packedLight,
                                    MultiBufferSource bufferSource) {
        if (capturing) return;
        EntityRenderer<? super LivingEntity> entityRenderer = Minecraft.m_91087_()
                .m_91290_().m_114382_(livingEntity);
        // Rendering into the capture buffer mutates the model pose, so it is restored afterwards
        ModelPoseSnapshot previousPose = entityRenderer instanceof LivingEntityRenderer<?, ?> livingEntityRenderer
                ? ModelPoseSnapshot.capture(livingEntityRenderer.m_7200_())
                : null;
        // Set before rendering so any capture requested from inside the entity's render call sees
        // the flag and backs out.
        capturing = true;
        try {
            // The render call is wrapped by LuminousRenderer.withCaptureCleanup; yaw comes from
            // m_146908_ and no world translation is applied.
            LuminousRenderer.withCaptureCleanup(() -> entityRenderer.m_7392_(
                    livingEntity, livingEntity.m_146908_(), partialTick,
                    new PoseStack(), bufferSource, packedLight));
        } finally {
            // Nested finally so capturing is cleared even if restoring the model pose throws; a
            // stuck flag would make every later capture return empty.
            try {
                if (previousPose != null) previousPose.apply();
            } finally {
                capturing = false;
            }
        }
    }

    /**
     * Same two-pass drawing as drawMesh, but it reads the DynamicMesh's flat arrays directly, so
     * no Vertex objects are created per frame.
     */
    public static void draw(DynamicMesh mesh, double x, double y, double z, PoseStack poseStack,
                            MultiBufferSource bufferSource, int colorRgb, float opacity,
                            float tintStrength) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        if (!Float.isFinite(opacity) || !Float.isFinite(tintStrength)) {
            throw new IllegalArgumentException("Snapshot opacity and tint strength must be finite");
        }
        // Near-zero opacity (0.001 or less) or an empty mesh draws nothing; non-finite values were
        // already rejected above.
        if (opacity <= 0.001F || mesh.isEmpty()) return;

        // Writes go to the buffer returned by TintRenderer.getBaseBuffer rather than the one
        // passed in.
        bufferSource = TintRenderer.getBaseBuffer(bufferSource);
        Vector4f position = new Vector4f();
        Vector3f normal = new Vector3f();
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x, y, z);
            // First pass writes depth only, second pass draws the faded colour
            for (int pass = 0; pass < 2; pass++) {
                // In the depth pass, alpha is left at its captured value; only the colour pass
                // scales it by opacity, e.g. alpha 255 at opacity 0.4 gives round(102.0) = 102.
                boolean depth = pass == 0;
                // Only textures used since the last clear are walked; stale consumers kept in
                // batches for reuse are skipped.
                for (ResourceLocation texture : mesh.active) {
                    DynamicConsumer batch = mesh.batches.get(texture);
                    VertexConsumer vertexConsumer = bufferSource.m_6299_(
                            CoreRenderTypes.snapshot(texture, colorRgb, tintStrength, depth));
                    for (int i = 0; i < batch.count; i++) {
                        // Vertex i starts at float index i*8 and int index i*6; vertex 3, for
                        // example, uses floats 24 to 31 and ints 18 to 23.
                        int floatOffset = i * 8;
                        int colorOffset = i * 6;
                        // The position is multiplied by the matrix from m_252922_ and the normal
                        // by the one from m_252943_, after the translation to x, y, z.
                        position.set(batch.values[floatOffset], batch.values[floatOffset + 1],
                                batch.values[floatOffset + 2], 1.0F)
                                .mul(poseStack.m_85850_().m_252922_());
                        normal.set(batch.values[floatOffset + 5], batch.values[floatOffset + 6],
                                batch.values[floatOffset + 7]).mul(poseStack.m_85850_().m_252943_());
                        vertexConsumer.m_5483_(position.x, position.y, position.z)
                                .m_6122_(batch.colors[colorOffset], batch.colors[colorOffset + 1],
                                        batch.colors[colorOffset + 2],
                                        Math.round(batch.colors[colorOffset + 3] * (depth ? 1.0F : opacity)))
                                .m_7421_(batch.values[floatOffset + 3], batch.values[floatOffset + 4])
                                .m_86008_(batch.colors[colorOffset + 4])
                                .m_85969_(batch.colors[colorOffset + 5])
                                .m_5601_(normal.x, normal.y, normal.z)
                                .m_5752_();
                    }
                }
                // Called after each pass when the target is a MultiBufferSource.BufferSource, so
                // the depth pass's vertices go through m_109911_ before the colour pass writes its
                // own.
                if (bufferSource instanceof MultiBufferSource.BufferSource source)
                    source.m_109911_();
            }
        } finally {
            // Runs even if a vertex write throws, pairing with the m_85836_ call above.
            poseStack.m_85849_();
        }
    }

    /**
     * Reusable capture target: it acts as the MultiBufferSource the entity renderer writes into
     * and keeps one growable consumer per texture across clears.
     */
    public static final class DynamicMesh implements MultiBufferSource {
        /**
         * Never shrinks; consumers for textures not seen since the last clear stay here with count
         * 0.
         */
        private final Map<ResourceLocation, DynamicConsumer> batches = new LinkedHashMap<>();
        /**
         * Textures written since the last clear, in first-use order; this list decides draw and
         * snapshot order.
         */
        private final List<ResourceLocation> active = new ArrayList<>();
        /**
         * Sink for unsupported render types; it records nothing on vertex end.
         */
        private final CaptureConsumer discarded = new CaptureConsumer(false);

        /**
         * Resets only consumers in use, keeping their arrays so the next capture can refill them
         * without reallocating.
         */
        public void clear() {
            for (ResourceLocation texture : active) batches.get(texture).clear();
            active.clear();
        }

        /**
         * Checks every stored consumer, not only active ones; inactive consumers always have count
         * 0 after a clear.
         */
        public boolean isEmpty() {
            for (DynamicConsumer consumer : batches.values()) if (consumer.count > 0) return false;
            return true;
        }

        /**
         * Copies the current contents into an immutable Mesh, so the result stays valid after the
         * next clear or capture.
         */
        public Mesh snapshot() {
            List<Batch> result = new ArrayList<>();
            for (ResourceLocation texture : active) {
                DynamicConsumer consumer = batches.get(texture);
                List<Vertex> vertices = new ArrayList<>(consumer.count);
                for (int i = 0; i < consumer.count; i++) {
                    int floatOffset = i * 8;
                    int colorOffset = i * 6;
                    vertices.add(new Vertex(consumer.values[floatOffset], consumer.values[floatOffset + 1],
                            consumer.values[floatOffset + 2], consumer.colors[colorOffset],
                            consumer.colors[colorOffset + 1], consumer.colors[colorOffset + 2],
                            consumer.colors[colorOffset + 3], consumer.values[floatOffset + 3],
                            consumer.values[floatOffset + 4], consumer.colors[colorOffset + 4],
                            consumer.colors[colorOffset + 5], consumer.values[floatOffset + 5],
                            consumer.values[floatOffset + 6], consumer.values[floatOffset + 7]));
                }
                result.add(new Batch(texture, vertices));
            }
            return new Mesh(result);
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            // Accepts only quad geometry in the two listed vertex formats and rejects glint types,
            // because the drawing code replays each vertex with exactly position, colour, uv,
            // overlay, light and normal.
            if ((renderType.m_110508_() != DefaultVertexFormat.f_85812_ &&
                    renderType.m_110508_() != DefaultVertexFormat.f_85811_) ||
                    renderType.m_173186_() != VertexFormat.Mode.QUADS ||
                    RenderTypeTextureResolver.isGlint(renderType)) return discarded;
            // A render type without a resolvable texture is also discarded, since batches are
            // keyed by texture.
            ResourceLocation texture = RenderTypeTextureResolver.getTexture(renderType).orElse(null);
            if (texture == null) return discarded;
            DynamicConsumer consumer = batches.computeIfAbsent(texture, ignored -> new DynamicConsumer());
            // The first request for a texture since the last clear marks it active and appends it,
            // so a texture is never listed twice.
            if (!consumer.active) {
                consumer.active = true;
                active.add(texture);
            }
            return consumer;
        }
    }

    /**
     * Collects the attributes of the vertex being built in fields, then appends them all to the
     * flat arrays when the vertex is ended.
     */
    private static final class DynamicConsumer implements VertexConsumer {
        // Per vertex: 8 floats (position, uv, normal) and 6 ints (colour, overlay, light)
        private float[] values = new float[8 * 128];
        /**
         * Growable to any size; 128 vertices fit before the first resize.
         */
        private int[] colors = new int[6 * 128];
        /**
         * Number of complete vertices stored; entries past count in the arrays are stale and
         * ignored.
         */
        private int count;
        /**
         * Mirrors whether this consumer's texture is in the owning mesh's active list.
         */
        private boolean active;
        private float x, y, z, u, v, nx, ny, nz;
        private int red = 255, green = 255, blue = 255, alpha = 255, overlay, light;

        private void clear() {
            count = 0;
            active = false;
            x = y = z = u = v = nx = ny = nz = 0.0F;
            red = green = blue = alpha = 255;
            overlay = light = 0;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Packs the two overlay coordinates into one int with the second in the high 16 bits,
            // e.g. (10, 15) gives 10 + 15*65536 = 983050; the drawing code passes it back whole.
            overlay = u | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // Packs light the same way as overlay: the first value in the low 16 bits, the second
            // shifted left by 16.
            light = u | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            m_6122_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
        }

        @Override
        public void m_5752_() {
            // The arrays double when full; at count 128 the float array goes from 1024 to 2048
            // entries and the int array from 768 to 1536, keeping the 8:6 ratio.
            if (count * 8 == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            // Attributes not set for this vertex keep their previous values, or the defaults
            // restored by clear.
            int floatOffset = count * 8;
            int colorOffset = count * 6;
            values[floatOffset] = x;
            values[floatOffset + 1] = y;
            values[floatOffset + 2] = z;
            values[floatOffset + 3] = u;
            values[floatOffset + 4] = v;
            values[floatOffset + 5] = nx;
            values[floatOffset + 6] = ny;
            values[floatOffset + 7] = nz;
            colors[colorOffset] = red;
            colors[colorOffset + 1] = green;
            colors[colorOffset + 2] = blue;
            colors[colorOffset + 3] = alpha;
            colors[colorOffset + 4] = overlay;
            colors[colorOffset + 5] = light;
            count++;
        }
    }

    /**
     * The requested start velocity, plus the level time after which an unspawned dodge is dropped.
     */
    private record PendingDodge(Vec3 velocity, long expiresAtTick) {
    }

    /**
     * One moving, fading copy of a captured mesh; its age and position are advanced in tickDodge
     * and drawn in renderDodges.
     */
    private static final class Drift {
        private final int entityId;
        private final Mesh mesh;
        /**
         * previousPosition holds the position before the latest tick, so rendering can interpolate
         * between the two with the partial tick.
         */
        private Vec3 position, previousPosition, velocity;
        private AABB boundingBox;
        private int ageTicks;

        /**
         * Starts with previousPosition equal to position, so the first frame does not interpolate
         * from elsewhere.
         */
        private Drift(int entityId, Mesh mesh, Vec3 position, AABB boundingBox, Vec3 velocity) {
            this.entityId = entityId;
            this.mesh = mesh;
            this.position = this.previousPosition = position;
            this.boundingBox = boundingBox;
            this.velocity = velocity;
        }
    }

    /**
     * Removes every kind of cached state for this key, including all drifts spawned for it.
     */
    public static void remove(int entityId) {
        SNAPSHOTS.remove(entityId);
        TRAILS.remove(entityId);
        PENDING_DODGES.remove(entityId);
        DRIFTS.removeIf(drift -> drift.entityId == entityId);
    }

    /**
     * Also resets the capturing flag, so a capture interrupted without its finally block cannot
     * block later captures.
     */
    public static void clearAll() {
        SNAPSHOTS.clear();
        TRAILS.clear();
        PENDING_DODGES.clear();
        DRIFTS.clear();
        driftLevel = null;
        capturing = false;
    }

    /**
     * Queues a dodge afterimage for the entity; it is spawned on the next renderDodges call that
     * finds the entity, within 3 level ticks.
     */
    public static void queueDodge(int entityId, Vec3 velocity) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        // Rejects velocities whose squared length is non-finite or above 1, e.g. (0.8, 0, 0.8) has
        // squared length 1.28 and is ignored.
        if (clientLevel == null || !Double.isFinite(velocity.m_82556_()) || velocity.m_82556_() > 1.0) return;
        // Queuing in a different level wipes all caches, trails and drifts first via clearAll.
        if (driftLevel != clientLevel) {
            clearAll();
        }
        driftLevel = clientLevel;
        // The expiry is the level's m_46467_ value plus 3; tickDodge and renderDodges both drop
        // the entry once that value is reached.
        PENDING_DODGES.put(entityId, new PendingDodge(velocity, clientLevel.m_46467_() + 3L));
        // Caps the queue at 64 by evicting the earliest inserted keys.
        while (PENDING_DODGES.size() > MAX_DODGE_SNAPSHOTS)
            PENDING_DODGES.remove(PENDING_DODGES.keySet().iterator().next());
    }

    /**
     * Per-tick step: drops expired dodges, ages drifts, and moves the survivors through the level
     * with collision.
     */
    public static void tickDodge() {
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change (including to null) discards queued dodges and drifts but leaves
        // snapshots and trails.
        if (minecraft.f_91073_ != driftLevel) {
            PENDING_DODGES.clear();
            DRIFTS.clear();
            driftLevel = minecraft.f_91073_;
        }
        // Nothing ages or moves while there is no level or while m_91104_ reports true.
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        PENDING_DODGES.values().removeIf(pending -> pending.expiresAtTick() <= minecraft.f_91073_.m_46467_());
        // Age is incremented before the test, so a drift reaching age 6 is removed before it would
        // move a sixth time.
        DRIFTS.removeIf(drift -> ++drift.ageTicks >= DODGE_LIFETIME_TICKS);
        for (Drift drift : DRIFTS) {
            drift.previousPosition = drift.position;
            // Collides the wanted velocity against the level using the drift's own bounding box,
            // giving the motion actually allowed.
            Vec3 motion = Entity.m_198894_(
                    null, drift.velocity, drift.boundingBox, minecraft.f_91073_, List.of());
            drift.position = drift.position.m_82549_(motion);
            drift.boundingBox = drift.boundingBox.m_82383_(motion);
            // Axes blocked by a collision stop; the rest slow down by the drag factor
            drift.velocity = new Vec3(
                    motion.f_82479_ == drift.velocity.f_82479_ ? drift.velocity.f_82479_ : 0.0,
                    motion.f_82480_ == drift.velocity.f_82480_ ? drift.velocity.f_82480_ : 0.0,
                    motion.f_82481_ == drift.velocity.f_82481_ ? drift.velocity.f_82481_ : 0.0)
                    .m_82490_(DODGE_DRAG);
        }
    }

    /**
     * Turns queued dodges into drifts by capturing the entity's current pose, then draws all
     * drifts back to front with opacity fading over their life.
     */
    private static void renderDodges(RenderLevelStageEvent event, MultiBufferSource bufferSource, Vec3 camera) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // Each entry is either resolved and removed this frame, or kept until its entity shows up
        // as a LivingEntity or it expires.
        PENDING_DODGES.entrySet().removeIf(entry -> {
            if (entry.getValue().expiresAtTick() <= minecraft.f_91073_.m_46467_()) return true;
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
            // Entries whose entity is missing or not living are kept, so they can still spawn on a
            // later frame before expiry.
            if (!(entity instanceof LivingEntity livingEntity)) return false;
            // Entities for which m_20145_ is true drop their dodge without spawning a drift.
            if (livingEntity.m_20145_()) return true;
            Mesh mesh = capture(livingEntity, event.getPartialTick(),
                    minecraft.m_91290_().m_114394_(livingEntity,
                            event.getPartialTick()));
            // An empty capture (e.g. no supported render types, or a capture already running)
            // consumes the dodge without spawning anything.
            if (mesh.batches().isEmpty()) return true;
            // Spawns at the interpolated position and shifts the entity's bounding box by the gap
            // between that and the entity's current position, so collision starts where the copy
            // is drawn.
            Vec3 spawnPosition = livingEntity.m_20318_(event.getPartialTick());
            DRIFTS.add(new Drift(entity.m_19879_(), mesh, spawnPosition,
                    livingEntity.m_20191_().m_82383_(spawnPosition.m_82546_(entity.m_20182_())),
                    entry.getValue().velocity()));
            // Trims to 64 by removing the first list entry; the list keeps the farthest-first
            // order left by the sort below, with new drifts appended at the end.
            if (DRIFTS.size() > MAX_DODGE_SNAPSHOTS) DRIFTS.remove(0);
            return true;
        });

        // Sorted farthest first so translucent drifts nearer the camera blend over those behind
        // them.
        DRIFTS.sort(Comparator.<Drift>comparingDouble(drift -> drift.position.m_82557_(camera)).reversed());
        for (Drift drift : DRIFTS) {
            Vec3 position = drift.previousPosition.m_165921_(drift.position, event.getPartialTick())
                    .m_82546_(camera);
            // Fades linearly from 0.65 to 0 over the life, e.g. age 3 plus partial 0.5 gives 0.65
            // * (1 - 3.5/6), about 0.27.
            float opacity = 0.65F * Math.max(0.0F, 1.0F - (drift.ageTicks + event.getPartialTick()) / DODGE_LIFETIME_TICKS);
            drawMesh(drift.mesh, position.f_82479_, position.f_82480_, position.f_82481_, event.getPoseStack(), bufferSource,
                    0xFFFFFF, opacity, 0.0F, false);
        }
        // Drifts are drawn without the depth prepass, so the buffer is flushed once here after all
        // of them.
        if (!DRIFTS.isEmpty()) TintRenderer.flush(bufferSource);
    }

    /**
     * Renders once per frame at the AFTER_ENTITIES stage: first dodge drifts, then every living
     * entity's trail, creating, updating or discarding trails as styles appear and vanish.
     */
    public static void renderTrails(RenderLevelStageEvent event) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        // Skipping while capturing stops trail rendering from re-entering itself when an entity is
        // rendered into a capture buffer.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || capturing) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        // All drifts and trails share the buffer from m_91269_().m_110104_().
        MultiBufferSource bufferSource = minecraft.m_91269_().m_110104_();
        renderDodges(event, bufferSource, camera);

        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof LivingEntity livingEntity)) continue;
            AfterimageStyle style = AfterimageClientData.getActiveStyle(entity.m_19879_());
            Trail trail = TRAILS.get(entity.m_19879_());
            // Entities with neither an active style nor a leftover trail are skipped entirely.
            if (style == null && trail == null) continue;
            // Trail time is the entity's f_19797_ counter plus the partial tick, so it keeps
            // advancing between ticks.
            float ageTicks = entity.f_19797_ + event.getPartialTick();
            if (style != null) {
                if (trail == null) {
                    trail = new Trail(style);
                    TRAILS.put(entity.m_19879_(), trail);
                } else {
                    trail.setStyle(style);
                }
                // New samples are taken only when m_114397_ accepts the entity for this frustum
                // and camera; existing samples still fade and draw otherwise.
                if (minecraft.m_91290_().m_114397_(
                        livingEntity, event.getFrustum(), camera.f_82479_, camera.f_82480_, camera.f_82481_)) {
                    // The capture is passed as a supplier, so the costly render-to-mesh only
                    // happens if sample accepts a new sample.
                    trail.sample(entity.m_20318_(event.getPartialTick()), ageTicks,
                            () -> capture(livingEntity, event.getPartialTick(),
                            minecraft.m_91290_().m_114394_(
                                    livingEntity, event.getPartialTick())));
                }
            }
            // Pruning runs even without a style, so a leftover trail fades out and is eventually
            // removed below.
            trail.prune(ageTicks);
            // A trail survives its style ending until its last sample expires, which lets an
            // afterimage finish fading.
            if (style == null && trail.isEmpty()) {
                TRAILS.remove(entity.m_19879_());
                continue;
            }
            trail.draw(event.getPoseStack(), bufferSource, camera,
                    entity.m_20318_(event.getPartialTick()), ageTicks);
        }
    }

    /**
     * Shared drawing for immutable meshes; with depthPrepass false it draws only the colour pass
     * and never flushes, leaving that to the caller.
     */
    private static void drawMesh(Mesh mesh, double x, double y, double z, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int colorRgb, float opacity,
                                 float tintStrength, boolean depthPrepass) {
        if (!Float.isFinite(opacity) || !Float.isFinite(tintStrength)) {
            throw new IllegalArgumentException("Snapshot opacity and tint strength must be finite");
        }
        // Returns before touching the pose stack when nothing would be visible.
        if (opacity <= 0.001F || mesh.batches().isEmpty()) return;
        bufferSource = TintRenderer.getBaseBuffer(bufferSource);
        Vector4f position = new Vector4f();
        Vector3f normal = new Vector3f();
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x, y, z);
            // Starting at pass 1 skips the depth-only pass, so overlapping ghost copies (trails,
            // drifts) blend instead of hiding each other.
            for (int pass = depthPrepass ? 0 : 1; pass < 2; pass++) {
                boolean depth = pass == 0;
                for (Batch batch : mesh.batches()) {
                    VertexConsumer vertexConsumer = bufferSource.m_6299_(
                            CoreRenderTypes.snapshot(batch.texture(), colorRgb, tintStrength, depth));
                    for (Vertex vertex : batch.vertices()) {
                        position.set(vertex.x(), vertex.y(), vertex.z(), 1.0F)
                                .mul(poseStack.m_85850_().m_252922_());
                        normal.set(vertex.normalX(), vertex.normalY(), vertex.normalZ())
                                .mul(poseStack.m_85850_().m_252943_());
                        vertexConsumer.m_5483_(position.x, position.y, position.z)
                                .m_6122_(vertex.red(), vertex.green(), vertex.blue(),
                                        Math.round(vertex.alpha() * (depth ? 1.0F : opacity)))
                                .m_7421_(vertex.u(), vertex.v())
                                .m_86008_(vertex.overlay())
                                .m_85969_(vertex.light())
                                .m_5601_(normal.x, normal.y, normal.z)
                                .m_5752_();
                    }
                }
                // Flushes only in prepass mode; the other callers flush once after drawing all of
                // their meshes.
                if (depthPrepass && bufferSource instanceof MultiBufferSource.BufferSource renderBuffers)
                    renderBuffers.m_109911_();
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Immutable captured geometry: one batch per texture, in capture order.
     */
    public record Mesh(List<Batch> batches) {
        public Mesh {
            // List.copyOf makes the list unmodifiable and throws on null elements.
            batches = List.copyOf(batches);
        }
    }

    /**
     * All vertices captured for one texture, drawn with one render type built from that texture.
     */
    public record Batch(ResourceLocation texture, List<Vertex> vertices) {
        public Batch {
            vertices = List.copyOf(vertices);
        }
    }

    /**
     * One captured vertex: local position, colour, uv, packed overlay and light, and normal.
     */
    public record Vertex(float x, float y, float z, int red, int green, int blue, int alpha, float u, float v,
                         int overlay, int light, float normalX, float normalY, float normalZ) {
    }

    /**
     * Pairs a cached mesh with the caller-supplied id it was captured for.
     */
    private record Snapshot(long id, Mesh mesh) {
    }

    /**
     * One-shot capture target used by capture(LivingEntity, float, int); it applies the same
     * render-type filter as DynamicMesh but records Vertex objects.
     */
    private static final class CaptureBuffer implements MultiBufferSource {
        private final Map<ResourceLocation, CaptureConsumer> batches = new LinkedHashMap<>();
        private final CaptureConsumer discarded = new CaptureConsumer(false);

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            // Only quads in the two accepted formats, excluding glint, can be replayed by the
            // drawing code; everything else goes to the non-recording sink.
            if ((renderType.m_110508_() != DefaultVertexFormat.f_85812_ &&
                    renderType.m_110508_() != DefaultVertexFormat.f_85811_) ||
                    renderType.m_173186_() != VertexFormat.Mode.QUADS ||
                    RenderTypeTextureResolver.isGlint(renderType)) return discarded;
            // Render types without a texture also go to the discarded sink; each texture gets a
            // single recording consumer, created on first use.
            return RenderTypeTextureResolver.getTexture(renderType)
                    .map(texture -> batches.computeIfAbsent(texture, ignored -> new CaptureConsumer(true)))
                    .orElse(discarded);
        }
    }

    /**
     * Builds Vertex records from the attribute setters; a non-recording instance accepts every
     * call but stores nothing.
     */
    private static final class CaptureConsumer implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        /**
         * False only for the shared discarded sink.
         */
        private final boolean recording;
        private float x, y, z, u, v, normalX, normalY, normalZ;
        private int red = 255, green = 255, blue = 255, alpha = 255, overlay, light;

        private CaptureConsumer(boolean recording) {
            this.recording = recording;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            overlay = u | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            light = u | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            normalX = x;
            normalY = y;
            normalZ = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // The discarded sink drops vertices here, after accepting all attribute calls as
            // normal.
            if (!recording) return;
            vertices.add(new Vertex(x, y, z, red, green, blue, alpha, u, v,
                    overlay, light, normalX, normalY, normalZ));
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            m_6122_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
        }
    }

    /**
     * Time-windowed queue of captured meshes for one entity: sample adds by time and distance,
     * prune expires by age, and draw fades them by age and rank.
     */
    public static final class Trail {
        /**
         * Oldest first; sequences increase from front to back.
         */
        private final Deque<TrailSample> samples = new ArrayDeque<>();
        /**
         * Scratch list reused by draw for camera sorting; it is cleared by every prune and
         * setStyle.
         */
        private final List<TrailSample> drawOrder = new ArrayList<>();
        /**
         * Minimum trail-time gap between samples; the default constructor uses 1 tick.
         */
        private final float sampleIntervalTicks;
        private AfterimageStyle style;
        /**
         * Negative infinity lets the very first sample pass the interval check.
         */
        private float lastSampleAgeTicks = Float.NEGATIVE_INFINITY;
        /**
         * Monotonic counter giving each sample a rank for the draw fade; clear resets it to 0.
         */
        private long nextSequence;

        public Trail(AfterimageStyle style) {
            this(style, 1.0F);
        }

        /**
         * Rejects non-finite or negative intervals; 0 allows a sample every call, limited only by
         * distance.
         */
        public Trail(AfterimageStyle style, float sampleIntervalTicks) {
            if (!Float.isFinite(sampleIntervalTicks) || sampleIntervalTicks < 0.0F) {
                throw new IllegalArgumentException("Invalid snapshot sample interval");
            }
            this.sampleIntervalTicks = sampleIntervalTicks;
            setStyle(style);
        }

        /**
         * Takes effect immediately: samples beyond the new maxSamples are dropped from the oldest
         * end.
         */
        public void setStyle(AfterimageStyle style) {
            this.style = Objects.requireNonNull(style);
            drawOrder.clear();
            while (samples.size() > style.maxSamples()) samples.removeFirst();
        }

        /**
         * Returns true only if a non-empty mesh was captured and added; the capture runs only
         * after every cheap check passes.
         */
        public boolean sample(Vec3 position, float ageTicks, Supplier<Mesh> capture) {
            prune(ageTicks);
            TrailSample latest = samples.peekLast();
            // Rejects when the style is invisible, the interval has not passed, or the entity is
            // within minimumSampleDistance of the newest sample. For example, at interval 1 an age
            // of 10.9 after a sample at 10.2 is rejected, while 11.3 is accepted.
            if (style.alpha() <= 0.0F ||
                    ageTicks - lastSampleAgeTicks < sampleIntervalTicks ||
                    latest != null && latest.position().m_82557_(position) <
                            style.minimumSampleDistance() * style.minimumSampleDistance()) return false;
            Mesh mesh = capture.get();
            // The interval restarts even when the capture is empty, so a failing capture is
            // retried only after the next interval.
            lastSampleAgeTicks = ageTicks;
            // An empty capture is not stored, so no blank sample takes up space in the count.
            if (mesh.batches().isEmpty()) return false;
            samples.addLast(new TrailSample(position, ageTicks, nextSequence++, mesh));
            while (samples.size() > style.maxSamples()) samples.removeFirst();
            return true;
        }

        /**
         * Drops samples at least sampleLifetimeTicks old, measured from the given age.
         */
        public void prune(float ageTicks) {
            if (!Float.isFinite(ageTicks)) throw new IllegalArgumentException("Snapshot age must be finite");
            drawOrder.clear();
            // Time moving backwards means the age source reset, so all samples are discarded
            // rather than left with negative ages.
            if (ageTicks < lastSampleAgeTicks) clear();
            // Samples are in age order, so removing from the front stops at the first one still
            // alive.
            while (!samples.isEmpty() && ageTicks - samples.peekFirst().ageTicks() >= style.sampleLifetimeTicks())
                samples.removeFirst();
        }

        public int getSize() {
            return samples.size();
        }

        public boolean isEmpty() {
            return samples.isEmpty();
        }

        /**
         * Also resets the interval and sequence counters, so the next sample starts a fresh trail.
         */
        public void clear() {
            samples.clear();
            drawOrder.clear();
            lastSampleAgeTicks = Float.NEGATIVE_INFINITY;
            nextSequence = 0L;
        }

        /**
         * Draws every live sample except those too close to the entity's current position; opacity
         * is the style alpha times a lifetime fade times a rank fade.
         */
        public void draw(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 camera,
                         Vec3 currentPosition, float ageTicks) {
            CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
            prune(ageTicks);
            if (samples.isEmpty()) return;
            drawOrder.addAll(samples);
            // Farthest samples first so translucent blending layers correctly
            drawOrder.sort(Comparator.<TrailSample>comparingDouble(sample ->
                    sample.position().m_82557_(camera)).reversed());
            // Oldest live sequence; since samples are only removed from the front, ranks run from
            // 1/size for the oldest to 1 for the newest.
            long firstSequence = samples.peekFirst().sequence();
            for (TrailSample sample : drawOrder) {
                // Skips samples still overlapping the entity so its afterimage does not sit on top
                // of it.
                if (sample.position().m_82557_(currentPosition) <
                        style.minimumSampleDistance() * style.minimumSampleDistance()) continue;
                // Linear fade over the sample's life, e.g. a sample 5 ticks old with a 20 tick
                // lifetime gives 0.75.
                float lifetimeFade = Math.max(0.0F, 1.0F -
                        (ageTicks - sample.ageTicks()) / style.sampleLifetimeTicks());
                // For example, alpha 0.8, fade 0.75, and the third of 4 samples with first
                // sequence 7 and own sequence 9 gives 0.8 * 0.75 * (3/4) = 0.45.
                float opacity = style.alpha() * lifetimeFade * ((float) (sample.sequence() - firstSequence + 1L) /
                        samples.size());
                Vec3 position = sample.position().m_82546_(camera);
                drawMesh(sample.mesh(), position.f_82479_, position.f_82480_, position.f_82481_, poseStack, bufferSource,
                        0xFFFFFF, opacity, 0.0F, false);
            }
            TintRenderer.flush(bufferSource);
        }
    }

    /**
     * Position is in world space; draw subtracts the camera position before drawing.
     */
    private record TrailSample(Vec3 position, float ageTicks, long sequence, Mesh mesh) {
    }
}
