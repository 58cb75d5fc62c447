/*
 * Mixin generates a setter for MobEffectInstance's duration field, exposed through
 * IMobEffectInstanceAccessor, so callers can change an instance's duration in place.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.effect.MobEffectInstance;
import net.albevia.turtlecore.api.IMobEffectInstanceAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MobEffectInstance.class)
public abstract class MixinMobEffectInstance implements IMobEffectInstanceAccessor {

    @Override
    @Accessor("duration")
    public abstract void setDurationTicks(int duration);
}
