// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final StateDefinition definition;
    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder builder = new StateDefinition.Builder();
        m_7926_(builder);
        this.definition = new StateDefinition(this, builder.properties());
        this.defaultState = stateFor(new LinkedHashMap<>(builder.defaults()));
    }

    protected void m_7926_(StateDefinition.Builder builder) { }

    /**
     * States are made on demand and cached by their value map, so equal maps share one instance;
     * the game builds every property combination up front instead.
     */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        synchronized (states) {
            return states.computeIfAbsent(values, v -> new BlockState(this, v));
        }
    }

    public final BlockState m_49966_() { return defaultState; }
    public final BlockState defaultBlockState() { return m_49966_(); }
    public StateDefinition m_49965_() { return definition; }
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    @Override public Item m_5456_() {
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item instanceof net.minecraft.world.item.BlockItem blockItem && blockItem.m_40614_() == this) return item;
        }
        return Items.f_41852_;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
