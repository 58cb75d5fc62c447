// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    public static final Registry<Fluid> FLUID = create("fluid");
    public static final Registry<ParticleType<?>> f_257034_ = create("particle_type");
    public static final Registry<EntityType<?>> f_256780_ = create("entity_type");
    public static final Registry<MobEffect> f_256974_ = create("mob_effect");
    public static final Registry<Enchantment> ENCHANTMENT = create("enchantment");
    public static final Registry<Potion> POTION = create("potion");

    private static <T> Registry<T> create(String name) {
        return new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation(name)));
    }

    static {
        // Loading these content classes registers their entries as soon as BuiltInRegistries is
        // first used, while Minecraft fills its registries in its bootstrap step.
        for (Class<?> content : new Class<?>[]{Blocks.class, Items.class, Fluids.class, ParticleTypes.class, Enchantments.class,
                EntityType.class, MobEffects.class}) {
            try {
                Class.forName(content.getName(), true, content.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
