/*
 * Hooks the arrow a crossbow creates so TurtleCore enchantments can act on it. After getArrow
 * returns, the arrow and the weapon stack go to the barrage logic, and the arrow is then told to
 * start seeking.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.enchantment.BarrageEnchantment;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.enchantment.SeekingEnchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrossbowItem.class)
public class MixinCrossbowItem {
    /**
     * getArrow is static, so this handler must be static too.
     */
    @Inject(method = "getArrow", at = @At("RETURN"))
    private static void turtlecore$captureLaunch(
            Level level, LivingEntity shooter, ItemStack weaponItemStack, ItemStack ammoItemStack,
            CallbackInfoReturnable<AbstractArrow> callbackInfo
    ) {
        AbstractArrow arrow = callbackInfo.getReturnValue();
        // Seeking receives the weapon's Seeking level, which is zero when the enchantment is
        // absent.
        BarrageEnchantment.captureLaunch(arrow, weaponItemStack);
        ((SeekingEnchantment) CoreEnchantments.SEEKING.get()).startSeeking(
                arrow,
                weaponItemStack.getEnchantmentLevel(CoreEnchantments.SEEKING.get())
        );
    }
}
