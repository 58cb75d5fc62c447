// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Compares by identity, unlike Minecraft, which compares class and name.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String m_61708_() { return name; }
    public abstract Collection<T> m_6908_();
    public String m_6940_(T value) { return String.valueOf(value); }
    public abstract Optional<T> m_6215_(String text);

    @Override public String toString() { return name; }
}
