// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final AgeableMob child;

    /**
     * Unlike Forge, there is no second parent and no setChild.
     */
    public BabyEntitySpawnEvent(Mob parentA, AgeableMob child) {
        this.parentA = parentA;
        this.child = child;
    }

    public Mob getParentA() { return parentA; }

    public AgeableMob getChild() { return child; }
}
