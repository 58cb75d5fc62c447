// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundEvents {
    public static final SoundEvent f_11669_ = create("block.anvil.land");
    public static final SoundEvent f_11983_ = create("block.glass.break");
    public static final SoundEvent GLASS_BREAK = f_11983_;
    public static final SoundEvent f_12313_ = create("entity.player.attack.crit");
    public static final SoundEvent f_12346_ = create("item.shield.block");
    public static final SoundEvent f_12600_ = create("entity.player.attack.strong");

    private static SoundEvent create(String name) {
        // Minecraft builds these with a variable-range factory and registers them in its built-in
        // registry.
        SoundEvent sound = new SoundEvent(new ResourceLocation(name));
        ForgeRegistries.SOUND_EVENTS.register(sound.m_11660_(), sound);
        return sound;
    }
}
