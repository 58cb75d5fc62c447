/*
 * Particle options holding one RGB color limited to 0 through 0xFFFFFF. The codec, the compact
 * constructor and the command parser each apply that limit. On the network the color is a plain
 * int: m_7711_ writes it, and the deserializer's buffer method reads it back through the
 * constructor check.
 */
package net.albevia.turtlecore.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

@CoreFeature(CoreModule.VISUAL_EFFECTS)
public record ColorfulParticleOptions(int colorRgb) implements ParticleOptions {
  private static final int MAX_COLOR_RGB = 0xffffff;

  public static final Codec<ColorfulParticleOptions> CODEC = Codec.intRange(0, MAX_COLOR_RGB)
          .fieldOf("color").xmap(ColorfulParticleOptions::new, ColorfulParticleOptions::colorRgb)
          .codec();

  public ColorfulParticleOptions {
    if (colorRgb < 0 || colorRgb > MAX_COLOR_RGB) {
      throw new IllegalArgumentException("Particle RGB color must be between 0x000000 and 0xFFFFFF");
    }
  }

  public static final Deserializer<ColorfulParticleOptions> DESERIALIZER =
          new Deserializer<>() {
            @Override
            public ColorfulParticleOptions m_5739_(
                    ParticleType<ColorfulParticleOptions> type, StringReader reader) throws CommandSyntaxException {
              // A missing color defaults to MAX_COLOR_RGB. Otherwise a space must precede a
              // decimal integer, so a trailing " 255" gives 0x0000FF.
              if (!reader.canRead()) return new ColorfulParticleOptions(MAX_COLOR_RGB);
              reader.expect(' ');
              return new ColorfulParticleOptions(IntegerArgumentType.integer(0, MAX_COLOR_RGB).parse(reader));
            }

            @Override
            public ColorfulParticleOptions m_6507_(
                    ParticleType<ColorfulParticleOptions> type, FriendlyByteBuf buffer) {
              // An out-of-range int read here throws from the compact constructor instead of
              // producing an invalid color.
              return new ColorfulParticleOptions(buffer.readInt());
            }
          };

  @Override
  public ParticleType<ColorfulParticleOptions> m_6012_() {
    return CoreParticles.COLORFUL_PARTICLE.get();
  }

  @Override
  public void m_7711_(FriendlyByteBuf buf) {
    buf.writeInt(colorRgb);
  }

  @Override
  public String m_5942_() {
    // Writes the type's registry key, a space and the color in decimal, the shape the string
    // deserializer reads after the type.
    return BuiltInRegistries.f_257034_.m_7981_(m_6012_()) + " " + colorRgb;
  }
}
