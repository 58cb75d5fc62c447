// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.api.IParticleEngineAccessor;

/**
 * Carries the accessor that MixinParticleEngine adds in the game. As a client reload listener it
 * fills each sprite set with the particle atlas's sprites that the type's particles JSON names.
 */
public class ParticleEngine implements IParticleEngineAccessor, PreparableReloadListener {
    protected ClientLevel f_107287_;
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ResourceLocation, SpriteSet> spriteSets = new HashMap<>();
    private final TextureAtlas textureAtlas = new TextureAtlas(TextureAtlas.f_118260_);

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.f_107287_ = level;
        textureManager.m_118495_(TextureAtlas.f_118260_, this.textureAtlas);
    }

    /** Reads assets/<namespace>/particles/<path>.json of each type with a sprite set; a type without one keeps no sprites. */
    @Override
    public void reload(ResourceManager manager) {
        // Runs at once on the calling thread; the game's engine reads the particle JSON files off
        // the main thread and binds the sprites once the atlas is stitched.
        this.spriteSets.forEach((id, set) -> {
            List<TextureAtlasSprite> sprites = ((MutableSpriteSet) set).sprites;
            sprites.clear();
            Resource resource = manager.m_213713_(new ResourceLocation(id.m_135827_(), "particles/" + id.m_135815_() + ".json")).orElse(null);
            if (resource == null) return;
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                for (JsonElement texture : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
                    sprites.add(this.textureAtlas.m_118316_(new ResourceLocation(texture.getAsString())));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Failed to load description for particle " + id, e);
            }
        });
    }

    public void m_107342_(ClientLevel level) {
        this.f_107287_ = level;
        this.particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        this.providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        if (id != null) {
            this.spriteSets.put(id, sprites);
        }
        this.providers.put(type, registration.create(sprites));
    }

    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = this.makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) {
            this.m_107344_(particle);
        }
        return particle;
    }

    @Override
    public Particle createCoreParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        return this.makeParticle(options, x, y, z, xd, yd, zd);
    }

    @Override
    public Map<ResourceLocation, SpriteSet> getSpriteSets() { return this.spriteSets; }

    /**
     * The provider registered for the type; the game's own types have the game's providers, which
     * here make a plain particle that lives its lifetime and draws nothing.
     */
    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) this.providers.get(options.m_6012_());
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(options.m_6012_());
        if (provider == null && id != null && id.m_135827_().equals("minecraft")) {
            return new Particle(this.f_107287_, x, y, z, xd, yd, zd) {
                @Override public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) { }
                @Override public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }
            };
        }
        return provider == null ? null : provider.m_6966_(options, this.f_107287_, x, y, z, xd, yd, zd);
    }

    /**
     * Joins the ticked list at once and with no cap; the game queues a new particle until its next
     * tick and keeps at most 16384 per render type, dropping the oldest.
     */
    public void m_107344_(Particle particle) {
        this.particles.add(particle);
    }

    /** The live particle count, as the debug screen shows it. */
    public String m_107403_() {
        return String.valueOf(this.particles.size());
    }

    public void m_107388_() {
        for (Particle particle : List.copyOf(this.particles)) {
            if (particle.m_107276_()) {
                particle.m_5989_();
            }
        }
        this.particles.removeIf(particle -> !particle.m_107276_());
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            // The game's set has none of these checks (clamping age to lifetime, a zero lifetime
            // counted as one, null for an empty set), so there those cases fail; with 3 sprites,
            // age 5 of lifetime 10 picks index 5*2/10 = 1.
            return this.sprites.isEmpty() ? null : this.sprites.get(Math.min(age, lifetime) * (this.sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return this.sprites.isEmpty() ? null : this.sprites.get(random.m_188503_(this.sprites.size()));
        }
    }
}
