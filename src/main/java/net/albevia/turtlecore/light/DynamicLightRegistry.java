/*
 * Holds all registered light sources, keyed by ResourceLocation id: typed entity, block entity and
 * item providers, entity-wide behaviors, per-block state providers, timed entity-event lights and
 * config controls. Each register method is synchronized, requires the LIGHTING module, drops any
 * entry with the same id from a mutable list, then publishes immutable copies and lookup maps to
 * volatile fields so the getters read without locking. revision rises on every registration or
 * removal, and blockRevision only when the block index is rebuilt, so callers can detect changes
 * by comparing counters.
 */
package net.albevia.turtlecore.light;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.ForgeConfigSpec;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/** A dynamic light handler registry. */
public final class DynamicLightRegistry {
    public record EntityEntry(ResourceLocation id,
                              @Nullable EntityType<?> type,
                              DynamicLightProvider<Entity> provider) {}

    public record BlockEntry(ResourceLocation id, BlockEntityType<?> type,
                             DynamicLightProvider<BlockEntity> provider) {}

    public record ItemEntry(ResourceLocation id, Item item, DynamicLightProvider<ItemStack> provider) {}

    public record StateEntry(ResourceLocation id, Block block, BlockLightProvider provider) {}

    public record EventEntry(ResourceLocation id,
                             byte event,
                             Supplier<LightProfile> light,
                             double durationSeconds) {}

    /**
     * Mutable; read and written only inside synchronized methods. registerBlock keeps at most one
     * entry per id and per block.
     */
    private static final List<StateEntry> STATES = new ArrayList<>();

    /**
     * Entity-wide providers, stored with a null type and kept apart from ENTITIES so they never
     * appear in entityIndex.
     */
    private static final List<EntityEntry> BEHAVIORS = new ArrayList<>();

    private static volatile List<EntityEntry> behaviorSnapshot = List.of();

    private static volatile Map<Block, StateEntry> stateIndex = Map.of();

    /**
     * Bumped only by refreshBlocks, so entity, item, event or control changes leave it unchanged.
     */
    private static volatile long blockRevision;

    private static volatile long revision;

    private static final List<EventEntry> EVENTS = new ArrayList<>();
    private static volatile List<EventEntry> eventSnapshot = List.of();

    private static final List<EntityEntry> ENTITIES = new ArrayList<>();

    private static final List<BlockEntry> BLOCKS = new ArrayList<>();

    private static final List<ItemEntry> ITEMS = new ArrayList<>();
    /**
     * Immutable copies replaced as a whole after each change; a reader holding an old list keeps a
     * consistent view.
     */
    private static volatile List<EntityEntry> entitySnapshot = List.of();
    private static volatile List<BlockEntry> blockSnapshot = List.of();
    private static volatile List<ItemEntry> itemSnapshot = List.of();

    /** Exact-type lookup maps. */
    private static volatile Map<EntityType<?>, List<EntityEntry>> entityIndex = Map.of();
    private static volatile Map<BlockEntityType<?>, List<BlockEntry>> blockIndex = Map.of();
    private static volatile Map<Item, List<ItemEntry>> itemIndex = Map.of();

    private static final List<ControlEntry> CONTROLS = new ArrayList<>();
    private static volatile List<ControlEntry> controlSnapshot = List.of();

    /**
     * Returns the current immutable snapshot; later registrations publish a new list rather than
     * changing this one.
     */
    public static List<EventEntry> getEvents() {
        return eventSnapshot;
    }

    /** Registers a timed light for an entity event. */
    public static synchronized void registerEntityEvent(ResourceLocation id, byte event,
                                                        Supplier<LightProfile> light, double durationSeconds) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        // Rejects NaN, infinities, zero and negatives; for example 0.5 is accepted and 0 throws.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0) {
            throw new IllegalArgumentException("Invalid event duration");
        }
        Objects.requireNonNull(id);
        Objects.requireNonNull(light);
        // Re-registering an id replaces its entry and moves it to the end of the list.
        EVENTS.removeIf(entry -> entry.id.equals(id));
        EVENTS.add(new EventEntry(id, event, light, durationSeconds));
        // Published only after the mutable list is complete, so readers never see a half-updated
        // list.
        eventSnapshot = List.copyOf(EVENTS);
        revision++;
    }

    public static long getRevision() {
        return revision;
    }

    public static long getBlockRevision() {
        return blockRevision;
    }

    public static Map<Block, StateEntry> getBlocks() {
        return stateIndex;
    }

    public static List<EntityEntry> getBehaviors() {
        return behaviorSnapshot;
    }

    /** Per-state block light; replaces any entry with the same id or block. */
    public static synchronized void registerBlock(ResourceLocation id, Block block,
                                                  BlockLightProvider provider) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        Objects.requireNonNull(id);
        Objects.requireNonNull(block);
        Objects.requireNonNull(provider);
        // Matches on block as well as id: registering id B for a block already held by id A drops
        // A's entry, so the last registration for a block wins.
        STATES.removeIf(e -> e.id.equals(id) || e.block == block);
        STATES.add(new StateEntry(id, block, provider));
        refreshBlocks();
        revision++;
    }

    /**
     * Entity-wide dynamic emission not bound to a specific entity type.
     */
    public static synchronized void registerEntityBehavior(ResourceLocation id,
                                                           DynamicLightProvider<Entity> provider) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        Objects.requireNonNull(id);
        Objects.requireNonNull(provider);
        BEHAVIORS.removeIf(e -> e.id.equals(id));
        // A null type marks the entry as not bound to any entity type.
        BEHAVIORS.add(new EntityEntry(id, null, provider));
        behaviorSnapshot = List.copyOf(BEHAVIORS);
        revision++;
    }

    /**
     * Exact-type lookup; returns an empty immutable list when nothing is registered for the type.
     */
    public static List<EntityEntry> getEntities(EntityType<?> type) {
        return entityIndex.getOrDefault(type, List.of());
    }

    public static List<BlockEntry> getBlockEntities(BlockEntityType<?> type) {
        return blockIndex.getOrDefault(type, List.of());
    }

    public static List<ItemEntry> getItems(Item item) {
        return itemIndex.getOrDefault(item, List.of());
    }

    /** Dynamic entity glow source. */
    public static synchronized <T extends Entity> void registerEntity(ResourceLocation id,
                                                                      EntityType<T> type, DynamicLightProvider<T> p) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        Objects.requireNonNull(p);

        ENTITIES.removeIf(e -> e.id.equals(id));
        // The unchecked cast through a wildcard stores the typed provider as a provider of Entity;
        // the entry keeps its type, so getEntities(type) hands it out only for that exact type.
        ENTITIES.add(new EntityEntry(id, type, (DynamicLightProvider<Entity>) (DynamicLightProvider<?>) p));
        refresh();
    }

    public static synchronized <T extends BlockEntity> void registerBlockEntity(ResourceLocation id,
                                                                                BlockEntityType<T> type, DynamicLightProvider<T> p) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        Objects.requireNonNull(p);

        BLOCKS.removeIf(e -> e.id.equals(id));
        BLOCKS.add(new BlockEntry(id, type, (DynamicLightProvider<BlockEntity>) (DynamicLightProvider<?>) p));
        refresh();
    }

    public static synchronized void registerItem(ResourceLocation id, Item item,
                                                 DynamicLightProvider<ItemStack> p) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        Objects.requireNonNull(id);
        Objects.requireNonNull(item);
        Objects.requireNonNull(p);

        ITEMS.removeIf(e -> e.id.equals(id));
        ITEMS.add(new ItemEntry(id, item, p));
        refresh();
    }

    /** Binds config values to a registration's enabled check. */
    public static synchronized void registerControls(ResourceLocation id, BooleanSupplier enabled,
                                                     ForgeConfigSpec.ConfigValue<?>... values) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        Objects.requireNonNull(id);
        Objects.requireNonNull(enabled);
        // List.of copies the varargs and throws on a null element; with no values the entry can
        // never match in hasControl.
        List<ForgeConfigSpec.ConfigValue<?>> controls = List.of(values);
        CONTROLS.removeIf(entry -> entry.id.equals(id));
        CONTROLS.add(new ControlEntry(id, enabled, controls));
        controlSnapshot = List.copyOf(CONTROLS);
        revision++;
    }

    /**
     * True only when a registration lists this value and its enabled supplier returns true right
     * now; suppliers run on every call, and only for entries that contain the value.
     */
    public static boolean hasControl(ForgeConfigSpec.ConfigValue<?> value) {
        for (ControlEntry entry : controlSnapshot) {
            if (entry.values.contains(value) && entry.enabled.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Removes the id from every category; an unknown id removes nothing but still republishes the
     * snapshots and bumps revision.
     */
    public static synchronized void remove(ResourceLocation id) {
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        ENTITIES.removeIf(e -> e.id.equals(id));
        BLOCKS.removeIf(e -> e.id.equals(id));
        ITEMS.removeIf(e -> e.id.equals(id));
        BEHAVIORS.removeIf(e -> e.id.equals(id));
        behaviorSnapshot = List.copyOf(BEHAVIORS);
        // removeIf reports whether anything went, so the block index and blockRevision change only
        // when a state entry was removed.
        if (STATES.removeIf(e -> e.id.equals(id))) {
            refreshBlocks();
        }
        EVENTS.removeIf(e -> e.id.equals(id));
        eventSnapshot = List.copyOf(EVENTS);
        CONTROLS.removeIf(entry -> entry.id.equals(id));
        controlSnapshot = List.copyOf(CONTROLS);
        // Republishes the entity, block entity and item snapshots and their indexes, bumping
        // revision once more.
        refresh();
    }

    public static List<EntityEntry> getEntities() {
        return entitySnapshot;
    }

    public static List<BlockEntry> getBlockEntities() {
        return blockSnapshot;
    }

    public static List<ItemEntry> getItems() {
        return itemSnapshot;
    }

    private static void refreshBlocks() {
        Map<Block, StateEntry> next = new HashMap<>();
        // registerBlock keeps one entry per block, so each put adds a new key.
        for (StateEntry e : STATES) next.put(e.block, e);
        stateIndex = Map.copyOf(next);
        blockRevision++;
    }

    /**
     * Groups entries by key, keeping list order inside each group; for entries A(zombie),
     * B(skeleton), C(zombie) the result is zombie→[A, C], skeleton→[B]. Groups and map are
     * immutable, and Map.copyOf rejects null keys, which the register methods prevent by
     * null-checking each type and item.
     */
    private static <K, V> Map<K, List<V>> index(List<V> entries, Function<V, K> key) {
        Map<K, List<V>> byKey = new HashMap<>();
        for (V value : entries) byKey.computeIfAbsent(key.apply(value), ignored -> new ArrayList<>()).add(value);
        byKey.replaceAll((ignored, values) -> List.copyOf(values));
        return Map.copyOf(byKey);
    }

    /**
     * Snapshots are taken first so each index is built from the same immutable list that its
     * getter returns.
     */
    private static void refresh() {
        entitySnapshot = List.copyOf(ENTITIES);
        blockSnapshot = List.copyOf(BLOCKS);
        itemSnapshot = List.copyOf(ITEMS);
        entityIndex = index(entitySnapshot, EntityEntry::type);
        blockIndex = index(blockSnapshot, BlockEntry::type);
        itemIndex = index(itemSnapshot, ItemEntry::item);
        revision++;
    }

    /**
     * Links an id to its enabled check and the config values it governs; read only through
     * controlSnapshot.
     */
    private record ControlEntry(ResourceLocation id, BooleanSupplier enabled,
                                List<ForgeConfigSpec.ConfigValue<?>> values) {}
}
