/*
 * After a chunk's setBlockState returns, this tells LuminousRenderer the changed position, so
 * cached luminous data for that block can be invalidated. The call is skipped when setBlockState
 * reports no change, and for any chunk whose m_62953_ is not a ClientLevel.
 */
package net.albevia.turtlecore.mixin.luminous;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class MixinBlockChanges {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void turtlecore$invalidateLuminousBlock(BlockPos pos,
                                                    BlockState state,
                                                    boolean isMoving,
                                                    CallbackInfoReturnable<BlockState> cir) {
        LevelChunk chunk = (LevelChunk) (Object) this;

        // A null return from setBlockState means no state was replaced, so there is nothing to
        // invalidate.
        if (cir.getReturnValue() == null) return;
        // Only chunks owned by a ClientLevel go further, which keeps renderer updates off chunks
        // that aren't client-side.
        if (!(chunk.m_62953_() instanceof ClientLevel level)) return;

        LuminousRenderer.onBlockChanged(level, pos);
    }
}
