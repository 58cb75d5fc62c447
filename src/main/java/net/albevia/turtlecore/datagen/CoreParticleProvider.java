/*
 * Generates particle description data for the turtlecore particles. Each particle type from
 * CoreParticles is bound either to one texture or to an ordered list of frame textures, all under
 * the turtlecore namespace. addDescriptions is the hook the ParticleDescriptionProvider base
 * invokes during data generation.
 */
package net.albevia.turtlecore.datagen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.common.data.ParticleDescriptionProvider;
import net.albevia.turtlecore.particle.CoreParticles;

public class CoreParticleProvider extends ParticleDescriptionProvider {

    public CoreParticleProvider(PackOutput output, ExistingFileHelper fileHelper) {
        super(output, fileHelper);
    }

    @Override
    protected void addDescriptions() {
        this.sprite(CoreParticles.COLORFUL_PARTICLE.get(), texture("colorful_particle"));
        this.sprite(CoreParticles.NONE_PARTICLES.get(), texture("none"));
        this.sprite(CoreParticles.CHILLED_PARTICLES.get(), texture("chilled"));
        this.sprite(CoreParticles.METAL_SPARK.get(), texture("metal_spark"));
        // Derives 16 frame names from the impact_ring base name; false keeps them in forward order
        // rather than reversed.
        this.spriteSet(CoreParticles.IMPACT_RING.get(), texture("impact_ring"), 16, false);

        List<ResourceLocation> stunnedTextures = new ArrayList<>();
        // Four frames, stunned0 through stunned3, in that order.
        for (int i = 0; i < 4; i++) {
            stunnedTextures.add(texture("stunned" + i));
        }
        this.spriteSet(CoreParticles.STUNNED_PARTICLES.get(), stunnedTextures);

        // 16 frames; frames past the seventh repeat the last texture
        List<ResourceLocation> dreamingTextures = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Math.min caps the index: i from 0 to 6 gives sleep_particle0 to sleep_particle6, and
            // i from 7 to 15 all give sleep_particle6, so that frame fills nine more entries.
            dreamingTextures.add(texture("sleep_particle" + Math.min(i, 6)));
        }
        this.spriteSet(CoreParticles.SLEEP_PARTICLE.get(), dreamingTextures);
    }

    private static ResourceLocation texture(String path) {
        // Every texture here uses the turtlecore namespace with the given path as is, so callers
        // pass bare names like "chilled".
        return new ResourceLocation("turtlecore", path);
    }
}
