// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType f_123777_ = simple("smoke");
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit");
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", BlockParticleOption.DESERIALIZER);
    public static final ParticleType<BlockParticleOption> BLOCK = f_123794_;
    public static final ParticleType<BlockParticleOption> f_194652_ = register("block_marker", BlockParticleOption.DESERIALIZER);
    public static final ParticleType<BlockParticleOption> f_123814_ = register("falling_dust", BlockParticleOption.DESERIALIZER);
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", ItemParticleOption.DESERIALIZER);
    public static final ParticleType<DustParticleOptions> f_123805_ = register("dust", DustParticleOptions.DESERIALIZER);
    public static final ParticleType<DustColorTransitionOptions> f_175836_ = register("dust_color_transition", DustColorTransitionOptions.DESERIALIZER);
    public static final ParticleType<SculkChargeParticleOptions> f_235899_ = register("sculk_charge", SculkChargeParticleOptions.DESERIALIZER);
    public static final ParticleType<ShriekParticleOption> f_235901_ = register("shriek", ShriekParticleOption.DESERIALIZER);
    public static final ParticleType<VibrationParticleOption> f_175820_ = register("vibration", VibrationParticleOption.DESERIALIZER);

    private static SimpleParticleType simple(String id) {
        return (SimpleParticleType) BuiltInRegistries.f_257034_.register(new ResourceLocation(id), new SimpleParticleType(false));
    }

    private static <T extends ParticleOptions> ParticleType<T> register(String id, ParticleOptions.Deserializer<T> deserializer) {
        // Codecs here encode to the type's command string and decode it back through the command
        // deserializer, unlike Minecraft's record codecs for each type.
        ParticleType<T> type = new ParticleType<>(false, deserializer) {
            private final Codec<T> codec = new Codec<>() {
                @Override public Object encode(T value) { return value.m_5942_(); }
                @Override public T decode(Object data) {
                    String text = String.valueOf(data);
                    int space = text.indexOf(' ');
                    try {
                        // Text after the first space goes to the deserializer, so "shriek 5"
                        // passes " 5" to its leading expect(' '), and text with no space gives an
                        // empty reader.
                        return deserializer.m_5739_(self(), new StringReader(space < 0 ? "" : text.substring(space)));
                    } catch (CommandSyntaxException e) {
                        throw new IllegalArgumentException(e.getMessage(), e);
                    }
                }
            };
            private ParticleType<T> self() { return this; }
            @Override public Codec<T> m_7652_() { return codec; }
        };
        BuiltInRegistries.f_257034_.register(new ResourceLocation(id), type);
        return type;
    }
}
