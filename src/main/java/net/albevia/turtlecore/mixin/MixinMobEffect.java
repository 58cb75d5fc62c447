package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.combat.MagicScaling;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(MobEffect.class)
public abstract class MixinMobEffect {
    /**
     * Scales the heal of an instant effect (e.g. a healing potion) by the healing multiplier:
     * the higher of the target's own magic amp and that of an allied caster responsible for
     * the source (a thrown potion or a cloud resolves to its owner).
     */
    @ModifyArg(method = "applyInstantenousEffect",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;heal(F)V"))
    private float turtlecore$scaleInstantHealing(float amount,
                                                 @Local(argsOnly = true, ordinal = 0) Entity source,
                                                 @Local(argsOnly = true) LivingEntity target) {
        return (float) (amount * MagicScaling.getHealingMultiplier(target, source));
    }
}
