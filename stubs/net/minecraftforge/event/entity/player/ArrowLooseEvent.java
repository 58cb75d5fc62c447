// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ArrowLooseEvent extends PlayerEvent {
    private final int charge;

    public ArrowLooseEvent(Player player, int charge) {
        super(player);
        this.charge = charge;
    }

    public int getCharge() { return charge; }
}
