/*
 * Wraps the two places where a lingering cloud's tick applies an effect, and lets each one through
 * only when Parties.canApplyEffect allows the cloud's m_19749_() to affect that target.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.capabilities.party.Parties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A lingering cloud left by a party member gives its beneficial effects only to allies and its
 * harmful ones only to non-allies, the same rule as splash potions.
 */
@Mixin(AreaEffectCloud.class)
public abstract class MixinAreaEffectCloud {
    /**
     * Instant effects are skipped entirely for a denied target.
     */
    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/effect/MobEffect;applyInstantenousEffect(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/LivingEntity;ID)V"))
    private void turtlecore$filterInstantEffect(MobEffect effect, Entity source, Entity indirectSource,
                                                LivingEntity target, int amplifier, double health,
                                                Operation<Void> original) {
        if (Parties.canApplyEffect(((AreaEffectCloud) (Object) this).m_19749_(), target, effect)) {
            original.call(effect, source, indirectSource, target, amplifier, health);
        }
    }

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean turtlecore$filterEffect(LivingEntity target, MobEffectInstance instance, Entity source,
                                            Operation<Boolean> original) {
        // The check comes first, so a denied target never receives the effect, and the tick sees
        // false as if adding it had failed.
        return Parties.canApplyEffect(((AreaEffectCloud) (Object) this).m_19749_(), target, instance.m_19544_())
                && original.call(target, instance, source);
    }
}
