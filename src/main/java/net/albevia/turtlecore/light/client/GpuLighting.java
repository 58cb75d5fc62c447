/*
 * Uploads moving light samples and a placed-block light field into four GL texture buffers and
 * binds them, with the matching uniforms, to shader programs that declare TcEnabled. updateBackend
 * decides whether the GPU path is active, and it retries after a capacity failure. apply and
 * applyExternal run per program on the render thread, and they call upload whenever the dynamic
 * snapshot has changed. upload fits the lights into a grid of cells and builds the per-light
 * values plus a per-cell offset/count table and an index list. All state is static and shared
 * between these calls, and reset releases the GL objects and clears the cached uploads.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/** Applies spatially accelerated TurtleCore light to compatible vanilla shaders. */
public final class GpuLighting {
    /**
     * Starting edge length of a grid cell in blocks; upload doubles it from here until the grid
     * fits.
     */
    private static final int DEFAULT_CELL_SIZE_BLOCKS = 8;
    private static final int MAX_CELL_SIZE_BLOCKS = 4096;
    private static final long RECOVERY_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Hard cap on grid cells, applied alongside the driver's texture-buffer limit, whichever is
     * smaller.
     */
    private static final int MAX_GRID_CELLS = 262_144;

    private static volatile boolean active;

    /** While set, lighting is applied even outside the world pass. */
    public static boolean hand;
    /**
     * Keyed by identity, so each shader object gets its own cached uniform locations; forget drops
     * an entry so a later lookup rebuilds it.
     */
    private static final Map<ShaderInstance, Uniforms> programs = new IdentityHashMap<>();
    /**
     * Slots hold: 0 for light values as RGBA32F, 1 for cell headers as RG32I, 2 for light indices
     * as R32I, 3 for block pixels as RGBA8. A zero entry means the object has not been generated
     * yet.
     */
    private static final int[] buffers = new int[4];
    private static final int[] textures = new int[4];
    /**
     * Identity of the last uploaded field and snapshot, compared by reference so unchanged data is
     * not re-sent.
     */
    private static BlockLightField uploadedBlocks;
    private static final float[] rotation = new float[9];
    private static LightSnapshot uploaded;
    /**
     * Per-light cell bounds from the last upload; starts empty so the first non-empty upload
     * always rebuilds headers and indices.
     */
    private static int[] previousCoverage = new int[0];
    /**
     * World-space corner of the light grid, which is the minimum cell times cellSize, set by
     * upload.
     */
    private static int originX;
    private static int originY;
    private static int originZ;
    private static int sizeX;
    private static int sizeY;
    private static int sizeZ;
    private static int cellSize = DEFAULT_CELL_SIZE_BLOCKS;
    /**
     * Texture-buffer texel limit, queried lazily on first use and then cached; zero means not yet
     * queried.
     */
    private static int maxTexels;
    private static boolean capacityExceeded;
    private static long lastRecoveryTimeNanos;
    private static String status = "initializing";

    public static boolean isActive() { return active; }
    public static String getStatus() { return status; }
    public static void forget(ShaderInstance shaderInstance) { programs.remove(shaderInstance); }

    /** Chooses GPU or CPU lighting and periodically retries after a capacity failure. */
    public static void updateBackend() {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        RendererLighting.updateBackend();
        final boolean isSupported = RendererLighting.isSelected()
                || isSupported(GameRenderer.m_172640_())
                && isSupported(GameRenderer.m_172646_())
                && isSupported(GameRenderer.m_172649_());
        // Recovery is attempted at most once per second, and only while GPU lighting is configured
        // and supported. It clears the flag only if the placed field fits and the current snapshot
        // is empty or uploads successfully.
        if (capacityExceeded && TurtleClientConfig.GPU_LIGHTING.get() && isSupported
                && System.nanoTime() - lastRecoveryTimeNanos > RECOVERY_INTERVAL_NANOS) {
            lastRecoveryTimeNanos = System.nanoTime();
            if (PlacedLighting.getField().pixels.length <= maxTexels
                    && (DynamicLighting.getSnapshot().getSize() == 0
                    || upload(DynamicLighting.getSnapshot())))
                capacityExceeded = false;
        }
        final boolean next = TurtleClientConfig.GPU_LIGHTING.get() && isSupported && !capacityExceeded;
        if (next) status = RendererLighting.isSelected()
                ? "GPU surface compatibility" : "GPU spatial";
        else if (capacityExceeded) status = "CPU (buffer capacity)";
        else status = isSupported ? "CPU" : "CPU (custom shaders)";
        // When the backend flips, the uploaded snapshot is forgotten so the next apply re-uploads
        // it, and dynamic lighting is invalidated.
        if (active != next) {
            active = next;
            uploaded = null;
            Minecraft.m_91087_().f_91060_.m_109818_();
            DynamicLighting.invalidate();
        }
    }

    public static void reset() {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        RendererLighting.reset();
        active = false;
        status = "initializing";
        lastRecoveryTimeNanos = 0L;
        // The handles are copied before zeroing so later bindBuffer calls generate fresh objects.
        // The deletion itself must run on the render thread, so it is deferred when reset is
        // called from elsewhere.
        final int[] releasedBuffers = buffers.clone();
        final int[] releasedTextures = textures.clone();
        Arrays.fill(buffers, 0);
        Arrays.fill(textures, 0);
        final Runnable release = () -> {
            for (int buffer : releasedBuffers)
                if (buffer != 0) GL15.glDeleteBuffers(buffer);
            for (int texture : releasedTextures)
                if (texture != 0) GL11.glDeleteTextures(texture);
        };
        if (RenderSystem.isOnRenderThread()) release.run();
        else RenderSystem.recordRenderCall(release::run);
        uploadedBlocks = null;
        uploaded = null;
        previousCoverage = new int[0];
        capacityExceeded = false;
        hand = false;
    }

    /**
     * Binds dynamic light to a compatible vanilla shader. Cell headers and
     * indices are re-uploaded only when the light coverage changes.
     */
    public static void apply(ShaderInstance shaderInstance) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        RenderSystem.assertOnRenderThread();
        // The program is bound only while the GPU path is active and either the world pass or the
        // hand flag is set; otherwise apply still writes zero to TcEnabled.
        apply(programs.computeIfAbsent(shaderInstance, Uniforms::new),
                active && (ColoredLighting.inWorld || hand));
    }

    /** Applies dynamic light to an external surface-program uniform block. */
    public static void applyExternal(Uniforms uniforms) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        RenderSystem.assertOnRenderThread();
        // A negative TcEnabled location means the program does not take part, so nothing is
        // applied or recorded.
        if (uniforms == null || uniforms.enabled < 0) return;
        apply(uniforms, active && (ColoredLighting.inWorld || hand));
        RendererLighting.recordApplication();
    }

    private static void apply(Uniforms uniforms, boolean use) {
        if (uniforms.enabled < 0) return;
        // An upload failure turns moving light off for this call, leaving only placed light, if
        // any.
        boolean moving = use && DynamicLighting.getSnapshot().getSize() > 0;
        if (moving && uploaded != DynamicLighting.getSnapshot())
            moving = upload(DynamicLighting.getSnapshot());
        final BlockLightField field = PlacedLighting.getField();
        boolean placed = use && !field.isEmpty() && field.hasLight();
        if (placed && uploadedBlocks != field) {
            // A field with more pixels than the texel limit sets capacityExceeded, which makes
            // updateBackend fall back to the CPU status until recovery succeeds.
            if (maxTexels == 0) maxTexels = GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE);
            if (field.pixels.length > maxTexels) {
                capacityExceeded = true;
                placed = false;
            } else {
                uploadInts(3, GL11.GL_RGBA8, field.pixels);
                uploadedBlocks = field;
            }
        }
        // Bit 1 marks moving light and bit 2 marks placed light, so the shader receives a value
        // from 0 to 3.
        final int enabled = (moving ? 1 : 0) | (placed ? 2 : 0);
        // glUniform calls target the currently bound program, so this method must run while that
        // shader is in use. The cached last values skip redundant uniform writes per program.
        if (uniforms.lastEnabled != enabled) {
            GL20.glUniform1i(uniforms.enabled, enabled);
            uniforms.lastEnabled = enabled;
        }
        if (!uniforms.samplersSet) {
            GL20.glUniform1i(uniforms.sources, uniforms.units[0]);
            GL20.glUniform1i(uniforms.cells, uniforms.units[1]);
            GL20.glUniform1i(uniforms.indices, uniforms.units[2]);
            GL20.glUniform1i(uniforms.blocks, uniforms.units[3]);
            uniforms.samplersSet = true;
        }
        // Sampler units are still assigned when lighting is off, but buffers and per-frame
        // uniforms are only sent when something is enabled.
        if (enabled == 0) return;
        // Bind the lighting buffers to their units, then restore the active texture unit.
        final int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int i = 0; i < 4; i++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units[i]);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, textures[i]);
        }
        GL13.glActiveTexture(previousUnit);
        final int colored = ColoredLighting.enabled ? 1 : 0;
        if (uniforms.lastColored != colored) {
            GL20.glUniform1i(uniforms.colored, colored);
            uniforms.lastColored = colored;
        }
        final Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        final Vec3 cameraPosition = camera.m_90583_();
        // Positions are sent relative to the light grid origin when moving light is on, otherwise
        // relative to the block field corner. This keeps the float values small. blockOrigin is
        // then the field corner in that same frame.
        final int renderX = moving ? originX : field.x;
        final int renderY = moving ? originY : field.y;
        final int renderZ = moving ? originZ : field.z;
        GL20.glUniform3f(uniforms.camera, (float) (cameraPosition.f_82479_ - renderX),
                (float) (cameraPosition.f_82480_ - renderY),
                (float) (cameraPosition.f_82481_ - renderZ));
        RenderSystem.getInverseViewRotationMatrix().get(rotation);
        GL20.glUniformMatrix3fv(uniforms.rotation, false, rotation);
        // sizeX..sizeZ and cellSize come from the last successful upload and may be stale when
        // only placed light is enabled.
        GL20.glUniform3i(uniforms.size, sizeX, sizeY, sizeZ);
        GL20.glUniform1f(uniforms.cellSize, cellSize);
        GL20.glUniform3f(uniforms.blockOrigin, field.x - renderX, field.y - renderY,
                field.z - renderZ);
        GL20.glUniform3i(uniforms.blockSize, field.sx, field.sy, field.sz);
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        GL20.glUniform1f(uniforms.skyStrength, level == null ? 0.0f
                : Math.max(0.0f, 1.0f - level.m_7445_() / 11.0f));
        // Game time is wrapped modulo 24 000, a fractional client value is added, and the sum is
        // divided by 20 before it is sent as a float.
        GL20.glUniform1f(uniforms.time, level == null ? 0.0f
                : (float) ((level.m_46467_() % 24_000L
                + Minecraft.m_91087_().m_91296_()) / 20.0));
    }

    /** Uniform locations and texture units of one shader program. */
    public static final class Uniforms {
        /**
         * Set to -1 so the first apply always writes the uniform, because 0 and 1 are valid
         * values.
         */
        int lastEnabled = -1;
        int lastColored = -1;
        boolean samplersSet;
        final int[] units;
        final int enabled;
        final int colored;
        final int sources;
        final int cells;
        final int indices;
        final int camera;
        final int rotation;
        final int size;
        final int cellSize;
        final int blocks;
        final int blockOrigin;
        final int blockSize;
        final int time;
        final int skyStrength;
        /**
         * Vanilla shaders reserve texture units 12 to 15 for the four lighting buffers.
         */
        Uniforms(ShaderInstance shaderInstance) {
            this(shaderInstance.m_108943_(), new int[] { 12, 13, 14, 15 });
        }

        public Uniforms(int id, int[] units) {
            CoreModules.requireEnabled(CoreModule.LIGHTING);
            // Exactly four non-negative, distinct units are required, since each buffer slot binds
            // to its own unit.
            if (units.length != 4 || Arrays.stream(units).anyMatch(unit -> unit < 0)
                    || Arrays.stream(units).distinct().count() != 4)
                throw new IllegalArgumentException(
                        "Lighting requires four distinct texture units");
            this.units = units.clone();
            // Only TcEnabled is queried unconditionally. When it is missing, loc returns -1 for
            // every other uniform, and GL ignores uniform writes to location -1.
            enabled = GL20.glGetUniformLocation(id, "TcEnabled");
            colored = loc(id, "TcColored");
            sources = loc(id, "TcSources");
            cells = loc(id, "TcCells");
            indices = loc(id, "TcIndices");
            camera = loc(id, "TcCamera");
            rotation = loc(id, "TcRotation");
            size = loc(id, "TcSize");
            cellSize = loc(id, "TcCellSize");
            blocks = loc(id, "TcBlocks");
            blockOrigin = loc(id, "TcBlockOrigin");
            blockSize = loc(id, "TcBlockSize");
            time = loc(id, "TcTime");
            skyStrength = loc(id, "TcSkyStrength");
        }

        private int loc(int id, String name) {
            return enabled < 0 ? -1 : GL20.glGetUniformLocation(id, name);
        }
    }

    private static boolean isSupported(ShaderInstance shaderInstance) {
        // Looks the program up through the cache, so a supported check also creates its Uniforms
        // entry.
        return shaderInstance != null
                && programs.computeIfAbsent(shaderInstance, Uniforms::new).enabled >= 0;
    }

    private static boolean upload(LightSnapshot snapshot) {
        RenderSystem.assertOnRenderThread();
        if (maxTexels == 0) maxTexels = GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE);
        final List<LightSample> lights = snapshot.getSources();
        // Each light takes 8 floats, which is two RGBA32F texels, so the values buffer needs twice
        // the light count in texels.
        if (lights.size() * 2L > maxTexels) return markCapacityExceeded();
        final int[] coverage = new int[lights.size() * 6];
        int minX;
        int minY;
        int minZ;
        int maxX;
        int maxY;
        int maxZ;
        cellSize = DEFAULT_CELL_SIZE_BLOCKS;
        long cells;
        // Each light's cube of radius around its position is mapped to inclusive cell bounds, six
        // ints per light. For example, a light at x = 0 with radius 4 and cellSize 8 covers cells
        // floor(-0.5) = -1 through floor(0.5) = 0, so two cells on that axis.
        do {
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = Integer.MIN_VALUE;
            for (int i = 0; i < lights.size(); i++) {
                final LightSample lightSample = lights.get(i);
                final int valueOffset = i * 6;
                coverage[valueOffset] = floor((lightSample.position().f_82479_ - lightSample.radius()) / cellSize);
                coverage[valueOffset + 1] = floor((lightSample.position().f_82480_ - lightSample.radius()) / cellSize);
                coverage[valueOffset + 2] = floor((lightSample.position().f_82481_ - lightSample.radius()) / cellSize);
                coverage[valueOffset + 3] = floor((lightSample.position().f_82479_ + lightSample.radius()) / cellSize);
                coverage[valueOffset + 4] = floor((lightSample.position().f_82480_ + lightSample.radius()) / cellSize);
                coverage[valueOffset + 5] = floor((lightSample.position().f_82481_ + lightSample.radius()) / cellSize);
                minX = Math.min(minX, coverage[valueOffset]);
                minY = Math.min(minY, coverage[valueOffset + 1]);
                minZ = Math.min(minZ, coverage[valueOffset + 2]);
                maxX = Math.max(maxX, coverage[valueOffset + 3]);
                maxY = Math.max(maxY, coverage[valueOffset + 4]);
                maxZ = Math.max(maxZ, coverage[valueOffset + 5]);
            }
            final long width = (long) maxX - minX + 1;
            final long height = (long) maxY - minY + 1;
            final long depth = (long) maxZ - minZ + 1;
            final int cellLimit = Math.min(maxTexels, MAX_GRID_CELLS);
            // Any axis that is already over the limit is replaced by limit + 1 instead of
            // multiplying, which keeps the product from overflowing a long.
            cells = width <= cellLimit && height <= cellLimit && depth <= cellLimit
                    ? width * height * depth : cellLimit + 1L;
            if (cells <= Math.min(maxTexels, MAX_GRID_CELLS)) break;
            // Doubling the cell size roughly halves each axis, so the cell count drops about
            // eightfold per step until it fits or the cell size passes 4096 blocks.
            cellSize *= 2;
        } while (cellSize <= MAX_CELL_SIZE_BLOCKS);
        // If the loop ended by exhausting cell sizes, cells is still over the limit and the upload
        // fails.
        if (cells <= 0 || cells > Math.min(maxTexels, MAX_GRID_CELLS))
            return markCapacityExceeded();
        // The headers and index list are rebuilt only when some light's cell bounds differ from
        // the last upload. Otherwise only the per-light values below are re-sent.
        final boolean topologyChanged = !Arrays.equals(coverage, previousCoverage);
        originX = minX * cellSize;
        originY = minY * cellSize;
        originZ = minZ * cellSize;
        sizeX = maxX - minX + 1;
        sizeY = maxY - minY + 1;
        sizeZ = maxZ - minZ + 1;
        if (topologyChanged) {
            // Counting sort, first pass: the odd slot of each cell's header pair counts the lights
            // covering it. A cell's linear index is ((z - minZ) * sizeY + y - minY) * sizeX + x -
            // minX.
            final int[] headers = new int[(int) cells * 2];
            for (int i = 0; i < lights.size(); i++) {
                final int valueOffset = i * 6;
                for (int z = coverage[valueOffset + 2]; z <= coverage[valueOffset + 5]; z++)
                    for (int y = coverage[valueOffset + 1]; y <= coverage[valueOffset + 4]; y++)
                        for (int x = coverage[valueOffset]; x <= coverage[valueOffset + 3]; x++)
                            headers[2 * (((z - minZ) * sizeY + y - minY) * sizeX + x - minX) + 1]++;
            }
            long total = 0;
            // The prefix sum writes each cell's starting offset into the even slot; total becomes
            // the index-list length.
            for (int i = 0; i < cells; i++) {
                headers[i * 2] = (int) total;
                total += headers[i * 2 + 1];
            }
            // Lights covering many cells can make the index list exceed the texel limit even when
            // the grid fits.
            if (total > maxTexels) return markCapacityExceeded();
            final int[] indices = new int[(int) total];
            // Second pass: each cell's cursor starts at its offset and advances as light indices
            // are placed, so a cell's lights occupy [offset, offset + count) in ascending light
            // order.
            final int[] cursor = new int[(int) cells];
            for (int i = 0; i < cells; i++) cursor[i] = headers[i * 2];
            for (int i = 0; i < lights.size(); i++) {
                final int valueOffset = i * 6;
                for (int z = coverage[valueOffset + 2]; z <= coverage[valueOffset + 5]; z++)
                    for (int y = coverage[valueOffset + 1]; y <= coverage[valueOffset + 4]; y++)
                        for (int x = coverage[valueOffset]; x <= coverage[valueOffset + 3]; x++) {
                            indices[cursor[((z - minZ) * sizeY + y - minY) * sizeX + x - minX]++] = i;
                        }
            }
            uploadInts(1, GL30.GL_RG32I, headers);
            uploadInts(2, GL30.GL_R32I, indices);
            previousCoverage = coverage;
        }
        // The eighth float per light is left at zero; positions are stored relative to the grid
        // origin.
        final float[] values = new float[lights.size() * 8];
        for (int i = 0; i < lights.size(); i++) {
            final LightSample lightSample = lights.get(i);
            final int valueOffset = i * 8;
            values[valueOffset] = (float) (lightSample.position().f_82479_ - originX);
            values[valueOffset + 1] = (float) (lightSample.position().f_82480_ - originY);
            values[valueOffset + 2] = (float) (lightSample.position().f_82481_ - originZ);
            values[valueOffset + 3] = (float) lightSample.radius();
            values[valueOffset + 4] = (float) lightSample.emission().red();
            values[valueOffset + 5] = (float) lightSample.emission().green();
            values[valueOffset + 6] = (float) lightSample.emission().blue();
        }
        bindBuffer(0);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, values, GL15.GL_DYNAMIC_DRAW);
        attach(0, GL30.GL_RGBA32F);
        // Recording the snapshot lets apply skip re-uploading until DynamicLighting returns a
        // different object.
        uploaded = snapshot;
        return true;
    }

    private static int floor(double value) { return (int) Math.floor(value); }

    private static boolean markCapacityExceeded() {
        capacityExceeded = true;
        return false;
    }

    private static void bindBuffer(int i) {
        // The buffer and its texture view are generated together on first use of a slot.
        if (buffers[i] == 0) {
            buffers[i] = GL15.glGenBuffers();
            textures[i] = GL11.glGenTextures();
        }
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffers[i]);
    }

    private static void uploadInts(int i, int format, int[] values) {
        bindBuffer(i);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, values, GL15.GL_DYNAMIC_DRAW);
        attach(i, format);
    }

    /**
     * The buffer is attached to the slot's texture while the previous texture binding is saved and
     * restored, so the caller's bound texture is unchanged. The texture-buffer binding is cleared
     * afterward.
     */
    private static void attach(int i, int format) {
        final int previousTextureBinding = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, textures[i]);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, format, buffers[i]);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousTextureBinding);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
    }
}
