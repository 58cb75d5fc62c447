/*
 * Routes Forge game events to the mod's subsystems, with handlers gating their work on CoreModules
 * checks (or a combat policy) and delegating to trackers, effects and the passive trigger
 * registry. Much of it is lifecycle upkeep. Login, logout, clone, respawn, dimension change,
 * entity leave and server stop each clear or resync per-player state, including this class's three
 * static maps, which logout and server stop clear. Damage passes through handlers ordered by
 * EventPriority: LivingHurtEvent at HIGHEST, HIGH, normal and LOW, LivingDamageEvent at LOW then
 * LOWEST, and AppliedHitEvent at HIGH then normal. Passive triggers fire in a before-phase during
 * hurt events, bracketed by a push and pop of the damage event, and in an after-phase once a hit
 * has removed health.
 */
package net.albevia.turtlecore.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.NameTagItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.albevia.turtlecore.attribute.AttributeModifiers;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.passives.PlayerPassivesProvider;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.capabilities.targeting.PlayerTargetingProvider;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.CoreDamageSources;
import net.albevia.turtlecore.combat.animation.AttackTimeline;
import net.albevia.turtlecore.combat.parry.ShieldParryHandler;
import net.albevia.turtlecore.commands.GuildCommand;
import net.albevia.turtlecore.commands.PartyCommand;
import net.albevia.turtlecore.compat.aspects.AspectsCompat;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.AfterimageEffect;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.custom.FrozenEffect;
import net.albevia.turtlecore.effect.custom.LuminousEffect;
import net.albevia.turtlecore.effect.custom.SleepEffect;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.enchantment.BarrageEnchantment;
import net.albevia.turtlecore.event.custom.ResourceChangedEvent;
import net.albevia.turtlecore.event.custom.ResourceCostEvent;
import net.albevia.turtlecore.event.custom.ResourceGainedEvent;
import net.albevia.turtlecore.event.custom.ResourceSpentEvent;
import net.albevia.turtlecore.event.custom.SpellCastEvent;
import net.albevia.turtlecore.item.weapon.WeaponHands;
import net.albevia.turtlecore.module.CombatPolicy;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.animation.ParticleEmissionSync;
import net.albevia.turtlecore.network.packet.animation.PoseSync;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.passive.PassiveEffects;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;
import net.albevia.turtlecore.passive.TriggerType;
import net.albevia.turtlecore.spell.SpellChannels;
import net.albevia.turtlecore.spell.SpellCooldowns;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.ActionTargetCooldowns;
import net.albevia.turtlecore.spell.action.ActiveDashes;
import net.albevia.turtlecore.spell.action.BrandTracker;
import net.albevia.turtlecore.spell.action.DamageAmplifierTracker;
import net.albevia.turtlecore.spell.action.LingeringPathTracker;
import net.albevia.turtlecore.spell.action.MobTargetTracker;
import net.albevia.turtlecore.spell.action.RecallWaypoints;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.action.SummonTracker;
import net.albevia.turtlecore.spell.spec.ActionSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;
import net.albevia.turtlecore.trophy.TrophyHeadBehaviorRegistry;

public class CoreEvents {

    /**
     * Per-thread re-entry flag for onLivingHurt. While ally damage triggers are being fired, a
     * nested hurt event on the same thread, for example one a trigger causes, skips the ally
     * notification loop instead of recursing into it. Its initial value is false, and remove()
     * resets it to that.
     */
    private static final ThreadLocal<Boolean> DISPATCHING_ALLY_DAMAGE = ThreadLocal.withInitial(() -> false);
    /**
     * Records whether each player was on ground or swimming at the end of their last server tick.
     * onPlayerTick compares this with the current state to find the tick on which a landing
     * happens.
     */
    private static final Map<UUID, Boolean> wasSupportedByPlayer = new HashMap<>();
    /**
     * Game tick of each player's last applied melee hit. isNaturalTempo reads it to measure the
     * gap between swings. onAppliedHit writes it only after that check, so each hit is compared
     * with the previous one rather than with itself.
     */
    private static final Map<UUID, Long> lastMeleeHitTickByPlayer = new HashMap<>();
    /**
     * The fall distance seen at the end of each player's previous tick, used for landing
     * triggers. Cleared on logout and server stop.
     */
    private static final Map<UUID, Float> lastFallDistanceByPlayer = new HashMap<>();

    /**
     * Runs on the server only. A mob blocked by MobTargetTracker loses its new target outright and
     * the summon filter is skipped. For any other mob, the new target is replaced by whatever
     * SummonTracker.filterTarget returns for it.
     */
    @SubscribeEvent
    public static void onMobTargetChanged(LivingChangeTargetEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide && MobTargetTracker.isBlocked(mob)) {
            event.setNewTarget(null);
            return;
        }
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide) {
            event.setNewTarget(SummonTracker.filterTarget(mob, event.getNewTarget()));
        }
    }

    /**
     * On data-pack reload, adds GameplayDefinitions' listener when spells are enabled. When visual
     * effects are enabled, it also adds a lambda that empties the trophy head shape cache so no
     * cached shape outlives a reload.
     */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            event.addListener(GameplayDefinitions.getReloadListener());
        }
        if (CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
            event.addListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) resources ->
                    TrophyHeadBehaviorRegistry.clearShapeCache());
        }
    }

    /**
     * LOWEST priority places this after other join handlers, and Forge does not deliver canceled
     * events to handlers that don't opt in, so it only sees joins that still go ahead. It receives
     * every joining entity, not only projectiles; SummonTracker.restore and BarrageEnchantment
     * decide what applies to each one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectileJoinLevel(EntityJoinLevelEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            SummonTracker.restore(event.getEntity());
        }
        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            BarrageEnchantment.onProjectileLaunch(event);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // LOWEST priority lets SpellActions see the detonation lists as every other listener has
        // left them.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        SpellActions.filterExplosionTargets(event);
    }

    /**
     * HIGHEST priority cancels attacks between allies before any other attack handler runs,
     * including the parry and fire logic in onLivingAttack. Only attacks with a living cause are
     * checked. Within the ally case, self-damage still passes when attacker and victim are the
     * same entity and SpellActions allows the source to affect its owner.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAllyAttack(LivingAttackEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;
        if (event.getEntity().level().isClientSide) return;

        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            if (Parties.isAlly(attacker, event.getEntity())) {
                if (attacker == event.getEntity()
                        && CoreModules.isCommonEnabled(CoreModule.SPELLS)
                        && SpellActions.canExplosionAffectOwner(event.getSource())) {
                    return;
                }
                event.setCanceled(true);
            }
        }
    }

    /**
     * LOWEST priority makes the rapid-hit adjustment see the amount after onLivingDamage (LOW) has
     * added any shatter bonus. If onLivingDamage canceled a lethal hit, this handler does not run
     * for it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRapidHitDamage(LivingDamageEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.COMBAT)) return;
        CombatHandler.applyRapidHit(event);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The timeline is loaded once the server is up and cleared again in onServerStopped.
        if (!CoreModules.isCommonEnabled(CoreModule.ANIMATION)) return;
        AttackTimeline.reload();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;
        PartyCommand.register(event.getDispatcher());
        GuildCommand.register(event.getDispatcher());
    }

    /**
     * Attaches up to three player capabilities. Each is attached only if its module is enabled and
     * the player does not already expose it, which keeps a key from being added twice. Each
     * provider's invalidate is registered as a listener so the provider is told when the player's
     * capabilities are invalidated.
     */
    @SubscribeEvent
    public static void onAttachPlayerCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            if (CoreModules.isCommonEnabled(CoreModule.TARGETING)
                    && !player.getCapability(PlayerTargetingProvider.PLAYER_TARGET).isPresent()) {
                PlayerTargetingProvider playerTargetingProvider = new PlayerTargetingProvider(player);
                event.addCapability(new ResourceLocation("turtlecore", "player_target"), playerTargetingProvider);
                event.addListener(playerTargetingProvider::invalidate);
            }
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)
                    && !player.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).isPresent()) {
                PlayerSpellsProvider playerSpellsProvider = new PlayerSpellsProvider();
                event.addCapability(new ResourceLocation("turtlecore", "player_spells"), playerSpellsProvider);
                event.addListener(playerSpellsProvider::invalidate);
            }
            if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)
                    && !player.getCapability(PlayerPassivesProvider.PLAYER_PASSIVES).isPresent()) {
                PlayerPassivesProvider playerPassivesProvider = new PlayerPassivesProvider();
                event.addCapability(new ResourceLocation("turtlecore", "player_passives"), playerPassivesProvider);
                event.addListener(playerPassivesProvider::invalidate);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase. Summon, mob-target and passive state tick
        // once per level using that level's own game time, while brand expiry and the periodic
        // sweeps use the overworld clock.
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)
                && event.phase == TickEvent.Phase.END) {
            event.getServer().getAllLevels().forEach(serverLevel -> {
                long currentGameTick = serverLevel.getGameTime();
                SummonTracker.tick(serverLevel);
                MobTargetTracker.tick(serverLevel, currentGameTick);
                PassiveTriggerRegistry.tick(serverLevel);
            });
            BrandTracker.tickExpired(event.getServer().overworld().getGameTime());
            // The modulo check limits these sweeps to every 20th server tick, once a second at the
            // normal rate, so an expired entry can linger up to 19 ticks before removal.
            if (event.getServer().getTickCount() % 20 == 0) {
                long currentGameTick = event.getServer().overworld().getGameTime();
                ActionTargetCooldowns.cleanupExpired(event.getServer(), currentGameTick);
                SpellCooldowns.PendingKillEffects.cleanupExpired(currentGameTick);
                DamageAmplifierTracker.cleanupExpired(currentGameTick);
            }
        }
    }

    /**
     * LOWEST priority in the END phase puts the particle flush after this class's other
     * end-of-tick server work, so particles queued during that work are sent in the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFlushParticlePackets(TickEvent.ServerTickEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) return;
        if (event.phase == TickEvent.Phase.END) {
            CoreNetworking.flushParticles();
        }
    }

    /**
     * Static state in this class and in the trackers outlives one server within the same JVM. Each
     * enabled module's stores are therefore emptied on stop, so a later server start begins with
     * no stale players, channels, cooldowns or pending effects.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            AttackTimeline.clear();
            PoseSync.clear();
            ParticleEmissionSync.clear();
        }
        if (CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
            CoreNetworking.clearPendingParticles();
            TrophyHeadBehaviorRegistry.clearShapeCache();
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            ActiveDashes.clearAll();
            SpellChannels.clearAll();
            DamageAmplifierTracker.clearAll();
            LingeringPathTracker.clearAll();
            SpellCooldowns.clearAll();
            ActionTargetCooldowns.clearServer(event.getServer());
            PassiveTriggerRegistry.clearAllRuntimeState();
            BrandTracker.clearAll();
            MobTargetTracker.clearAll();
            RecallWaypoints.clearAll();
            SummonTracker.clearAll();
            // This class's three maps are cleared together with the spells module's stores,
            // because only code inside spells-module checks writes them.
            wasSupportedByPlayer.clear();
            lastMeleeHitTickByPlayer.clear();
            lastFallDistanceByPlayer.clear();
        }
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            Immobilization.clearAll();
            EffectApplications.clearRuntimeState();
            FireEffect.clearPendingFireEffects();
        }
    }

    /**
     * On removal from a level, server-side summon tracking is dropped and any immobilization of a
     * living entity is released, whatever the reason for the removal.
     */
    @SubscribeEvent
    public static void onEffectEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS) && !event.getLevel().isClientSide) {
            SummonTracker.remove(event.getEntity().getUUID());
        }
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                && event.getEntity() instanceof LivingEntity livingEntity
                && !livingEntity.level().isClientSide) {
            Immobilization.clear(livingEntity);
        }
    }

    /**
     * Logout releases per-player state module by module so the static stores keep no entries for a
     * departed player. Pending fire effects are discarded here rather than kept for a later login.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            AttackTimeline.clear(serverPlayer.getUUID());
            PoseSync.clear(serverPlayer.getUUID());
            ParticleEmissionSync.clear(serverPlayer.getUUID());
        }
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            Immobilization.clear(serverPlayer);
            FireEffect.discardPendingFireEffects(serverPlayer);
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            ActionTargetCooldowns.clearCaster(serverPlayer.getServer(), serverPlayer.getUUID());
            SpellCooldowns.PendingKillEffects.clearCaster(serverPlayer.getUUID());
            net.albevia.turtlecore.spell.SpellScheduler.cancelOwner(serverPlayer.getServer(), serverPlayer.getUUID());
            PassiveTriggerRegistry.onPlayerLeave(serverPlayer);
            SpellChannels.cancelChannel(serverPlayer.getUUID());
            ActiveDashes.cancel(serverPlayer);
            LingeringPathTracker.clearOwner(serverPlayer.getUUID());
            RecallWaypoints.clearWaypoint(serverPlayer.getUUID());
            // Removing these entries means the next login starts with no stored support state.
            // onPlayerTick then treats the first tick as already settled instead of reporting a
            // stale landing.
            wasSupportedByPlayer.remove(serverPlayer.getUUID());
            lastFallDistanceByPlayer.remove(serverPlayer.getUUID());
            lastMeleeHitTickByPlayer.remove(serverPlayer.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Login first removes immobilization leftovers: the frozen movement speed modifier is
        // dropped, and a non-positive flying speed is restored to 0.1 before onUpdateAbilities
        // sends the abilities to the client. Passives are then reapplied, and effect, spell,
        // cooldown and party state is synced, with the player passed as both viewer and subject.
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            Immobilization.clear(serverPlayer);
            AttributeModifiers.removeModifier(serverPlayer, Attributes.MOVEMENT_SPEED, "frozen_movement_speed");
            // This check comes after Immobilization.clear, so flight is restored unless the player
            // still counts as immobilized after the clear.
            if (!Immobilization.isImmobilized(serverPlayer)) {
                if (serverPlayer.getAbilities().getFlyingSpeed() <= 0.0F) {
                    serverPlayer.getAbilities().setFlyingSpeed(0.1F);
                }
                serverPlayer.onUpdateAbilities();
            }
        }

        if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)) {
            PassiveEffects.reapplyAll(serverPlayer);
        }

        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            LuminousEffect.syncToPlayer(serverPlayer, serverPlayer);
            FrozenEffect.syncToPlayer(serverPlayer, serverPlayer);
            SleepEffect.syncToPlayer(serverPlayer, serverPlayer);
        }
        if (CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
            AfterimageEffect.syncToPlayer(serverPlayer, serverPlayer);
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            PlayerSpellsProvider.syncToPlayer(serverPlayer);
            SpellCooldowns.syncToPlayer(serverPlayer);
        }
        if (CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            Parties.syncPlayerParty(serverPlayer, serverPlayer.getServer());
        }
    }

    @SubscribeEvent
    public static void onAnimalTamed(AnimalTameEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;
        // Only server players count as tamers; the tamed animal joins that player's party.
        if (!(event.getTamer() instanceof ServerPlayer serverPlayer)) return;
        Parties.addMobToPartyDirect(serverPlayer, event.getAnimal().getUUID(), serverPlayer.getServer());
    }

    /**
     * Right-clicking a living entity with a renamed name tag adds it to the player's party. An
     * unnamed tag adds nothing. The event is not canceled, so the interaction itself continues as
     * usual.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;

        if (event.getLevel().isClientSide) return;
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        if (!(event.getTarget() instanceof LivingEntity mob)) return;
        ItemStack heldItem = event.getItemStack();
        if (!(heldItem.getItem() instanceof NameTagItem)) return;
        if (!heldItem.hasCustomHoverName()) return;

        Parties.addMobToPartyDirect(serverPlayer, mob.getUUID(), serverPlayer.getServer());
    }

    @SubscribeEvent
    public static void onBabyEntitySpawn(BabyEntitySpawnEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;
        if (event.getParentA().level().isClientSide) return;

        AgeableMob baby = event.getChild();
        if (baby == null) return;

        // Only parent A is consulted. If it has a party leader, the baby joins that leader's
        // party; otherwise nothing happens, even if parent B belongs to a party.
        ServerPlayer partyLeader = Parties.findPartyLeaderForMob(event.getParentA());
        if (partyLeader == null) return;

        Parties.addMobToPartyDirect(partyLeader, baby.getUUID(), partyLeader.getServer());
    }

    /**
     * Copies targeting, spell and passive capability data from the old player object to its clone.
     * The old player's capabilities are revived only for the copy and invalidated again in the
     * finally block, even if a copy step throws.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!CoreModules.isCommonEnabled(CoreModule.TARGETING) && !CoreModules.isCommonEnabled(CoreModule.SPELLS) && !CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;

        //Revive original player capabilities
        event.getOriginal().reviveCaps();

        try {
            if (CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
                event.getOriginal().getCapability(PlayerTargetingProvider.PLAYER_TARGET).ifPresent(originalTargeting -> {
                    event.getEntity().getCapability(PlayerTargetingProvider.PLAYER_TARGET).ifPresent(restoredTargeting -> {
                        restoredTargeting.copyFrom(originalTargeting);
                    });
                });
            }

            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
                PlayerSpellsProvider.copyTo(event.getOriginal(), event.getEntity());
            }
            if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)) {
                PlayerPassivesProvider.copyTo(event.getOriginal(), event.getEntity());
            }

            // State tied to the old body is dropped rather than carried over: channels, scheduled
            // spell tasks, per-target cooldowns, pending kill effects, dashes and passive trigger
            // state. Passive effects are then reapplied and the copied spell data is synced to the
            // client.
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS) && event.getEntity() instanceof ServerPlayer serverPlayer) {
                SpellChannels.cancelChannel(serverPlayer.getUUID());
                net.albevia.turtlecore.spell.SpellScheduler.cancelOwner(serverPlayer.getServer(), serverPlayer.getUUID());
                ActionTargetCooldowns.clearCaster(serverPlayer.getServer(), serverPlayer.getUUID());
                SpellCooldowns.PendingKillEffects.clearCaster(serverPlayer.getUUID());
                ActiveDashes.cancel(serverPlayer);
                PassiveTriggerRegistry.clearForPlayer(serverPlayer);
                if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)) {
                    PassiveEffects.reapplyAll(serverPlayer);
                }
                PlayerSpellsProvider.syncToPlayer(serverPlayer);
            }

            // Persistent fire effects are queued from the old body only when the clone follows a
            // death; onPlayerRespawn restores them on the new body.
            if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                    && event.isWasDeath()) {
                FireEffect.queuePersistentFireEffects(event.getOriginal(), event.getEntity());
            }
        } finally {
            //Invalidate the original player capabilities again
            event.getOriginal().invalidateCaps();
        }
    }

    /**
     * On respawn, animation state is cleared, fire effects queued by onPlayerClone are restored,
     * and spell cooldowns are resent to the client.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            AttackTimeline.clear(event.getEntity().getUUID());
            PoseSync.clear(event.getEntity().getUUID());
            ParticleEmissionSync.clear(event.getEntity().getUUID());
        }
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            FireEffect.restorePersistentFireEffects(event.getEntity());
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS) && event.getEntity() instanceof ServerPlayer serverPlayer) {
            SpellCooldowns.syncToPlayer(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerJoinWorld(EntityJoinLevelEvent event) {
        // Runs each time a server player joins a level, which covers login, respawn and dimension
        // change. Lock-on is reset and any active dash is canceled.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            if (CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
                Targeting.resetLockOn(serverPlayer);
            }
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
                ActiveDashes.cancel(serverPlayer);
            }
        }
    }

    /**
     * Shield parry starts whenever any item use begins, and ShieldParryHandler decides whether the
     * item matters. At normal priority this runs after onUseItemStartImmobilized has had the
     * chance to cancel the use.
     */
    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (!CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) return;
        ShieldParryHandler.onStartUsingItem(event);
    }

    /**
     * The parry check runs first and may cancel the attack. Environmental fire is applied only on
     * the server, and only to attacks that are still not canceled afterwards.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            ShieldParryHandler.onIncomingAttack(event);
        }
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                && !event.isCanceled()
                && !event.getEntity().level().isClientSide) {
            FireEffect.applyEnvironmentalFire(event.getEntity(), event.getSource());
        }
    }


    /**
     * First of the LivingHurtEvent handlers; the others are onPlayerAttack at HIGH, onLivingHurt
     * at normal priority and onModifyHit at LOW. This one is gated on any combat policy being
     * enabled rather than on a module, and avoidHit runs before scaleHit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPrepareHit(LivingHurtEvent event) {
        if (CoreModules.getCombatPolicies().isEmpty()) return;
        CombatHandler.avoidHit(event);
        CombatHandler.scaleHit(event);
    }

    /**
     * LOW priority lets the passive triggers in the earlier hurt handlers change or cancel the hit
     * before modifyHit sees the amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onModifyHit(LivingHurtEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.COMBAT)) return;
        CombatHandler.modifyHit(event);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Defender-side before-phase for server players. Triggers for incoming melee, damage taken
        // and allies' damage taken fire in that order, and any of them may cancel the event, which
        // stops the rest. A combat event is recorded only if the hit survives all three.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        LivingEntity targetEntity = event.getEntity();
        Entity sourceEntity = event.getSource().getEntity();

        //Handle player hurt events
        if (targetEntity instanceof ServerPlayer serverPlayer) {
            // The attacker is the causing entity, such as a projectile's owner, and is null when
            // the source has no living cause.
            LivingEntity attacker = (sourceEntity instanceof LivingEntity livingSource) ? livingSource : null;
            long currentGameTick = serverPlayer.level().getGameTime();

            //Push the damage event onto the passive trigger registry
            PassiveTriggerRegistry.pushDamageEvent(event);

            // The damage event is pushed before any trigger fires so that triggers can reach the
            // current event. The outer finally pops it on every path, including the early returns
            // inside the try.
            try {
                //Fire trigger for incoming melee attacks
                if (CombatHandler.isMelee(event.getSource())
                        && event.getSource().getDirectEntity() instanceof LivingEntity meleeAttacker) {
                    // The melee attacker here must be the living direct entity, so a hit whose
                    // direct entity is not living never reaches this trigger.
                    PassiveTriggerRegistry.fireTrigger(TriggerType.BEFORE_INCOMING_MELEE, serverPlayer, currentGameTick, event.getAmount(), meleeAttacker);
                    if (event.isCanceled()) return;
                }

                //Fire trigger before damage is taken
                PassiveTriggerRegistry.fireTrigger(TriggerType.BEFORE_DAMAGE_TAKEN, serverPlayer, currentGameTick, event.getAmount(), attacker);
                if (event.isCanceled()) return;

                //Prevent recursion for ally damage propagation
                if (!DISPATCHING_ALLY_DAMAGE.get()) {
                    // The flag is set before the loop and removed in the finally block, so an
                    // exception thrown by a trigger still leaves it cleared for later events on
                    // this thread.
                    DISPATCHING_ALLY_DAMAGE.set(true);
                    try {
                        //Notify nearby allies of damage taken
                        for (ServerPlayer ally : serverPlayer.server.getPlayerList().getPlayers()) {
                            if (ally == serverPlayer) continue;
                            if (ally.level() != serverPlayer.level()) continue;
                            // Allies count within 64 blocks. The squared distance is compared with
                            // 64² = 4096, so an ally 70 blocks away (4900) is skipped.
                            if (ally.distanceToSqr(serverPlayer) > Math.pow(64.0, 2.0)) continue;
                            if (!Parties.isAlly(ally, serverPlayer)) continue;

                            PassiveTriggerRegistry.fireTrigger(TriggerType.BEFORE_ALLY_DAMAGE_TAKEN, ally, currentGameTick, event.getAmount(), serverPlayer);
                            // Once an ally's trigger cancels the event, the remaining allies are
                            // not notified.
                            if (event.isCanceled()) break;
                        }
                    } finally {
                        DISPATCHING_ALLY_DAMAGE.remove();
                    }
                }
            } finally {
                //Pop the damage event from the registry
                PassiveTriggerRegistry.popDamageEvent();
            }

            // This is checked again after the finally block, because a break out of the ally loop
            // leaves the try without returning.
            if (event.isCanceled()) return;

            //Notify combat event
            PassiveTriggerRegistry.notifyCombatEvent(serverPlayer, currentGameTick);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Runs last and only for deaths that go ahead. On the server it drops damage amplifiers
        // and summon tracking for the dying entity, applies pending kill effects, and then fires
        // the kill and death triggers.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        Entity killer = event.getSource().getEntity();
        LivingEntity dyingEntity = event.getEntity();

        //Handle the event only when not canceled
        if (event.isCanceled()) return;

        //Prevent further processing for client-side entities
        if (dyingEntity.level().isClientSide) return;

        //Clear damage amplifiers for the entity
        DamageAmplifierTracker.clear(dyingEntity);

        //Remove from summon tracker
        SummonTracker.remove(dyingEntity.getUUID());

        //Apply pending effects if any
        for (SpellCooldowns.PendingKillEffects.PendingEffect pendingEffect :
                SpellCooldowns.PendingKillEffects.popEffectsFor(dyingEntity.getUUID(), dyingEntity.level().getGameTime())) {
            // Pending effects are popped for every server-side death. Each is applied only when
            // the killer is the same player who cast the spell that queued it; effects from other
            // casters are not applied.
            if (killer instanceof ServerPlayer killerPlayer
                    && killerPlayer.getUUID().equals(pendingEffect.casterUUID())) {
                applyKillCooldownEffect(killerPlayer, pendingEffect);
            }
        }

        //Handle kill triggers for the killer
        if (killer instanceof ServerPlayer serverPlayer) {
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_KILL, serverPlayer, serverPlayer.level().getGameTime(), 0f, dyingEntity);
        }

        //Reset state for dying players
        if (dyingEntity instanceof ServerPlayer serverPlayer) {
            // A dying player's own spell state is cleared before ON_DEATH fires, so death passives
            // run with no active channel, scheduled tasks or dash.
            SpellChannels.cancelChannel(serverPlayer.getUUID());
            net.albevia.turtlecore.spell.SpellScheduler.cancelOwner(serverPlayer.getServer(), serverPlayer.getUUID());
            ActionTargetCooldowns.clearCaster(serverPlayer.getServer(), serverPlayer.getUUID());
            SpellCooldowns.PendingKillEffects.clearCaster(serverPlayer.getUUID());
            ActiveDashes.cancel(serverPlayer);
            LivingEntity killerEntity = (killer instanceof LivingEntity livingKiller) ? livingKiller : null;
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_DEATH, serverPlayer, serverPlayer.level().getGameTime(), 0f, killerEntity);
        }
    }

    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        //Process events for server-side players only
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        //Handle spell-related triggers
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            // ON_SHIELD_BLOCK receives the blocked amount and the living attacker, or null when
            // the source has no living cause. The parry handler runs after the trigger.
            Entity attackerEntity = event.getDamageSource().getEntity();
            LivingEntity attacker = (attackerEntity instanceof LivingEntity livingAttacker) ? livingAttacker : null;
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_SHIELD_BLOCK, serverPlayer, serverPlayer.level().getGameTime(), event.getBlockedDamage(), attacker);
        }

        //Handle enchantment logic for shield blocks
        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            ShieldParryHandler.onShieldBlock(event);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        // LOW-priority damage handler. It adds shatter damage to frozen targets and then lets a
        // would-die trigger cancel lethal damage to players. Non-finite or non-positive amounts
        // are ignored entirely, and the handler does nothing on the client.
        LivingEntity livingEntity = event.getEntity();

        if (livingEntity.level().isClientSide) return;

        if (!Float.isFinite(event.getAmount()) || event.getAmount() <= 0) return;

        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                && livingEntity.hasEffect(CoreEffects.FROZEN.get())
                && !CombatHandler.shatterSeparately(event)) {

            // The shatter bonus is a quarter of max health, capped at maximumShatterDamage. With
            // the default cap, a 20-health target takes 5 extra and an 80-health target takes 10.
            // With the aspects mod loaded and a living attacker, the cap is recomputed from the
            // attacker's Glacius amplifier and both sides' arcani factors: an amplifier of 4 and
            // equal factors give 10 + 10·1·1 = 20.
            float entityMaxHealth = livingEntity.getMaxHealth();
            int maximumShatterDamage = 10;
            if (ModList.get().isLoaded("aspects") && event.getSource().getEntity() instanceof LivingEntity attacker) {
                double hurtArcaniFactor = AspectsCompat.getArcaniFactor(livingEntity);
                double glaciusAmplifier = (double) AspectsCompat.getGlaciusAmplifier(attacker);
                double attackerArcaniFactor = AspectsCompat.getArcaniFactor(attacker);
                maximumShatterDamage = (int) (10.0 + 10.0 * (glaciusAmplifier / 4.0) * attackerArcaniFactor / hurtArcaniFactor);
            }
            float shatterDamage = Math.min(maximumShatterDamage, entityMaxHealth / 4.0F);
            event.setAmount(event.getAmount() + shatterDamage);
            // CombatHandler is told about this source, and onAppliedStatus removes the freeze only
            // for hits it reports as shattered.
            CombatHandler.markShatter(livingEntity, event.getSource());
        }

        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)
                && livingEntity instanceof ServerPlayer serverPlayer) {
            // The registry is asked only when the amount reaches current health. The amount
            // includes the shatter bonus above, so a freeze can turn a survivable hit into one
            // that reaches this check.
            if (event.getAmount() >= serverPlayer.getHealth()
                    && PassiveTriggerRegistry.fireWouldDie(serverPlayer, serverPlayer.level().getGameTime())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAppliedStatus(CombatHandler.AppliedHitEvent event) {
        // Runs at HIGH, before onAppliedHit, and only for hits that removed health. It applies
        // fire from the source, breaks a shattered freeze with sound and ice particles, and ends
        // sleep.
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        CombatHandler.AppliedHit hit = event.getHit();
        if (hit.healthLost() <= 0) return;

        LivingEntity livingEntity = hit.target();
        FireEffect.applySuccessfulFireAttack(livingEntity, hit.source());

        // removeEffect returns whether the effect was present, so the breaking sound and particles
        // play only when a freeze was actually removed.
        if (hit.shattered() && livingEntity.removeEffect(CoreEffects.FROZEN.get())) {
            // The pitch is 0.4 divided by a random factor in [0.8, 1.2), which gives roughly 0.33
            // to 0.5.
            livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.AMBIENT, 1.25F, 0.4F
                            / (livingEntity.level().getRandom().nextFloat() * 0.4F + 0.8F));
            // The particle count scales with hitbox height times width. A 0.6 by 1.8 hitbox gives
            // 1.08 × 60 = 64.8, truncated to 64. Particles are centred at mid-height and spread
            // vertically by a quarter of the height.
            float entityHeight = livingEntity.getBbHeight();
            double entitySize = entityHeight * livingEntity.getBbWidth();
            int particleCount = (int) (entitySize * 60.0);
            ParticleOptions particleOptions = new net.minecraft.core.particles.BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState());
            CoreNetworking.sendToNear(new SendParticlesS2C(particleOptions,
                    livingEntity.getX(), livingEntity.getY() + entityHeight / 2.0D, livingEntity.getZ(),
                    particleCount, 0.25D, entityHeight / 4.0D, 0.25D, 0.6D), livingEntity);
        }

        // Sleep ends on any hit that removed health, whether or not it shattered a freeze.
        if (livingEntity.hasEffect(CoreEffects.SLEEP.get())) {
            livingEntity.removeEffect(CoreEffects.SLEEP.get());
        }
    }


    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerAttack(LivingHurtEvent event) {
        // Attacker-side before-phase for player-caused hurts, skipped for PROC and REFLECTED
        // origins. A blindness miss is rolled first. A miss cancels the event, ending this handler
        // and keeping later hurt handlers that don't receive canceled events from running.
        if (!CoreModules.isPolicyEnabled(CombatPolicy.ACCURACY)
                && !CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        if (event.getEntity().level().isClientSide) return;
        net.minecraft.world.damagesource.DamageSource damageSource = event.getSource();
        if (!(damageSource.getEntity() instanceof Player player)) return;
        CombatHandler.Origin origin = CombatHandler.classify(damageSource).origin();
        if (origin == CombatHandler.Origin.PROC || origin == CombatHandler.Origin.REFLECTED) return;

        LivingEntity target = event.getEntity();
        if (CoreModules.isPolicyEnabled(CombatPolicy.ACCURACY)
                && TurtleCommonConfig.BLINDNESS_CAUSES_MISS.get()
                && player.hasEffect(MobEffects.BLINDNESS)
                && CombatHandler.isMelee(damageSource)) {
            int missChance = TurtleCommonConfig.BLINDNESS_MISS_CHANCE_PERCENT.get();
            // nextInt(100) yields 0 to 99, so a configured chance of 25 misses on 25 of the 100
            // outcomes. A chance of 0 never misses, and 100 or more always misses.
            if (player.level().random.nextInt(100) < missChance) {
                event.setCanceled(true);
                return;
            }
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)
                && player instanceof ServerPlayer serverPlayer) {
            long currentGameTick = serverPlayer.level().getGameTime();
            // As in onLivingHurt, a push and pop bracket the triggers, and the returns inside the
            // try still pop in the finally block.
            PassiveTriggerRegistry.pushDamageEvent(event);
            try {
                PassiveTriggerRegistry.fireTrigger(TriggerType.BEFORE_DAMAGE_DEALT, serverPlayer, currentGameTick, event.getAmount(), target);
                if (event.isCanceled()) return;

                // At most one delivery trigger is chosen, checked in order: bleed damage wins even
                // if it also counts as melee, then melee, then projectile. Any other damage fires
                // no delivery trigger.
                TriggerType deliveryTrigger = damageSource.is(CoreDamageSources.BLEED_DAMAGE)
                        ? TriggerType.BEFORE_BLEED_TICK
                        : CombatHandler.isMelee(damageSource)
                        ? TriggerType.BEFORE_MELEE_HIT
                        : CombatHandler.isProjectile(damageSource)
                        ? TriggerType.BEFORE_PROJECTILE_HIT
                        : null;
                if (deliveryTrigger != null) {
                    PassiveTriggerRegistry.fireTrigger(deliveryTrigger, serverPlayer, currentGameTick, event.getAmount(), target);
                    if (event.isCanceled()) return;
                }
                // Uses the same tempo test as ON_TEMPO in onAppliedHit. The last-hit tick has not
                // been updated yet, so the gap is measured from the previous applied melee hit.
                if (CombatHandler.isMelee(damageSource) && isNaturalTempo(serverPlayer, currentGameTick)) {
                    PassiveTriggerRegistry.fireTrigger(TriggerType.BEFORE_TEMPO, serverPlayer, currentGameTick, event.getAmount(), target);
                    if (event.isCanceled()) return;
                }
            } finally {
                PassiveTriggerRegistry.popDamageEvent();
            }
        }
    }

    @SubscribeEvent
    public static void onAppliedHit(CombatHandler.AppliedHitEvent event) {
        // After-phase for hits that removed health, skipping PROC and REFLECTED origins. Defender
        // triggers and the allies' ON_ALLY_DAMAGE_TAKEN fire first, then attacker triggers if a
        // server player caused the hit. Every amount passed is the health actually lost.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        CombatHandler.AppliedHit result = event.getHit();
        if (result.healthLost() <= 0.0F) return;
        if (result.traits().origin() == CombatHandler.Origin.PROC
                || result.traits().origin() == CombatHandler.Origin.REFLECTED) return;

        LivingEntity target = result.target();
        float amount = result.healthLost();
        DamageSource damageSource = result.source();
        long currentGameTick = target.level().getGameTime();
        if (target instanceof ServerPlayer defender) {
            PassiveTriggerRegistry.notifyCombatEvent(defender, currentGameTick);
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_DAMAGE_TAKEN, defender, currentGameTick, amount,
                    (damageSource.getEntity() instanceof LivingEntity livingAttacker) ? livingAttacker : null);
            if (CombatHandler.isMelee(damageSource)) {
                PassiveTriggerRegistry.fireTrigger(TriggerType.ON_INCOMING_MELEE, defender,
                        currentGameTick, amount, (LivingEntity) damageSource.getDirectEntity());
            }
            // Uses the same same-level, 64-block party filter as onLivingHurt. Every qualifying
            // ally is notified, since no event here can be canceled to stop the loop.
            for (ServerPlayer ally : defender.server.getPlayerList().getPlayers()) {
                if (ally == defender
                        || ally.level() != defender.level()
                        || ally.distanceToSqr(defender) > Math.pow(64.0, 2.0)
                        || !Parties.isAlly(ally, defender)) continue;
                PassiveTriggerRegistry.fireTrigger(TriggerType.ON_ALLY_DAMAGE_TAKEN, ally,
                        currentGameTick, amount, defender);
            }
        }
        if (!(damageSource.getEntity() instanceof ServerPlayer serverPlayer)) return;
        boolean isBleed = damageSource.is(CoreDamageSources.BLEED_DAMAGE);
        boolean isMelee = CombatHandler.isMelee(damageSource);
        PassiveTriggerRegistry.fireTrigger(TriggerType.ON_DAMAGE_DEALT, serverPlayer, currentGameTick, amount, target);
        PassiveTriggerRegistry.notifyCombatEvent(serverPlayer, currentGameTick);
        // Bleed, melee and projectile are exclusive branches checked in that order, matching the
        // delivery trigger choice in onPlayerAttack.
        if (isBleed) {
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_BLEED_TICK, serverPlayer, currentGameTick, amount, target);
        } else if (isMelee) {
            // Tempo is judged before the tick is stored, because storing it first would make the
            // gap zero. With a 13-tick rhythm, hits at ticks 100 and 115 are 15 apart, inside 13
            // to 33, so the second hit is natural tempo if the attack meter is full.
            boolean naturalTempo = isNaturalTempo(serverPlayer, currentGameTick);
            lastMeleeHitTickByPlayer.put(serverPlayer.getUUID(), currentGameTick);
            PassiveTriggerRegistry.recordNaturalTempoHit(serverPlayer, currentGameTick, naturalTempo);
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_MELEE_HIT, serverPlayer, currentGameTick, amount, target);
            // wasTriggerFiredAt keeps ON_TEMPO from firing twice in one game tick, such as when
            // several targets are hit in the same tick.
            if (naturalTempo && !PassiveTriggerRegistry.wasTriggerFiredAt(
                    serverPlayer, TriggerType.ON_TEMPO, currentGameTick)) {
                PassiveTriggerRegistry.fireTrigger(TriggerType.ON_TEMPO, serverPlayer, currentGameTick, amount, target);
            }
        } else if (CombatHandler.isProjectile(damageSource)) {
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_PROJECTILE_HIT, serverPlayer, currentGameTick, amount, target);
        }
    }

    @SubscribeEvent
    public static void onPlayerJump(LivingEvent.LivingJumpEvent event) {
        // Jump and bow-fire triggers carry no target. The bow trigger passes the arrow's charge as
        // its amount.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            PassiveTriggerRegistry.fireTrigger(
                    TriggerType.ON_JUMP,
                    serverPlayer,
                    serverPlayer.level().getGameTime(),
                    0f,
                    null
            );
        }
    }

    @SubscribeEvent
    public static void onArrowLoose(ArrowLooseEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            PassiveTriggerRegistry.fireTrigger(
                    TriggerType.ON_BOW_FIRE,
                    serverPlayer,
                    serverPlayer.level().getGameTime(),
                    event.getCharge(),
                    null
            );

        }
    }

    @SubscribeEvent
    public static void onBowDrawStart(LivingEntityUseItemEvent.Start event) {
        // Fires ON_BOW_DRAW_START with the use duration as its amount, then shortens the draw by
        // the bow draw speed percent from the registry. For a bow the duration drops by 20 ticks ×
        // the multiplier, 20 ticks being a vanilla bow's full draw, so 50% removes 10 ticks. The
        // result is never below 1.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ItemStack itemStack = event.getItem();
            if (!(itemStack.getItem() instanceof BowItem) && !(itemStack.getItem() instanceof CrossbowItem)) return;
            PassiveTriggerRegistry.fireTrigger(TriggerType.ON_BOW_DRAW_START, serverPlayer, serverPlayer.level().getGameTime(), event.getDuration(), null);
            float drawSpeedPercent = PassiveTriggerRegistry.getBowDrawSpeedPercent(serverPlayer);
            if (drawSpeedPercent <= 0f) return;
            double drawSpeedMultiplier = (double) drawSpeedPercent / 100.0;
            if (itemStack.getItem() instanceof BowItem) {
                int adjustedDurationTicks = (int) ((double) event.getDuration() - 20.0 * drawSpeedMultiplier);
                event.setDuration(Math.max(1, adjustedDurationTicks));
            } else {
                // For a crossbow the base is getChargeDuration plus 5 ticks per Quick Charge
                // level, which adds back what that enchantment removes in vanilla: with Quick
                // Charge II, 15 + 10 = 25. At 50% that takes 12.5 ticks off, and the int cast
                // truncates, so 18 − 12.5 = 5.5 becomes 5.
                int chargeDurationTicks = CrossbowItem.getChargeDuration(itemStack);
                int quickChargeTicks = 5 * EnchantmentHelper.getTagEnchantmentLevel(Enchantments.QUICK_CHARGE, itemStack);
                int adjustedDurationTicks = (int) ((double) event.getDuration() - (double) (chargeDurationTicks + quickChargeTicks) * drawSpeedMultiplier);
                event.setDuration(Math.max(1, adjustedDurationTicks));
            }
        }
    }

    /**
     * The immobilization handlers run at HIGHEST, so a canceled attack, interaction, hand swap or
     * item use never reaches this class's later handlers for the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntityImmobilized(AttackEntityEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (event.getEntity().level().isClientSide) return;
        if (Immobilization.isImmobilized(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * PlayerInteractEvent is the parent of several interaction events. Only the cancelable ones
     * are canceled, since Forge rejects setCanceled on events that are not cancelable.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerInteractImmobilized(PlayerInteractEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (event.getLevel().isClientSide) return;
        if (event.isCancelable() && Immobilization.isImmobilized(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSwapHandsImmobilized(LivingSwapItemsEvent.Hands event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (event.getEntity().level().isClientSide) return;
        // Only players are blocked from swapping hands; other immobilized living entities are left
        // alone.
        if (event.getEntity() instanceof Player player && Immobilization.isImmobilized(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItemStartImmobilized(LivingEntityUseItemEvent.Start event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (event.getEntity().level().isClientSide) return;
        if (event.getEntity() instanceof Player player && Immobilization.isImmobilized(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Per-player work on the server in the END phase. Animation, parry, off-hand clearing,
        // landing and lock-on checks run first, and the spell work comes last: cooldowns, dashes,
        // lingering paths and any active channel.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer serverPlayer)) return;
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            AttackTimeline.tick(serverPlayer);
        }
        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            ShieldParryHandler.tick(serverPlayer);
        }
        // This call runs whatever modules are enabled.
        WeaponHands.clearOffHand(serverPlayer);
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            // A landing is a change from unsupported to supported. With no stored value, the
            // default equals the current state, so a player's first tick never counts as a
            // landing.
            boolean isSupported = serverPlayer.onGround() || serverPlayer.isSwimming();
            boolean wasSupported = wasSupportedByPlayer.getOrDefault(serverPlayer.getUUID(), isSupported);
            if (!wasSupported && isSupported) {
                // The larger of the current and previous-tick fall distance is used in case
                // landing has already reset the current value. A player whose fall distance read 6
                // on the last airborne tick reports 6 even if fallDistance now reads 0.
                float landingFallDistance = Math.max(serverPlayer.fallDistance,
                        lastFallDistanceByPlayer.getOrDefault(serverPlayer.getUUID(), 0f));
                PassiveTriggerRegistry.fireTrigger(TriggerType.ON_LAND, serverPlayer, serverPlayer.level().getGameTime(), landingFallDistance, null);
            }
            wasSupportedByPlayer.put(serverPlayer.getUUID(), isSupported);
            lastFallDistanceByPlayer.put(serverPlayer.getUUID(), serverPlayer.fallDistance);
        }
        if (CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
            serverPlayer.getCapability(PlayerTargetingProvider.PLAYER_TARGET).ifPresent(targetData -> {
                LivingEntity target = targetData.getLockedTarget();
                // A lock is dropped when the target is missing, dead, not added to the world, in
                // another level, or 25 blocks or more away (625 = 25²).
                if (targetData.isLockedOn() &&
                        (target == null
                                || !target.isAlive()
                                || !target.isAddedToWorld()
                                || target.level() != serverPlayer.level()
                                || target.distanceToSqr(serverPlayer) >= 625.0)) {
                    Targeting.resetLockOn(serverPlayer);
                }
            });
        }
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        SpellCooldowns.cleanupExpired(serverPlayer);
        ActiveDashes.tick(serverPlayer);
        LingeringPathTracker.tickOwner(serverPlayer);
        if (SpellChannels.isChanneling(serverPlayer.getUUID())) {
            SpellChannels.ChannelState channelState = SpellChannels.getChannel(serverPlayer.getUUID());
            if (channelState != null) {
                SpellSpec spellSpec = channelState.spellDefinition().spellSpec();
                if (spellSpec != null) {
                    // heldTicks counts from the channel's start, and a pulse fires at each
                    // positive multiple of 20. A failed pulse ends the channel and returns at
                    // once. With maxChannelTicks of 60, pulses come at 20, 40 and 60, and the
                    // channel ends right after the pulse at 60; a value of 0 or less sets no
                    // limit.
                    long heldTicks = serverPlayer.level().getGameTime() - channelState.startGameTick();
                    if (heldTicks > 0 && heldTicks % 20L == 0) {
                        if (!SpellChannels.pulseChannel(serverPlayer, channelState)) {
                            SpellChannels.endChannel(serverPlayer);
                            return;
                        }
                    }
                    if (spellSpec.maxChannelTicks() > 0
                            && heldTicks >= spellSpec.maxChannelTicks()) {
                        SpellChannels.endChannel(serverPlayer);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onSpellCast(SpellCastEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        ServerPlayer serverPlayer = event.getCaster();
        // Every cast is reported to the passive registry with its spell id and an amount of 0.
        PassiveTriggerRegistry.notifyCast(
                serverPlayer,
                event.getSpellId(),
                serverPlayer.level().getGameTime(),
                0f
        );
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // When a player starts tracking an entity, that entity's pose is synced to the observer.
        // For a living target, the party name colour and visual status effects are also sent, so
        // state set before it came into view shows up.
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)
                && event.getEntity() instanceof ServerPlayer observer) {
            PoseSync.syncToPlayer(observer, event.getTarget().getUUID());
        }

        if (event.getEntity() instanceof ServerPlayer serverPlayer
                && event.getTarget() instanceof LivingEntity livingEntity) {
            if (CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
                Parties.syncNameColorTo(serverPlayer, livingEntity);
            }
            if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
                LuminousEffect.syncToPlayer(serverPlayer, livingEntity);
            }
            if (CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
                AfterimageEffect.syncToPlayer(serverPlayer, livingEntity);
            }
            if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
                FrozenEffect.syncToPlayer(serverPlayer, livingEntity);
                SleepEffect.syncToPlayer(serverPlayer, livingEntity);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change cancels the player's channel and scheduled spell tasks but keeps
        // per-target cooldowns and pending kill effects. The player's own effect state and spell
        // cooldowns are then resent.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            if (CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
                AttackTimeline.clear(serverPlayer.getUUID());
                PoseSync.clear(serverPlayer.getUUID());
                ParticleEmissionSync.clear(serverPlayer.getUUID());
            }
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
                SpellChannels.cancelChannel(serverPlayer.getUUID());
                net.albevia.turtlecore.spell.SpellScheduler.cancelOwner(serverPlayer.getServer(), serverPlayer.getUUID());
            }
            if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
                LuminousEffect.syncToPlayer(serverPlayer, serverPlayer);
                FrozenEffect.syncToPlayer(serverPlayer, serverPlayer);
                SleepEffect.syncToPlayer(serverPlayer, serverPlayer);
            }
            if (CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
                AfterimageEffect.syncToPlayer(serverPlayer, serverPlayer);
            }
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
                SpellCooldowns.syncToPlayer(serverPlayer);
            }
        }
    }

    @SubscribeEvent
    public static void onResourceCost(ResourceCostEvent event) {
        // The four resource events are each passed unchanged to the matching
        // PassiveTriggerRegistry method.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        PassiveTriggerRegistry.fireResourceCost(event);
    }

    @SubscribeEvent
    public static void onResourceSpent(ResourceSpentEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        PassiveTriggerRegistry.fireResourceSpent(event);
    }

    @SubscribeEvent
    public static void onResourceGained(ResourceGainedEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        PassiveTriggerRegistry.fireResourceGained(event);
    }

    @SubscribeEvent
    public static void onResourceChanged(ResourceChangedEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        PassiveTriggerRegistry.fireResourceChanged(event);
    }

    @SubscribeEvent
    public static void onFireEffectApplicable(MobEffectEvent.Applicable event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        // Only fire effects are judged here. Entities that cannot take fire are denied outright.
        // Otherwise replaceWeakerFireEffects decides: false denies the new effect, while true
        // leaves the result at its default so normal application continues. A negative amplifier
        // is treated as 0.
        if (!(event.getEffectInstance().getEffect() instanceof FireEffect incomingFireEffect)) return;

        if (!FireEffect.canApplyTo(event.getEntity())) {
            event.setResult(Event.Result.DENY);
            return;
        }

        int incomingAmplifier = Math.max(0, event.getEffectInstance().getAmplifier());
        if (FireEffect.replaceWeakerFireEffects(event.getEntity(), incomingFireEffect, incomingAmplifier)) return;
        event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFireEffectRemoved(MobEffectEvent.Remove event) {
        // Runs at HIGHEST and cancels any removal of a fire effect unless FireEffect reports that
        // an explicit removal is in progress.
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        MobEffectInstance effectInstance = event.getEffectInstance();
        // The event may carry no effect instance, so null is checked before the type test.
        if (effectInstance == null || !(effectInstance.getEffect() instanceof FireEffect)) return;
        if (FireEffect.isExplicitRemovalInProgress()) return;

        // Fire effects may only be removed explicitly.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingEffectSourceTick(LivingEvent.LivingTickEvent event) {
        // Runs on the server each living tick. It refreshes contact fire for entities with
        // noPhysics set, keeps vanilla burning in step with the fire effect, and clears inactive
        // effect sources on the entity's first tick.
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (event.getEntity().level().isClientSide) return;
        if (event.getEntity().noPhysics) FireEffect.refreshContactFire(event.getEntity());
        FireEffect.synchronizeVanillaFire(event.getEntity());
        // Discard inactive effect sources on the entity's first tick.
        if (event.getEntity().tickCount == 1) EffectApplications.clearInactiveSources(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (!(event.getEntity() instanceof LivingEntity livingEntity)) return;
        if (livingEntity.level().isClientSide) return;

        LightningBolt lightningBolt = event.getLightning();
        // Lightning applies the mod's fire effect for 160 ticks, 8 seconds at 20 ticks per second,
        // at amplifier 0. The bolt's cause player, if it has one, is credited as the source.
        FireEffect.apply(livingEntity, CoreEffects.FIRE.get(), 160, 0, lightningBolt.getCause());
    }

    /**
     * Natural tempo needs a full attack meter and a gap since the last melee hit between
     * rhythmTicks and rhythmTicks + 20, where rhythmTicks = ceil(20 / attack speed). At attack
     * speed 1.6, 20 / 1.6 = 12.5 rounds up to 13, so gaps of 13 to 33 ticks qualify.
     */
    private static boolean isNaturalTempo(ServerPlayer serverPlayer, long currentGameTick) {
        long previousHitTick = lastMeleeHitTickByPlayer.getOrDefault(serverPlayer.getUUID(), Long.MIN_VALUE);
        // Attack speed is floored at 0.1, so the rhythm is at most 200 ticks, and rhythmTicks is
        // floored at 1, so the rhythm is never zero or negative.
        double attacksPerSecond = Math.max(0.1, serverPlayer.getAttributeValue(Attributes.ATTACK_SPEED));
        int rhythmTicks = Math.max(1, (int) Math.ceil(20.0 / attacksPerSecond));
        // With no recorded hit, the gap is taken as exactly rhythmTicks, so a first swing at full
        // strength counts as natural tempo.
        long elapsedTicks = previousHitTick == Long.MIN_VALUE ? rhythmTicks : currentGameTick - previousHitTick;
        return serverPlayer.getAttackStrengthScale(0.0F) >= 1.0F
                && elapsedTicks >= rhythmTicks
                && elapsedTicks <= rhythmTicks + 20L;
    }

    /**
     * A reset takes precedence over a reduction. Otherwise a reduceTicks above zero shortens the
     * cooldown and sends the remaining ticks to the client, and a spec with neither does nothing.
     */
    private static void applyKillCooldownEffect(
            ServerPlayer serverPlayer, SpellCooldowns.PendingKillEffects.PendingEffect pendingEffect) {
        ActionSpec.CooldownEffectSpec cooldownEffectSpec = pendingEffect.cooldownEffectSpec();
        ResourceLocation spellId = pendingEffect.spellId();
        if (cooldownEffectSpec.reset()) {
            SpellDispatcher.resetSpellCooldown(serverPlayer, spellId);
        } else if (cooldownEffectSpec.reduceTicks() > 0) {
            int remainingTicks = SpellCooldowns.reduceCooldown(
                    serverPlayer, spellId, cooldownEffectSpec.reduceTicks());
            CoreNetworking.sendToPlayer(new SpellCooldownS2C(spellId, remainingTicks), serverPlayer);
        }
    }
}
