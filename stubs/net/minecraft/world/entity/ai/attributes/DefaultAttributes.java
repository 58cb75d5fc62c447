// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;
import net.minecraft.world.entity.EntityType;

/** The living entity types of the game; their entities carry attributes. */
public class DefaultAttributes {
    private static final Set<EntityType<?>> LIVING = Set.of(EntityType.f_20532_, EntityType.f_20521_, EntityType.f_20565_, EntityType.f_20499_);

    public static boolean m_22301_(EntityType<?> type) { return LIVING.contains(type); }
}
