/*
 * Attaches one PlayerPassives instance to a player as a capability and hands NBT saving and
 * loading to it. Static helpers read a player's ids, copy them from one player object to another,
 * or change them. Each changing helper requires the PASSIVES module and then calls
 * PassiveEffects.reapplyAll. invalidate ends the shared LazyOptional, after which holders of it
 * find it empty.
 */
package net.albevia.turtlecore.capabilities.passives;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.passive.PassiveEffects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerPassivesProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    /**
     * The anonymous CapabilityToken's type argument identifies the capability, and Forge fills in
     * this instance when the type is registered.
     */
    public static final Capability<PlayerPassives> PLAYER_PASSIVES =
            CapabilityManager.get(new CapabilityToken<>() {});

    private final PlayerPassives passives = new PlayerPassives();
    /**
     * One LazyOptional is created per provider and returned for every matching query, so a single
     * invalidate affects all of them.
     */
    private final LazyOptional<PlayerPassives> optional = LazyOptional.of(() -> this.passives);

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == PLAYER_PASSIVES) {
            // Only PLAYER_PASSIVES is answered; the side argument is ignored, and any other
            // capability gets an empty optional.
            return this.optional.cast();
        }
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return this.passives.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        this.passives.deserializeNBT(nbt);
    }

    public void invalidate() {
        this.optional.invalidate();
    }

    public static void copyTo(Player oldPlayer, Player newPlayer) {
        // Both players must expose the capability; if either lacks it, nothing is copied and the
        // new player keeps its own set.
        oldPlayer.getCapability(PLAYER_PASSIVES).ifPresent(oldPassives ->
                newPlayer.getCapability(PLAYER_PASSIVES).ifPresent(newPassives ->
                        newPassives.copyFrom(oldPassives)));
    }

    public static Set<ResourceLocation> getPassiveIds(ServerPlayer player) {
        return player.getCapability(PLAYER_PASSIVES)
                .map(PlayerPassives::getPassiveIds)
                .orElse(Set.of());
    }

    public static void grantPassive(ServerPlayer player, ResourceLocation passiveId) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        player.getCapability(PLAYER_PASSIVES).ifPresent(passives -> passives.addPassive(passiveId));
        // reapplyAll runs whether or not the capability was found, and the same holds for revoke
        // and clear below.
        PassiveEffects.reapplyAll(player);
    }

    public static void revokePassive(ServerPlayer player, ResourceLocation passiveId) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        player.getCapability(PLAYER_PASSIVES).ifPresent(passives -> passives.removePassive(passiveId));
        PassiveEffects.reapplyAll(player);
    }

    public static void clearPassives(ServerPlayer player) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        player.getCapability(PLAYER_PASSIVES).ifPresent(PlayerPassives::clearPassives);
        PassiveEffects.reapplyAll(player);
    }
}
