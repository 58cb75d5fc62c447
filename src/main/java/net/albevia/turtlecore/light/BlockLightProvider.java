package net.albevia.turtlecore.light;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block-state specific light provider. */
@FunctionalInterface
public interface BlockLightProvider {
    LightProfile getLightProfile(BlockState state);

    /** Position-aware variant; defaults to the state-only profile. */
    default LightProfile getLightProfile(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        // Providers that need the level or position override this; otherwise the state alone
        // decides the profile.
        return getLightProfile(state);
    }
}
