// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.common.data;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;

public class DatapackBuiltinEntriesProvider implements DataProvider {
    private static final Map<String, String> FIELD_NAMES = Map.of("msgId", "message_id");
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final RegistrySetBuilder builder;
    private final Set<String> modIds;

    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
                                          RegistrySetBuilder builder, Set<String> modIds) {
        this.output = output;
        this.registries = registries;
        this.builder = builder;
        this.modIds = modIds;
    }

    public CompletableFuture<HolderLookup.Provider> getRegistryProvider() { return registries; }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(provider -> {
            List<CompletableFuture<?>> writes = new ArrayList<>();
            for (RegistrySetBuilder.RegistryStub<?> stub : builder.getEntries()) write(stub, cache, writes);
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    private <T> void write(RegistrySetBuilder.RegistryStub<T> stub, CachedOutput cache, List<CompletableFuture<?>> writes) {
        ResourceLocation registry = stub.key().m_135782_();
        String dir = registry.m_135827_().equals("minecraft") ? registry.m_135815_() : registry.m_135827_() + "/" + registry.m_135815_();
        stub.bootstrap().run((key, value) -> {
            ResourceLocation id = key.m_135782_();
            if (modIds.contains(id.m_135827_())) {
                writes.add(DataProvider.saveStable(cache, encode(value), output.json(PackOutput.Target.DATA_PACK, dir, id)));
            }
        });
    }

    /**
     * Encodes by reflection over record components, not with each registry's codec as Forge does:
     * camelCase names become snake_case (msgId maps to message_id), null components are dropped,
     * and any value that is not a number, boolean, string, ResourceLocation, enum or record
     * throws.
     */
    private static JsonElement encode(Object value) {
        if (value instanceof Number number) return new JsonPrimitive(number);
        if (value instanceof Boolean bool) return new JsonPrimitive(bool);
        if (value instanceof String || value instanceof ResourceLocation) return new JsonPrimitive(value.toString());
        if (value instanceof Enum<?> constant) return new JsonPrimitive(constant.name().toLowerCase(Locale.ROOT));
        if (value instanceof Record record) {
            JsonObject json = new JsonObject();
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                Object field;
                try {
                    field = component.getAccessor().invoke(record);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                String name = FIELD_NAMES.getOrDefault(component.getName(), component.getName().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT));
                if (field != null) json.add(name, encode(field));
            }
            return json;
        }
        throw new IllegalArgumentException("Cannot encode " + value);
    }

    @Override
    public String getName() { return "Registries"; }
}
