/*
 * Declares the mod's particle types on one DeferredRegister under the turtlecore namespace, and
 * attaches that register to the given event bus in register only when the VISUAL_EFFECTS module is
 * enabled.
 */
package net.albevia.turtlecore.particle;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/** Particle types, attached while VISUAL_EFFECTS is enabled. */
public class CoreParticles {
    /**
     * Must stay above the fields below, since static initializers run in textual order and each of
     * them calls register on this object.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "turtlecore");

    public static final RegistryObject<SimpleParticleType> IMPACT_RING = simple("impact_ring");
    public static final RegistryObject<ParticleType<ColorfulParticleOptions>> COLORFUL_PARTICLE =
            PARTICLE_TYPES.register("colorful_particle", () -> new ParticleType<>(false, ColorfulParticleOptions.DESERIALIZER) {
                @Override
                public Codec<ColorfulParticleOptions> m_7652_() {
                    return ColorfulParticleOptions.CODEC;
                }
            });
    public static final RegistryObject<SimpleParticleType> NONE_PARTICLES = simple("none_particles");
    public static final RegistryObject<SimpleParticleType> CHILLED_PARTICLES = simple("chilled_particles");
    public static final RegistryObject<SimpleParticleType> STUNNED_PARTICLES = simple("stunned_particles");
    public static final RegistryObject<SimpleParticleType> METAL_SPARK = simple("metal_spark");
    public static final RegistryObject<SimpleParticleType> SLEEP_PARTICLE = simple("sleep_particle");

    private static RegistryObject<SimpleParticleType> simple(String name) {
        // Only a supplier is registered here; the DeferredRegister creates the type itself at
        // registration, not when the field initializes.
        return PARTICLE_TYPES.register(name, () -> new SimpleParticleType(true));
    }

    public static void register(IEventBus eventBus) {
        // With the module off the register is never attached, so the RegistryObject fields exist
        // but none of these types gets registered.
        if (CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
            PARTICLE_TYPES.register(eventBus);
        }
    }
}
