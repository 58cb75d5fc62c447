/*
 * Reports block changes and block-entity arrivals in a LevelChunk to the lighting trackers, after
 * the chunk has applied them. Block-state changes go to PlacedLighting, and block entities go to
 * DynamicLighting.
 */
package net.albevia.turtlecore.mixin.light;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.albevia.turtlecore.light.client.DynamicLighting;
import net.albevia.turtlecore.light.client.PlacedLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class MixinDynamicBlockEntity {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void turtlecore$invalidateBlockLighting(
            BlockPos pos,
            BlockState state,
            boolean moved,
            CallbackInfoReturnable<BlockState> callback
    ) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        // Forwards only when setBlockState returned a non-null state and the chunk's level
        // (m_62953_) is a ClientLevel. Chunks of any other level type are never reported.
        if (callback.getReturnValue() != null
                && chunk.m_62953_() instanceof ClientLevel level) {
            PlacedLighting.onBlockChanged(level, pos);
        }
    }

    @Inject(method = "setBlockEntity", at = @At("RETURN"))
    private void turtlecore$observeBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        // Every setBlockEntity call is passed on, with no level or return-value check.
        DynamicLighting.trackBlockEntity(blockEntity);
    }
}
