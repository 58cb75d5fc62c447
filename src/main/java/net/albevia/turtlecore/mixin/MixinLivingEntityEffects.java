/*
 * Hooks the entity's effect callbacks to keep a record of which entity applied each effect, and
 * adds passive rules to effect application. The add and update hooks write or clear that record
 * through EffectApplications, and the remove hook clears it again, so a record lasts only as long
 * as its effect. Every callback hook returns early unless the STATUS_EFFECTS module is enabled.
 * The addEffect redirect checks SPELLS only for its extra rule. Removing a MaxHealthEffect also
 * lowers current health to the maximum if health is above it.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.effect.custom.MaxHealthEffect;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityEffects {
    /**
     * Runs at HEAD of onEffectAdded. A null source clears any record left for the same effect
     * type, so an earlier applier is not kept for the new instance.
     */
    @Inject(method = "onEffectAdded", at = @At("HEAD"))
    private void turtlecore$recordAddedEffectSource(MobEffectInstance effect, Entity source,
                                                    CallbackInfo ci) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;

        LivingEntity self = (LivingEntity) (Object) this;
        // Records are written only when m_5776_ on the m_9236_ result is false; the update and
        // remove hooks use the same guard.
        if (!self.m_9236_().m_5776_()) {
            if (source != null) {
                EffectApplications.recordSource(self, effect.m_19544_(), source);
            } else {
                EffectApplications.clearSource(self, effect.m_19544_());
            }
        }
    }

    /**
     * Only a forced update with a non-null source replaces the recorded source. An unforced
     * update, or one with a null source, leaves the existing record untouched.
     */
    @Inject(method = "onEffectUpdated", at = @At("HEAD"))
    private void turtlecore$recordUpdatedEffectSource(MobEffectInstance effect, boolean forced, Entity source,
                                                      CallbackInfo ci) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;

        LivingEntity self = (LivingEntity) (Object) this;
        if (forced && source != null && !self.m_9236_().m_5776_()) {
            EffectApplications.recordSource(self, effect.m_19544_(), source);
        }
    }

    /**
     * Runs at TAIL, after the removal code has run. If m_21223_ exceeds maxHealth, m_21153_ is
     * called with maxHealth: 30 against a maximum of 20 becomes 20, while 15 is left alone.
     */
    @Inject(method = "onEffectRemoved", at = @At("TAIL"))
    private void turtlecore$clampRemovedMaxHealthEffect(MobEffectInstance effect, CallbackInfo ci) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;

        LivingEntity self = (LivingEntity) (Object) this;
        if (self.m_9236_().m_5776_()) return;
        if (!(effect.m_19544_() instanceof MaxHealthEffect)) return;

        float maxHealth = self.m_21233_();
        if (self.m_21223_() > maxHealth) {
            self.m_21153_(maxHealth);
        }
    }

    /**
     * A second TAIL hook on the same method. It clears the source record for every removed effect
     * type, not only MaxHealthEffect.
     */
    @Inject(method = "onEffectRemoved", at = @At("TAIL"))
    private void turtlecore$clearEffectSource(MobEffectInstance effect, CallbackInfo ci) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;

        LivingEntity self = (LivingEntity) (Object) this;
        if (!self.m_9236_().m_5776_()) {
            EffectApplications.clearSource(self, effect.m_19544_());
        }
    }

    /**
     * With require = 1 and allow = 1, the mixin fails to apply unless exactly one canBeAffected
     * call is found in this addEffect overload.
     */
    @Redirect(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;canBeAffected(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
            require = 1,
            allow = 1)
    private boolean turtlecore$applyPassiveEffectRules(LivingEntity entity, MobEffectInstance effect) {
        // The m_7301_ result is checked first and a false result is returned unchanged. The
        // passive rules can only veto an effect, never allow one that this check rejects, and
        // PassiveTriggerRegistry is consulted only while SPELLS is enabled.
        boolean base = entity.m_7301_(effect);
        if (!base) return false;
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS) && !PassiveTriggerRegistry.canApplyEffect(entity, effect)) {
            return false;
        }
        return true;
    }
}
