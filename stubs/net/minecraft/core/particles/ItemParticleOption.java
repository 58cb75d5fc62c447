// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<ItemParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public ItemParticleOption m_5739_(ParticleType<ItemParticleOption> type, StringReader reader) {
            // Ignores the reader and returns the empty stack, while Minecraft parses an item with
            // optional NBT from the text.
            return new ItemParticleOption(type, ItemStack.f_41583_);
        }
        @Override public ItemParticleOption m_6507_(ParticleType<ItemParticleOption> type, FriendlyByteBuf buf) {
            return new ItemParticleOption(type, buf.m_130267_());
        }
    };
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack.m_41777_();
    }

    @Override public ParticleType<ItemParticleOption> m_6012_() { return type; }
    @Override public void m_7711_(FriendlyByteBuf buf) { buf.m_130055_(stack); }
    @Override public String m_5942_() { return BuiltInRegistries.f_257034_.m_7981_(type) + " " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()); }
}
