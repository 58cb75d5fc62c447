// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();

    public StateDefinition(Block owner, Iterable<Property<?>> properties) {
        this.owner = owner;
        for (Property<?> property : properties) this.properties.put(property.m_61708_(), property);
    }

    public Property<?> m_61081_(String name) { return properties.get(name); }

    /**
     * Builds the states again on every call by crossing all property values, whereas Minecraft
     * returns one list made once.
     */
    public List<BlockState> m_61056_() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        List<BlockState> states = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) states.add(owner.stateFor(combo));
        return states;
    }

    public static class Builder {
        private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();

        /**
         * Raises no error on a repeated name, unlike Minecraft, which rejects duplicates.
         */
        public Builder m_61104_(Property<?>... added) {
            for (Property<?> property : added) defaults.put(property, property.m_6908_().iterator().next());
            return this;
        }

        public Iterable<Property<?>> properties() { return defaults.keySet(); }
        public Map<Property<?>, Comparable<?>> defaults() { return defaults; }
    }
}
