// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's tracked values; a changed value notifies the entity through m_7350_. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /**
     * No upper bound here; Minecraft rejects an id above 254.
     */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int last = -1;
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            Integer id = LAST_IDS.get(type);
            if (id != null) {
                last = id;
                break;
            }
        }
        LAST_IDS.put(owner, last + 1);
        return new EntityDataAccessor<>(last + 1, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (values.containsKey(accessor.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.m_135015_() + "!");
        }
        values.put(accessor.m_135015_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.m_135015_())) {
            throw new IllegalArgumentException("Unknown data id " + accessor.m_135015_() + " on " + entity.getClass().getSimpleName());
        }
        return (T) values.get(accessor.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        // Only the entity hears of the change here; Minecraft also marks the entry dirty so it is
        // sent to tracking clients.
        if (!Objects.equals(m_135370_(accessor), value)) {
            values.put(accessor.m_135015_(), value);
            entity.m_7350_(accessor);
        }
    }
}
