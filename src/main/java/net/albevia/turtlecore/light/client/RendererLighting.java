/*
 * Tracks which terrain renderer and shader state are active, and hands TurtleCore lighting
 * uniforms to shader programs that other renderers manage. updateBackend detects Embeddium or
 * Rubidium through the mod list and looks up the Oculus IrisApi by reflection on its first call.
 * After that, each call re-reads only the shader-pack flag. isSelected and isShaderPackInUse read
 * the resulting static flags. registerProgram stores per-owner uniform handles with four texture
 * units, and applyProgram later passes them to GpuLighting. All state is static and shared, and
 * reset clears the flags and counter but keeps the detection results.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.ModList;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Coordinates TurtleCore's lighting state with vanilla terrain, Embeddium/Rubidium,
 * and Oculus.
 */
public final class RendererLighting {
    /**
     * Throttle for isShaderPackInUse when lighting is off: a call 30 ms after the last query
     * returns the cached flag, while a call 50 ms or more after it queries again.
     */
    private static final long COMPATIBILITY_REFRESH_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    /**
     * Keyed weakly by owner, so an entry can go away once its owner is otherwise unreachable;
     * registering the same owner again replaces its entry.
     */
    private static final Map<Object, GpuLighting.Uniforms> PROGRAMS = new WeakHashMap<>();

    private static Object irisApi;
    private static Method shaderPackQuery;
    private static boolean initialized;
    private static boolean alternativeTerrain;
    private static boolean shaderPack;
    private static boolean selected;
    private static long applications;
    private static long lastCompatibilityQueryTimeNanos;

    /**
     * Registers TurtleCore uniforms for a renderer-managed program, reserving four
     * free texture units for it.
     */
    public static void registerProgram(Object owner, int program, int nextUnit, Set<Integer> reserved) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        if (nextUnit < 0) throw new IllegalArgumentException("Texture unit must be nonnegative");
        // Programs without TurtleCore's lighting uniforms are left alone.
        if (GL20.glGetUniformLocation(program, "TcEnabled") < 0) return;

        int textureUnits = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
        // Units are picked by walking upward from nextUnit and skipping reserved ones. For
        // nextUnit 2, reserved {3, 5} and 16 available units, the result is 2, 4, 6, 7. With only
        // 6 units, the third pick reaches 6 and throws, and nothing is stored.
        int[] units = new int[4];
        for (int i = 0; i < units.length; i++) {
            while (reserved.contains(nextUnit)) nextUnit++;
            if (nextUnit >= textureUnits) {
                throw new IllegalStateException("No free texture units for TurtleCore surface lighting");
            }
            units[i] = nextUnit++;
        }

        PROGRAMS.put(owner, new GpuLighting.Uniforms(program, units));
    }

    /**
     * Applies TurtleCore terrain uniforms to a renderer-managed program.
     */
    public static void applyProgram(Object owner) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        // An owner that was never registered, or whose program lacked TcEnabled, yields null here.
        GpuLighting.applyExternal(PROGRAMS.get(owner));
    }

    public static boolean isSelected() {
        return selected;
    }

    public static boolean isShaderPackInUse() {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            // Without the lighting module, the state is refreshed here on demand for visual effects.
            if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) return false;
            // The timestamp is set inside updateBackend, so this path queries at most once per
            // interval.
            if (!initialized || System.nanoTime() - lastCompatibilityQueryTimeNanos >= COMPATIBILITY_REFRESH_INTERVAL_NANOS) {
                updateBackend();
            }
        }
        // With lighting enabled, no refresh happens here, so the value is whatever the last
        // updateBackend call stored.
        return shaderPack;
    }

    public static long getApplicationCount() {
        return applications;
    }

    static void recordApplication() {
        applications++;
    }

    public static void reset() {
        applications = 0;
        selected = false;
        shaderPack = false;
    }

    /**
     * Refreshes the detected terrain backend and the Oculus shader-pack state.
     */
    public static void updateBackend() {
        boolean lighting = CoreModules.isEnabled(CoreModule.LIGHTING);
        boolean visual = CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS);
        if (!lighting && !visual) return;
        lastCompatibilityQueryTimeNanos = System.nanoTime();
        // initialized is set before detection, so a failed reflective lookup is never retried;
        // shaderPackQuery then stays null and shaderPack keeps its current value.
        if (!initialized) {
            initialized = true;
            alternativeTerrain = ModList.get().isLoaded("embeddium")
                    || ModList.get().isLoaded("rubidium");
            if (ModList.get().isLoaded("oculus")) {
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    shaderPackQuery = api.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException error) {
                    LogUtils.getLogger().warn(
                            "Cannot query Oculus shader state; surface lighting is unavailable for this Oculus version",
                            error);
                }
            }
        }
        if (shaderPackQuery != null) {
            try {
                shaderPack = (Boolean) shaderPackQuery.invoke(irisApi);
            } catch (ReflectiveOperationException error) {
                // Clearing the method stops later calls from invoking a query that has already
                // failed.
                shaderPackQuery = null;
                shaderPack = false;
                LogUtils.getLogger().warn("Oculus shader state query failed", error);
            }
        }
        // selected is true when Embeddium or Rubidium is loaded or when a shader pack is in use.
        selected = alternativeTerrain || shaderPack;
    }
}
