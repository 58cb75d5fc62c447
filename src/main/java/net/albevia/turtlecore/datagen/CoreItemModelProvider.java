/*
 * Generates item model JSON for the mod's items during data generation, on top of Forge's
 * ItemModelProvider. registerModels gives each debug item a generated or handheld single-texture
 * model, mostly reusing texture locations computed from vanilla items or blocks, and builds one
 * oversized weapon through generateBigItem. The protected helpers wrap the builder API for
 * layered, block-item, trimmed-armor, per-perspective, composite and predicate-override models,
 * and the big-item path combines several of them. First-person transforms for big items are
 * computed at generation time from the held texture's frame size and the vanilla handheld model's
 * transforms. Both are read through the ExistingFileHelper, so those resources must resolve when
 * registerModels runs.
 */
package net.albevia.turtlecore.datagen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Transformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemModelGenerator;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.data.PackOutput;
import net.minecraft.data.models.ItemModelGenerators;
import net.minecraft.data.models.model.ModelLocationUtils;
import net.minecraft.data.models.model.TextureMapping;
import net.minecraft.data.models.model.TextureSlot;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.model.generators.ItemModelBuilder;
import net.minecraftforge.client.model.generators.ItemModelProvider;
import net.minecraftforge.client.model.generators.ModelFile;
import net.minecraftforge.client.model.generators.loaders.CompositeModelBuilder;
import net.minecraftforge.client.model.generators.loaders.SeparateTransformsModelBuilder;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.item.CoreItems;

import org.joml.Vector3f;

public class CoreItemModelProvider extends ItemModelProvider {
    /**
     * Distance in texture pixels from the held texture's corner to the grip point. Only SWORD big
     * items use it; every other type passes 0, which anchors the enlarged model at its exact
     * corner.
     */
    private static final float SWORD_GRIP_OFFSET_PIXELS = 2.0F;
    /**
     * Texture keys for the layers of a generated item, copied into an immutable list. layeredItem
     * assigns them by index, so its size caps how many textures one layered model can take.
     */
    private static final List<String> LAYERS = List.copyOf(ItemModelGenerator.f_111635_);
    /**
     * The four hand perspectives that a big item's separate-transforms model routes to its held
     * model. All other perspectives fall back to the flat sprite.
     */
    private static final List<ItemDisplayContext> HAND_VIEWS = List.of(
            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
            ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
            ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
            ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
    /**
     * Trim material keys mapped to their override predicate values, 0.1 through 1.0. The map is
     * built once and keeps insertion order, so trim overrides are always written in that order.
     */
    private static final Map<ResourceKey<TrimMaterial>, Float> TRIMS = createTrimValues();

    public CoreItemModelProvider(PackOutput output, String modId, ExistingFileHelper existingFileHelper) {
        super(output, modId, existingFileHelper);
    }

    @Override
    protected void registerModels() {
        // The texture comes from the holy fire block plus the "_0" suffix, so the item reuses that
        // block's texture instead of needing its own.
        this.generatedItem(CoreItems.HOLY_FIRE, TextureMapping.m_125753_(
                CoreBlocks.HOLY_FIRE.get(), "_0"));

        //Debug Items
        this.handheldItem(CoreItems.DEBUG_WOODEN_DAGGER, this.modLoc("item/wooden_dagger"));
        // The handheld parent gives these items tool-style hand poses, while generated items use
        // the flat item pose.
        this.handheldItem(CoreItems.DEBUG_WOODEN_HANDAXE, this.modLoc("item/wooden_handaxe"));
        // The greatsword textures are named explicitly because they differ from the
        // "_item"/"_weapon" names the short overload derives. The using predicate is passed, but
        // only THROWING_SPEAR reads it, so it has no effect for SWORD.
        this.generateBigItem(CoreItems.DEBUG_WOODEN_GREATSWORD.get(), BigItemType.SWORD,
                this.modLoc("item/wooden_greatsword_item"),
                this.modLoc("item/wooden_greatsword_weapon"),
                this.mcLoc("throwing"));

        // The debug spell items have no textures of their own. Each points at a texture location
        // computed from a vanilla item, and several of them share the same one.
        this.handheldItem(CoreItems.DEBUG_PROJECTILE_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_ARROW_SPELL,
                TextureMapping.m_125778_(Items.f_42412_));
        this.handheldItem(CoreItems.DEBUG_BEAM_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_BUFF_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_CIRCLE_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_CONE_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_SHIELD_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_TRAP_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_WALL_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));
        this.handheldItem(CoreItems.DEBUG_PULSE_SPELL,
                TextureMapping.m_125778_(Items.f_42398_));

        //Glint Test Items
        this.generatedItem(CoreItems.DEBUG_COLORED_GLINT,
                TextureMapping.m_125778_(Items.f_42695_));
        this.generatedItem(CoreItems.DEBUG_TRANSITION_GLINT,
                TextureMapping.m_125778_(Items.f_42593_));
        this.generatedItem(CoreItems.DEBUG_ENERGY_PROJECTION,
                TextureMapping.m_125778_(Items.f_220224_));

        //Outlines
        this.generatedItem(CoreItems.DEBUG_OUTLINE,
                TextureMapping.m_125778_(Items.f_42415_));
        this.generatedItem(CoreItems.DEBUG_OUTLINE_THROUGH,
                TextureMapping.m_125778_(Items.f_42545_));
        this.generatedItem(CoreItems.DEBUG_OUTLINE_LAYERS,
                TextureMapping.m_125778_(Items.f_42686_));
        this.handheldItem(CoreItems.DEBUG_OUTLINE_REGION,
                TextureMapping.m_125778_(Items.f_42430_));
        this.generatedItem(CoreItems.DEBUG_OUTLINE_TRANSITION,
                TextureMapping.m_125778_(Items.f_42616_));

        //Animation Test Items
        this.handheldItem(CoreItems.DEBUG_ITEM_ANIMATION,
                TextureMapping.m_125778_(Items.f_42398_));

        this.generatedItem(CoreItems.DEBUG_AFTERIMAGE,
                TextureMapping.m_125778_(Items.f_42402_));

        //Luminous Test Items
        this.generatedItem(CoreItems.DEBUG_LUMINOUS_FULL,
                TextureMapping.m_125778_(Items.f_151056_));
        this.handheldItem(CoreItems.DEBUG_LUMINOUS_RISING,
                TextureMapping.m_125778_(Items.f_42585_));
        this.generatedItem(CoreItems.DEBUG_LUMINOUS_GRADIENT,
                TextureMapping.m_125778_(Items.f_42542_));
        // This one takes its texture from a vanilla block rather than an item, so it goes through
        // the block overload of TextureMapping.
        this.generatedItem(CoreItems.DEBUG_LUMINOUS_FLICKER,
                TextureMapping.m_125740_(Blocks.f_50081_));
        this.generatedItem(CoreItems.DEBUG_LUMINOUS_VISIBLE,
                TextureMapping.m_125778_(Items.f_42451_));

        //Screen Effects Test Items
        this.generatedItem(CoreItems.DEBUG_SHADER_OVERLAY,
                TextureMapping.m_125778_(Items.f_42716_));
        this.generatedItem(CoreItems.DEBUG_TEXTURE_OVERLAY,
                TextureMapping.m_125778_(Items.f_42487_));

        //Dynamic Lighting Test Items
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT,
                TextureMapping.m_125778_(Items.f_42525_));
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_WATER,
                TextureMapping.m_125778_(Items.f_42593_));
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_BREATHING,
                TextureMapping.m_125778_(Items.f_151079_));
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_FLICKERING,
                TextureMapping.m_125778_(Items.f_42613_));
        // The "_00" suffix picks a suffixed variant of the vanilla item's texture rather than its
        // plain texture.
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_CONTROLS,
                TextureMapping.m_125745_(Items.f_42524_, "_00"));
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_RED,
                TextureMapping.m_125778_(Items.f_42497_));
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_GREEN,
                TextureMapping.m_125778_(Items.f_42540_));
        this.generatedItem(CoreItems.DEBUG_DYNAMIC_LIGHT_BLUE,
                TextureMapping.m_125778_(Items.f_42494_));
    }

    //Item Type Methods
    protected ItemModelBuilder generatedItem(Supplier<? extends Item> item, ResourceLocation texture) {
        // Resolves the supplier immediately, so the registry object must already be populated when
        // models are registered.
        return this.generatedItem(item.get(), texture);
    }

    protected ItemModelBuilder generatedItem(ItemLike item, ResourceLocation texture) {
        // Converts the item to its default item model location, so the written file lands where
        // the game looks up that item's model.
        return this.generatedItem(ModelLocationUtils.m_125571_(item.m_5456_()), texture);
    }

    protected ItemModelBuilder generatedItem(ResourceLocation model, ResourceLocation texture) {
        // All generated-item paths end here: a model with the vanilla item/generated parent and
        // one texture bound to the slot that TextureSlot.f_125863_ names.
        return this.singleTexture(model.toString(), this.mcLoc("item/generated"),
                TextureSlot.f_125863_.m_125897_(), texture);
    }

    protected ItemModelBuilder handheldItem(Supplier<? extends Item> item) {
        // Uses the item's own texture location; use the two-argument form when the texture lives
        // elsewhere.
        return this.handheldItem(item.get());
    }

    protected ItemModelBuilder handheldItem(ItemLike item) {
        return this.handheldItem(item, TextureMapping.m_125778_(item.m_5456_()));
    }

    protected ItemModelBuilder handheldItem(Supplier<? extends Item> item, ResourceLocation texture) {
        return this.handheldItem(item.get(), texture);
    }

    protected ItemModelBuilder handheldItem(ItemLike item, ResourceLocation texture) {
        // Same shape as generatedItem but with the item/handheld parent, so only the parent and
        // therefore the display transforms differ.
        return this.singleTexture(ModelLocationUtils.m_125571_(item.m_5456_()).toString(),
                this.mcLoc("item/handheld"), TextureSlot.f_125863_.m_125897_(), texture);
    }

    protected ItemModelBuilder layeredItem(ItemLike item, ResourceLocation... textures) {
        // Layered form of generatedItem that writes to the item's default model location.
        return this.layeredItem(ModelLocationUtils.m_125571_(item.m_5456_()), textures);
    }

    protected ItemModelBuilder layeredItem(ResourceLocation model, ResourceLocation... textures) {
        // The upper bound is LAYERS.size(), not a fixed number, so passing more textures than
        // there are layer keys is rejected before any builder is created.
        if (textures.length == 0 || textures.length > LAYERS.size()) {
            throw new IllegalArgumentException("Generated items need between one and five texture layers");
        }

        ItemModelBuilder builder = this.withExistingParent(model.toString(), this.mcLoc("item/generated"));
        // textures[0] goes to the first layer key, textures[1] to the second, and so on, which
        // fixes the draw order of the layers.
        for (int index = 0; index < textures.length; ++index) {
            builder.texture(LAYERS.get(index), textures[index]);
        }
        return builder;
    }

    //Block Item Type Methods
    protected ItemModelBuilder blockTextureItem(Supplier<? extends Block> block) {
        // Flat inventory model that shows the block's texture instead of a block-shaped model.
        return this.generatedItem(block.get(), TextureMapping.m_125740_(block.get()));
    }

    protected ItemModelBuilder blockItem(Supplier<? extends Block> block) {
        // Uses the block's own block model location as the parent, so the block model must exist
        // or be generated in the same run.
        return this.blockItem(block.get(), ModelLocationUtils.m_125576_(block.get()));
    }

    protected ItemModelBuilder blockItem(Supplier<? extends Block> block, ResourceLocation parent) {
        return this.blockItem(block.get(), parent);
    }

    protected ItemModelBuilder blockItem(Block block, ResourceLocation parent) {
        // Only sets the parent; the item model inherits everything else, including textures and
        // display transforms.
        return this.withExistingParent(ModelLocationUtils.m_125571_(block.m_5456_()).toString(), parent);
    }

    protected ItemModelBuilder trapdoorItem(Supplier<? extends Block> block) {
        // Parents the item to the block model with the "_bottom" suffix, so the trapdoor is shown
        // in its closed bottom state.
        return this.blockItem(block.get(), ModelLocationUtils.m_125578_(block.get(), "_bottom"));
    }

    protected ItemModelBuilder wallItem(Supplier<? extends Block> block, Supplier<? extends Block> textureBlock) {
        // textureBlock supplies the texture, so walls, fences and buttons can borrow another
        // block's texture, for example a planks or stone block.
        return this.wallInventory(ModelLocationUtils.m_125571_(block.get().m_5456_()).toString(),
                TextureMapping.m_125740_(textureBlock.get()));
    }

    protected ItemModelBuilder fenceItem(Supplier<? extends Block> block, Supplier<? extends Block> textureBlock) {
        return this.fenceInventory(ModelLocationUtils.m_125571_(block.get().m_5456_()).toString(),
                TextureMapping.m_125740_(textureBlock.get()));
    }

    protected ItemModelBuilder buttonItem(Supplier<? extends Block> block, Supplier<? extends Block> textureBlock) {
        return this.buttonInventory(ModelLocationUtils.m_125571_(block.get().m_5456_()).toString(),
                TextureMapping.m_125740_(textureBlock.get()));
    }

    //Additional Item Method(s)
    protected ItemModelBuilder trimmedArmorItem(Supplier<? extends Item> item) {
        // Anything that is not an ArmorItem fails here, before any model is written.
        if (item.get() instanceof ArmorItem armor) {
            return this.trimmedArmorItem(armor);
        }
        throw new IllegalArgumentException("Trim models require an armor item");
    }

    protected ItemModelBuilder trimmedArmorItem(ArmorItem armor) {
        // Base texture of the armor item. Leather also carries a second "_overlay" texture, which
        // every trim variant must keep under the trim layer.
        ResourceLocation texture = TextureMapping.m_125778_(armor);
        boolean leather = armor.m_40401_() == ArmorMaterials.LEATHER;
        ResourceLocation leatherOverlay = TextureMapping.m_125745_(armor, "_overlay");

        // This is the model the game loads for the item; each trim material adds an override to it
        // pointing at a variant model.
        ItemModelBuilder base = leather
                ? this.layeredItem(armor, texture, leatherOverlay)
                : this.generatedItem(armor, texture);

        // TRIMS has ten entries, so each armor item gets ten variant models and ten overrides on
        // its base model.
        for (Map.Entry<ResourceKey<TrimMaterial>, Float> trim : TRIMS.entrySet()) {
            // The path of the trim key names both the variant model ("_<material>_trim") and,
            // unless swapped below, the overlay texture.
            String material = trim.getKey().m_135782_().m_135815_();
            String textureMaterial = material;
            // Four specific armor-material and trim-material pairings switch to the "_darker"
            // overlay texture; the model name still uses the plain material name.
            if (armor.m_40401_() == ArmorMaterials.IRON && trim.getKey().equals(TrimMaterials.f_266000_)
                    || armor.m_40401_() == ArmorMaterials.GOLD && trim.getKey().equals(TrimMaterials.f_265937_)
                    || armor.m_40401_() == ArmorMaterials.DIAMOND && trim.getKey().equals(TrimMaterials.f_266027_)
                    || armor.m_40401_() == ArmorMaterials.NETHERITE && trim.getKey().equals(TrimMaterials.f_265896_)) {
                textureMaterial = textureMaterial + "_darker";
            }

            // The overlay path combines a name taken from the armor item's type with the trim
            // material, under the vanilla namespace.
            ResourceLocation overlay = this.mcLoc("trims/items/" + armor.m_266204_().m_266355_()
                    + "_trim_" + textureMaterial);
            // The overlay is not in the mod's resources, so it is registered with the helper as
            // generated; otherwise checks of the variant's texture references would reject it as
            // missing.
            this.existingFileHelper.trackGenerated(overlay, PackType.CLIENT_RESOURCES, ".png", "textures");

            ResourceLocation model = ModelLocationUtils.m_125573_(armor, "_" + material + "_trim");
            // Leather variants stack three layers (base, overlay, trim) and others stack two, so
            // the trim always draws last and on top.
            ItemModelBuilder variant = leather
                    ? this.layeredItem(model, texture, leatherOverlay, overlay)
                    : this.layeredItem(model, texture, overlay);
            // The predicate value is the trim's entry in TRIMS; for example, the first material in
            // createTrimValues gets 0.1.
            base.override()
                    .predicate(ItemModelGenerators.f_265922_, trim.getValue())
                    .model(variant)
                    .end();
        }

        return base;
    }

    protected ItemModelBuilder separateTransforms(ResourceLocation model, ItemModelBuilder base, Map<ItemDisplayContext, ItemModelBuilder> perspectives) {
        // Writes a standalone model file at the given location, replacing whatever builder was
        // registered there, and hands rendering to Forge's separate-transforms loader.
        ItemModelBuilder builder = this.getBuilder(model.toString());
        SeparateTransformsModelBuilder<ItemModelBuilder> loader = builder
                .customLoader(SeparateTransformsModelBuilder::begin)
                .base(base);
        // Each map entry becomes one perspective-specific model, written in the map's iteration
        // order; perspectives not in the map use base.
        perspectives.forEach(loader::perspective);
        return builder;
    }

    protected ItemModelBuilder compositeItem(ResourceLocation model, Map<String, ItemModelBuilder> parts) {
        // An empty map is rejected, so a composite model always has at least one child.
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("A composite item needs at least one part");
        }

        ItemModelBuilder builder = this.getBuilder(model.toString());
        CompositeModelBuilder<ItemModelBuilder> loader = builder.customLoader(CompositeModelBuilder::begin);
        // Map keys become child names; an insertion-ordered map keeps the JSON children in that
        // order.
        parts.forEach(loader::child);
        return builder;
    }

    protected ItemModelBuilder transformedModel(ModelFile model, Transformation transformation) {
        // Returns a nested builder, which is embedded inside another model rather than saved as
        // its own file, so it only has effect when passed into a parent model such as a
        // perspective or composite child.
        ItemModelBuilder builder = this.nested().parent(model);
        builder.rootTransforms().transform(transformation);
        return builder;
    }

    protected ItemModelBuilder predicateVariants(ItemModelBuilder base, ResourceLocation predicate,
                                               Map<Float, ? extends ModelFile> variants) {
        // Sorts by threshold, so overrides are written in ascending order even when the map has no
        // defined order, as with Map.of. Each entry adds one override to base, which is also
        // returned.
        variants.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // NaN or infinite thresholds fail while overrides are being added, so entries
                    // with smaller thresholds may already be on base when the exception is thrown.
                    if (!Float.isFinite(entry.getKey())) {
                        throw new IllegalArgumentException("Model thresholds must be finite");
                    }
                    // A null variant model fails fast here instead of producing an override
                    // without a model.
                    base.override()
                            .predicate(predicate, entry.getKey())
                            .model(Objects.requireNonNull(entry.getValue()))
                            .end();
                });
        return base;
    }

    protected ItemModelBuilder compassItem(Supplier<? extends Item> item, ResourceLocation predicate, int frames,
                                         IntFunction<ResourceLocation> textures) {
        // Zero or negative frame counts are rejected; without this check, frames = 0 would still
        // write the base model but no overrides.
        if (frames < 1) {
            throw new IllegalArgumentException("Compass models need at least one frame");
        }

        Item value = item.get();
        Map<Float, ModelFile> variants = new LinkedHashMap<>();
        for (int frame = 0; frame < frames; ++frame) {
            // Frame models are named with a two-digit suffix, so frame 3 becomes "_03". Past 99
            // the suffix simply grows to three digits.
            ResourceLocation model = ModelLocationUtils.m_125573_(value, String.format(Locale.ROOT, "_%02d", frame));
            // Thresholds split [0, 1) evenly. With 32 frames, frame 0 gets 0.0 and frame 1 gets
            // 1/32 = 0.03125; because the frame numbers differ, no two frames share a key.
            variants.put((float) frame / frames, this.generatedItem(model, textures.apply(frame)));
        }

        // The base model uses the item's own texture, and the frame overrides are added onto it in
        // ascending threshold order.
        return this.predicateVariants(this.generatedItem(value, TextureMapping.m_125778_(value)), predicate, variants);
    }

    //Utility/Supplement Methods
    public enum BigItemType {
        /**
         * Picks the third-person and fixed-frame transforms in applyBigItemTransforms. SWORD also
         * gets the grip offset, and THROWING_SPEAR gets a second held model for its using state.
         */
        AXE,
        SWORD,
        SPEAR,
        THROWING_SPEAR,
        LANCE,
        STAFF
    }

    protected ItemModelBuilder generateBigItem(ItemLike item, BigItemType type) {
        // Uses the default texture names: the item's texture with "_item" for the inventory sprite
        // and with "_weapon" for the in-hand model.
        return this.generateBigItem(item, type,
                TextureMapping.m_125745_(item.m_5456_(), "_item"),
                TextureMapping.m_125745_(item.m_5456_(), "_weapon"),
                this.mcLoc("throwing"));
    }

    protected ItemModelBuilder generateBigItem(ItemLike item, BigItemType type,
                                                 ResourceLocation standardTexture, ResourceLocation heldTexture,
                                               ResourceLocation usingPredicate) {
        Item value = item.m_5456_();
        // The flat "_item" model is what the item shows wherever no hand perspective applies, such
        // as in the GUI.
        ItemModelBuilder sprite = this.generatedItem(ModelLocationUtils.m_125573_(value, "_item"), standardTexture);
        ItemModelBuilder held = this.singleTexture(
                ModelLocationUtils.m_125573_(value, "_weapon").toString(),
                this.mcLoc("item/handheld"),
                TextureSlot.f_125863_.m_125897_(),
                heldTexture);
        // THROWING_SPEAR uses the SPEAR pose for normal holding; its own THROWING_SPEAR pose is
        // kept for the separate throwing model below.
        applyBigItemTransforms(held, type == BigItemType.THROWING_SPEAR ? BigItemType.SPEAR : type);
        // First-person transforms are written after the third-person ones and depend on the actual
        // texture file, so heldTexture must be readable through the helper.
        applyFirstPersonTransforms(held, heldTexture, type == BigItemType.SWORD ? SWORD_GRIP_OFFSET_PIXELS : 0.0F);

        Map<ItemDisplayContext, ItemModelBuilder> views = new LinkedHashMap<>();
        // Each perspective gets its own nested child of held instead of sharing one builder, so a
        // later change to one view cannot leak into another.
        HAND_VIEWS.forEach(view -> views.put(view, this.nested().parent(held)));
        // Only throwing spears also use the held model in item frames, which is where the SPEAR
        // case's FIXED transform takes effect.
        if (type == BigItemType.THROWING_SPEAR) views.put(ItemDisplayContext.FIXED, this.nested().parent(held));

        // The combined model takes the item's default location, so it is the model the game loads;
        // front GUI lighting and the sprite texture as particle keep it looking like the flat
        // sprite in inventories.
        ItemModelBuilder base = this.separateTransforms(ModelLocationUtils.m_125571_(value), this.nested().parent(sprite), views)
                .guiLight(BlockModel.GuiLight.FRONT)
                .texture("particle", standardTexture);

        if (type == BigItemType.THROWING_SPEAR) {
            // A second held model that differs from "_weapon" only in its third-person transforms,
            // which point the spear the other way while it is in use.
            ItemModelBuilder throwing = this.singleTexture(
                    ModelLocationUtils.m_125573_(value, "_weapon_throwing").toString(),
                    this.mcLoc("item/handheld"),
                    TextureSlot.f_125863_.m_125897_(),
                    heldTexture);
            applyBigItemTransforms(throwing, BigItemType.THROWING_SPEAR);

            // Copies the normal views and replaces only the two third-person hands, so first
            // person and item frames stay the same while throwing.
            Map<ItemDisplayContext, ItemModelBuilder> activeViews = new LinkedHashMap<>(views);
            activeViews.put(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, this.nested().parent(throwing));
            activeViews.put(ItemDisplayContext.THIRD_PERSON_LEFT_HAND, this.nested().parent(throwing));
            ItemModelBuilder active = this.separateTransforms(
                            ModelLocationUtils.m_125573_(value, "_throwing"),
                            this.nested().parent(sprite),
                            activeViews)
                    .guiLight(BlockModel.GuiLight.FRONT)
                    .texture("particle", standardTexture);
            // Adds one override at threshold 1.0 that switches to the throwing model while the
            // using predicate reports 1.0; a null predicate fails here.
            this.predicateVariants(base, Objects.requireNonNull(usingPredicate), Map.of(1.0F, active));
        }

        return base;
    }

    private static Map<ResourceKey<TrimMaterial>, Float> createTrimValues() {
        Map<ResourceKey<TrimMaterial>, Float> values = new LinkedHashMap<>();
        List<ResourceKey<TrimMaterial>> materials = List.of(
                TrimMaterials.f_265905_,
                TrimMaterials.f_266000_,
                TrimMaterials.f_265896_,
                TrimMaterials.f_265870_,
                TrimMaterials.f_265969_,
                TrimMaterials.f_265937_,
                TrimMaterials.f_266071_,
                TrimMaterials.f_266027_,
                TrimMaterials.f_265981_,
                TrimMaterials.f_265872_);
        // The value is (index + 1) / 10: the first material gets 0.1, the fifth 0.5 and the tenth
        // 1.0, so each material has its own threshold.
        for (int index = 0; index < materials.size(); ++index) values.put(materials.get(index), (index + 1) / 10.0F);
        return values;
    }

    private static void applyBigItemTransforms(ItemModelBuilder builder, BigItemType type) {
        // Every case writes the two third-person hands; only SPEAR also sets FIXED. First-person
        // views are set separately by applyFirstPersonTransforms.
        switch (type) {
            case AXE -> {
                // The scale is 1.70 on x and y and 0.85 on z, so the model grows in its plane and
                // keeps a thinner depth; SPEAR uses 2.55 for a longer reach.
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                        .rotation(-15.0F, -90.0F, 45.0F)
                        .translation(0.0F, -4.5F, 0.0F)
                        .scale(1.70F, 1.70F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                        .rotation(-105.0F, 90.0F, 45.0F)
                        .translation(0.0F, -4.5F, 0.0F)
                        .scale(1.70F, 1.70F, 0.85F).end();
            }
            case SWORD -> {
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                        .rotation(0.0F, -90.0F, 45.0F)
                        .translation(0.0F, 11.0F, 1.5F)
                        .scale(1.70F, 1.70F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                        .rotation(0.0F, -90.0F, -45.0F)
                        .translation(0.0F, 11.0F, 1.5F)
                        .scale(1.70F, 1.70F, 0.85F).end();
            }
            case SPEAR -> {
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                        .rotation(0.0F, -90.0F, 45.0F)
                        .translation(0.0F, 1.25F, 1.5F)
                        .scale(2.55F, 2.55F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                        .rotation(0.0F, -90.0F, -45.0F)
                        .translation(0.0F, 1.25F, 1.5F)
                        .scale(2.55F, 2.55F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.FIXED)
                        .rotation(0.0F, 0.0F, -135.0F)
                        .scale(3.0F, 3.0F, 1.0F).end();
            }
            case THROWING_SPEAR -> {
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                        .rotation(0.0F, -90.0F, -135.0F)
                        .translation(0.0F, 1.25F, 1.5F)
                        .scale(2.55F, 2.55F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                        .rotation(0.0F, -90.0F, 135.0F)
                        .translation(0.0F, 1.25F, 1.5F)
                        .scale(2.55F, 2.55F, 0.85F).end();
            }
            case LANCE -> {
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                        .rotation(0.0F, -90.0F, 45.0F)
                        .translation(0.0F, 11.0F, 1.5F)
                        .scale(1.70F, 1.70F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                        .rotation(0.0F, -90.0F, -45.0F)
                        .translation(0.0F, 11.0F, 1.5F)
                        .scale(1.70F, 1.70F, 0.85F).end();
            }
            case STAFF -> {
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                        .rotation(0.0F, -90.0F, 45.0F)
                        .translation(0.0F, 0.0F, 1.5F)
                        .scale(1.70F, 1.70F, 0.85F).end();
                builder.transforms().transform(ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                        .rotation(0.0F, -90.0F, -45.0F)
                        .translation(0.0F, 0.0F, 1.5F)
                        .scale(1.70F, 1.70F, 0.85F).end();
            }
        }
    }

    private void applyFirstPersonTransforms(ItemModelBuilder builder, ResourceLocation texture, float gripOffsetPixels) {
        // Both inputs are read from resources on each call, so a missing held texture or vanilla
        // handheld model fails generation here.
        FrameSize frameSize = readFrameSize(texture);
        ItemTransforms handheldTransforms = this.readHandheldTransforms();

        for (ItemDisplayContext view : List.of(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            boolean leftHand = view == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            ItemTransform handheld = handheldTransforms.m_269404_(view);
            // Scales the vanilla first-person scale by the frame size over 16. A 32x32 frame
            // doubles it on x and y; a 16x16 frame leaves it unchanged. Depth stays as it was.
            Vector3f scale = new Vector3f(handheld.f_111757_).mul(
                    frameSize.f_244129_() / 16.0F,
                    frameSize.f_244503_() / 16.0F,
                    1.0F);

            // A 64-pixel frame multiplies by 4, so any handheld scale above 1 on an axis already
            // exceeds the 4.0 limit and stops generation with the texture named.
            if (scale.x() > 4.0F || scale.y() > 4.0F || scale.z() > 4.0F) {
                throw new IllegalArgumentException("Texture exceeds the first-person item scale limit: " + texture);
            }

            // Same rotations and scale as the final transform but with no translation, so the grip
            // point can be measured before any offset is added.
            ItemTransform enlarged = new ItemTransform(handheld.f_111755_, new Vector3f(), scale, handheld.rightRotation);
            // Where the model's corner at (-0.5, -0.5) ends up under the unchanged vanilla
            // transform; this is the point the enlarged model must line up with.
            Vector3f anchorPosition = getAnchorPosition(handheld, leftHand, -0.5F, -0.5F);
            // Converts the pixel offset into model units of the enlarged item. For a sword with a
            // 32-pixel frame, 2 / 32 - 0.5 = -0.4375 on both axes, which is two pixels in from the
            // corner.
            Vector3f gripPosition = getAnchorPosition(
                    enlarged,
                    leftHand,
                    gripOffsetPixels / frameSize.f_244129_() - 0.5F,
                    gripOffsetPixels / frameSize.f_244503_() - 0.5F);
            // The gap between the two points, times 16 to convert block units into the model's
            // 1/16 translation units, shifts the grip point onto the vanilla anchor.
            Vector3f translation = anchorPosition.sub(gripPosition).mul(16.0F);
            // The anchors were measured with the left-hand flag set, so the x offset is stored
            // negated for the left hand; without this the left-hand model would move to the wrong
            // side.
            if (leftHand) translation.x = -translation.x;

            // Rotations are copied unchanged from the vanilla handheld model, so only the scale
            // and the anchor-preserving translation differ from a normal handheld item.
            builder.transforms().transform(view)
                    .rotation(handheld.f_111755_.x(), handheld.f_111755_.y(), handheld.f_111755_.z())
                    .rightRotation(handheld.rightRotation.x(), handheld.rightRotation.y(), handheld.rightRotation.z())
                    .translation(translation.x(), translation.y(), translation.z())
                    .scale(scale.x(), scale.y(), scale.z())
                    .end();
        }
    }

    private static Vector3f getAnchorPosition(ItemTransform itemTransform, boolean leftHand, float anchorX, float anchorY) {
        // A fresh PoseStack starts at the identity, so the resulting matrix holds only what
        // itemTransform applied for this hand.
        PoseStack poseStack = new PoseStack();
        itemTransform.m_111763_(leftHand, poseStack);
        // The anchor lies in the item's plane (z = 0) and is mapped through the pose matrix to get
        // its final position.
        return poseStack.m_85850_().m_252922_()
                .transformPosition(new Vector3f(anchorX, anchorY, 0.0F));
    }

    private FrameSize readFrameSize(ResourceLocation texture) {
        try {
            // Looked up as a client texture, so the texture must exist in the mod's resources or
            // in resources the helper knows about.
            Resource resource = this.existingFileHelper.getResource(
                    texture, PackType.CLIENT_RESOURCES, ".png", "textures");
            try (InputStream stream = resource.m_215507_();
                 NativeImage nativeImage = NativeImage.m_85058_(stream)) {
                // Textures without animation metadata fall back to the default section, so the
                // whole image counts as one frame.
                AnimationMetadataSection animation = resource.m_215509_()
                        .m_214059_(AnimationMetadataSection.f_119011_)
                        .orElse(AnimationMetadataSection.f_119012_);
                // For an animated strip the result is the frame size, not the full image size, so
                // tall animated textures are not mistaken for huge ones.
                return animation.m_245821_(nativeImage.m_84982_(), nativeImage.m_85084_());
            }
        } catch (IOException exception) {
            // Wraps the IOException so the failure can leave model registration, which does not
            // declare checked exceptions.
            throw new UncheckedIOException("Failed to read item texture dimensions: " + texture, exception);
        }
    }

    private ItemTransforms readHandheldTransforms() {
        // Always the vanilla handheld model; big items copy its first-person transforms rather
        // than hard-coding them.
        ResourceLocation model = this.mcLoc("item/handheld");
        try (Reader reader = new InputStreamReader(
                this.existingFileHelper.getResource(model, PackType.CLIENT_RESOURCES, ".json", "models")
                        .m_215507_(),
                StandardCharsets.UTF_8)) {
            // Parses the model JSON and keeps only its display transforms. The file is read again
            // on every call, so each big item parses it again.
            return BlockModel.m_111461_(reader).m_111491_();
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to read handheld item transforms: " + model, exception);
        }
    }
}
