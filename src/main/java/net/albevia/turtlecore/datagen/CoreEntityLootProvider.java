/*
 * Abstract base for the entity loot tables of one mod. It records the mod ID, limits the covered
 * entity types to that namespace, and offers two loot pool builders that validate their numbers
 * before building. Subclasses supply the tables and call materialDrop or bonusDrop for each pool.
 */
package net.albevia.turtlecore.datagen;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.data.loot.EntityLootSubProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootingEnchantFunction;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemKilledByPlayerCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceWithLootingCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class CoreEntityLootProvider extends EntityLootSubProvider {
    private final String modId;

    protected CoreEntityLootProvider(String modId) {
        this(modId, FeatureFlags.f_244280_.m_247355_());
    }

    protected CoreEntityLootProvider(String modId, FeatureFlagSet features) {
        super(features);
        this.modId = Objects.requireNonNull(modId);
    }

    /**
     * Keeps only the registry entries whose key namespace equals modId, so this provider covers
     * this mod's entity types and no others.
     */
    protected Stream<EntityType<?>> getKnownEntityTypes() {
        return ForgeRegistries.ENTITY_TYPES.getEntries().stream()
                .filter(entry -> entry.getKey().m_135782_().m_135827_().equals(modId))
                .map(Map.Entry::getValue);
    }

    protected LootPool.Builder materialDrop(ItemLike item, float minimum, float maximum) {
        // Both bounds must be finite with 0 <= minimum <= maximum; equal bounds such as 2 and 2
        // are allowed and give a fixed count before looting.
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum < 0F || maximum < minimum) {
            throw new IllegalArgumentException("Invalid material drop count range");
        }
        // One roll drops the item with a uniform count between the bounds, and each Looting level
        // adds a further uniform 0 to 1 to that count.
        return LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1))
                .m_79076_(LootItem.m_79579_(item)
                        .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(minimum, maximum)))
                        .m_79078_(LootingEnchantFunction.m_165229_(UniformGenerator.m_165780_(0F, 1F))));
    }

    protected LootPool.Builder bonusDrop(ItemLike item, float chance, float lootingBonus) {
        // The chance must lie between 0 and 1 inclusive, and the looting bonus must be finite and
        // non-negative.
        if (!Float.isFinite(chance) || !Float.isFinite(lootingBonus) || chance < 0F || chance > 1F || lootingBonus < 0F) {
            throw new IllegalArgumentException("Invalid bonus drop chance");
        }
        // The pool rolls once and drops only on a player kill, with the base chance plus the bonus
        // per Looting level: 0.025 with a bonus of 0.01 at Looting III gives 0.055.
        return LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1))
                .m_79076_(LootItem.m_79579_(item))
                .m_79080_(LootItemKilledByPlayerCondition.m_81901_())
                .m_79080_(LootItemRandomChanceWithLootingCondition.m_81963_(chance, lootingBonus));
    }
}
