package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Melee criticals in Player.attack. Both critical hooks pass through unchanged while the COMBAT
 * common module is off. Player.actuallyHurt sets health and absorption itself, so its losses are
 * recorded here as MixinLivingEntityCombat records those of LivingEntity.actuallyHurt.
 */
@Mixin(Player.class)
public abstract class MixinPlayerCombat {
    /** The critical decided for the attack in progress, read by the hurt wrapper below. */
    @Unique private boolean turtlecore$critical;
    @Unique private float turtlecore$criticalMultiplier = 1.0F;

    /**
     * With vanilla_jump_criticals off, a jump attack is offered to Forge's critical hook as a
     * normal hit (modifier 1), so only a listener that allows it makes it critical.
     */
    @WrapOperation(method = "attack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/common/ForgeHooks;getCriticalHit(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;ZF)Lnet/minecraftforge/event/entity/player/CriticalHitEvent;",
                    remap = false))
    private CriticalHitEvent turtlecore$decideCritical(Player player, Entity target, boolean vanillaCritical,
                                                       float damageModifier, Operation<CriticalHitEvent> original) {
        if (!CoreModules.isCommonEnabled(CoreModule.COMBAT)) {
            return original.call(player, target, vanillaCritical, damageModifier);
        }
        boolean jumpCritical = vanillaCritical && TurtleCommonConfig.VANILLA_JUMP_CRITICALS.get();
        CriticalHitEvent result = original.call(player, target, jumpCritical, jumpCritical ? damageModifier : 1.0F);
        this.turtlecore$critical = result != null;
        this.turtlecore$criticalMultiplier = result != null ? result.getDamageModifier() : 1.0F;
        return result;
    }

    /**
     * The main target's hurt call runs with the critical registered, so CombatHandler sees the
     * hit as a vanilla critical and divides its multiplier back out of the magic share.
     */
    @WrapOperation(method = "attack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean turtlecore$hurtWithCritical(Entity target, DamageSource source, float amount,
                                                Operation<Boolean> original) {
        if (!CoreModules.isCommonEnabled(CoreModule.COMBAT)) {
            return original.call(target, source, amount);
        }
        boolean critical = this.turtlecore$critical;
        this.turtlecore$critical = false;
        return CombatHandler.captureVanillaCritical((Player) (Object) this, critical,
                this.turtlecore$criticalMultiplier, () -> original.call(target, source, amount));
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;setHealth(F)V"))
    private void turtlecore$recordHealthLoss(Player player, float health) {
        float before = player.m_21223_();
        player.m_21153_(health);
        CombatHandler.recordHealthLoss(player, before);
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;setAbsorptionAmount(F)V"))
    private void turtlecore$recordAbsorption(Player player, float amount) {
        float before = player.m_6103_();
        player.m_7911_(amount);
        CombatHandler.recordAbsorption(player, before);
    }
}
