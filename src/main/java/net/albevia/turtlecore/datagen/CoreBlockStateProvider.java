/*
 * Generates blockstate and model JSON through Forge's BlockStateProvider. registerStatesAndModels
 * builds only the holy fire block, and the protected helpers are there for subclasses to handle
 * saplings, leaves, age-staged crosses and lit overlays. The fire helper builds six models from
 * the vanilla fire templates and combines them into a multipart state. None of its parts has a
 * condition, so every state of the block renders the same fire.
 */
package net.albevia.turtlecore.datagen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.data.PackOutput;
import net.minecraft.data.models.model.ModelLocationUtils;
import net.minecraft.data.models.model.TextureMapping;
import net.minecraft.data.models.model.TextureSlot;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraftforge.client.model.generators.BlockStateProvider;
import net.minecraftforge.client.model.generators.ConfiguredModel;
import net.minecraftforge.client.model.generators.ModelFile;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.albevia.turtlecore.block.CoreBlocks;

public class CoreBlockStateProvider extends BlockStateProvider {

    public CoreBlockStateProvider(PackOutput output, String modId, ExistingFileHelper existingFileHelper) {
        super(output, modId, existingFileHelper);
    }

    @Override
    protected void registerStatesAndModels() {
        staticFire(CoreBlocks.HOLY_FIRE.get());
    }

    protected void staticFire(Block fire) {
        // Two animation frames for each of three template shapes give six models; fireModel names
        // each one with a shape-and-frame suffix such as "_side_alt1".
        ModelFile floor0 = fireModel(fire, "floor", 0);
        ModelFile floor1 = fireModel(fire, "floor", 1);
        ModelFile side0 = fireModel(fire, "side", 0);
        ModelFile side1 = fireModel(fire, "side", 1);
        ModelFile sideAlt0 = fireModel(fire, "side_alt", 0);
        ModelFile sideAlt1 = fireModel(fire, "side_alt", 1);
        var state = this.getMultipartBuilder(fire);
        // Chaining nextModel lists alternatives within one part, so each floor placement picks one
        // of the two frames.
        state.part().modelFile(floor0).nextModel().modelFile(floor1).addModel();

        // Four passes at 0, 90, 180 and 270 degrees add one side part per horizontal face, and
        // each part chooses among all four side models with the same Y rotation.
        for (int rotationDegrees = 0; rotationDegrees < 360; rotationDegrees += 90) {
            state.part().modelFile(side0)
                    .rotationY(rotationDegrees)
                    .nextModel()
                    .modelFile(side1)
                    .rotationY(rotationDegrees)
                    .nextModel()
                    .modelFile(sideAlt0)
                    .rotationY(rotationDegrees)
                    .nextModel()
                    .modelFile(sideAlt1)
                    .rotationY(rotationDegrees)
                    .addModel();
        }
    }

    protected ModelFile cutoutCross(String model, ResourceLocation texture) {
        // The render type resolves to "minecraft:cutout", which drops the fully transparent pixels
        // of the cross texture.
        return models().cross(model, texture)
                .renderType(mcLoc("cutout"));
    }

    protected void saplingBlock(Supplier<? extends Block> blockSupplier) {
        Block block = blockSupplier.get();
        // Only the blockstate and the block model are written; unlike leavesBlock, this call
        // produces no item model.
        simpleBlock(block, cutoutCross(ModelLocationUtils.m_125576_(block).toString(), blockTexture(block)));
    }

    protected void leavesBlock(Supplier<? extends Block> blockSupplier) {
        Block block = blockSupplier.get();
        // The parent is the vanilla block/leaves model, with the block's own texture in its single
        // slot; simpleBlockWithItem also writes an item model that reuses this model.
        ModelFile model = models()
                .singleTexture(ModelLocationUtils.m_125576_(block).toString(),
                        mcLoc("block/leaves"), TextureSlot.f_125867_.m_125897_(),
                        blockTexture(block))
                .renderType(mcLoc("cutout"));
        simpleBlockWithItem(block, model);
    }

    protected void ageBasedCross(Block block, IntegerProperty age, IntFunction<ResourceLocation> models,
                                 IntFunction<ResourceLocation> textures) {
        // Models are built once per age value, not once per state, so states that differ only in
        // other properties share that age's model. Every state of the block must carry the age
        // property for the lookup below.
        Map<Integer, ModelFile> stages = new LinkedHashMap<>();
        for (int value : age.m_6908_()) {
            stages.put(value, cutoutCross(models.apply(value).toString(), textures.apply(value)));
        }
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile(stages.get(state.m_61143_(age)))
                .build());
    }

    protected void litOverlay(Block block, ModelFile base, ModelFile lit) {
        var state = getMultipartBuilder(block);
        state.part().modelFile(base).addModel();
        // The overlay part applies only while the boolean state property is true, and it sits on
        // top of the base part, which always renders; the block must define that property. The
        // item model uses the base alone.
        state.part().modelFile(lit).addModel()
                .condition(BlockStateProperties.f_61443_, true);
        simpleBlockItem(block, base);
    }

    private ModelFile fireModel(Block fire, String shape, int frame) {
        // The model is the block's model location plus "_" + shape + frame, with
        // minecraft:block/template_fire_<shape> as parent. The texture depends only on the frame,
        // so frame 0 of every shape shares one texture.
        ResourceLocation model = ModelLocationUtils.m_125578_(fire, "_" + shape + frame);
        return models().singleTexture(
                model.toString(),
                mcLoc("block/template_fire_" + shape),
                TextureSlot.f_125858_.m_125897_(),
                TextureMapping.m_125753_(fire, "_" + frame)
        );
    }
}
