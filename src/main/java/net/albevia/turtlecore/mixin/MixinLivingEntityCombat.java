/*
 * Routes LivingEntity damage and healing through CombatHandler. Inside hurt, the damage step is
 * handed to CombatHandler.captureHit as a deferred call. Armour and magic reduction are replaced
 * for split hits and for magic or tagged sources, and other hits get a resistance reduction on the
 * magic result. Health and absorption writes in actuallyHurt and heal report the previous value to
 * CombatHandler, and heal takes its amount from CombatHandler.proposeHealing in place of the
 * onLivingHeal call.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.combat.CombatHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityCombat {

    @Shadow protected abstract void m_6475_(DamageSource source, float amount);
    @Shadow protected abstract float m_21161_(DamageSource source, float amount);
    @Shadow protected abstract float m_6515_(DamageSource source, float amount);

    /**
     * The m_6475_ call with the original source and amount is wrapped in a Runnable, so it runs
     * only if and when captureHit invokes it.
     */
    @Redirect(method = "hurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V"))
    private void turtlecore$captureHit(LivingEntity entity, DamageSource source, float amount) {
        CombatHandler.captureHit(entity, source, () -> this.m_6475_(source, amount));
    }

    /**
     * Split hits go to reduceSplitArmor with m_21161_ as the step it may call; magic-school or
     * tagged sources go to reduceArmor. Setting a return value cancels at the head, so the absorb
     * redirect below runs only for the remaining sources.
     */
    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void turtlecore$applyArmor(DamageSource source, float amount, CallbackInfoReturnable<Float> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (CombatHandler.isSplitHit(entity, source)) {
            cir.setReturnValue(CombatHandler.reduceSplitArmor(entity, source, amount, this::m_21161_));
        } else if (CombatHandler.classify(source).school() == CombatHandler.School.MAGIC
                || source.m_269533_(DamageTypeTags.f_268490_)) {
            cir.setReturnValue(CombatHandler.reduceArmor(entity, source, amount));
        }
    }

    /**
     * Split hits return at the head with reduceSplitEffects, using m_6515_ as the step it may
     * call, so the RETURN hook below never sees them.
     */
    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("HEAD"), cancellable = true)
    private void turtlecore$applySplitEffects(DamageSource source, float amount, CallbackInfoReturnable<Float> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (CombatHandler.isSplitHit(entity, source)) {
            cir.setReturnValue(CombatHandler.reduceSplitEffects(entity, source, amount, this::m_6515_));
        }
    }

    /**
     * Only the incoming amount is forwarded; the armour and toughness vanilla computed are
     * ignored, and the enclosing method's source is captured from its arguments.
     */
    @Redirect(method = "getDamageAfterArmorAbsorb", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/damagesource/CombatRules;getDamageAfterAbsorb(FFF)F"))
    private float turtlecore$reduceArmor(float amount, float armor, float armorToughness,
                                         DamageSource source, float originalAmount) {
        return CombatHandler.reduceArmor((LivingEntity) (Object) this, source, amount);
    }

    @Redirect(method = "getDamageAfterMagicAbsorb", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/damagesource/CombatRules;getDamageAfterMagicAbsorb(FF)F"))
    private float turtlecore$reduceEnchantments(float amount, float enchantmentPoints) {
        return CombatHandler.reduceEnchantments(amount, enchantmentPoints);
    }

    /**
     * For non-split hits, the value about to be returned, already passed through
     * reduceEnchantments, is reduced again by reduceResistance.
     */
    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"), cancellable = true)
    private void turtlecore$reduceResistance(DamageSource source, float amount, CallbackInfoReturnable<Float> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!CombatHandler.isSplitHit(entity, source)) {
            cir.setReturnValue(CombatHandler.reduceResistance(entity, source, cir.getReturnValue()));
        }
    }

    /**
     * Health is read before the write so CombatHandler receives the value from before the damage
     * while the entity already holds the new one.
     */
    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void turtlecore$recordHealthLoss(LivingEntity entity, float health) {
        float before = entity.m_21223_();
        entity.m_21153_(health);
        CombatHandler.recordHealthLoss(entity, before);
    }

    /**
     * Same pattern for absorption: the old amount is read first, then reported after the write.
     */
    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setAbsorptionAmount(F)V"))
    private void turtlecore$recordAbsorption(LivingEntity entity, float amount) {
        float before = entity.m_6103_();
        entity.m_7911_(amount);
        CombatHandler.recordAbsorption(entity, before);
    }

    /**
     * Reporting the old health after the write lets CombatHandler compare it with the healed
     * value.
     */
    @Redirect(method = "heal", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void turtlecore$publishHealing(LivingEntity entity, float health) {
        float before = entity.m_21223_();
        entity.m_21153_(health);
        CombatHandler.publishHealing(entity, before);
    }

    /**
     * remap = false because onLivingHeal is a Forge method; heal continues with whatever amount
     * proposeHealing returns.
     */
    @Redirect(method = "heal",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/event/ForgeEventFactory;onLivingHeal(Lnet/minecraft/world/entity/LivingEntity;F)F",
                    remap = false))
    private float turtlecore$proposeHealing(LivingEntity entity, float amount) {
        return CombatHandler.proposeHealing(entity, amount);
    }
}
