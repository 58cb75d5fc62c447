/*
 * Holds the mod's block registry under the "turtlecore" namespace with a single fire block entry.
 * The registry is attached to the event bus only when the status-effects module is enabled on the
 * common side.
 */
package net.albevia.turtlecore.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.block.custom.StaticFireBlock;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class CoreBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "turtlecore");

    /**
     * The supplier runs only when the deferred register fires, so the block is built lazily. It
     * copies properties from Blocks.f_50083_, adds a per-state function that gives 15 for every
     * state, and passes 1.0F as fire damage.
     */
    public static final RegistryObject<StaticFireBlock> HOLY_FIRE = BLOCKS.register("holy_fire",
            () -> new StaticFireBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50083_).m_60953_((blockState) -> 15)
                    .m_222994_(), 1.0F));

    public static void register(IEventBus eventBus) {
        // Returning early leaves the register unattached, so HOLY_FIRE is never filled when the
        // module is off.
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            return;
        }

        BLOCKS.register(eventBus);
    }
}
