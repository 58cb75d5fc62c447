// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Fills the registries' tags from data/&lt;ns&gt;/tags/&lt;dir&gt;/**.json of every pack (lowest
 * priority first; "replace": true drops what lower packs gave), on top of the game's and Forge's
 * own tag entries below. Entries are ids or #tags, plain or {"id", "required"}; a tag with a
 * missing required entry is not loaded.
 */
public final class TagLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The vanilla and Forge data packs' tags, for the content the stand-in has. */
    private static final Map<String, List<String>> BUILT_IN = Map.ofEntries(
            Map.entry("damage_type/bypasses_armor", List.of("on_fire", "generic", "wither", "dragon_breath", "fall",
                    "stalagmite", "magic", "indirect_magic", "sonic_boom")),
            Map.entry("damage_type/bypasses_shield", List.of("#bypasses_armor", "falling_anvil", "falling_stalactite")),
            Map.entry("damage_type/bypasses_enchantments", List.of("sonic_boom")),
            Map.entry("damage_type/is_fire", List.of("in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball")),
            Map.entry("damage_type/is_projectile", List.of("arrow", "trident", "mob_projectile", "unattributed_fireball",
                    "fireball", "wither_skull", "thrown")),
            Map.entry("damage_type/is_explosion", List.of("fireworks", "explosion", "player_explosion")),
            Map.entry("damage_type/witch_resistant_to", List.of("magic", "indirect_magic", "sonic_boom", "thorns")),
            Map.entry("blocks/fire", List.of("fire", "soul_fire")),
            Map.entry("blocks/replaceable", List.of("air", "water", "snow", "fire", "soul_fire")),
            Map.entry("fluids/water", List.of("water", "flowing_water")),
            Map.entry("items/forge:tools/tridents", List.of("trident")));

    private TagLoader() {}

    /**
     * Minecraft runs one tag loader per registry during a data reload and covers every tagged
     * registry; this static call fills only these five.
     */
    public static void load(ResourceManager manager, RegistryAccess registries) {
        load(manager, "blocks", BuiltInRegistries.f_256975_);
        load(manager, "items", BuiltInRegistries.f_257033_);
        load(manager, "entity_types", BuiltInRegistries.f_256780_);
        load(manager, "fluids", BuiltInRegistries.FLUID);
        load(manager, "damage_type", registries.registryOrThrow(Registries.DAMAGE_TYPE));
    }

    private static <T> void load(ResourceManager manager, String dir, Registry<T> registry) {
        Map<ResourceLocation, List<JsonElement>> entries = new LinkedHashMap<>();
        BUILT_IN.forEach((name, values) -> {
            if (!name.startsWith(dir + "/")) return;
            List<JsonElement> list = entries.computeIfAbsent(new ResourceLocation(name.substring(dir.length() + 1)), k -> new ArrayList<>());
            values.forEach(value -> list.add(new JsonPrimitive(value)));
        });
        String path = "tags/" + dir;
        manager.m_214160_(path, id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            String name = file.m_135815_();
            ResourceLocation tag = new ResourceLocation(file.m_135827_(), name.substring(path.length() + 1, name.length() - 5));
            List<JsonElement> list = entries.computeIfAbsent(tag, k -> new ArrayList<>());
            for (Resource resource : stack) {
                try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) list.clear();
                    // Only replace and values are read: a Forge remove list is ignored here,
                    // whereas Forge takes its entries out of the tag.
                    json.getAsJsonArray("values").forEach(list::add);
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag {} from {}", tag, resource.m_215506_(), e);
                }
            }
        });
        Map<ResourceLocation, Set<T>> built = new HashMap<>();
        for (ResourceLocation tag : entries.keySet()) {
            Set<T> values = build(tag, entries, registry, built);
            if (values != null) registry.setTag(TagKey.m_203882_(registry.key(), tag), values);
        }
    }

    /** The tag's values, or null when a required entry is missing (or the tag includes itself). */
    private static <T> Set<T> build(ResourceLocation tag, Map<ResourceLocation, List<JsonElement>> entries, Registry<T> registry,
                                    Map<ResourceLocation, Set<T>> built) {
        if (built.containsKey(tag)) return built.get(tag);
        built.put(tag, null);
        Set<T> values = new LinkedHashSet<>();
        for (JsonElement entry : entries.get(tag)) {
            JsonObject object = entry.isJsonObject() ? entry.getAsJsonObject() : null;
            String id = object != null ? object.get("id").getAsString() : entry.getAsString();
            boolean required = object == null || !object.has("required") || object.get("required").getAsBoolean();
            Collection<T> found;
            if (id.startsWith("#")) {
                ResourceLocation nested = new ResourceLocation(id.substring(1));
                found = entries.containsKey(nested) ? build(nested, entries, registry, built) : null;
            } else {
                T value = registry.m_7745_(new ResourceLocation(id));
                found = value == null ? null : List.of(value);
            }
            if (found != null) {
                values.addAll(found);
            } else if (required) {
                LOGGER.error("Tag {} of {} not loaded: missing required entry {}", tag, registry.key().m_135782_(), id);
                return null;
            }
        }
        built.put(tag, values);
        return values;
    }
}
