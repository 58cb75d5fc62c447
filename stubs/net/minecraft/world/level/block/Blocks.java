// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_()));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_()));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()));
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_()));
    public static final Block f_152549_ = register("rooted_dirt", new Block(Properties.m_284310_()));
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_()));
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60911_(0.98F)));
    public static final Block ICE = f_50126_;
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50081_ = register("torch", new Block(Properties.m_284310_().m_60910_().m_60953_(state -> 14)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.m_284310_().m_60953_(state -> 15)));
    public static final Block f_50084_ = register("soul_fire", new BaseFireBlock(Properties.m_284310_().m_60910_().m_280170_().m_60953_(state -> 10), 2.0F) {
        @Override protected boolean m_7599_(BlockState state) { return true; }
    });
    /**
     * Burning is allowed for every state here, where the game's fire only burns blocks whose burn
     * odds are above zero.
     */
    public static final Block f_50083_ = register("fire", new BaseFireBlock(Properties.m_284310_().m_60910_().m_280170_().m_60953_(state -> 15), 1.0F) {
        @Override protected boolean m_7599_(BlockState state) { return true; }
    });
    public static final Block f_50092_ = register("wheat", new CropBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_49990_ = register("water", new Block(Properties.m_284310_().m_60910_().m_280170_()) {
        @Override public FluidState m_5888_(BlockState state) { return Fluids.f_76193_.m_76145_(); }
    });

    private static Block register(String id, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(id), block);
    }
}
