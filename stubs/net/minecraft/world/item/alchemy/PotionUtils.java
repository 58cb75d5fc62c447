// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        ResourceLocation id = tag == null ? null : ResourceLocation.m_135820_(tag.m_128461_("Potion"));
        // Gives null when there is no tag or no id, where the game gives the empty potion.
        return id == null ? null : BuiltInRegistries.POTION.m_7745_(id);
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        ResourceLocation id = BuiltInRegistries.POTION.m_7981_(potion);
        if (id == null) stack.m_41784_().m_128473_("Potion");
        else stack.m_41784_().m_128359_("Potion", id.toString());
        return stack;
    }
}
