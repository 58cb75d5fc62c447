// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge's provider also offers many shape helpers, such as cubeAll, horizontalBlock and
 * directionalBlock, plus an itemModels accessor; this stub keeps only the simple-block helpers.
 */
public abstract class BlockStateProvider implements DataProvider {
    private final Map<Block, Object> registeredBlocks = new LinkedHashMap<>();
    private final PackOutput output;
    protected final String modid;
    private final BlockModelProvider blockModels;
    private final ItemModelProvider itemModels;

    public BlockStateProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
        this.blockModels = new BlockModelProvider(output, modid, existingFileHelper) {
            @Override
            protected void registerModels() { }
        };
        this.itemModels = new ItemModelProvider(output, modid, existingFileHelper) {
            @Override
            protected void registerModels() { }
        };
    }

    protected abstract void registerStatesAndModels();

    public BlockModelProvider models() { return blockModels; }

    public ResourceLocation modLoc(String name) { return new ResourceLocation(modid, name); }

    public ResourceLocation mcLoc(String name) { return new ResourceLocation(name); }

    public ResourceLocation blockTexture(Block block) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return new ResourceLocation(id.m_135827_(), "block/" + id.m_135815_());
    }

    public VariantBlockStateBuilder getVariantBuilder(Block block) {
        Object builder = registeredBlocks.computeIfAbsent(block, VariantBlockStateBuilder::new);
        if (builder instanceof VariantBlockStateBuilder variant) return variant;
        throw new IllegalStateException("Block " + block + " already has a multipart builder");
    }

    public MultiPartBlockStateBuilder getMultipartBuilder(Block block) {
        Object builder = registeredBlocks.computeIfAbsent(block, b -> new MultiPartBlockStateBuilder());
        if (builder instanceof MultiPartBlockStateBuilder multipart) return multipart;
        throw new IllegalStateException("Block " + block + " already has a variant builder");
    }

    public void simpleBlock(Block block, ModelFile model) { getVariantBuilder(block).setModels("", new ConfiguredModel(model)); }

    public void simpleBlockItem(Block block, ModelFile model) {
        itemModels.getBuilder(ForgeRegistries.BLOCKS.getKey(block).m_135815_()).parent(model);
    }

    public void simpleBlockWithItem(Block block, ModelFile model) {
        simpleBlock(block, model);
        simpleBlockItem(block, model);
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        blockModels.generatedModels.clear();
        itemModels.generatedModels.clear();
        registeredBlocks.clear();
        registerStatesAndModels();
        List<CompletableFuture<?>> writes = new ArrayList<>(List.of(blockModels.generateAll(cache), itemModels.generateAll(cache)));
        registeredBlocks.forEach((block, builder) -> {
            JsonObject json = builder instanceof VariantBlockStateBuilder variant ? variant.toJson() : ((MultiPartBlockStateBuilder) builder).toJson();
            writes.add(DataProvider.saveStable(cache, json,
                    output.json(PackOutput.Target.RESOURCE_PACK, "blockstates", ForgeRegistries.BLOCKS.getKey(block))));
        });
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() { return "Block States: " + modid; }
}
