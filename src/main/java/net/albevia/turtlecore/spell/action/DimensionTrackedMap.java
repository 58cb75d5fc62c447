/*
 * A UUID-keyed map that also files each entry under a dimension, so callers can look up by id and
 * also walk every entry of one dimension. put and remove keep entries and byDimension in step:
 * each id sits in exactly one dimension bucket, and empty buckets are dropped. The per-dimension
 * iterator walks a snapshot and supports remove, so tick loops can expire entries while walking
 * them.
 */
package net.albevia.turtlecore.spell.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

final class DimensionTrackedMap<D, V> {
    private record Location<D, V>(D dimension, V value) {}

    private final Map<UUID, Location<D, V>> entries = new HashMap<>();
    private final Map<D, Map<UUID, V>> byDimension = new HashMap<>();

    void put(D dimension, UUID id, V value) {
        // Removing any previous entry first moves an id out of its old dimension bucket when it is
        // put again under another dimension.
        remove(id);
        entries.put(id, new Location<>(dimension, value));
        byDimension.computeIfAbsent(dimension, ignored -> new HashMap<>()).put(id, value);
    }

    V get(UUID id) {
        Location<D, V> location = entries.get(id);
        return location == null ? null : location.value();
    }

    D getDimension(UUID id) {
        Location<D, V> location = entries.get(id);
        return location == null ? null : location.dimension();
    }

    boolean containsKey(UUID id) { return entries.containsKey(id); }

    void remove(UUID id) {
        Location<D, V> location = entries.remove(id);
        if (location == null) return;
        Map<UUID, V> dimensionEntries = byDimension.get(location.dimension());
        // No null check is needed here because put always files an id in both maps and remove
        // takes it out of both.
        dimensionEntries.remove(id);
        if (dimensionEntries.isEmpty()) byDimension.remove(location.dimension());
    }

    Iterator<Map.Entry<UUID, V>> iterator(D dimension) {
        Map<UUID, V> dimensionEntries = byDimension.get(dimension);
        if (dimensionEntries == null) return Collections.emptyIterator();

        // Iterates over a snapshot so entries can be removed while iterating.
        Iterator<Map.Entry<UUID, Location<D, V>>> delegate = dimensionEntries.keySet().stream()
                .map(id -> Map.entry(id, entries.get(id)))
                .toList()
                .iterator();
        return new Iterator<>() {
            private Map.Entry<UUID, Location<D, V>> current;
            @Override public boolean hasNext() { return delegate.hasNext(); }
            @Override public Map.Entry<UUID, V> next() {
                current = delegate.next();
                // Values come from the snapshot, so an entry replaced after the iterator was
                // created still yields its old value.
                return Map.entry(current.getKey(), current.getValue().value());
            }
            @Override public void remove() {
                if (current == null) throw new IllegalStateException("No current entry");
                // Compares by identity: if put replaced this id after the snapshot, the newer
                // entry stays, and only the entry actually returned is removed.
                if (entries.get(current.getKey()) == current.getValue()) DimensionTrackedMap.this.remove(current.getKey());
                current = null;
            }
        };
    }

    void clear() {
        entries.clear();
        byDimension.clear();
    }
}
