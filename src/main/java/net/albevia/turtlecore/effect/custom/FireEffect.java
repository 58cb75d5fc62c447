/*
 * Runs custom fire types as status effects and keeps them in step with the entity's plain fire
 * counter (m_20094_). Each FireEffect wraps one FireType; its tick method deals damage every
 * DAMAGE_INTERVAL_TICKS, spawns particles and keeps the visual fire showing. Static entry points
 * (attacks, environment damage, block contact, vanilla sync) all go through applyAdjustedDuration,
 * which lets only one fire type stay active: the strongest, by compareStrength. Removals go
 * through remove(), which sets a per-thread depth counter that isExplicitRemovalInProgress
 * reports. Effects that persist through death are held in a static map keyed by the respawned
 * entity's UUID until restorePersistentFireEffects reads them back.
 */
package net.albevia.turtlecore.effect.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.albevia.turtlecore.api.IFireVisualEntity;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.CoreDamageSources;
import net.albevia.turtlecore.combat.MagicScaling;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.effect.util.fire.FireType;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.enchantment.FireTypeAspectEnchantment;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

import org.jetbrains.annotations.Nullable;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class FireEffect extends MobEffect {
    // Slightly grows the bounding box so blocks touching the entity's surface count as contact
    private static final double CONTACT_BOUNDS_EPSILON = 1.0 / Math.pow(1000.0, 2.0);
    /**
     * Damage lands on ticks where the duration is a multiple of this value; it is also the slack
     * allowed before environmental fire gets refreshed.
     */
    public static final int DAMAGE_INTERVAL_TICKS = 20;
    /**
     * Value maintainVisualFire passes to m_7311_; plain fire counts above it are treated as new
     * fire to convert into an effect.
     */
    public static final int VISUAL_FIRE_TICKS = 2;
    // Nesting depth of removals started through remove(), per thread
    private static final ThreadLocal<Integer> EXPLICIT_REMOVAL_DEPTH = ThreadLocal.withInitial(() -> 0);
    
    // Fire effects carried over to a respawned entity, keyed by the new entity's UUID
    private static final Map<UUID, List<PersistentFireEffect>> PENDING_PERSISTENT_FIRE_EFFECTS = new HashMap<>();

    /**
     * Never null (checked in the constructor); every per-type number (damage, particles, priority,
     * visuals) comes from it.
     */
    private final FireType fireType;

    public FireEffect(MobEffectCategory category, int color, FireType fireType) {
        super(category, color);
        this.fireType = Objects.requireNonNull(fireType);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Only server-side ticks on entities that canApplyTo accepts do anything.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !canApplyTo(entity)) {
            return;
        }
        // An extinguishable type does nothing once the entity's own fire counter has run out, so
        // extinguishing the plain counter also stops this effect's damage.
        if (fireType.extinguishable() && entity.m_20094_() <= 0) {
            return;
        }

        maintainVisualFire(entity);

        // When m_267577_() is true the remaining duration is not used, so the entity's tick count
        // f_19797_ drives the damage cadence instead.
        MobEffectInstance activeFire = entity.m_21124_(this);
        int duration = activeFire != null
                ? (activeFire.m_267577_() ? entity.f_19797_ : activeFire.m_19557_())
                : 0;
        // Example: a remaining duration of 40 deals damage and 39 does not, giving one hit per 20
        // ticks.
        if (activeFire != null && duration % DAMAGE_INTERVAL_TICKS == 0) {
            Entity source = EffectApplications.getSourceEntity(entity, this);
            entity.m_6469_(CoreDamageSources.createFireDamage(level, fireType.damageType(), source, null), getDamage(entity, amplifier));
        }

        if (fireType.particle() != null && entity.f_19797_ % fireType.particleIntervalTicks() == 0) {
            ParticleOptions particle = fireType.particle().get();
            // The particle supplier may yield null, in which case no particles are sent.
            if (particle == null) {
                return;
            }
            // Sum taken as a long and clamped to [1, Integer.MAX_VALUE]; e.g. particleCount 3 with
            // amplifier 2 gives 5, and -5 with amplifier 2 gives 1.
            int particleCount = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (long) fireType.particleCount() + amplifier));
            // Particles are centred at half height, spread by 0.35 of the entity's width and
            // height, with speed 0.01.
            level.m_8767_(particle, entity.m_20185_(),
                    entity.m_20227_(0.5), entity.m_20189_(), particleCount,
                    entity.m_20205_() * 0.35, entity.m_20206_() * 0.35,
                    entity.m_20205_() * 0.35, 0.01);
        }
    }

    /**
     * Returns true for every duration and amplifier; the tick method sets its own damage and
     * particle cadence.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    /**
     * No item is declared as curing this effect.
     */
    @Override
    public List<ItemStack> getCurativeItems() {
        return List.of();
    }

    /**
     * On top of the base behaviour, marks the entity's visual fire as this type right away.
     */
    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6385_(entity, attributes, amplifier);
        maintainVisualFire(entity);
    }

    /**
     * The visual type is cleared only if it still names this type, so a different fire that took
     * over keeps its visuals; m_20095_ is called in every case.
     */
    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6386_(entity, attributes, amplifier);

        if (!entity.m_9236_().m_5776_() && entity instanceof IFireVisualEntity fireVisualEntity
                && fireType.id().equals(fireVisualEntity.getFireVisualType())) {
            fireVisualEntity.setFireVisualType(null);
        }

        entity.m_20095_();
    }

    public boolean isExtinguishable() {
        return fireType.extinguishable();
    }

    public FireType getFireType() {
        return fireType;
    }

    public FireType.Visuals getVisuals() {
        return fireType.visuals();
    }

    public int getTieBreakPriority() {
        return fireType.tieBreakPriority();
    }

    /**
     * False when m_5825_() or m_20147_() is true, or for a player whose m_150110_().f_35934_ is
     * set.
     */
    public static boolean canApplyTo(LivingEntity entity) {
        return !entity.m_5825_()
                && !entity.m_20147_()
                && !(entity instanceof Player player && player.m_150110_().f_35934_);
    }

    /**
     * Applies the undead multiplier only when m_6336_() is MobType.f_21641_; NaN, infinite or
     * negative results become 0. Example: 4.0 with multiplier 0.5 gives 2.0.
     */
    public float modifyDamageForTarget(LivingEntity entity, float rawDamagePerSecond) {
        float modifiedDamage = entity.m_6336_() == MobType.f_21641_
                ? rawDamagePerSecond * fireType.undeadDamageMultiplier()
                : rawDamagePerSecond;
        return Float.isFinite(modifiedDamage) ? Math.max(0.0F, modifiedDamage) : 0.0F;
    }

    public float getDamage(LivingEntity entity, int amplifier) {
        return modifyDamageForTarget(entity, fireType.calculateDamage(amplifier));
    }

    /**
     * Currently the same value as getDamage; compareStrength ranks through this method.
     */
    public float getEffectiveDamagePerSecond(LivingEntity entity, int amplifier) {
        return getDamage(entity, amplifier);
    }

    /**
     * Positive when this effect is stronger for the given entity: damage is compared first, and
     * tieBreakPriority decides only on equal damage (e.g. both 2.0, priorities 5 vs 3 gives
     * positive).
     */
    public int compareStrength(LivingEntity entity, int amplifier, FireEffect other, int otherAmplifier) {
        int damageComparison = Float.compare(getEffectiveDamagePerSecond(entity, amplifier),
                other.getEffectiveDamagePerSecond(entity, otherAmplifier));
        if (damageComparison != 0) {
            return damageComparison;
        }
        return Integer.compare(getTieBreakPriority(), other.getTieBreakPriority());
    }

    /**
     * Reduces the duration by the target's protection first, then runs the shared apply path.
     */
    public static boolean apply(LivingEntity entity, FireEffect fireEffect, int duration, int amplifier,
                                @Nullable Entity source) {
        return applyAdjustedDuration(entity, fireEffect,
                getDurationAfterProtection(entity, duration), amplifier, source);
    }

    public static boolean apply(LivingEntity entity, FireType fireType, int duration, int amplifier,
                                @Nullable Entity source) {
        return apply(entity, FireTypeRegistry.getEffect(fireType), duration, amplifier, source);
    }

    /**
     * Negative durations are clamped to 0 before m_45138_ adjusts them.
     */
    public static int getDurationAfterProtection(LivingEntity entity, int duration) {
        return ProtectionEnchantment.m_45138_(entity, Math.max(0, duration));
    }

    /**
     * Removes only extinguishable types; it loops over a copied list, so removing effects does not
     * disturb the entity's own collection. Afterwards the plain fire is cleared if no fire effect
     * is left, or the remaining strongest fire takes over the visuals.
     */
    public static boolean extinguish(LivingEntity entity) {
        boolean removed = false;

        for (MobEffectInstance effectInstance : getActiveFireInstances(entity)) {
            FireEffect fireEffect = (FireEffect) effectInstance.m_19544_();
            if (fireEffect.isExtinguishable()) {
                removed |= remove(entity, fireEffect);
            }
        }

        FireEffect activeFire = getActiveFireEffect(entity);
        if (activeFire == null) {
            entity.m_20095_();
        } else {
            activeFire.maintainVisualFire(entity);
        }

        return removed;
    }

    public static boolean remove(LivingEntity entity, FireType fireType) {
        return remove(entity, FireTypeRegistry.getEffect(fireType));
    }

    /**
     * The depth counter makes isExplicitRemovalInProgress true for the whole m_21195_ call, nested
     * calls included; finally restores it even when the call throws, and drops the thread-local
     * entry at zero.
     */
    public static boolean remove(LivingEntity entity, FireEffect fireEffect) {
        EXPLICIT_REMOVAL_DEPTH.set(EXPLICIT_REMOVAL_DEPTH.get() + 1);
        try {
            return entity.m_21195_(fireEffect);
        } finally {
            int remainingRemovals = EXPLICIT_REMOVAL_DEPTH.get() - 1;
            if (remainingRemovals == 0) {
                EXPLICIT_REMOVAL_DEPTH.remove();
            } else {
                EXPLICIT_REMOVAL_DEPTH.set(remainingRemovals);
            }
        }
    }

    public static boolean isExplicitRemovalInProgress() {
        return EXPLICIT_REMOVAL_DEPTH.get() > 0;
    }

    /**
     * Takes a snapshot of each fire whose type persists through death, with its source UUID, and
     * stores it under the respawned entity's UUID. An empty result deletes any entry already
     * there, so a stale queue is never restored.
     */
    public static void queuePersistentFireEffects(LivingEntity originalEntity, LivingEntity respawnedEntity) {
        List<PersistentFireEffect> persistentFireEffects = new ArrayList<>();

        for (MobEffectInstance effectInstance : getActiveFireInstances(originalEntity)) {
            FireEffect fireEffect = (FireEffect) effectInstance.m_19544_();
            if (!fireEffect.fireType.persistsThroughDeath()) {
                continue;
            }

            UUID sourceUuid = EffectApplications.getSourceUuid(originalEntity, fireEffect);
            persistentFireEffects.add(new PersistentFireEffect(
                    fireEffect,
                    effectInstance.m_19557_(),
                    effectInstance.m_19564_(),
                    effectInstance.m_19571_(),
                    effectInstance.m_19572_(),
                    effectInstance.m_19575_(),
                    sourceUuid
            ));
        }

        if (persistentFireEffects.isEmpty()) {
            PENDING_PERSISTENT_FIRE_EFFECTS.remove(respawnedEntity.m_20148_());
        } else {
            PENDING_PERSISTENT_FIRE_EFFECTS.put(respawnedEntity.m_20148_(), persistentFireEffects);
        }
    }

    /**
     * The entry is removed before effects are re-added, so each queued list is restored at most
     * once; the source is recorded only if the add succeeded and a UUID was saved.
     */
    public static void restorePersistentFireEffects(LivingEntity entity) {
        List<PersistentFireEffect> persistentFireEffects = PENDING_PERSISTENT_FIRE_EFFECTS.remove(entity.m_20148_());
        if (persistentFireEffects == null) {
            return;
        }

        for (PersistentFireEffect persistentFireEffect : persistentFireEffects) {
            boolean addedEffect = entity.m_7292_(new MobEffectInstance(
                    persistentFireEffect.fireEffect(),
                    persistentFireEffect.durationTicks(),
                    persistentFireEffect.amplifier(),
                    persistentFireEffect.ambient(),
                    persistentFireEffect.visible(),
                    persistentFireEffect.showIcon()
            ));

            if (addedEffect && persistentFireEffect.sourceUuid() != null) {
                EffectApplications.recordSourceUuid(entity, persistentFireEffect.fireEffect(), persistentFireEffect.sourceUuid());
            }
        }
    }

    public static void clearPendingFireEffects() {
        PENDING_PERSISTENT_FIRE_EFFECTS.clear();
    }

    public static void discardPendingFireEffects(LivingEntity entity) {
        PENDING_PERSISTENT_FIRE_EFFECTS.remove(entity.m_20148_());
    }

    /**
     * True for either a fire effect or m_6060_(), so plain fire without an effect also counts.
     */
    public static boolean isBurning(LivingEntity entity) {
        return getActiveFireEffect(entity) != null || entity.m_6060_();
    }

    @Nullable
    public static FireEffect getActiveFireEffect(LivingEntity entity) {
        MobEffectInstance activeFireInstance = getActiveFireInstance(entity);
        return activeFireInstance != null ? (FireEffect) activeFireInstance.m_19544_() : null;
    }

    /**
     * Returns the strongest fire instance or null when there is none; a later instance replaces
     * the current pick only when strictly stronger, so on a full tie the earliest in iteration
     * order wins.
     */
    @Nullable
    public static MobEffectInstance getActiveFireInstance(LivingEntity entity) {
        MobEffectInstance activeFire = null;
        for (MobEffectInstance effectInstance : entity.m_21220_()) {
            if (!(effectInstance.m_19544_() instanceof FireEffect candidate)) {
                continue;
            }
            if (activeFire == null) {
                activeFire = effectInstance;
                continue;
            }

            FireEffect activeFireEffect = (FireEffect) activeFire.m_19544_();
            if (candidate.compareStrength(entity, effectInstance.m_19564_(), activeFireEffect, activeFire.m_19564_()) > 0) {
                activeFire = effectInstance;
            }
        }
        return activeFire;
    }

    /**
     * Two passes: the first returns false without removing anything unless the incoming fire is
     * strictly stronger than every other fire type present. An instance of the same effect is
     * skipped so the caller can merge with it. Example: equal damage and equal priority compare as
     * 0, so the incoming fire is rejected.
     */
    public static boolean replaceWeakerFireEffects(LivingEntity entity, FireEffect incomingFire, int incomingAmplifier) {
        List<MobEffectInstance> activeFires = getActiveFireInstances(entity);
        for (MobEffectInstance activeFire : activeFires) {
            if (!(activeFire.m_19544_() instanceof FireEffect activeFireEffect)) {
                continue;
            }
            if (activeFireEffect == incomingFire) {
                continue;
            }
            if (incomingFire.compareStrength(entity, incomingAmplifier, activeFireEffect, activeFire.m_19564_()) <= 0) {
                return false;
            }
        }

        for (MobEffectInstance activeFire : activeFires) {
            if (!(activeFire.m_19544_() instanceof FireEffect activeFireEffect)
                    || activeFireEffect == incomingFire) {
                continue;
            }
            // If one removal fails, false is returned and removals already done stay done.
            if (!remove(entity, activeFireEffect)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reconciles the entity's plain fire counter with its fire effects; entities that canApplyTo
     * rejects lose all fire effects and their plain fire.
     */
    public static void synchronizeVanillaFire(LivingEntity entity) {
        int vanillaFireTicks = entity.m_20094_();
        if (!canApplyTo(entity)) {
            removeAllFireEffects(entity);
            entity.m_20095_();
            return;
        }

        // Nothing to do with no plain fire and no active effects of any kind.
        if (vanillaFireTicks <= 0 && entity.m_21220_().isEmpty()) {
            return;
        }

        FireEffect activeFireEffect = getActiveFireEffect(entity);
        // Plain fire without any fire effect becomes the default fire effect for the same number
        // of ticks.
        if (activeFireEffect == null) {
            if (vanillaFireTicks > 0) {
                applyAdjustedDuration(entity, FireTypeRegistry.getDefaultFireEffect(), vanillaFireTicks, 0, null);
            }
            return;
        }

        // An extinguishable active fire ends together with the plain counter, taking every other
        // fire effect with it.
        if (activeFireEffect.isExtinguishable() && vanillaFireTicks <= 0) {
            removeAllFireEffects(entity);
            entity.m_20095_();
            return;
        }

        // Only counts above VISUAL_FIRE_TICKS, the ticks this effect keeps for its own visuals,
        // are turned into the default fire effect.
        if (vanillaFireTicks > VISUAL_FIRE_TICKS) {
            // The default fire may have replaced or merged with the active one, so the strongest
            // fire is looked up again.
            applyAdjustedDuration(entity, FireTypeRegistry.getDefaultFireEffect(), vanillaFireTicks, 0, null);
            activeFireEffect = getActiveFireEffect(entity);
        }

        if (activeFireEffect != null) {
            activeFireEffect.maintainVisualFire(entity);
        }
    }

    /**
     * Server side only; a block with a registered contact effect keeps it for at least 160 ticks
     * before protection.
     */
    public static void refreshContactFire(LivingEntity entity, BlockState blockState) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        FireEffect contactFireEffect = FireTypeRegistry.getContactEffect(blockState);
        if (contactFireEffect != null) {
            refreshEnvironmentalFire(entity, contactFireEffect, 160);
        }
    }

    /**
     * Damage of type f_268546_ refreshes the base FIRE effect for 300 ticks; type f_268631_
     * refreshes the strongest contact fire around the entity, but only while its fire counter is
     * positive; other damage is ignored.
     */
    public static void applyEnvironmentalFire(LivingEntity entity, DamageSource source) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        if (source.m_276093_(DamageTypes.f_268546_)) {
            refreshEnvironmentalFire(entity, CoreEffects.FIRE.get(), 300);
            return;
        }

        if (!source.m_276093_(DamageTypes.f_268631_)) {
            return;
        }

        FireEffect contactFireEffect = getContactFireEffect(entity);
        if (contactFireEffect != null && entity.m_20094_() > 0) {
            refreshEnvironmentalFire(entity, contactFireEffect, 160);
        }
    }

    public static void refreshContactFire(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        FireEffect contactFireEffect = getContactFireEffect(entity);
        if (contactFireEffect != null) {
            refreshEnvironmentalFire(entity, contactFireEffect, 160);
        }
    }

    /**
     * Registered fire damage is skipped. For melee by a living attacker, the weapon is taken from
     * a CombatHandler.Source if there is one, otherwise from m_21205_(); if its fire aspect
     * enchantment applied a fire, nothing else happens.
     */
    public static void applySuccessfulFireAttack(LivingEntity target, DamageSource source) {
        if (target.m_9236_().m_5776_()) {
            return;
        }

        if (FireTypeRegistry.isRegisteredFireDamage(source)) {
            return;
        }

        Entity attacker = source.m_7639_();
        boolean isMelee = CombatHandler.isMelee(source);

        if (isMelee && attacker instanceof LivingEntity living) {
            ItemStack weapon = source instanceof CombatHandler.Source authoredSource
                    ? authoredSource.getWeapon()
                    : living.m_21205_();
            if (FireTypeAspectEnchantment.applyStrongestFireAspect(target, weapon, living)) {
                return;
            }
        }

        // Otherwise a plain fire count above VISUAL_FIRE_TICKS becomes the base FIRE effect,
        // credited to the attacker or, lacking one, to the direct source.
        if (target.m_20094_() > VISUAL_FIRE_TICKS) {
            Entity immediateSource = source.m_7640_();
            Entity fireSource = attacker != null ? attacker : immediateSource;
            applyAdjustedDuration(target, CoreEffects.FIRE.get(), target.m_20094_(), 0, fireSource);
        }
    }

    /**
     * Reapplies when the effect is missing or has fewer than the required ticks minus
     * DAMAGE_INTERVAL_TICKS left. Example: a 160-tick minimum left unreduced by protection
     * refreshes below 140 remaining; an instance with m_267577_() true is never refreshed here.
     */
    private static void refreshEnvironmentalFire(LivingEntity entity, FireEffect fireEffect, int minimumDurationTicks) {
        int requiredDuration = getDurationAfterProtection(entity, minimumDurationTicks);
        MobEffectInstance activeFire = entity.m_21124_(fireEffect);
        if (activeFire == null || (!activeFire.m_267577_() && activeFire.m_19557_() < requiredDuration - FireEffect.DAMAGE_INTERVAL_TICKS)) {
            apply(entity, fireEffect, minimumDurationTicks, 0, null);
        }
    }

    /**
     * Grows the box by CONTACT_BOUNDS_EPSILON on each side and scans the block positions between
     * its corners, picking the strongest contact fire at amplifier 0; on a tie the first one found
     * is kept.
     */
    @Nullable
    private static FireEffect getContactFireEffect(LivingEntity entity) {
        AABB bounds = entity.m_20191_().m_82406_(CONTACT_BOUNDS_EPSILON);
        BlockPos min = BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_);
        BlockPos max = BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_);

        FireEffect strongestContactFire = null;
        for (BlockPos checkPos : BlockPos.m_121940_(min, max)) {
            BlockState blockState = entity.m_9236_().m_8055_(checkPos);
            FireEffect contactFire = FireTypeRegistry.getContactEffect(blockState);
            if (contactFire == null) {
                continue;
            }

            if (strongestContactFire == null || contactFire.compareStrength(entity, 0, strongestContactFire, 0) > 0) {
                strongestContactFire = contactFire;
            }
        }
        return strongestContactFire;
    }

    /**
     * Shared apply path: returns false on the client, for a non-positive duration or for an entity
     * canApplyTo rejects. The duration is scaled by MagicScaling, the amplifier is floored at 0,
     * and weaker fire types are removed first. An existing instance of the same effect is merged
     * (longer duration, higher amplifier) and replaced by a new instance.
     */
    private static boolean applyAdjustedDuration(LivingEntity entity, FireEffect fireEffect, int duration, int amplifier,
                                                 @Nullable Entity source) {
        if (entity.m_9236_().m_5776_() || duration <= 0 || !canApplyTo(entity)) {
            return false;
        }

        duration = MagicScaling.scaleDuration(entity, fireEffect, duration, source);
        int requestedAmplifier = Math.max(0, amplifier);
        if (!replaceWeakerFireEffects(entity, fireEffect, requestedAmplifier)) {
            return false;
        }

        MobEffectInstance existingFire = entity.m_21124_(fireEffect);
        UUID inheritedSourceUuid = existingFire != null ? EffectApplications.getSourceUuid(entity, fireEffect) : null;
        if (existingFire != null) {
            // Keeps -1 when the existing instance has m_267577_() true; otherwise the longer
            // duration wins. Example: existing 100 ticks at amplifier 1 and incoming 60 at
            // amplifier 2 merge to 100 ticks at amplifier 2.
            int combinedDuration = existingFire.m_267577_()
                    ? -1
                    : Math.max(existingFire.m_19557_(), duration);
            int combinedAmplifier = Math.max(existingFire.m_19564_(), requestedAmplifier);

            // Nothing would change, e.g. existing 200 ticks amplifier 0 against incoming 150
            // amplifier 0, so only the visuals are refreshed and false is returned.
            if (combinedDuration == existingFire.m_19557_() && combinedAmplifier == existingFire.m_19564_()) {
                fireEffect.maintainVisualFire(entity);
                return false;
            }

            duration = combinedDuration;
            requestedAmplifier = combinedAmplifier;
            // The old instance is removed before the merged one is added.
            if (!remove(entity, fireEffect)) {
                return false;
            }
        }

        boolean added = MagicScaling.addScaledEffect(entity,
                new MobEffectInstance(fireEffect, duration, requestedAmplifier, false, false, true),
                source);
        // With no new source given, the source UUID of the replaced instance carries over to the
        // new one.
        if (added && source == null && inheritedSourceUuid != null) {
            EffectApplications.recordSourceUuid(entity, fireEffect, inheritedSourceUuid);
        }
        return added;
    }

    /**
     * Returns a copy, so callers can remove effects while iterating.
     */
    private static List<MobEffectInstance> getActiveFireInstances(LivingEntity entity) {
        List<MobEffectInstance> instances = new ArrayList<>();
        for (MobEffectInstance effectInstance : entity.m_21220_()) {
            if (effectInstance.m_19544_() instanceof FireEffect) {
                instances.add(effectInstance);
            }
        }
        return instances;
    }

    /**
     * Each removal goes through remove() so the explicit-removal flag is set while it runs.
     */
    private static void removeAllFireEffects(LivingEntity entity) {
        for (MobEffectInstance effectInstance : getActiveFireInstances(entity)) {
            remove(entity, (FireEffect) effectInstance.m_19544_());
        }
    }

    /**
     * The visual type id is set only on the server; m_7311_(VISUAL_FIRE_TICKS) is called on either
     * side.
     */
    private void maintainVisualFire(LivingEntity entity) {
        if (!entity.m_9236_().m_5776_() && entity instanceof IFireVisualEntity fireVisualEntity) {
            fireVisualEntity.setFireVisualType(fireType.id());
        }
        entity.m_7311_(VISUAL_FIRE_TICKS);
    }

    /**
     * Snapshot of one fire instance, taken before death and used to rebuild it after respawn.
     */
    private record PersistentFireEffect(FireEffect fireEffect, int durationTicks, int amplifier, boolean ambient,
                                        boolean visible, boolean showIcon, @Nullable UUID sourceUuid) {
    }
}
