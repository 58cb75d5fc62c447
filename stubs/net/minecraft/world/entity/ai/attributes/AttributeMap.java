// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Holds an instance per attribute; an attribute first asked for starts at its default value. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeInstance m_22146_(Attribute attribute) {
        // This stub creates an instance for any attribute, unlike the game's map, which gives null
        // for one the entity's supplier does not list.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double m_22181_(Attribute attribute) { return m_22146_(attribute).m_22135_(); }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        attributes.forEach((attribute, instance) -> {
            ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attribute);
            if (id == null) return;
            CompoundTag tag = instance.save();
            tag.m_128359_("Name", id.toString());
            list.add(tag);
        });
        return list;
    }

    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            if (attribute != null) m_22146_(attribute).load(tag);
        }
    }
}
