/*
 * Gives each player one PlayerTargeting, created with the provider and handed out through a single
 * LazyOptional. getCapability answers only PLAYER_TARGET, and invalidate ends that optional.
 */
package net.albevia.turtlecore.capabilities.targeting;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Attaches a PlayerTargeting to each player; it is not serialized. */
public class PlayerTargetingProvider implements ICapabilityProvider {
    /**
     * Resolved by token type, so every provider compares against this same capability instance.
     */
    public static final Capability<PlayerTargeting> PLAYER_TARGET = CapabilityManager.get(new CapabilityToken<>() {});

    private final PlayerTargeting targeting;
    private final LazyOptional<PlayerTargeting> optional;

    public PlayerTargetingProvider(Player player) {
        this.targeting = new PlayerTargeting(player);
        // Built once, so every query for this player returns the same PlayerTargeting.
        this.optional = LazyOptional.of(() -> targeting);
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        return capability == PLAYER_TARGET ? optional.cast() : LazyOptional.empty();
    }

    /**
     * After this call, optionals that were already handed out report empty.
     */
    public void invalidate() {
        optional.invalidate();
    }
}
