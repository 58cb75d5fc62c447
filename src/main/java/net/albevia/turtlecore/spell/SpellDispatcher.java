/*
 * Routes spell casts from players, mobs, toggles, passive effects, channel releases and chained
 * spells to per-type Spell handlers, keeping the cast state of the current thread in ThreadLocals.
 * A player cast is checked (cooldowns, class, preflight, affordability), opens a payment, starts
 * cooldowns, dispatches, and then either commits or rolls the cooldowns back. Every entry point
 * saves the ThreadLocal values it replaces and restores them in finally blocks, so nested and
 * chained casts each see their own state. ExecutionScope snapshots that state so deferred work can
 * later run inside it. SpellExecutionContext counts retained work and runs augment completion
 * hooks once, after the initial dispatch and all retained work have finished.
 */
package net.albevia.turtlecore.spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.event.custom.SpellCastEvent;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.network.packet.spell.ToggleSpellStateS2C;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;
import net.albevia.turtlecore.passive.TriggerType;
import net.albevia.turtlecore.resource.ResourceContext;
import net.albevia.turtlecore.resource.ResourceQuote;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.augment.SpellAugment;
import net.albevia.turtlecore.spell.shapes.BeamSpell;
import net.albevia.turtlecore.spell.shapes.BuffSpell;
import net.albevia.turtlecore.spell.shapes.CircleSpell;
import net.albevia.turtlecore.spell.shapes.ConeSpell;
import net.albevia.turtlecore.spell.shapes.EmitterSpell;
import net.albevia.turtlecore.spell.shapes.InstantSpell;
import net.albevia.turtlecore.spell.shapes.LineSpell;
import net.albevia.turtlecore.spell.shapes.ProjectileSpell;
import net.albevia.turtlecore.spell.shapes.PulseSpell;
import net.albevia.turtlecore.spell.shapes.ShieldSpell;
import net.albevia.turtlecore.spell.shapes.TrapSpell;
import net.albevia.turtlecore.spell.shapes.WallSpell;
import net.albevia.turtlecore.spell.spec.ActionGroupSpec;
import net.albevia.turtlecore.spell.spec.CastOrigin;
import net.albevia.turtlecore.spell.spec.SpellResourceCostSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;

import org.jetbrains.annotations.Nullable;

/**
 * All members are static; the per-cast state lives in ThreadLocals, so each server thread carries
 * its own stack of nested casts.
 */
public final class SpellDispatcher {
    /**
     * Pseudo spell id under which SpellCooldowns tracks the shared cooldown that tryCast,
     * handleToggle and triggerToggleInScope start before dispatching.
     */
    public static final ResourceLocation GLOBAL_COOLDOWN_ID =
            new ResourceLocation("turtlecore", "global_cooldown");
    public static final int DEFAULT_GLOBAL_COOLDOWN_TICKS = 20;
    /**
     * Hard ceiling on chain depth; runChainedSpell clamps any configured maximum to this value.
     */
    public static final int ABSOLUTE_MAX_CHAIN_DEPTH = 32;

    /**
     * Position used by the HIT_POSITION origin; set by chained casts and by setCurrentHitPosition,
     * and captured into every ExecutionScope.
     */
    private static final ThreadLocal<Vec3> CONTEXT_HIT_POSITION = new ThreadLocal<>();
    /**
     * Shared flag for the current mob cast; scopes captured during it hold the same object, so
     * marking it cancelled stops their deferred work as well.
     */
    private static final ThreadLocal<Cancellation> ACTIVE_CANCELLATION = new ThreadLocal<>();
    /**
     * Caster of a mob cast, which runs without a SpellExecutionContext; getCurrentOwnerId and
     * ExecutionScope fall back to it.
     */
    private static final ThreadLocal<LivingEntity> ACTIVE_CASTER = new ThreadLocal<>();
    /**
     * Shared handler instances keyed by type; CHANNELED and TOGGLE have no entry, because channel
     * release uses a lambda in dispatchPreparedCast and toggles go through handleToggle.
     */
    private static final Map<SpellType, Spell> BY_TYPE = new EnumMap<>(SpellType.class);

    static {
        BY_TYPE.put(SpellType.BUFF, new BuffSpell());
        ProjectileSpell projectileSpell = new ProjectileSpell();
        BY_TYPE.put(SpellType.PROJECTILE, projectileSpell);
        // PROJECTILE and ARROW share one handler instance.
        BY_TYPE.put(SpellType.ARROW, projectileSpell);
        BY_TYPE.put(SpellType.BEAM, new BeamSpell());
        BY_TYPE.put(SpellType.CIRCLE, new CircleSpell());
        BY_TYPE.put(SpellType.CONE, new ConeSpell());
        BY_TYPE.put(SpellType.SHIELD, new ShieldSpell());
        BY_TYPE.put(SpellType.TRAP, new TrapSpell());
        BY_TYPE.put(SpellType.WALL, new WallSpell());
        BY_TYPE.put(SpellType.PULSE, new PulseSpell());
        BY_TYPE.put(SpellType.INSTANT, new InstantSpell());
        BY_TYPE.put(SpellType.LINE, new LineSpell());
        BY_TYPE.put(SpellType.EMITTER, new EmitterSpell());
    }
    /**
     * Entity used by the HIT_ENTITY_POS origin; mob casts set it to the target and chained casts
     * set it to the hit entity.
     */
    public static final ThreadLocal<LivingEntity> CONTEXT_ENTITY = new ThreadLocal<>();
    /**
     * Direction read by resolveDirection; when it is null, LOOK_END falls back to the caster's
     * m_20154_().
     */
    public static final ThreadLocal<Vec3> CONTEXT_DIRECTION = new ThreadLocal<>();
    /**
     * Set to true by dispatchPreparedCast or by any code running inside a cast to stop it; each
     * entry point resets it to false and checks it after beforeCast and after dispatch.
     */
    public static final ThreadLocal<Boolean> CAST_ABORTED = new ThreadLocal<>();

    /**
     * Overrides of the cast now dispatching; getCastOverrides treats null as an empty map.
     */
    public static final ThreadLocal<Map<String, Float>> CAST_OVERRIDES = new ThreadLocal<>();
    /**
     * Points at the hitTargets map of the active context (or a throwaway map for mob casts);
     * recordHitTarget is a no-op while it is unset.
     */
    private static final ThreadLocal<Map<ResourceLocation, List<LivingEntity>>> CAST_HIT_TARGETS = new ThreadLocal<>();
    public static final ThreadLocal<ResourceLocation> CURRENT_SPELL_ID = new ThreadLocal<>();
    public static final ThreadLocal<SpellActions.ChainedSpellInvoker> ACTIVE_CHAIN_INVOKER = new ThreadLocal<>();
    private static final ThreadLocal<SpellExecutionContext> ACTIVE_EXECUTION_CONTEXT = new ThreadLocal<>();
    /**
     * Depth and path of the chain now running; runChainedSpell pushes a new frame around each
     * chained step and pops it afterwards.
     */
    private static final ThreadLocal<ChainFrame> ACTIVE_CHAIN_FRAME = new ThreadLocal<>();

    /**
     * depth counts chained steps from the root (0); spellPath lists the spell ids from the root
     * down, and a spell already on it cannot be chained again, which stops loops such as A to B to
     * A.
     */
    private record ChainFrame(int depth, List<ResourceLocation> spellPath) {
    }

    public enum CastOperation {
        CAST,
        BEGIN_CHANNEL,
        RELEASE_CHANNEL
    }

    /**
     * CAST is accepted for every type except CHANNELED, while BEGIN_CHANNEL and RELEASE_CHANNEL
     * are accepted only for CHANNELED; a null type or operation gives false. Example: (CHANNELED,
     * CAST) gives false, (CHANNELED, RELEASE_CHANNEL) gives true.
     */
    public static boolean acceptsOperation(SpellType type, CastOperation operation) {
        return type != null && operation != null && (operation == CastOperation.CAST
                ? type != SpellType.CHANNELED
                : type == SpellType.CHANNELED);
    }

    /**
     * Clears both the spell's own cooldown and the global cooldown, and tells the client that each
     * is at 0.
     */
    public static void resetSpellCooldown(ServerPlayer serverPlayer, ResourceLocation spellId) {
        SpellCooldowns.clearCooldown(serverPlayer, spellId);
        CoreNetworking.sendToPlayer(new SpellCooldownS2C(spellId, 0), serverPlayer);
        SpellCooldowns.clearCooldown(serverPlayer, GLOBAL_COOLDOWN_ID);
        CoreNetworking.sendToPlayer(new SpellCooldownS2C(GLOBAL_COOLDOWN_ID, 0), serverPlayer);
    }

    /**
     * The packet carries the remaining ticks as reported by SpellCooldowns, not the requested
     * reduction.
     */
    public static void reduceSpellCooldown(ServerPlayer serverPlayer, ResourceLocation spellId, int ticks) {
        int remainingTicks = SpellCooldowns.reduceCooldown(serverPlayer, spellId, ticks);
        CoreNetworking.sendToPlayer(new SpellCooldownS2C(spellId, remainingTicks), serverPlayer);
    }

    /**
     * Sends one cooldown packet for each entry in the map returned by SpellCooldowns, so only the
     * cooldowns that call reports reach the client.
     */
    public static void reduceAllSpellCooldowns(ServerPlayer serverPlayer, int ticks, ResourceLocation excludedId) {
        SpellCooldowns.reduceAllCooldownsTicks(serverPlayer, ticks, excludedId)
                .forEach((id, remaining) -> CoreNetworking.sendToPlayer(
                        new SpellCooldownS2C(id, remaining), serverPlayer));
    }

    /**
     * Fractional variant; it always passes the global cooldown id as the excluded id.
     */
    public static void reduceAllSpellCooldowns(ServerPlayer serverPlayer, double fraction) {
        SpellCooldowns.reduceAllCooldowns(serverPlayer, fraction, GLOBAL_COOLDOWN_ID)
                .forEach((id, remaining) -> CoreNetworking.sendToPlayer(
                        new SpellCooldownS2C(id, remaining), serverPlayer));
    }

    /**
     * Builds one quote per cost whose recurring flag matches the argument; returns an empty list
     * when m_7500_() is true or there are no costs. An override replaces costAmount when the cost
     * has an override key present in the map, e.g. costAmount 10 with an override of 6 quotes 6.
     * Only the amount changes; minimumRemaining stays as specified. The result is immutable.
     */
    static List<ResourceQuote> quoteResourceCosts(ServerPlayer caster, ResourceLocation spellId,
                                                         List<SpellResourceCostSpec> resourceCosts,
                                                         Map<String, Float> overrides,
                                                         boolean recurring) {
        if (caster.m_7500_() || resourceCosts.isEmpty()) {
            return List.of();
        }
        List<ResourceQuote> quotes = new ArrayList<>(resourceCosts.size());
        for (int i = 0; i < resourceCosts.size(); i++) {
            SpellResourceCostSpec cost = resourceCosts.get(i);
            if (cost.recurring() != recurring) {
                continue;
            }
            String key = SpellManager.Overrides.getResourceCostOverrideKey(cost);
            // An override present in the map wins even when its value is 0.
            double amount = key != null && overrides.containsKey(key)
                    ? overrides.get(key)
                    : cost.costAmount();
            quotes.add(ResourceTransactions.quoteCost(
                    caster,
                    cost.resourceLocation(),
                    amount,
                    cost.minimumRemaining(),
                    ResourceContext.spell(spellId, recurring)));
        }
        return List.copyOf(quotes);
    }

    /**
     * Returns null when none of the checked locals is set, so callers can tell that no cast is in
     * progress; otherwise the constructor also captures hit index, phase, cancellation, hit
     * position, caster and the definitions generation.
     */
    @Nullable
    public static ExecutionScope captureExecutionScope() {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        Map<ResourceLocation, List<LivingEntity>> hitTargets = CAST_HIT_TARGETS.get();
        if (context == null && CURRENT_SPELL_ID.get() == null && CAST_OVERRIDES.get() == null
                && hitTargets == null && CONTEXT_ENTITY.get() == null
                && CONTEXT_DIRECTION.get() == null && ACTIVE_CHAIN_INVOKER.get() == null
                && ACTIVE_CHAIN_FRAME.get() == null) {
            return null;
        }
        return new ExecutionScope(
                context,
                CURRENT_SPELL_ID.get(),
                CAST_OVERRIDES.get(),
                hitTargets,
                CONTEXT_ENTITY.get(),
                CONTEXT_DIRECTION.get(),
                ACTIVE_CHAIN_INVOKER.get(),
                ACTIVE_CHAIN_FRAME.get());
    }

    /**
     * Prefers the player context's caster and falls back to the mob-cast caster; null outside any
     * cast.
     */
    @Nullable
    public static UUID getCurrentOwnerId() {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        LivingEntity caster = context != null
                ? context.caster
                : ACTIVE_CASTER.get();
        return caster != null ? caster.m_20148_() : null;
    }

    @Nullable
    public static Vec3 getCurrentHitPosition() {
        return CONTEXT_HIT_POSITION.get();
    }

    public static void setCurrentHitPosition(@Nullable Vec3 hitPosition) {
        setOrRemove(CONTEXT_HIT_POSITION, hitPosition);
    }

    /**
     * Returns m_41777_() of the weapon stored when the context was built, only when the same
     * caster object is asking; otherwise ItemStack.f_41583_.
     */
    public static ItemStack getCurrentWeapon(LivingEntity caster) {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        return context != null && context.caster == caster ? context.weapon.m_41777_() : ItemStack.f_41583_;
    }

    public static int getActiveChainDepth() {
        ChainFrame frame = ACTIVE_CHAIN_FRAME.get();
        return frame != null ? frame.depth() : 0;
    }

    /**
     * Handed to code that needs to start chained spells outside dispatchPreparedCast, which
     * installs the same invoker itself.
     */
    public static SpellActions.ChainedSpellInvoker getDefaultChainedSpellInvoker() {
        return SpellDispatcher::executeChainCast;
    }

    /**
     * Per-cast scratch storage; writes are silently dropped outside a player cast, and the map is
     * cleared when the context completes or is cancelled.
     */
    public static void putExecutionValue(Object key, Object value) {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        if (context != null) {
            context.values.put(key, value);
        }
    }

    /**
     * Returns null when there is no context, no value under the key, or a value of another type.
     */
    @Nullable
    public static <T> T getExecutionValue(Object key, Class<T> type) {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        if (context == null) {
            return null;
        }
        Object value = context.values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void clearExecutionValue(Object key) {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        if (context != null) {
            context.values.remove(key);
        }
    }

    /**
     * Must be called while a player cast context is active, in practice from augment beforeCast
     * hooks; in tryCast the costs are merged into the payment only after every beforeCast has run.
     */
    public static void addResourceCost(ResourceQuote quote) {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        if (context == null) {
            throw new IllegalStateException("No active cast for augment cost");
        }
        context.additionalCosts.add(quote);
    }

    /**
     * CASTER yields null, and callers then fall back to a position of their own. HIT_ENTITY_POS
     * and HIT_POSITION fall back to the caster's m_20182_() when their context value is unset.
     * LOOK_END builds an end point from m_146892_() and the direction (CONTEXT_DIRECTION, else
     * m_20154_()) over range, then on a ServerLevel clips that segment against block colliders
     * while ignoring fluids. Any result other than MISS gives the hit's m_82450_(); otherwise the
     * unclipped end point is used.
     */
    @Nullable
    public static Vec3 resolveOrigin(CastOrigin origin, LivingEntity caster, float range) {
        LivingEntity targetEntity = CONTEXT_ENTITY.get();
        return switch (origin) {
            case CASTER -> null;
            case CASTER_POS -> caster.m_20182_();
            case HIT_ENTITY_POS -> targetEntity != null
                    ? targetEntity.m_20182_() : caster.m_20182_();
            case HIT_POSITION -> CONTEXT_HIT_POSITION.get() != null
                    ? CONTEXT_HIT_POSITION.get() : caster.m_20182_();
            case LOOK_END -> {
                Vec3 eye = caster.m_146892_();
                Vec3 ray = resolveDirection();
                Vec3 direction = ray != null ? ray : caster.m_20154_();
                Vec3 endPoint = eye.m_82549_(direction.m_82541_().m_82490_(range));
                if (caster.m_9236_() instanceof ServerLevel serverLevel) {
                    HitResult hit = serverLevel.m_45547_(
                            new ClipContext(eye, endPoint,
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE, caster));
                    yield hit.m_6662_() != HitResult.Type.MISS
                            ? hit.m_82450_() : endPoint;
                }
                yield endPoint;
            }
        };
    }

    @Nullable
    public static Vec3 resolveDirection() {
        return CONTEXT_DIRECTION.get();
    }

    /**
     * Returns fallback when no overrides are active or the key is absent.
     */
    public static float resolveCastOverride(String key, float fallback) {
        Map<String, Float> overrides = CAST_OVERRIDES.get();
        return overrides != null ? overrides.getOrDefault(key, fallback) : fallback;
    }

    /**
     * Ignored outside a cast or with null arguments, and duplicates are skipped. When a chained
     * spell hits, the entity is also recorded under the root spell of the context, so completion
     * hooks, which read the root id's list, see it. Example: root A chains B and B hits a mob; the
     * mob lands in both A's and B's lists.
     */
    public static void recordHitTarget(ResourceLocation spellId, LivingEntity entity) {
        Map<ResourceLocation, List<LivingEntity>> hitTargets = CAST_HIT_TARGETS.get();
        if (hitTargets == null || spellId == null || entity == null) {
            return;
        }
        List<LivingEntity> hits = hitTargets.computeIfAbsent(spellId, id -> new ArrayList<>());
        if (!hits.contains(entity)) {
            hits.add(entity);
        }
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        if (context != null && !context.spellId.equals(spellId)) {
            List<LivingEntity> rootHits = hitTargets.computeIfAbsent(context.spellId, id -> new ArrayList<>());
            if (!rootHits.contains(entity)) {
                rootHits.add(entity);
            }
        }
    }

    /**
     * Same as tryCast, with the result discarded.
     */
    public static void cast(ServerPlayer caster, SpellManager.SpellDefinition definition) {
        tryCast(caster, definition);
    }

    /**
     * Returns true only when the handler ran without aborting, the payment committed, augments
     * applied and the event posted. It refuses while this thread is already inside a player cast
     * or the caster is channeling. For TOGGLE it instead reports whether handleToggle flipped the
     * armed state.
     */
    public static boolean tryCast(ServerPlayer caster, SpellManager.SpellDefinition spellDefinition) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // An existing context means a player cast is already on this thread; refusing here keeps
        // one context per thread, which is why the finally block removes it instead of restoring a
        // previous one.
        if (caster == null || spellDefinition == null
                || ACTIVE_EXECUTION_CONTEXT.get() != null
                || SpellChannels.isChanneling(caster.m_20148_())) {
            return false;
        }
        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (spellSpec == null) {
            return false;
        }
        if (!caster.m_6084_() || caster.m_5833_()
                || !acceptsOperation(spellSpec.type(), CastOperation.CAST)) {
            return false;
        }
        if (spellSpec.type() == SpellType.TOGGLE) {
            boolean before = PassiveTriggerRegistry.isToggleArmed(
                    caster.m_20148_(), spellDefinition.spellId());
            handleToggle(caster, spellDefinition, spellSpec);
            return before != PassiveTriggerRegistry.isToggleArmed(
                    caster.m_20148_(), spellDefinition.spellId());
        }
        // The global cooldown is checked even when m_7500_() is true, while the spell's own
        // cooldown is skipped in that case.
        if (!SpellCooldowns.isOffCooldown(caster, GLOBAL_COOLDOWN_ID)) {
            return false;
        }
        if (!caster.m_7500_()) {
            if (!SpellCooldowns.isOffCooldown(caster, spellDefinition.spellId())) {
                return false;
            }
        }
        if (!SpellClassRegistry.canCast(caster, spellSpec.spellClasses())) {
            return false;
        }
        // A caster without the capability casts with no overrides.
        Map<String, Float> overrides = new HashMap<>();
        caster.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(cap -> overrides.putAll(
                        cap.getSpellOverrides(spellDefinition.spellId())));
        // The resolved definition is used for preflight and dispatch, while costs are quoted from
        // the unresolved spec's cost list with overrides applied key by key.
        SpellManager.SpellDefinition resolvedDefinition =
                SpellManager.resolve(spellDefinition, overrides);
        if (!SpellActions.preflight(caster, resolvedDefinition.spellSpec())) {
            return false;
        }
        // recurring false selects only the one-time costs paid at cast.
        List<ResourceQuote> resourceQuotes = quoteResourceCosts(
                caster, spellDefinition.spellId(), spellSpec.resourceCosts(), overrides, false);
        if (!ResourceTransactions.canAffordAll(caster, resourceQuotes)) {
            return false;
        }
        // A "cooldown_ticks" override is truncated by intValue before SpellCooldowns adjusts it,
        // e.g. 45.9 becomes 45.
        int effectiveCooldownTicks = SpellCooldowns.getEffectiveCooldownTicks(
                caster, overrides.containsKey("cooldown_ticks")
                        ? overrides.get("cooldown_ticks").intValue()
                        : spellSpec.cooldownTicks());

        List<SpellAugment> augments = new ArrayList<>();
        caster.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(cap -> augments.addAll(
                        cap.getAugments(spellDefinition.spellId())));

        // This snapshot is installed as CAST_OVERRIDES and also passed to dispatchCast, which
        // reuses resolvedDefinition as long as the current overrides still equal it.
        Map<String, Float> immutableOverrides = Map.copyOf(overrides);

        // Inside a running chain, the outer frame is reused so depth and path carry on; otherwise
        // a depth-0 root frame holds this spell, so it cannot chain back into itself.
        ChainFrame outerChainFrame = ACTIVE_CHAIN_FRAME.get();
        ChainFrame rootChainFrame = outerChainFrame != null ? outerChainFrame
                : new ChainFrame(0, List.of(spellDefinition.spellId()));
        SpellExecutionContext executionContext = new SpellExecutionContext(
                caster, spellDefinition.spellId(), augments,
                immutableOverrides, rootChainFrame);

        // Remembered so the finally block can put the spell's cooldown back if dispatch fails.
        int previousCooldown = SpellCooldowns.getRemainingTicks(caster,
                spellDefinition.spellId());
        Map<String, Float> previousOverrides = CAST_OVERRIDES.get();
        Map<ResourceLocation, List<LivingEntity>> previousHitTargets =
                CAST_HIT_TARGETS.get();
        Boolean previousAborted = CAST_ABORTED.get();
        ResourceLocation previousSpellId = CURRENT_SPELL_ID.get();
        ACTIVE_EXECUTION_CONTEXT.set(executionContext);
        ACTIVE_CHAIN_FRAME.set(rootChainFrame);
        CURRENT_SPELL_ID.set(spellDefinition.spellId());
        CAST_OVERRIDES.set(immutableOverrides);
        CAST_HIT_TARGETS.set(executionContext.hitTargets);
        CAST_ABORTED.set(false);
        // dispatched means the handler ran without aborting, so cooldowns stay; completed
        // additionally means commit, augments and event all ran.
        boolean completed = false;
        boolean dispatched = false;
        ResourceTransactions.Payment payment = null;
        try {
            // beforeCast may add costs through addResourceCost or set CAST_ABORTED; nothing has
            // been charged or started yet if it aborts.
            for (SpellAugment augment : augments) {
                augment.beforeCast(caster, spellDefinition.spellId());
            }
            if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                return false;
            }

            List<ResourceQuote> allCosts = new ArrayList<>(resourceQuotes);
            allCosts.addAll(executionContext.additionalCosts);
            // When m_7500_() is true, nothing is charged; a null payment returns before any
            // cooldown is touched, so no rollback is needed.
            payment = ResourceTransactions.beginPayment(
                    caster, caster.m_7500_() ? List.of() : allCosts);
            if (payment == null) {
                return false;
            }

            // Cooldowns start before dispatch; if dispatch aborts or throws, the finally block
            // rolls them back because dispatched is still false.
            SpellCooldowns.startCooldown(caster, GLOBAL_COOLDOWN_ID, DEFAULT_GLOBAL_COOLDOWN_TICKS);
            CoreNetworking.sendToPlayer(new SpellCooldownS2C(GLOBAL_COOLDOWN_ID,
                    DEFAULT_GLOBAL_COOLDOWN_TICKS), caster);

            if (!caster.m_7500_() && effectiveCooldownTicks > 0) {
                SpellCooldowns.startCooldown(
                        caster, spellDefinition.spellId(), effectiveCooldownTicks);
                CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                        spellDefinition.spellId(), effectiveCooldownTicks), caster);
            }

            // CAST_OVERRIDES equals immutableOverrides here, so the prepared definition is reused
            // instead of being resolved again.
            dispatchCast(caster, spellDefinition, resolvedDefinition,
                    immutableOverrides, CastOperation.CAST);
            if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                return false;
            }
            dispatched = true;
            // Commit happens only after a dispatch that did not abort; close in the finally block
            // runs on every path once a payment exists.
            payment.commit();

            for (SpellAugment augment : augments) {
                augment.apply(caster);
            }

            MinecraftForge.EVENT_BUS.post(
                    new SpellCastEvent(caster, spellDefinition.spellId()));
            completed = true;
        } finally {
            // The nested finally blocks make sure the ThreadLocals are restored even if close
            // throws, and that the cooldown rollback runs even if finishInitialDispatch throws.
            try {
                if (payment != null) {
                    payment.close();
                }
            } finally {
                setOrRemove(CAST_OVERRIDES, previousOverrides);
                setOrRemove(CAST_HIT_TARGETS, previousHitTargets);
                setOrRemove(CAST_ABORTED, previousAborted);
                setOrRemove(CURRENT_SPELL_ID, previousSpellId);
                ACTIVE_EXECUTION_CONTEXT.remove();
                setOrRemove(ACTIVE_CHAIN_FRAME, outerChainFrame);
                try {
                    // An incomplete cast cancels the context, so work retained during dispatch
                    // never fires completion hooks; a completed cast tries completion now, which
                    // runs at once when nothing was retained.
                    executionContext.finishInitialDispatch(!completed);
                } finally {
                    // Runs only when cooldowns were started (a payment exists) and dispatch did
                    // not finish: the spell's cooldown returns to its earlier remaining ticks and
                    // the global cooldown is cleared to 0.
                    if (!dispatched && payment != null) {
                        restoreCooldown(caster, spellDefinition.spellId(),
                                previousCooldown);
                        SpellCooldowns.clearCooldown(caster, GLOBAL_COOLDOWN_ID);
                        CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                                GLOBAL_COOLDOWN_ID, 0), caster);
                    }
                }
            }
        }
        return completed;
    }

    /**
     * Nothing happens unless the caster is m_6084_() on a ServerLevel and any given target is
     * m_6084_() in the same level. A ServerPlayer caster takes the full player path, with the
     * target as context entity and a direction built from both entities' m_146892_() points, and
     * those values are restored afterwards.
     */
    public static void castMob(LivingEntity caster, @Nullable LivingEntity target,
                               SpellManager.SpellDefinition spellDefinition) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        if (caster == null || !caster.m_6084_()
                || !(caster.m_9236_() instanceof ServerLevel)
                || target != null && (!target.m_6084_()
                || target.m_9236_() != caster.m_9236_())
                || spellDefinition == null || spellDefinition.spellSpec() == null) {
            return;
        }
        if (caster instanceof ServerPlayer serverPlayer) {
            LivingEntity previousEntity = CONTEXT_ENTITY.get();
            Vec3 previousDirection = CONTEXT_DIRECTION.get();
            setOrRemove(CONTEXT_ENTITY, target);
            setOrRemove(CONTEXT_DIRECTION,
                    target != null
                            ? target.m_146892_().m_82546_(caster.m_146892_()) : null);
            try {
                cast(serverPlayer, spellDefinition);
            } finally {
                setOrRemove(CONTEXT_DIRECTION, previousDirection);
                setOrRemove(CONTEXT_ENTITY, previousEntity);
            }
            return;
        }

        // Other casters skip cooldowns, costs, augments and overrides, and CHANNELED, TOGGLE or
        // unmapped types are dropped silently.
        Spell spell = BY_TYPE.get(spellDefinition.spellSpec().type());
        if (spell == null
                || spellDefinition.spellSpec().type() == SpellType.CHANNELED
                || spellDefinition.spellSpec().type() == SpellType.TOGGLE) {
            return;
        }
        LivingEntity previousActiveCaster = ACTIVE_CASTER.get();
        SpellExecutionContext previousExecutionContext =
                ACTIVE_EXECUTION_CONTEXT.get();
        Map<ResourceLocation, List<LivingEntity>> previousHitTargets =
                CAST_HIT_TARGETS.get();
        ChainFrame previousChainFrame = ACTIVE_CHAIN_FRAME.get();
        Boolean previousCastAborted = CAST_ABORTED.get();
        Cancellation previousCancellation = ACTIVE_CANCELLATION.get();
        // Scopes captured during this cast share this object, so an exception or an abort marks
        // them all cancelled and their deferred work does not run.
        Cancellation cancellation = new Cancellation();
        ACTIVE_CANCELLATION.set(cancellation);
        // Mob casts run without a player execution context.
        ACTIVE_EXECUTION_CONTEXT.remove();
        // A fresh hit map and root frame isolate the mob cast; the map is discarded afterwards,
        // because mob casts have no completion hooks.
        CAST_HIT_TARGETS.set(new HashMap<>());
        ACTIVE_CHAIN_FRAME.set(new ChainFrame(
                0, List.of(spellDefinition.spellId())));
        CAST_ABORTED.set(false);
        ACTIVE_CASTER.set(caster);
        LivingEntity previousEntity = CONTEXT_ENTITY.get();
        Vec3 previousDirection = CONTEXT_DIRECTION.get();
        ResourceLocation previousSpellId = CURRENT_SPELL_ID.get();
        Map<String, Float> previousOverrides = CAST_OVERRIDES.get();
        setOrRemove(CONTEXT_ENTITY, target);
        setOrRemove(CONTEXT_DIRECTION,
                target != null
                        ? target.m_146892_().m_82546_(caster.m_146892_()) : null);
        CURRENT_SPELL_ID.set(spellDefinition.spellId());
        // An empty map makes the lazy resolve in dispatchCast use the definition unchanged.
        CAST_OVERRIDES.set(Collections.emptyMap());
        try {
            dispatchCast(caster, spellDefinition, CastOperation.CAST);
        } catch (RuntimeException | Error e) {
            cancellation.cancelled = true;
            throw e;
        } finally {
            if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                cancellation.cancelled = true;
            }
            // Every local set above is restored, including the player context removed at the
            // start, so a mob cast inside a player cast leaves the player cast intact.
            setOrRemove(ACTIVE_CANCELLATION, previousCancellation);
            setOrRemove(CAST_HIT_TARGETS, previousHitTargets);
            setOrRemove(ACTIVE_CHAIN_FRAME, previousChainFrame);
            setOrRemove(CAST_ABORTED, previousCastAborted);
            setOrRemove(ACTIVE_CASTER, previousActiveCaster);
            setOrRemove(ACTIVE_EXECUTION_CONTEXT, previousExecutionContext);
            setOrRemove(CAST_OVERRIDES, previousOverrides);
            setOrRemove(CONTEXT_DIRECTION, previousDirection);
            setOrRemove(CONTEXT_ENTITY, previousEntity);
            setOrRemove(CURRENT_SPELL_ID, previousSpellId);
        }
    }

    /**
     * Inside the matching cast, returns the augment list fixed when the context was built;
     * otherwise reads the capability, or an empty list when it is missing.
     */
    public static List<SpellAugment> getAugments(ServerPlayer caster, ResourceLocation spellId) {
        SpellExecutionContext context = ACTIVE_EXECUTION_CONTEXT.get();
        if (context != null && context.caster == caster && context.spellId.equals(spellId)) {
            return context.augments;
        }
        return caster.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .map(cap -> cap.getAugments(spellId))
                .orElse(List.of());
    }

    /**
     * Forwards the position to every augment of the spell, using getAugments' choice between the
     * cast's list and the capability.
     */
    public static void notifyReachDestination(ServerPlayer caster, ResourceLocation spellId, Vec3 position) {
        for (SpellAugment augment : getAugments(caster, spellId)) {
            augment.onReachDestination(caster, position);
        }
    }

    /**
     * Does nothing without a toggle condition. An armed toggle is disarmed without checking
     * cooldowns or costs. Arming checks the global cooldown, the spell cooldown unless m_7500_()
     * is true, and the class, then spends the one-time costs directly, starts only the global
     * cooldown, arms the toggle with the resolved definition and posts the cast event.
     */
    private static void handleToggle(ServerPlayer caster, SpellManager.SpellDefinition spellDefinition,
                                     SpellSpec spellSpec) {
        if (spellSpec.toggleCondition() == null) {
            return;
        }
        TriggerType.fromString(
                spellSpec.toggleCondition());
        if (PassiveTriggerRegistry.isToggleArmed(caster.m_20148_(), spellDefinition.spellId())) {
            PassiveTriggerRegistry.disarmToggle(caster.m_20148_(), spellDefinition.spellId());
            CoreNetworking.sendToPlayer(new ToggleSpellStateS2C(spellDefinition.spellId(), false), caster);
            return;
        }
        if (!SpellCooldowns.isOffCooldown(caster, GLOBAL_COOLDOWN_ID)) {
            return;
        }
        if (!caster.m_7500_()) {
            if (!SpellCooldowns.isOffCooldown(caster, spellDefinition.spellId())) {
                return;
            }
        }
        if (!SpellClassRegistry.canCast(caster, spellSpec.spellClasses())) {
            return;
        }
        Map<String, Float> overrides = new HashMap<>();
        caster.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(cap -> overrides.putAll(cap.getSpellOverrides(spellDefinition.spellId())));
        SpellManager.SpellDefinition resolvedDefinition = SpellManager.resolve(spellDefinition, overrides);
        List<ResourceQuote> resourceQuotes = quoteResourceCosts(
                caster, spellDefinition.spellId(), spellSpec.resourceCosts(), overrides, false);
        // An empty result from spendAll counts as failure; the spend is skipped when there are no
        // quotes or m_7500_() is true.
        if (!caster.m_7500_() && !resourceQuotes.isEmpty()
                && ResourceTransactions.spendAll(caster, resourceQuotes).isEmpty()) {
            return;
        }
        SpellCooldowns.startCooldown(caster, GLOBAL_COOLDOWN_ID, DEFAULT_GLOBAL_COOLDOWN_TICKS);
        CoreNetworking.sendToPlayer(new SpellCooldownS2C(GLOBAL_COOLDOWN_ID, DEFAULT_GLOBAL_COOLDOWN_TICKS), caster);
        PassiveTriggerRegistry.armToggle(caster, resolvedDefinition);
        CoreNetworking.sendToPlayer(new ToggleSpellStateS2C(spellDefinition.spellId(), true), caster);
        MinecraftForge.EVENT_BUS.post(new SpellCastEvent(caster, spellDefinition.spellId()));
    }

    /**
     * Runs as a chained step, so depth and path limits apply; if the toggle's id is already in the
     * active chain path, nothing happens.
     */
    public static void triggerToggle(ServerPlayer caster, SpellManager.SpellDefinition definition,
                                     @Nullable LivingEntity target) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        if (!caster.m_6084_() || caster.m_5833_()
                || definition.spellSpec().type() != SpellType.TOGGLE) {
            return;
        }
        runChainedSpell(definition.spellId(), getActiveChainDepth(),
                ABSOLUTE_MAX_CHAIN_DEPTH,
                () -> triggerToggleInScope(caster, definition, target));
    }

    /**
     * Runs one firing of an armed toggle inside a new scope whose context uses the frame
     * runChainedSpell just pushed. Only augment-added costs are charged, one CAST work unit is
     * taken here because dispatchPreparedCast is not used, and action groups are applied directly.
     * On abort or failure, both cooldowns return to the remaining ticks they had before.
     */
    private static void triggerToggleInScope(ServerPlayer caster,
            SpellManager.SpellDefinition definition, @Nullable LivingEntity target) {
        ResourceLocation id = definition.spellId();
        Map<String, Float> overrides = caster.getCapability(
                PlayerSpellsProvider.PLAYER_SPELLS)
                .map(cap -> cap.getSpellOverrides(id)).orElse(Map.of());
        List<SpellAugment> augments = caster.getCapability(
                PlayerSpellsProvider.PLAYER_SPELLS)
                .map(cap -> cap.getAugments(id)).orElse(List.of());
        SpellManager.SpellDefinition resolved = SpellManager.resolve(definition, overrides);
        SpellExecutionContext context = new SpellExecutionContext(
                caster, id, augments, overrides, ACTIVE_CHAIN_FRAME.get());
        ExecutionScope scope = new ExecutionScope(
                context, id, overrides, context.hitTargets, target, null,
                SpellDispatcher::executeChainCast, ACTIVE_CHAIN_FRAME.get());
        scope.run(() -> {
            boolean completed = false;
            boolean dispatched = false;
            int previousCooldown = SpellCooldowns.getRemainingTicks(caster, id);
            int previousGlobalCooldown = SpellCooldowns.getRemainingTicks(
                    caster, GLOBAL_COOLDOWN_ID);
            ResourceTransactions.Payment payment = null;
            try {
                for (SpellAugment augment : augments) {
                    augment.beforeCast(caster, id);
                }
                if (Boolean.TRUE.equals(CAST_ABORTED.get())
                        || !SpellActions.preflight(caster, resolved.spellSpec())) {
                    return;
                }
                payment = ResourceTransactions.beginPayment(caster,
                        caster.m_7500_() ? List.of() : context.additionalCosts);
                // If the budget is exhausted, the payment is still open but undispatched, so the
                // finally block closes it and resends the unchanged cooldowns.
                if (payment == null || !SpellWorkBudget.take(caster.m_284548_(),
                        caster.m_20148_(), SpellWorkBudget.Work.CAST, 1)) {
                    return;
                }
                // This path uses the resolved spec's cooldownTicks and does not read a
                // "cooldown_ticks" override key.
                int cooldown = SpellCooldowns.getEffectiveCooldownTicks(
                        caster, resolved.spellSpec().cooldownTicks());
                if (!caster.m_7500_() && cooldown > 0) {
                    SpellCooldowns.startCooldown(caster, id, cooldown);
                    CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                            id, cooldown), caster);
                }
                SpellCooldowns.startCooldown(caster, GLOBAL_COOLDOWN_ID, DEFAULT_GLOBAL_COOLDOWN_TICKS);
                CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                        GLOBAL_COOLDOWN_ID, DEFAULT_GLOBAL_COOLDOWN_TICKS), caster);
                SpellSpec spec = resolved.spellSpec();
                // The target is recorded only if it is m_6084_(), shares the caster's level and is
                // accepted by the action groups for hit delivery.
                if (target != null && target.m_6084_()
                        && target.m_9236_() == caster.m_9236_()
                        && SpellActions.acceptsHitDeliveryTarget(
                        caster, target, spec.actionGroups(), false)) {
                    recordHitTarget(id, target);
                }
                Vec3 origin = resolveOrigin(
                        spec.origin(), caster, spec.range());
                // The origin falls back to the target's position and then to the caster's.
                SpellActions.applyLifecycleActionGroups(caster,
                        origin != null ? origin : target != null
                                ? target.m_20182_() : caster.m_20182_(),
                        spec.range(), spec.actionGroups(),
                        SpellActions.ActionPhase.ACTION_GROUPS);
                if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                    return;
                }
                dispatched = true;
                payment.commit();
                for (SpellAugment augment : augments) {
                    augment.apply(caster);
                }
                completed = true;
            } finally {
                try {
                    if (payment != null) {
                        payment.close();
                    }
                } finally {
                    try {
                        context.finishInitialDispatch(!completed);
                    } finally {
                        if (!dispatched && payment != null) {
                            restoreCooldown(caster, id, previousCooldown);
                            restoreCooldown(caster, GLOBAL_COOLDOWN_ID,
                                    previousGlobalCooldown);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the cooldown and restarts it only for a positive value, and always sends the
     * resulting value to the client. Example: 0 leaves it cleared, and the client is told 0.
     */
    private static void restoreCooldown(ServerPlayer caster, ResourceLocation spellId,
                                        int remainingTicks) {
        SpellCooldowns.clearCooldown(caster, spellId);
        if (remainingTicks > 0) {
            SpellCooldowns.startCooldown(caster, spellId, remainingTicks);
        }
        CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                spellId, remainingTicks), caster);
    }

    /**
     * Runs a channel's action groups in a new context whose root frame has depth 0, so chains
     * started here begin afresh. With completionHooks true it uses the ACTION_GROUPS phase and the
     * context will fire completion hooks; with false it uses ON_CAST, adds cast presentation, and
     * completes without hooks. Returns finishInitialDispatch for the caller to call later with its
     * abort flag, or null when the groups aborted, threw, or the scope was already cancelled, in
     * which case the context is already cancelled.
     */
    @Nullable
    static Consumer<Boolean> runChannelGroups(
            ServerPlayer caster, SpellManager.SpellDefinition definition,
            Map<String, Float> overrides, List<SpellAugment> augments,
            List<ActionGroupSpec> groups, boolean completionHooks) {
        ChainFrame frame = new ChainFrame(0, List.of(definition.spellId()));
        SpellExecutionContext context = new SpellExecutionContext(
                caster, definition.spellId(), augments, overrides, frame);
        context.completionHooks = completionHooks;
        ExecutionScope scope = new ExecutionScope(
                context, definition.spellId(), overrides, context.hitTargets,
                CONTEXT_ENTITY.get(), CONTEXT_DIRECTION.get(),
                SpellDispatcher::executeChainCast, frame);
        boolean[] completed = {false};
        try {
            scope.run(() -> {
                SpellSpec spec = definition.spellSpec();
                Vec3 origin = resolveOrigin(spec.origin(), caster, spec.range());
                SpellActions.applyLifecycleActionGroups(caster,
                        origin != null ? origin : caster.m_20182_(),
                        spec.range(), groups,
                        completionHooks ? SpellActions.ActionPhase.ACTION_GROUPS
                                : SpellActions.ActionPhase.ON_CAST);
                if (!completionHooks && !Boolean.TRUE.equals(CAST_ABORTED.get())) {
                    applyCastPresentation(caster, spec);
                }
                completed[0] = !Boolean.TRUE.equals(CAST_ABORTED.get());
            });
            // completed[0] stays false if scope.run skipped the task because the scope was
            // cancelled, so the finally block cancels the context.
            return completed[0] ? context::finishInitialDispatch : null;
        } finally {
            if (!completed[0]) {
                context.finishInitialDispatch(true);
            }
        }
    }

    /**
     * Plays the CAST_EVENT presentation at the resolved origin, or at the caster's position for
     * CASTER.
     */
    private static void applyCastPresentation(LivingEntity caster, SpellSpec spec) {
        Vec3 origin = resolveOrigin(spec.origin(), caster, spec.range());
        SpellActions.applyPresentation(caster, null, origin != null
                        ? origin : caster.m_20182_(),
                spec.range(), SpellActions.getParticleScale(spec),
                spec.colorRgb(), spec.castEvent(),
                SpellActions.ActionPhase.CAST_EVENT);
    }

    /**
     * Resolution is deferred until after the work-budget check, using whatever CAST_OVERRIDES
     * holds at that moment.
     */
    private static void dispatchCast(LivingEntity caster, SpellManager.SpellDefinition spellDefinition,
                                     CastOperation operation) {
        dispatchPreparedCast(caster,
                () -> SpellManager.resolve(spellDefinition,
                        getCastOverrides()), operation);
    }

    /**
     * Reuses the already checked definition when the current overrides equal the ones it was
     * resolved with; otherwise resolves the original again against the current overrides.
     */
    private static void dispatchCast(LivingEntity caster, SpellManager.SpellDefinition original,
                                     SpellManager.SpellDefinition prepared,
                                     Map<String, Float> checkedOverrides,
                                     CastOperation operation) {
        dispatchPreparedCast(caster, () -> {
            Map<String, Float> current = getCastOverrides();
            return checkedOverrides.equals(current)
                    ? prepared : SpellManager.resolve(original, current);
        }, operation);
    }

    private static Map<String, Float> getCastOverrides() {
        Map<String, Float> overrides = CAST_OVERRIDES.get();
        return overrides == null ? Map.of() : overrides;
    }

    /**
     * A caster outside a ServerLevel or without work budget aborts before the definition is even
     * resolved. Non-player casters cannot run CHANNELED or TOGGLE specs. Every refusal sets
     * CAST_ABORTED instead of throwing, so callers check that flag.
     */
    private static void dispatchPreparedCast(LivingEntity caster,
            Supplier<SpellManager.SpellDefinition> resolve, CastOperation operation) {
        if (!(caster.m_9236_() instanceof ServerLevel budgetLevel) || !SpellWorkBudget.take(
                budgetLevel, caster.m_20148_(), SpellWorkBudget.Work.CAST, 1)) {
            CAST_ABORTED.set(true);
            return;
        }
        SpellManager.SpellDefinition spellDefinition = resolve.get();
        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (!acceptsOperation(spellSpec.type(), operation)
                || (!(caster instanceof ServerPlayer)
                && (spellSpec.type() == SpellType.CHANNELED
                || spellSpec.type() == SpellType.TOGGLE))) {
            CAST_ABORTED.set(true);
            return;
        }
        // Non-player casters never reach this lambda: RELEASE_CHANNEL passes only for CHANNELED,
        // which is refused above for them.
        Spell castSpell = operation == CastOperation.RELEASE_CHANNEL
                ? (casterEntity, definition) -> SpellChannels.releaseChannel(
                (ServerPlayer) casterEntity, definition)
                : BY_TYPE.get(spellSpec.type());
        // A type with no handler aborts; player casters are also sent the message through m_5661_.
        if (castSpell == null) {
            CAST_ABORTED.set(true);
            if (caster instanceof ServerPlayer playerCaster) {
                playerCaster.m_5661_(Component.m_237113_(
                        "No caster for spell type: " + spellSpec.type()), true);
            }
            return;
        }

        // The handler runs with the resolved spell id, hit index 0, the ACTION_GROUPS phase and
        // this class's chain invoker, and all four are restored afterwards.
        ResourceLocation previousSpellId = CURRENT_SPELL_ID.get();
        CURRENT_SPELL_ID.set(spellDefinition.spellId());
        int previousHitIndex = SpellActions.CURRENT_HIT_INDEX.get();
        SpellActions.CURRENT_HIT_INDEX.set(0);
        SpellActions.ActionPhase previousPhase = SpellActions.CURRENT_ACTION_PHASE.get();
        SpellActions.CURRENT_ACTION_PHASE.set(SpellActions.ActionPhase.ACTION_GROUPS);
        SpellActions.ChainedSpellInvoker previousInvoker = ACTIVE_CHAIN_INVOKER.get();
        ACTIVE_CHAIN_INVOKER.set(SpellDispatcher::executeChainCast);
        try {
            castSpell.cast(caster, spellDefinition);
            // Presentation is played only for a plain CAST that the handler did not abort, not for
            // a channel release.
            if (operation == CastOperation.CAST
                    && !Boolean.TRUE.equals(CAST_ABORTED.get())) {
                applyCastPresentation(caster, spellSpec);
            }
        } finally {
            setOrRemove(CURRENT_SPELL_ID, previousSpellId);
            SpellActions.CURRENT_HIT_INDEX.set(previousHitIndex);
            SpellActions.CURRENT_ACTION_PHASE.set(previousPhase);
            if (previousInvoker != null) {
                ACTIVE_CHAIN_INVOKER.set(previousInvoker);
            } else {
                ACTIVE_CHAIN_INVOKER.remove();
            }
        }
    }

    /**
     * The invoker used by spell actions to start a chained spell. When no frame exists but a spell
     * is current, a root frame holding that spell is pushed first so the chain cannot loop back to
     * it. runChainedSpell prefers a frame's depth, so immediateDepth counts only when there is
     * neither a frame nor a current spell. Example: no frame or spell, immediateDepth 3,
     * maximumDepth 5 gives next depth 4, which runs.
     */
    private static void executeChainCast(LivingEntity caster, ResourceLocation spellId,
                                         CastOrigin origin, @Nullable EntityHitResult entityHitResult,
                                         Vec3 hitPos, @Nullable Float range,
                                         float rangeMultiplier, int immediateDepth,
                                         int maximumDepth, Map<String, Float> overrides) {
        ChainFrame previousFrame = ACTIVE_CHAIN_FRAME.get();
        if (previousFrame == null && CURRENT_SPELL_ID.get() != null) {
            ACTIVE_CHAIN_FRAME.set(new ChainFrame(0,
                    List.of(CURRENT_SPELL_ID.get())));
        }
        try {
            runChainedSpell(spellId, Math.max(immediateDepth, getActiveChainDepth()),
                    maximumDepth, () -> executeChainCastInScope(
                    caster, spellId, origin, entityHitResult, hitPos, range,
                    rangeMultiplier, overrides));
        } finally {
            setOrRemove(ACTIVE_CHAIN_FRAME, previousFrame);
        }
    }

    /**
     * Unknown ids or specs do nothing. The range is (the given range or the spec's range) times
     * rangeMultiplier and must be finite and within 0..MAX_RANGE, or an exception is thrown; e.g.
     * spec range 10 with multiplier 1.5 gives 15. The spec is rebuilt only when range or origin
     * differ. The caller's overrides replace, rather than merge with, the outer ones.
     */
    private static void executeChainCastInScope(
            LivingEntity caster, ResourceLocation spellId, CastOrigin origin,
            @Nullable EntityHitResult entityHitResult, Vec3 hitPos,
            @Nullable Float range, float rangeMultiplier,
            Map<String, Float> overrides) {
        SpellManager.SpellDefinition definition = SpellManager.getById(spellId);
        if (definition == null) {
            return;
        }
        SpellSpec original = definition.spellSpec();
        if (original == null) {
            return;
        }

        float effectiveRange = (range != null ? range : original.range()) * rangeMultiplier;
        if (!Float.isFinite(effectiveRange) || effectiveRange < 0.0F
                || effectiveRange > SpellManager.MAX_RANGE) {
            throw new IllegalArgumentException(
                    "Chained spell range exceeds runtime limits: " + spellId);
        }
        SpellSpec castSpec = original;
        if (effectiveRange != original.range() || origin != original.origin()) {
            castSpec = SpellSpec.from(original).range(
                            effectiveRange).origin(origin).build();
        }
        SpellManager.SpellDefinition castDefinition =
                castSpec == original ? definition : new SpellManager.SpellDefinition(
                        definition.spellId(), definition.classMask(), castSpec);

        // The hit entity becomes the context entity only if it is a LivingEntity; otherwise the
        // context entity is cleared for this step.
        LivingEntity chainEntity = entityHitResult != null
                && entityHitResult.m_82443_() instanceof LivingEntity living
                ? living : null;
        Vec3 previousHitPos = CONTEXT_HIT_POSITION.get();
        setOrRemove(CONTEXT_HIT_POSITION, hitPos);
        LivingEntity previousEntity = CONTEXT_ENTITY.get();
        setOrRemove(CONTEXT_ENTITY, chainEntity);
        Map<String, Float> previousOverrides = CAST_OVERRIDES.get();
        Boolean previousAborted = CAST_ABORTED.get();
        CAST_OVERRIDES.set(Map.copyOf(overrides));
        CAST_ABORTED.set(false);
        boolean chainedCastAborted;
        try {
            dispatchCast(caster, castDefinition, CastOperation.CAST);
            chainedCastAborted = Boolean.TRUE.equals(CAST_ABORTED.get());
        } finally {
            setOrRemove(CAST_OVERRIDES, previousOverrides);
            setOrRemove(CONTEXT_ENTITY, previousEntity);
            setOrRemove(CONTEXT_HIT_POSITION, previousHitPos);
            setOrRemove(CAST_ABORTED, previousAborted);
        }
        // Set after the outer value is restored, so an aborted chained spell also aborts the
        // enclosing dispatch and, through it, the cast that started the chain.
        if (chainedCastAborted) {
            CAST_ABORTED.set(true);
        }
    }

    /**
     * Starts a chained cast along a given direction, subject to the same depth and path limits.
     */
    public static void castChained(ServerPlayer caster, ResourceLocation spellId,
                                   Map<String, Float> overrides, Vec3 direction) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        runChainedSpell(spellId, getActiveChainDepth(), ABSOLUTE_MAX_CHAIN_DEPTH,
                () -> castChainedInScope(caster, spellId, overrides, direction));
    }

    private static void castChainedInScope(
            ServerPlayer caster, ResourceLocation spellId,
            Map<String, Float> overrides, Vec3 direction) {
        SpellManager.SpellDefinition definition = SpellManager.getById(spellId);
        if (definition == null) {
            return;
        }
        SpellSpec spec = definition.spellSpec();
        if (spec == null) {
            return;
        }
        Vec3 previousDirection = CONTEXT_DIRECTION.get();
        Map<String, Float> previousOverrides = CAST_OVERRIDES.get();
        Boolean previousAborted = CAST_ABORTED.get();
        // A null direction keeps the direction already in effect.
        if (direction != null) {
            CONTEXT_DIRECTION.set(direction);
        }
        CAST_OVERRIDES.set(overrides.isEmpty()
                ? Collections.emptyMap() : Map.copyOf(overrides));
        CAST_ABORTED.set(false);
        boolean chainedCastAborted;
        try {
            dispatchCast(caster, definition, CastOperation.CAST);
            chainedCastAborted = Boolean.TRUE.equals(CAST_ABORTED.get());
        } finally {
            setOrRemove(CONTEXT_DIRECTION, previousDirection);
            setOrRemove(CAST_OVERRIDES, previousOverrides);
            setOrRemove(CAST_ABORTED, previousAborted);
        }
        if (chainedCastAborted) {
            CAST_ABORTED.set(true);
        }
    }

    /**
     * Returns true only when the chain limits allowed the step and the passive cast completed.
     */
    public static boolean castPassive(ServerPlayer serverPlayer,
                                      SpellManager.SpellDefinition spellDefinition,
                                      Map<String, Object> effectData,
                                      int rank,
                                      @Nullable LivingEntity contextEntity) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        boolean[] completed = {false};
        boolean invoked = runChainedSpell(spellDefinition.spellId(), getActiveChainDepth(),
                ABSOLUTE_MAX_CHAIN_DEPTH, () -> completed[0] = castPassiveInScope(
                        serverPlayer, spellDefinition, effectData, rank, contextEntity));
        return invoked && completed[0];
    }

    /**
     * Overrides are the caster's stored ones, overwritten by the "set" values of the effect data
     * resolved for the rank. Only augment-added costs are charged, and no cooldown or cast event
     * is involved. The context's root frame is the one runChainedSpell pushed, so its chained
     * spells continue that chain.
     */
    private static boolean castPassiveInScope(
            ServerPlayer serverPlayer, SpellManager.SpellDefinition spellDefinition,
            Map<String, Object> effectData, int rank, @Nullable LivingEntity contextEntity) {

        ResourceLocation spellId = spellDefinition.spellId();
        Map<String, Float> overrides = new HashMap<>();
        serverPlayer.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .ifPresent(cap -> overrides.putAll(cap.getSpellOverrides(spellId)));

        Object setMap = effectData.get("set");
        overrides.putAll(SpellManager.Overrides.resolveValues(setMap, rank));
        Map<String, Float> immutableOverrides = Map.copyOf(overrides);

        List<SpellAugment> augments = serverPlayer.getCapability(PlayerSpellsProvider.PLAYER_SPELLS)
                .map(cap -> cap.getAugments(spellId)).orElse(List.of());
        SpellManager.SpellDefinition resolvedDefinition =
                SpellManager.resolve(spellDefinition, immutableOverrides);
        SpellSpec originalSpellSpec = resolvedDefinition.spellSpec();
        if (originalSpellSpec == null) {
            return false;
        }
        SpellExecutionContext executionContext = new SpellExecutionContext(
                serverPlayer, spellId, augments, immutableOverrides,
                ACTIVE_CHAIN_FRAME.get());
        ExecutionScope executionScope = new ExecutionScope(
                executionContext, spellId, immutableOverrides, executionContext.hitTargets,
                contextEntity, null, SpellDispatcher::executeChainCast,
                ACTIVE_CHAIN_FRAME.get());

        boolean[] completed = {false};
        executionScope.run(() -> {
            try {
                for (SpellAugment augment : augments) {
                    augment.beforeCast(serverPlayer, spellId);
                }
                if (Boolean.TRUE.equals(CAST_ABORTED.get())
                        || !SpellActions.preflight(serverPlayer, originalSpellSpec)) {
                    return;
                }
                // try-with-resources skips close for a null resource, so the null check below can
                // simply return.
                try (ResourceTransactions.Payment payment = ResourceTransactions.beginPayment(
                        serverPlayer, serverPlayer.m_7500_()
                                ? List.of() : executionContext.additionalCosts)) {
                    if (payment == null) {
                        return;
                    }
                    dispatchCast(serverPlayer, spellDefinition,
                            resolvedDefinition, immutableOverrides,
                            CastOperation.CAST);
                    if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                        return;
                    }
                    payment.commit();
                    for (SpellAugment augment : augments) {
                        augment.apply(serverPlayer);
                    }
                    completed[0] = true;
                }
            } finally {
                // Runs on every exit, cancelling the context unless the cast completed.
                executionContext.finishInitialDispatch(!completed[0]);
            }
        });
        return completed[0];
    }

    /**
     * A null value removes the entry instead of storing null.
     */
    private static <T> void setOrRemove(ThreadLocal<T> local, @Nullable T value) {
        if (value != null) {
            local.set(value);
        } else {
            local.remove();
        }
    }

    /**
     * Depth comes from the outer frame when present, otherwise from currentDepth floored at 0. The
     * limit is min(configured, 32) for a positive configured maximum, else 32. Example: at depth
     * 31 with 40 configured, the limit is 32, so depth 32 runs and a step from 32 is refused. A
     * spell already on the path is refused. Returns true once the cast runs, even if it aborted,
     * and always restores the outer frame.
     */
    private static boolean runChainedSpell(
            ResourceLocation spellId, int currentDepth, int configuredMaximumDepth,
            Runnable spellCast) {
        if (spellId == null || spellCast == null) {
            return false;
        }
        ChainFrame outerFrame = ACTIVE_CHAIN_FRAME.get();
        int activeDepth = outerFrame != null
                ? outerFrame.depth() : Math.max(0, currentDepth);
        int limit = configuredMaximumDepth > 0
                ? Math.min(configuredMaximumDepth, ABSOLUTE_MAX_CHAIN_DEPTH)
                : ABSOLUTE_MAX_CHAIN_DEPTH;
        int nextDepth = activeDepth + 1;
        if (nextDepth > limit || nextDepth > ABSOLUTE_MAX_CHAIN_DEPTH) {
            return false;
        }
        List<ResourceLocation> outerPath = outerFrame != null
                ? outerFrame.spellPath() : List.of();
        if (outerPath.contains(spellId)) {
            return false;
        }
        List<ResourceLocation> path = new ArrayList<>(
                outerPath.size() + 1);
        path.addAll(outerPath);
        path.add(spellId);

        ChainFrame nextFrame = new ChainFrame(nextDepth, List.copyOf(path));
        ACTIVE_CHAIN_FRAME.set(nextFrame);
        try {
            spellCast.run();
            return true;
        } finally {
            setOrRemove(ACTIVE_CHAIN_FRAME, outerFrame);
        }
    }

    /**
     * True while a player cast context is installed on this thread.
     */
    static boolean hasActiveExecution() {
        return ACTIVE_EXECUTION_CONTEXT.get() != null;
    }

    /**
     * Finishes a channel using the overrides and augments captured when it began. Costs are only
     * augment-added ones, and preflight runs after the payment opens. Only the spell cooldown is
     * started, and only when m_7500_() is false, yet a failed release restores both the spell and
     * global cooldowns to their earlier remaining ticks. The spell is dispatched with
     * RELEASE_CHANNEL.
     */
    static void completeChannel(ServerPlayer caster, SpellChannels.ChannelState chargeState) {
        SpellManager.SpellDefinition spellDefinition = chargeState.spellDefinition();
        SpellSpec spellSpec = spellDefinition.spellSpec();
        Map<String, Float> immutableOverrides = chargeState.overrides();
        List<SpellAugment> augments = chargeState.augments();
        Map<String, Float> previousOverrides = CAST_OVERRIDES.get();
        Map<ResourceLocation, List<LivingEntity>> previousHitTargets =
                CAST_HIT_TARGETS.get();
        Boolean previousAborted = CAST_ABORTED.get();
        ResourceLocation previousSpellId = CURRENT_SPELL_ID.get();
        ChainFrame outerChainFrame = ACTIVE_CHAIN_FRAME.get();
        ChainFrame rootChainFrame = outerChainFrame != null ? outerChainFrame
                : new ChainFrame(0, List.of(spellDefinition.spellId()));
        SpellExecutionContext executionContext = new SpellExecutionContext(
                caster, spellDefinition.spellId(), augments,
                immutableOverrides, rootChainFrame);
        ACTIVE_EXECUTION_CONTEXT.set(executionContext);
        ACTIVE_CHAIN_FRAME.set(rootChainFrame);
        CURRENT_SPELL_ID.set(spellDefinition.spellId());
        CAST_HIT_TARGETS.set(executionContext.hitTargets);
        CAST_OVERRIDES.set(immutableOverrides);
        CAST_ABORTED.set(false);
        int previousCooldown = SpellCooldowns.getRemainingTicks(caster,
                spellDefinition.spellId());
        int previousGlobalCooldown = SpellCooldowns.getRemainingTicks(
                caster, GLOBAL_COOLDOWN_ID);
        boolean completed = false;
        boolean dispatched = false;
        ResourceTransactions.Payment payment = null;
        try {
            for (SpellAugment augment : augments) {
                augment.beforeCast(caster, spellDefinition.spellId());
            }
            if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                return;
            }

            payment = ResourceTransactions.beginPayment(caster,
                    caster.m_7500_() ? List.of() : executionContext.additionalCosts);
            if (payment == null || !SpellActions.preflight(caster, spellSpec)) {
                return;
            }

            if (!caster.m_7500_()) {
                int effectiveCooldown = SpellCooldowns.getEffectiveCooldownTicks(
                        caster, immutableOverrides.containsKey("cooldown_ticks")
                                ? immutableOverrides.get("cooldown_ticks").intValue()
                                : spellSpec.cooldownTicks());
                if (effectiveCooldown > 0) {
                    SpellCooldowns.startCooldown(
                            caster, spellDefinition.spellId(), effectiveCooldown);
                    CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                            spellDefinition.spellId(), effectiveCooldown), caster);
                }
            }

            dispatchCast(caster, spellDefinition, CastOperation.RELEASE_CHANNEL);
            if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                return;
            }
            dispatched = true;
            payment.commit();

            for (SpellAugment augment : augments) {
                augment.apply(caster);
            }

            MinecraftForge.EVENT_BUS.post(
                    new SpellCastEvent(caster, spellDefinition.spellId()));
            completed = true;
        } finally {
            try {
                if (payment != null) {
                    payment.close();
                }
            } finally {
                setOrRemove(CAST_OVERRIDES, previousOverrides);
                setOrRemove(CAST_HIT_TARGETS, previousHitTargets);
                setOrRemove(CAST_ABORTED, previousAborted);
                setOrRemove(CURRENT_SPELL_ID, previousSpellId);
                ACTIVE_EXECUTION_CONTEXT.remove();
                setOrRemove(ACTIVE_CHAIN_FRAME, outerChainFrame);
                try {
                    executionContext.finishInitialDispatch(!completed);
                } finally {
                    if (!dispatched && payment != null) {
                        restoreCooldown(caster, spellDefinition.spellId(),
                                previousCooldown);
                        restoreCooldown(caster, GLOBAL_COOLDOWN_ID,
                                previousGlobalCooldown);
                    }
                }
            }
        }
    }

    /**
     * Mutable flag shared by reference between a mob cast and every scope captured during it.
     */
    private static final class Cancellation {
        private boolean cancelled;
    }

    /**
     * A snapshot of cast state that deferred work can re-enter later. Part is read from the
     * ThreadLocals at construction and part is passed in; run installs it around a task and puts
     * the thread's previous values back afterwards.
     */
    public static final class ExecutionScope {
        @Nullable
        private final Cancellation cancellation;
        private final int hitIndex;
        private final SpellActions.ActionPhase actionPhase;
        private final long generation;
        @Nullable
        private final Vec3 hitPosition;
        @Nullable
        private final LivingEntity scopeCaster;
        @Nullable
        private final Level startingLevel;
        @Nullable
        private final SpellExecutionContext executionContext;
        @Nullable
        private final ResourceLocation spellId;
        @Nullable
        private final Map<String, Float> overrides;
        @Nullable
        private final Map<ResourceLocation, List<LivingEntity>> hitTargets;
        @Nullable
        private final LivingEntity contextEntity;
        @Nullable
        private final Vec3 contextDirection;
        @Nullable
        private final SpellActions.ChainedSpellInvoker chainedSpellInvoker;
        @Nullable
        private final ChainFrame chainFrame;

        private ExecutionScope(@Nullable SpellExecutionContext executionContext,
                               @Nullable ResourceLocation spellId,
                               @Nullable Map<String, Float> overrides,
                               @Nullable Map<ResourceLocation, List<LivingEntity>> hitTargets,
                               @Nullable LivingEntity contextEntity,
                               @Nullable Vec3 contextDirection,
                               @Nullable SpellActions.ChainedSpellInvoker chainedSpellInvoker,
                               @Nullable ChainFrame chainFrame) {
            // These fields are taken from the calling thread at construction, not from the
            // arguments.
            this.cancellation = ACTIVE_CANCELLATION.get();
            this.hitIndex = SpellActions.CURRENT_HIT_INDEX.get();
            this.actionPhase = SpellActions.CURRENT_ACTION_PHASE.get();
            // A later change of the definitions generation makes the scope count as cancelled.
            this.generation = GameplayDefinitions.getCurrent().generation();
            this.hitPosition = CONTEXT_HIT_POSITION.get();
            this.scopeCaster = executionContext != null
                    ? executionContext.caster
                    : ACTIVE_CASTER.get();
            this.startingLevel = scopeCaster != null
                    ? scopeCaster.m_9236_() : null;
            this.executionContext = executionContext;
            this.spellId = spellId;
            this.overrides = overrides;
            this.hitTargets = hitTargets;
            this.contextEntity = contextEntity;
            this.contextDirection = contextDirection;
            this.chainedSpellInvoker = chainedSpellInvoker;
            this.chainFrame = chainFrame;
        }

        /**
         * Compares context identity; false when this scope has no context.
         */
        public boolean isSameCast(ExecutionScope other) {
            return this.executionContext != null
                    && this.executionContext == other.executionContext;
        }

        /**
         * Pins the context so its completion waits; each retain needs a matching release, because
         * completion runs only when the count is back to 0.
         */
        public void retain() {
            if (this.executionContext != null) {
                this.executionContext.retain();
            }
        }

        /**
         * A cancelled scope cancels the context before releasing, so completion hooks are skipped.
         */
        public void release() {
            if (this.executionContext != null) {
                if (isCancelled()) {
                    this.executionContext.cancel();
                }
                this.executionContext.release();
            }
        }

        /**
         * True when the mob-cast flag is set, the generation changed, the scope caster is not
         * m_6084_(), m_213877_() is true or its level changed, or the context was cancelled or its
         * caster fails the same checks.
         */
        public boolean isCancelled() {
            return (cancellation != null && cancellation.cancelled)
                    || generation != GameplayDefinitions.getCurrent().generation()
                    || scopeCaster != null
                    && (!scopeCaster.m_6084_()
                    || scopeCaster.m_213877_()
                    || scopeCaster.m_9236_() != startingLevel)
                    || executionContext != null
                    && (executionContext.cancelled
                    || !executionContext.caster.m_6084_()
                    || executionContext.caster.m_213877_()
                    || executionContext.caster.m_9236_()
                    != executionContext.startingLevel);
        }

        @Nullable
        public UUID getOwnerId() {
            return scopeCaster != null ? scopeCaster.m_20148_() : null;
        }

        /**
         * Cancels both the shared mob-cast flag and the player context, whichever exist.
         */
        public void cancel() {
            if (cancellation != null) {
                cancellation.cancelled = true;
            }
            if (executionContext != null) {
                executionContext.cancel();
            }
        }

        /**
         * Skips the task entirely when cancelled. CAST_ABORTED starts false inside, and an abort
         * or exception cancels the whole scope and its context, so the rest of that cast's
         * deferred work stops too. Every local it sets is restored in finally.
         */
        public void run(Runnable task) {
            if (isCancelled()) {
                return;
            }
            int previousIndex = SpellActions.CURRENT_HIT_INDEX.get();
            SpellActions.ActionPhase previousPhase =
                    SpellActions.CURRENT_ACTION_PHASE.get();
            Cancellation previousCancellation = ACTIVE_CANCELLATION.get();
            Vec3 previousHitPosition = CONTEXT_HIT_POSITION.get();
            LivingEntity previousCaster = ACTIVE_CASTER.get();
            SpellExecutionContext previousExecution =
                    ACTIVE_EXECUTION_CONTEXT.get();
            ResourceLocation previousSpellId = CURRENT_SPELL_ID.get();
            Map<String, Float> previousOverrides = CAST_OVERRIDES.get();
            Map<ResourceLocation, List<LivingEntity>> previousHitTargets =
                    CAST_HIT_TARGETS.get();
            LivingEntity previousContextEntity = CONTEXT_ENTITY.get();
            Vec3 previousContextDirection = CONTEXT_DIRECTION.get();
            SpellActions.ChainedSpellInvoker previousInvoker =
                    ACTIVE_CHAIN_INVOKER.get();
            ChainFrame previousChainFrame = ACTIVE_CHAIN_FRAME.get();
            Boolean previousAborted = CAST_ABORTED.get();

            SpellActions.CURRENT_HIT_INDEX.set(hitIndex);
            SpellActions.CURRENT_ACTION_PHASE.set(actionPhase);
            setOrRemove(ACTIVE_CANCELLATION, cancellation);
            setOrRemove(CONTEXT_HIT_POSITION, hitPosition);
            setOrRemove(ACTIVE_CASTER, scopeCaster);
            setOrRemove(ACTIVE_EXECUTION_CONTEXT, executionContext);
            setOrRemove(CURRENT_SPELL_ID, spellId);
            setOrRemove(CAST_OVERRIDES, overrides);
            setOrRemove(CAST_HIT_TARGETS, hitTargets);
            setOrRemove(CONTEXT_ENTITY, contextEntity);
            setOrRemove(CONTEXT_DIRECTION, contextDirection);
            setOrRemove(ACTIVE_CHAIN_INVOKER, chainedSpellInvoker);
            setOrRemove(ACTIVE_CHAIN_FRAME, chainFrame);
            CAST_ABORTED.set(false);
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                cancel();
                throw e;
            } finally {
                if (Boolean.TRUE.equals(CAST_ABORTED.get())) {
                    cancel();
                }
                SpellActions.CURRENT_HIT_INDEX.set(previousIndex);
                SpellActions.CURRENT_ACTION_PHASE.set(previousPhase);
                setOrRemove(ACTIVE_CANCELLATION, previousCancellation);
                setOrRemove(CONTEXT_HIT_POSITION, previousHitPosition);
                setOrRemove(ACTIVE_CASTER, previousCaster);
                setOrRemove(ACTIVE_EXECUTION_CONTEXT, previousExecution);
                setOrRemove(CURRENT_SPELL_ID, previousSpellId);
                setOrRemove(CAST_OVERRIDES, previousOverrides);
                setOrRemove(CAST_HIT_TARGETS, previousHitTargets);
                setOrRemove(CONTEXT_ENTITY, previousContextEntity);
                setOrRemove(CONTEXT_DIRECTION, previousContextDirection);
                setOrRemove(ACTIVE_CHAIN_INVOKER, previousInvoker);
                setOrRemove(ACTIVE_CHAIN_FRAME, previousChainFrame);
                setOrRemove(CAST_ABORTED, previousAborted);
            }
        }
    }

    /**
     * Per-player-cast state shared by all scopes of one cast. Completion runs at most once, after
     * finishInitialDispatch(false), with no retained work and without cancellation; cancellation
     * is permanent and clears values.
     */
    private static final class SpellExecutionContext {
        private final long generation;
        private final ServerPlayer caster;
        private final ItemStack weapon;
        private final Level startingLevel;
        private final ResourceLocation spellId;
        private final List<SpellAugment> augments;
        private final Map<String, Float> overrides;
        private final ChainFrame rootChainFrame;
        /**
         * Hit lists keyed by spell id; completion reads only the root spell's list, which
         * recordHitTarget also fills from chained hits.
         */
        private final Map<ResourceLocation, List<LivingEntity>> hitTargets = new HashMap<>();
        private final Map<Object, Object> values = new HashMap<>();
        /**
         * Filled by addResourceCost; tryCast copies it into the payment, while the other paths
         * pass the list itself.
         */
        private final List<ResourceQuote> additionalCosts = new ArrayList<>();
        /**
         * Count of outstanding retained work; completion waits until it is 0.
         */
        private int retainedWork;
        private boolean initialDispatchFinished;
        private boolean completionStarted;
        /**
         * Starts true; runChannelGroups may turn it off so completion only clears values.
         */
        private boolean completionHooks = true;
        private boolean cancelled;

        private SpellExecutionContext(ServerPlayer caster,
                                      ResourceLocation spellId,
                                      List<SpellAugment> augments,
                                      Map<String, Float> overrides,
                                      ChainFrame rootChainFrame) {
            this.generation = GameplayDefinitions.getCurrent().generation();
            this.caster = caster;
            // Stores m_41777_() of the caster's m_21205_() at cast start, so getCurrentWeapon
            // reports that stack later.
            this.weapon = caster.m_21205_().m_41777_();
            this.startingLevel = caster.m_9236_();
            this.spellId = spellId;
            this.augments = List.copyOf(augments);
            this.overrides = overrides;
            this.rootChainFrame = rootChainFrame;
        }

        /**
         * Ignored once completion has started or the context is cancelled, so late work cannot pin
         * a finished context.
         */
        private void retain() {
            if (!completionStarted && !cancelled) {
                retainedWork++;
            }
        }

        /**
         * The count never drops below 0, and each release retries completion.
         */
        private void release() {
            if (retainedWork > 0) {
                retainedWork--;
            }
            tryComplete();
        }

        /**
         * Marks the dispatch done; an abort cancels, otherwise completion is tried, and it runs
         * now if nothing was retained.
         */
        private void finishInitialDispatch(boolean aborted) {
            initialDispatchFinished = true;
            if (aborted) {
                cancel();
            } else {
                tryComplete();
            }
        }

        /**
         * First cancels when the generation changed, the caster is not m_6084_(), m_213877_() is
         * true or its level changed. Then it stops unless the dispatch finished, nothing is
         * retained, completion has not started and nothing is cancelled. completionStarted is set
         * before the hooks run, so a release triggered from inside a hook cannot start completion
         * again.
         */
        private void tryComplete() {
            if (generation != GameplayDefinitions.getCurrent().generation()
                    || !caster.m_6084_()
                    || caster.m_213877_()
                    || caster.m_9236_() != startingLevel
            ) {
                cancel();
            }
            if (!initialDispatchFinished || retainedWork > 0
                    || completionStarted || cancelled) {
                return;
            }
            completionStarted = true;
            if (!completionHooks) {
                values.clear();
                return;
            }
            // A snapshot of the root spell's hits; onTargetsHit runs only when it is non-empty,
            // while afterCompletion always runs, possibly with an empty list.
            List<LivingEntity> targets = List.copyOf(
                    hitTargets.getOrDefault(spellId, Collections.emptyList()));
            // Hooks run in a fresh scope with no context entity or direction and the root chain
            // frame, so spells they chain extend the original chain.
            ExecutionScope completionScope = new ExecutionScope(
                    this, spellId, overrides, hitTargets, null, null,
                    SpellDispatcher::executeChainCast, rootChainFrame);
            try {
                completionScope.run(() -> {
                    if (!targets.isEmpty()) {
                        for (SpellAugment augment : augments) {
                            augment.onTargetsHit(caster, spellId, targets);
                        }
                    }
                    for (SpellAugment augment : augments) {
                        augment.afterCompletion(caster, spellId, targets);
                    }
                });
            } finally {
                // Values are cleared even if a hook throws.
                values.clear();
            }
        }

        /**
         * Repeated calls are harmless; retainedWork is left as is, but retain and tryComplete
         * ignore a cancelled context.
         */
        private void cancel() {
            this.cancelled = true;
            values.clear();
        }
    }
}
