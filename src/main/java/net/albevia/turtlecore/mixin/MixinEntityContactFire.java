/*
 * Runs after every entity's onInsideBlock. For living entities on the server only, it passes the
 * block being touched to FireEffect.refreshContactFire; clients and non-living entities are
 * skipped.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.albevia.turtlecore.effect.custom.FireEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MixinEntityContactFire {
    @Inject(method = "onInsideBlock", at = @At("TAIL"))
    private void turtlecore$refreshContactFire(BlockState blockState, CallbackInfo callback) {
        // Injecting at TAIL means vanilla's own block contact handling has already run.
        if ((Object)this instanceof LivingEntity livingEntity && !livingEntity.level().isClientSide()) {
            FireEffect.refreshContactFire(livingEntity, blockState);
        }
    }
}
