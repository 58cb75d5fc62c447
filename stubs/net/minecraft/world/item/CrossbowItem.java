// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }

    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    public static int getChargeDuration(ItemStack stack) {
        int quickCharge = EnchantmentHelper.m_44843_(Enchantments.QUICK_CHARGE, stack);
        return quickCharge == 0 ? 25 : 25 - 5 * quickCharge;
    }

    @Override public int m_8105_(ItemStack stack) { return getChargeDuration(stack) + 3; }

    /** Charged, it fires at once (and is uncharged); otherwise it starts loading (no ammo is counted). */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_40932_(stack)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Unlike vanilla, this fires one arrow, with no multishot side arrows, no crossbow damage
        // and no stored ChargedProjectiles list.
        if (!level.m_5776_()) {
            AbstractArrow arrow = getArrow(level, player, stack, new ItemStack(Items.f_42412_));
            Vec3 look = player.m_20252_(1.0F);
            arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 3.15F, 1.0F);
            level.m_7967_(arrow);
        }
        stack.m_41784_().m_128379_("Charged", false);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Released after the full charge time, it is charged. */
    @Override public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Vanilla also needs ammo to charge and stores that ammo in the stack.
        if (m_8105_(stack) - timeLeft >= getChargeDuration(stack)) stack.m_41784_().m_128379_("Charged", true);
    }

    /** The arrow a shot makes (MixinCrossbowItem hooks its return). */
    private static AbstractArrow getArrow(Level level, LivingEntity shooter, ItemStack crossbow, ItemStack ammo) {
        // Vanilla also sets the piercing level and marks the arrow as shot from a crossbow.
        AbstractArrow arrow = new Arrow(level, shooter);
        arrow.m_36793_(true);
        return arrow;
    }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
}
