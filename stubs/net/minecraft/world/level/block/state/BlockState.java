// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final List<BlockState> BY_ID = new ArrayList<>();

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    public int id() { return id; }
    public static BlockState byId(int id) { return BY_ID.get(id); }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.isInTag(tag, block); }
    public boolean m_60795_() { return block.properties.isAir; }
    public boolean m_280296_() { return block.properties.hasCollision && !block.properties.isAir; }
    public boolean m_280555_() { return m_280296_(); }
    public boolean m_247087_() { return block.properties.replaceable; }
    public float getFriction(LevelReader level, BlockPos pos, Entity entity) { return block.properties.friction; }
    public int m_60791_() { return block.properties.lightEmission.applyAsInt(this); }
    public int getLightEmission(BlockGetter level, BlockPos pos) { return m_60791_(); }
    public boolean m_60787_() { return m_280296_(); }
    /**
     * Light is either fully blocked or not blocked at all here; the game takes each block's own
     * opacity, which can fall in between.
     */
    public int m_60739_(BlockGetter level, BlockPos pos) { return m_280296_() ? 15 : 0; }
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return m_280296_(); }
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_280296_(); }
    /**
     * Every colliding block is a full cube here and every other block is empty, and the face
     * checks above follow the same rule. The game takes each block's own shape, so slabs and
     * stairs differ.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_280296_() ? Shapes.m_83144_() : Shapes.m_83040_(); }
    public VoxelShape m_60655_(BlockGetter level, BlockPos pos, Direction face) { return m_60812_(level, pos); }
    public FluidState m_60819_() { return block.m_5888_(this); }
    public void m_60682_(Level level, BlockPos pos, Entity entity) { block.m_7892_(this, level, pos, entity); }

    public Map<Property<?>, Comparable<?>> m_61148_() { return java.util.Collections.unmodifiableMap(values); }
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.m_6908_().stream().filter(value::equals).findFirst().orElseThrow();
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(block) + "}" + (values.isEmpty() ? "" : values.toString()); }
}
