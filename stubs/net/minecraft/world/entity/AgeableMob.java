// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @javax.annotation.Nullable
    public AgeableMob m_142606_(net.minecraft.server.level.ServerLevel level, AgeableMob partner) { return null; }
}
