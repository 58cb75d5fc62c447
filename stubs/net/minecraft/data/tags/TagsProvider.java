// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.common.data.ExistingFileHelper;

public abstract class TagsProvider<T> implements DataProvider {
    private static final Set<String> PLURAL = Set.of("block", "item", "entity_type", "fluid", "game_event");
    protected final PackOutput output;
    protected final ResourceKey<? extends Registry<T>> registryKey;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    protected final String modId;
    protected final ExistingFileHelper existingFileHelper;
    protected final Map<ResourceLocation, List<JsonElement>> builders = new LinkedHashMap<>();

    protected TagsProvider(PackOutput output, ResourceKey<? extends Registry<T>> registryKey,
                           CompletableFuture<HolderLookup.Provider> lookupProvider, String modId, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.registryKey = registryKey;
        this.lookupProvider = lookupProvider;
        this.modId = modId;
        this.existingFileHelper = existingFileHelper;
    }

    protected abstract void m_6577_(HolderLookup.Provider provider);

    protected TagAppender<T> m_206424_(TagKey<T> tag) {
        return new TagAppender<>(builders.computeIfAbsent(tag.f_203868_(), id -> new ArrayList<>()));
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        ResourceLocation registry = registryKey.m_135782_();
        String dir = "tags/" + (registry.m_135827_().equals("minecraft") ? "" : registry.m_135827_() + "/")
                + registry.m_135815_() + (PLURAL.contains(registry.m_135815_()) ? "s" : "");
        return lookupProvider.thenCompose(provider -> {
            builders.clear();
            // No reference check runs: the game's provider fails when a required entry names an
            // element or tag absent from the registry and existing files, while this stub writes
            // every entry as given.
            m_6577_(provider);
            List<CompletableFuture<?>> writes = new ArrayList<>();
            builders.forEach((id, entries) -> {
                JsonArray values = new JsonArray();
                entries.forEach(values::add);
                JsonObject json = new JsonObject();
                json.add("values", values);
                writes.add(DataProvider.saveStable(cache, json, output.json(PackOutput.Target.DATA_PACK, dir, id)));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() { return "Tags for " + registryKey.m_135782_() + " mod id " + modId; }

    public static class TagAppender<T> {
        protected final List<JsonElement> entries;

        protected TagAppender(List<JsonElement> entries) { this.entries = entries; }

        @SafeVarargs
        public final TagAppender<T> m_211101_(ResourceKey<T>... keys) {
            for (ResourceKey<T> key : keys) entries.add(new JsonPrimitive(key.m_135782_().toString()));
            return this;
        }

        public TagAppender<T> m_176839_(ResourceLocation id) {
            entries.add(optional(id.toString()));
            return this;
        }

        public TagAppender<T> m_176841_(ResourceLocation tag) {
            entries.add(optional("#" + tag));
            return this;
        }

        private static JsonObject optional(String id) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("required", false);
            return entry;
        }
    }
}
