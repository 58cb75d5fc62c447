/*
 * Attaches one PlayerSpells store to a player and persists it through NBT by delegating to that
 * store. Static helpers check that the spells module is enabled, change the store found on a
 * server player, and mostly follow with syncToPlayer, which sends the slot contents to that
 * player's client.
 */
package net.albevia.turtlecore.capabilities.spells;

import java.util.Map;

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
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.PlayerSpellsSyncS2C;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerSpellsProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    /**
     * Resolved by the type given in the token, so every lookup below compares against this same
     * instance.
     */
    public static final Capability<PlayerSpells> PLAYER_SPELLS = CapabilityManager.get(new CapabilityToken<>() {});

    private final PlayerSpells spells = new PlayerSpells();
    /**
     * Hands out the single spells instance; the same optional is returned on each request until
     * invalidate is called.
     */
    private final LazyOptional<PlayerSpells> optional = LazyOptional.of(() -> spells);

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side){
        // The side argument is ignored, so a player exposes identical spells from any direction.
        return capability == PLAYER_SPELLS ? optional.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT(){
        return spells.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag){
        spells.deserializeNBT(tag);
    }

    /**
     * Once invalidated, holders of the optional see it as empty.
     */
    public void invalidate(){
        optional.invalidate();
    }

    /**
     * Copies by an NBT round trip rather than sharing the instance; nothing happens if either
     * player lacks the capability, and copying a player onto itself is skipped.
     */
    public static void copyTo(Player source, Player destination){
        if (source == destination) return;
        source.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(src -> destination.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                        .ifPresent(dst -> dst.deserializeNBT(src.serializeNBT())));
    }

    public static void clearAllSpells(ServerPlayer sp) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        sp.getCapability(PLAYER_SPELLS).ifPresent(PlayerSpells::clearAll);
        syncToPlayer(sp);
    }

    /**
     * Unlike the other mutators here, this does not call syncToPlayer afterwards.
     */
    public static void setSpellOverrides(ServerPlayer sp, ResourceLocation spellId, Map<String, Float> overrides) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        sp.getCapability(PLAYER_SPELLS).ifPresent(spells -> spells.setSpellOverrides(spellId, overrides));
    }

    public static void replaceSpell(ServerPlayer sp, ResourceLocation oldId, ResourceLocation newId) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        sp.getCapability(PLAYER_SPELLS).ifPresent(spells -> spells.replaceSpell(oldId, newId));
        syncToPlayer(sp);
    }

    public static void grantSpell(ServerPlayer sp, ResourceLocation spellId) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        sp.getCapability(PLAYER_SPELLS).ifPresent(spells -> spells.learnSpell(spellId));
        syncToPlayer(sp);
    }

    public static void syncToPlayer(ServerPlayer sp) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        sp.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(cap -> {
            // Three parallel arrays indexed by slot; an empty slot leaves all three null.
            ResourceLocation[] ids = new ResourceLocation[PlayerSpells.SLOT_COUNT];
            ResourceLocation[] icons = new ResourceLocation[PlayerSpells.SLOT_COUNT];
            SpellType[] types = new SpellType[PlayerSpells.SLOT_COUNT];
            for (int i = 0; i < PlayerSpells.SLOT_COUNT; i++) {
                ids[i] = cap.getSlot(i);
                if (ids[i] != null) {
                    SpellManager.SpellDefinition def = SpellManager.getById(ids[i]);
                    // A slot whose id is unknown to SpellManager still sends its id, but with a
                    // null icon and type; for example, an unregistered id in slot 2 yields ids[2]
                    // set while icons[2] and types[2] stay null.
                    if (def != null) {
                        icons[i] = def.spellSpec().iconTexture();
                        types[i] = def.spellSpec().type();
                    }
                }
            }
            CoreNetworking.sendToPlayer(new PlayerSpellsSyncS2C(ids, icons, types), sp);
        });
    }
}
