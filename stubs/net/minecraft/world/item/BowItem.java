// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;

/** Drawn on use; released, it shoots an arrow along the look with the drawn power (no ammo is counted). */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }

    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        ArrowLooseEvent event = new ArrowLooseEvent(player, m_8105_(stack) - timeLeft);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        float t = event.getCharge() / 20.0F;
        float power = Math.min(1.0F, (t * t + t * 2.0F) / 3.0F);
        if (power < 0.1F || level.m_5776_()) return;
        // Unlike vanilla, the arrow gets no full-power crit, no enchantment bonuses, no bow damage
        // and no sound.
        Arrow arrow = new Arrow(level, player);
        Vec3 look = player.m_20252_(1.0F);
        // Vanilla aims from the player's rotation and adds the player's own motion.
        arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, power * 3.0F, 1.0F);
        level.m_7967_(arrow);
    }
}
