/*
 * Raises f_22308_ on the armor and armor toughness ranged attributes to at least 1,000,000 right
 * after construction, matching them by description ID. Math.max keeps a constructed value that is
 * already above that, and other attributes are left as built.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RangedAttribute.class)
public abstract class MixinRangedAttribute {

    @Unique private static final double turtlecore$ARMOR_MAXIMUM = 1_000_000.0D;

    @Mutable
    @Shadow @Final private double f_22308_;

    /**
     * At RETURN the constructor has already stored f_22308_, so a stored 30.0 becomes 1,000,000.0.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void turtlecore$expandArmorRange(String descriptionId, double defaultValue,
                                     double minimumValue, double maximumValue, CallbackInfo ci) {
        if ("attribute.name.generic.armor".equals(descriptionId) || "attribute.name.generic.armor_toughness".equals(descriptionId)) {
            this.f_22308_ = Math.max(this.f_22308_, turtlecore$ARMOR_MAXIMUM);
        }
    }
}
