/*
 * Fills the turtlecore item tags for throwable and two-handed weapons, reading each item's
 * registry key from its built-in holder. Entries are added in three ways: a vanilla item object,
 * mod items by registry ID, and the Forge tridents tag as a nested tag reference.
 */
package net.albevia.turtlecore.datagen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.item.weapon.ThrowableWeaponItem;
import net.albevia.turtlecore.item.weapon.WeaponHands;

public final class CoreItemTagProvider extends IntrinsicHolderTagsProvider<Item> {
    public CoreItemTagProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider,
                               ExistingFileHelper existingFileHelper) {
        super(output, Registries.f_256913_, lookupProvider, item -> item.m_204114_().m_205785_(),
                "turtlecore", existingFileHelper);
    }

    @Override
    protected void m_6577_(HolderLookup.Provider lookupProvider) {
        // Nesting the tridents tag makes every item in that tag throwable without listing each one
        // here.
        this.m_206424_(ThrowableWeaponItem.THROWABLE_WEAPONS)
                .m_255245_(Items.f_42713_)
                .m_176839_(CoreItems.DEBUG_WOODEN_DAGGER.getId())
                .m_176839_(CoreItems.DEBUG_WOODEN_HANDAXE.getId())
                .m_176841_(Tags.Items.TOOLS_TRIDENTS.f_203868_());

        // Only the debug greatsword is marked two-handed.
        this.m_206424_(WeaponHands.TWO_HANDED_WEAPONS)
                .m_176839_(CoreItems.DEBUG_WOODEN_GREATSWORD.getId());
    }
}
