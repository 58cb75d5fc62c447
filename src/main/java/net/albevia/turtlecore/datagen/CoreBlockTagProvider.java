/*
 * Adds the holy fire block, by its registry ID, to two vanilla block tags when the turtlecore
 * block tags are generated; both tags receive this same single entry.
 */
package net.albevia.turtlecore.datagen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.minecraftforge.common.data.BlockTagsProvider;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.albevia.turtlecore.block.CoreBlocks;

public final class CoreBlockTagProvider extends BlockTagsProvider {
    public CoreBlockTagProvider(PackOutput packOutput, CompletableFuture<HolderLookup.Provider> lookupProvider,
                                ExistingFileHelper existingFileHelper) {
        super(packOutput, lookupProvider, "turtlecore", existingFileHelper);
    }

    @Override
    protected void m_6577_(HolderLookup.Provider lookupProvider) {
        this.m_206424_(BlockTags.f_13076_)
                .m_176839_(CoreBlocks.HOLY_FIRE.getId());
        this.m_206424_(BlockTags.f_278394_)
                .m_176839_(CoreBlocks.HOLY_FIRE.getId());
    }
}
