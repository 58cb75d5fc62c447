// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    private static final String TAG = "Enchantments";

    /**
     * Reads only the Enchantments tag, so an enchanted book's stored enchantments come out empty,
     * unlike the game.
     */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (stack.m_41619_() || tag == null) return result;
        ListTag list = tag.m_128437_(TAG, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Enchantment enchantment = BuiltInRegistries.ENCHANTMENT.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("id")));
            if (enchantment != null) result.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
        }
        return result;
    }

    public static int getTagEnchantmentLevel(Enchantment enchantment, ItemStack stack) {
        return m_44831_(stack).getOrDefault(enchantment, 0);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) { return getTagEnchantmentLevel(enchantment, stack); }

    public static int m_44856_(Iterable<ItemStack> stacks, DamageSource source) {
        int total = 0;
        for (ItemStack stack : stacks) {
            for (Map.Entry<Enchantment, Integer> entry : m_44831_(stack).entrySet()) total += entry.getKey().m_7205_(entry.getValue(), source);
        }
        return total;
    }

    public static void m_44896_(LivingEntity attacker, Entity target) {
        if (attacker == null) return;
        for (ItemStack stack : attacker.m_20158_()) {
            m_44831_(stack).forEach((enchantment, level) -> enchantment.m_7677_(attacker, target, level));
        }
    }

    /**
     * Checks only the armour stacks, whatever slots the enchantment names; the game checks the
     * enchantment's own slots.
     */
    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (ItemStack stack : entity.m_6168_()) best = Math.max(best, stack.getEnchantmentLevel(enchantment));
        return best;
    }
}
