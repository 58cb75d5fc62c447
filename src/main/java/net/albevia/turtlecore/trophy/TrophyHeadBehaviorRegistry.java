/*
 * Keeps trophy head behaviors per entity type ID and caches the shapes they compute, keyed by head
 * data and facing. The SHAPES monitor guards the cache, the behavior writes in register and a
 * generation counter. getShape computes a missing shape outside the lock and stores it only if no
 * register or clear call bumped the generation in the meantime. Registering a type drops that
 * type's cached shapes so the new behavior's shapes take their place.
 */
package net.albevia.turtlecore.trophy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TrophyHeadBehaviorRegistry {
    /**
     * Cap on cached shapes; reaching it empties the whole cache instead of evicting single
     * entries.
     */
    private static final int MAX_SHAPE_CACHE_SIZE = 1024;

    private static final Map<ResourceLocation, TrophyHeadBehavior> BEHAVIORS = new ConcurrentHashMap<>();
    private static final Map<ShapeKey, VoxelShape> SHAPES = new HashMap<>();
    /**
     * Incremented by every register and clearShapeCache call, and read and written only while
     * holding SHAPES.
     */
    private static long shapeCacheGeneration;

    public static void register(ResourceLocation entityTypeId, TrophyHeadBehavior behavior) {
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        Objects.requireNonNull(behavior, "trophyHeadBehavior");

        synchronized (SHAPES) {
            BEHAVIORS.put(entityTypeId, behavior);
            SHAPES.keySet().removeIf(shapeKey -> shapeKey.trophyHeadData().entityTypeId().equals(entityTypeId));
            shapeCacheGeneration++;
        }
    }

    @Nullable
    public static TrophyHeadBehavior getBehavior(TrophyHeadData trophyHeadData) {
        return BEHAVIORS.get(trophyHeadData.entityTypeId());
    }

    public static VoxelShape getShape(TrophyHeadData trophyHeadData, @Nullable Direction direction) {
        ShapeKey key = new ShapeKey(trophyHeadData, direction);
        TrophyHeadBehavior behavior;
        long generation;
        synchronized (SHAPES) {
            // Looking up the behavior under the lock means it cannot change between this lookup
            // and the generation snapshot below. An unregistered type gets the Shapes.m_83144_()
            // shape, which is never cached.
            behavior = getBehavior(trophyHeadData);
            if (behavior == null) {
                return Shapes.m_83144_();
            }

            VoxelShape cached = SHAPES.get(key);
            if (cached != null) {
                return cached;
            }

            generation = shapeCacheGeneration;
        }

        // The behavior's code runs outside the lock so a slow shape computation does not block
        // other callers; a null result throws NullPointerException.
        VoxelShape shape = Objects.requireNonNull(
                behavior.getShape(trophyHeadData, direction),
                "Trophy shape result");

        synchronized (SHAPES) {
            // Only cache if no registration or clear happened while the shape was computed
            if (generation == shapeCacheGeneration) {
                // Example: with 1024 entries already stored, adding another first empties the map,
                // so the cache starts over at one entry.
                if (SHAPES.size() >= MAX_SHAPE_CACHE_SIZE) {
                    SHAPES.clear();
                }
                SHAPES.put(key, shape);
            }
        }

        return shape;
    }

    public static void clearShapeCache() {
        synchronized (SHAPES) {
            SHAPES.clear();
            shapeCacheGeneration++;
        }
    }

    private record ShapeKey(TrophyHeadData trophyHeadData, @Nullable Direction direction) {
    }

    public interface MutableState {
        int getTickCount();

        void setChanged();
    }

    /**
     * Every method has a default, so an implementation overrides only what it needs: the
     * Shapes.m_83144_() shape, no note block sound, speed 1.0 and a tick that does nothing.
     */
    public interface TrophyHeadBehavior {
        default VoxelShape getShape(TrophyHeadData trophyHeadData, @Nullable Direction direction) {
            return Shapes.m_83144_();
        }

        @Nullable
        default SoundEvent getNoteBlockSound(TrophyHeadData trophyHeadData) {
            return null;
        }

        default float getAnimationSpeed(TrophyHeadData trophyHeadData) {
            return 1.0F;
        }

        default void tick(TrophyHeadData trophyHeadData, MutableState state) {
        }
    }
}
