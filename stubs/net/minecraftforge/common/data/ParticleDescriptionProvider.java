// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.common.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class ParticleDescriptionProvider implements DataProvider {
    private final PackOutput output;
    protected final ExistingFileHelper fileHelper;
    private final Map<ResourceLocation, List<ResourceLocation>> descriptions = new LinkedHashMap<>();

    protected ParticleDescriptionProvider(PackOutput output, ExistingFileHelper fileHelper) {
        this.output = output;
        this.fileHelper = fileHelper;
    }

    protected abstract void addDescriptions();

    protected void sprite(ParticleType<?> type, ResourceLocation texture) {
        spriteSet(type, List.of(texture));
    }

    protected void spriteSet(ParticleType<?> type, ResourceLocation baseName, int numOfTextures, boolean reverse) {
        if (numOfTextures <= 0) throw new IllegalArgumentException("The number of textures to generate must be positive");
        List<ResourceLocation> textures = new ArrayList<>();
        for (int i = 0; i < numOfTextures; i++) {
            int index = reverse ? numOfTextures - 1 - i : i;
            textures.add(new ResourceLocation(baseName.m_135827_(), baseName.m_135815_() + "_" + index));
        }
        spriteSet(type, textures);
    }

    protected void spriteSet(ParticleType<?> type, Iterable<ResourceLocation> textures) {
        // In this stub an unregistered type yields a null id, which is then used as the map key,
        // unlike Forge, which throws at once for an unregistered type.
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        List<ResourceLocation> list = new ArrayList<>();
        for (ResourceLocation texture : textures) {
            if (!fileHelper.exists(texture, PackType.CLIENT_RESOURCES, ".png", "textures/particle")) {
                throw new IllegalArgumentException("Texture '" + texture + "' does not exist in any known resource pack");
            }
            list.add(texture);
        }
        if (list.isEmpty()) throw new IllegalArgumentException("The particle type '" + id + "' must have one texture");
        if (descriptions.putIfAbsent(id, list) != null) throw new IllegalArgumentException("The particle type '" + id + "' already has a description");
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        descriptions.clear();
        addDescriptions();
        List<CompletableFuture<?>> writes = new ArrayList<>();
        descriptions.forEach((id, textures) -> {
            JsonArray array = new JsonArray();
            textures.forEach(texture -> array.add(texture.toString()));
            JsonObject json = new JsonObject();
            json.add("textures", array);
            writes.add(DataProvider.saveStable(cache, json, output.json(PackOutput.Target.RESOURCE_PACK, "particles", id)));
        });
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() { return "Particle Descriptions"; }
}
