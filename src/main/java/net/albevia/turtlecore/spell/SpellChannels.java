package net.albevia.turtlecore.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.resource.ResourceQuote;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.spell.action.ActiveDashes;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.augment.SpellAugment;
import net.albevia.turtlecore.spell.spec.SpellSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Manages per-player channeled spell state.
 *
 * <p>When a player begins channeling a {@link SpellType#CHANNELED} spell, their
 * channel state is registered here. The state persists until the channel is
 * ended or cancelled.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Start channeling
 * SpellChannels.beginChannel(player, definition);
 *
 * // Check if a player is channeling
 * if (SpellChannels.isChanneling(player.getUUID())) {
 *     ...
 * }
 *
 * // End the channel and complete the spell
 * SpellChannels.endChannel(player);
 *
 * // Cancel without firing
 * SpellChannels.cancelChannel(player.getUUID());
 * }</pre>
 */
public final class SpellChannels {

    /**
     * Holds at most one channel per player UUID. The map is a plain HashMap with no
     * synchronization.
     */
    private static final Map<UUID, ChannelState> CHANNELS_BY_PLAYER = new HashMap<>();

    /**
     * Immutable state for a currently-channeling spell.
     *
     * @param spellDefinition the resolved channeled spell definition
     * @param startGameTick   server game tick when the channel started
     * @param overrides       stat overrides for the channel
     * @param augments        active spell augments for the channel
     */
    public record ChannelState(SpellManager.SpellDefinition spellDefinition,
                               long startGameTick,
                               Map<String, Float> overrides,
                               List<SpellAugment> augments) {
        public ChannelState {
            Objects.requireNonNull(spellDefinition, "spellDefinition");
            // These are copies, so later changes to the caller's map or list do not reach the
            // state. Map.copyOf and List.copyOf throw on null elements.
            overrides = Map.copyOf(overrides);
            augments = List.copyOf(augments);
        }
    }

    /** Returns true if the player is currently channeling a spell. */
    public static boolean isChanneling(UUID playerUuid) {
        return CHANNELS_BY_PLAYER.containsKey(playerUuid);
    }

    /** Returns the channel state for a player, or null if not channeling. */
    @Nullable
    public static ChannelState getChannel(UUID playerUuid) {
        return CHANNELS_BY_PLAYER.get(playerUuid);
    }

    /**
     * Cancels an active channel for a player.
     * The spell does NOT fire.
     */
    public static void cancelChannel(UUID playerUuid) {
        CHANNELS_BY_PLAYER.remove(playerUuid);
    }

    /** Clears all channel state. */
    public static void clearAll() {
        CHANNELS_BY_PLAYER.clear();
    }

    /**
     * Starts channeling a spell. Validates spec/mode/cooldowns/resources, takes the
     * initial payment, registers the channel state, then runs {@code onCastGroups}.
     * Any failure rolls back the channel state and the global cooldown.
     */
    public static void beginChannel(ServerPlayer player,
                                    SpellManager.SpellDefinition definition) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        if (player == null || definition == null) return;
        // Does nothing while another spell execution is in progress.
        if (SpellDispatcher.hasActiveExecution()) return;

        // Already channeling?
        if (isChanneling(player.m_20148_())) return;

        SpellSpec spec = definition.spellSpec();
        if (spec == null || !SpellDispatcher.acceptsOperation(spec.type(), SpellDispatcher.CastOperation.BEGIN_CHANNEL)) return;

        // Check global cooldown
        if (!SpellCooldowns.isOffCooldown(player, SpellDispatcher.GLOBAL_COOLDOWN_ID)) return;
        // Check per-spell cooldown
        if (!player.m_7500_() && !SpellCooldowns.isOffCooldown(player, definition.spellId())) return;
        // Dead / spectator checks
        if (!player.m_6084_() || player.m_5833_()) return;
        if (!SpellClassRegistry.canCast(player, spec.spellClasses())) return;

        // If the capability is absent, the overrides and augments stay empty.
        Map<String, Float> overrides = new HashMap<>();
        player.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(spells -> overrides.putAll(spells.getSpellOverrides(definition.spellId())));
        List<SpellAugment> augments = new ArrayList<>();
        player.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(spells -> augments.addAll(spells.getAugments(definition.spellId())));

        // Apply the player's stat overrides
        SpellManager.SpellDefinition resolved = SpellManager.resolve(definition, overrides);

        // Pre-flight checks for the resolved spec
        if (!SpellActions.preflight(player, resolved.spellSpec())) return;

        // Affordability is checked against the pulse costs, while the payment takes the initial
        // costs. A null payment means nothing could be taken.
        List<ResourceQuote> initialCosts = SpellDispatcher.quoteResourceCosts(
                player, definition.spellId(), spec.resourceCosts(), overrides, false);
        List<ResourceQuote> pulseCosts = SpellDispatcher.quoteResourceCosts(
                player, definition.spellId(), spec.resourceCosts(), overrides, true);
        if (!player.m_7500_() && !ResourceTransactions.canAffordAll(player, pulseCosts)) return;

        boolean registered = false;
        Consumer<Boolean> onCast = null;
        try (ResourceTransactions.Payment payment = ResourceTransactions.beginPayment(
                player, player.m_7500_() ? List.of() : initialCosts)) {
            if (payment == null) return;
            // The state is registered before the cast groups run, so isChanneling is already true
            // while they execute. The finally block removes it if the begin does not complete.
            if (!registerChannel(player, resolved, overrides, augments)) return;

            // Starts a 20-tick global cooldown and sends it to the client.
            SpellCooldowns.startCooldown(player, SpellDispatcher.GLOBAL_COOLDOWN_ID, SpellDispatcher.DEFAULT_GLOBAL_COOLDOWN_TICKS);
            CoreNetworking.sendToPlayer(new SpellCooldownS2C(SpellDispatcher.GLOBAL_COOLDOWN_ID, SpellDispatcher.DEFAULT_GLOBAL_COOLDOWN_TICKS), player);

            onCast = SpellDispatcher.runChannelGroups(
                    player, resolved, overrides, augments,
                    resolved.spellSpec().onCastGroups(),
                    false);
            // A null callback means the groups failed. The payment is closed uncommitted and the
            // finally block rolls back.
            if (onCast == null) {
                return;
            }

            payment.commit();
            registered = true;
        } finally {
            // The payment is already closed by this point. The callback receives true when the
            // begin failed.
            if (onCast != null) {
                onCast.accept(!registered);
            }
            // Any failure after the entry checks, including an exception, removes the channel and
            // clears the global cooldown. The client is told the cooldown is 0.
            if (!registered) {
                cancelChannel(player.m_20148_());
                SpellCooldowns.clearCooldown(player, SpellDispatcher.GLOBAL_COOLDOWN_ID);
                CoreNetworking.sendToPlayer(new SpellCooldownS2C(SpellDispatcher.GLOBAL_COOLDOWN_ID, 0), player);
            }
        }
    }

    /**
     * Ends a player's channel, removing its state, and completes the spell if it is
     * still a valid channeled spell and the player is alive and not spectating.
     *
     * @param player the caster
     */
    public static void endChannel(ServerPlayer player) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // While another execution is active, the channel state is left untouched.
        if (player == null || SpellDispatcher.hasActiveExecution()) return;
        // The state is removed before validation, so an invalid spec, a dead player or a spectator
        // ends the channel without completing it.
        ChannelState state = getAndClearChannel(player.m_20148_());
        if (state == null) return;

        SpellManager.SpellDefinition definition = state.spellDefinition();
        SpellSpec spec = definition.spellSpec();
        if (spec == null || spec.type() != SpellType.CHANNELED ||
                !player.m_6084_() || player.m_5833_()) {
            return;
        }

        SpellDispatcher.completeChannel(player, state);
    }

    /**
     * Runs one pulse by paying the pulse costs and then running the action groups. Returns false
     * if the spec is invalid, the player is dead, preflight fails, the costs cannot be paid or the
     * groups fail.
     */
    public static boolean pulseChannel(ServerPlayer player, ChannelState state) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        SpellManager.SpellDefinition definition = state.spellDefinition();
        SpellSpec spec = definition.spellSpec();
        if (spec == null || spec.type() != SpellType.CHANNELED || !player.m_6084_()) {
            return false;
        }

        if (!SpellActions.preflight(player, spec)) {
            return false;
        }

        List<ResourceQuote> pulseCosts = SpellDispatcher.quoteResourceCosts(
                player, definition.spellId(), spec.resourceCosts(), state.overrides(), true);
        boolean executed = false;
        Consumer<Boolean> onCast = null;
        try (ResourceTransactions.Payment payment = ResourceTransactions.beginPayment(
                player, player.m_7500_() ? List.of() : pulseCosts)) {
            if (payment == null) {
                return false;
            }

            onCast = SpellDispatcher.runChannelGroups(
                    player, definition, state.overrides(), state.augments(),
                    spec.actionGroups(),
                    true);
            if (onCast == null) {
                return false;
            }

            // The payment is committed only after the groups succeed. Otherwise it is closed
            // uncommitted.
            payment.commit();
            executed = true;
            return true;
        } finally {
            if (onCast != null) {
                // The callback receives true when the pulse did not complete.
                onCast.accept(!executed);
            }
        }
    }

    /**
     * Removes channel state for a player and returns it.
     */
    @Nullable
    public static ChannelState getAndClearChannel(UUID playerUuid) {
        return CHANNELS_BY_PLAYER.remove(playerUuid);
    }

    private static boolean registerChannel(ServerPlayer player,
                                           SpellManager.SpellDefinition definition,
                                           Map<String, Float> overrides,
                                           List<SpellAugment> augments) {
        // Refuses to overwrite a channel that is already registered.
        if (CHANNELS_BY_PLAYER.containsKey(player.m_20148_())) {
            return false;
        }

        // The start tick is the game time of the player's level.
        long gameTick = player.m_9236_().m_46467_();
        CHANNELS_BY_PLAYER.put(player.m_20148_(),
                new ChannelState(definition, gameTick, overrides, augments));
        return true;
    }

    /**
     * Finishes any active dash first, then runs the ON_END groups. They run from the resolved
     * origin, or from the player's position when the origin resolves to null.
     */
    static void releaseChannel(ServerPlayer player, SpellManager.SpellDefinition definition) {
        ActiveDashes.finish(player);

        SpellSpec spec = definition.spellSpec();
        Vec3 origin = SpellDispatcher.resolveOrigin(spec.origin(), player, spec.range());
        if (origin == null) origin = player.m_20182_();

        // ON_END lifecycle groups
        SpellActions.applyLifecycleActionGroups(
                player, origin, spec.range(), spec.onEndGroups(), SpellActions.ActionPhase.ON_END);
    }
}
