// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import java.util.*;

/** Fired on the mod bus with every living entity type; records the attributes added to each type. */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final List<EntityType<? extends LivingEntity>> types;
    private final Map<EntityType<? extends LivingEntity>, Set<Attribute>> added = new LinkedHashMap<>();

    public EntityAttributeModificationEvent(List<EntityType<? extends LivingEntity>> types) { this.types = List.copyOf(types); }

    public List<EntityType<? extends LivingEntity>> getTypes() { return types; }

    public void add(EntityType<? extends LivingEntity> type, Attribute attribute) {
        added.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(attribute);
    }

    public boolean has(EntityType<? extends LivingEntity> type, Attribute attribute) {
        return added.getOrDefault(type, Set.of()).contains(attribute);
    }
}
