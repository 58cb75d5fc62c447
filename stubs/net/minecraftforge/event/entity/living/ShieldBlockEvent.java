// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    /**
     * Fixed here, while Forge lets setBlockedDamage change it and getOriginalBlockedDamage return
     * the first value.
     */
    private final float blocked;
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() { return source; }

    public float getBlockedDamage() { return blocked; }

    public boolean shieldTakesDamage() { return shieldTakesDamage; }

    public void setShieldTakesDamage(boolean value) { shieldTakesDamage = value; }
}
