/*
 * Exposes the entity's shadowed f_20935_ stack and f_20936_ int through
 * ILivingEntityUseItemAccessor, reading and writing them directly. The setters do no checks and
 * change no other entity state.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.api.ILivingEntityUseItemAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LivingEntity.class)
public class MixinLivingEntityUseItem implements ILivingEntityUseItemAccessor {
    @Shadow protected ItemStack f_20935_;
    @Shadow protected int f_20936_;

    @Override
    public ItemStack getUseItemValue() {
        return this.f_20935_;
    }

    @Override
    public int getUseItemRemainingValue() {
        return this.f_20936_;
    }

    @Override
    public void setUseItemValue(ItemStack stack) {
        this.f_20935_ = stack;
    }

    @Override
    public void setUseItemRemainingValue(int ticks) {
        this.f_20936_ = ticks;
    }
}
