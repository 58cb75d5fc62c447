// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** There is no pathfinding in the stand-in, so there is never a path to stop. */
public class PathNavigation {
    public PathNavigation(Mob mob) {}

    public void m_26573_() {}
}
