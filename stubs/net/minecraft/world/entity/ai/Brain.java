// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    /**
     * Nothing here ever fills this map, so m_21874_ is always false, unlike a Minecraft Brain once
     * a memory value is set.
     */
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public boolean m_21874_(MemoryModuleType<?> type) { return memories.get(type) != null; }

    public <U> void m_21936_(MemoryModuleType<U> type) { memories.remove(type); }
}
