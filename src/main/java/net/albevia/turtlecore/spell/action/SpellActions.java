/*
 * Turns declarative spell specs into server-side effects. Callers pass a caster, an optional
 * entity hit, a fallback position, a range and a list of action groups. applyActionGroupsMatching
 * resolves each group's targets and origin, rolls each action's chance, charges SpellWorkBudget,
 * drops targets still on a per-target cooldown and hands the action to its private apply method.
 * Thread-locals tie the steps together: CURRENT_ACTION_PHASE names the running lifecycle phase and
 * keys per-target cooldowns, EXPLOSION_ACTIONS lets the detonate event find the action behind a
 * damage source, and SpellDispatcher supplies the spell id, hit position, overrides and context
 * entity. Preflight, presentation, particle and direct-damage helpers are public for callers
 * elsewhere.
 */
package net.albevia.turtlecore.spell.action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.api.IPlayerOwnedEntity;
import net.albevia.turtlecore.api.ISpellCaster;
import net.albevia.turtlecore.api.ISummonOwner;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.CoreDamageSources;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.BleedEffect;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.util.fire.FireType;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.resource.ResourceContext;
import net.albevia.turtlecore.resource.ResourceTransactionResult;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.spell.SpellCooldowns;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.SpellType;
import net.albevia.turtlecore.spell.SpellWorkBudget;
import net.albevia.turtlecore.spell.augment.SpellAugment;
import net.albevia.turtlecore.spell.spec.ActionGroupSpec;
import net.albevia.turtlecore.spell.spec.ActionSpec;
import net.albevia.turtlecore.spell.spec.CastOrigin;
import net.albevia.turtlecore.spell.spec.CombatSpec;
import net.albevia.turtlecore.spell.spec.EmitterSpec;
import net.albevia.turtlecore.spell.spec.PresentationSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;
import net.albevia.turtlecore.spell.spec.SummonBehavior;
import net.albevia.turtlecore.spell.spec.TargetFilter;
import net.albevia.turtlecore.spell.spec.TargetMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class SpellActions {
    /**
     * Squared-length threshold of one millionth. Direction helpers treat a vector below it as
     * having no direction and fall back to a fixed +Z axis instead of normalizing it. The teleport
     * action uses the same value as the squared distance within which a target counts as having
     * reached its destination, which is 0.001 blocks.
     */
    private static final double DIRECTION_LENGTH_SQUARED_TOLERANCE = 1.0 / 1_000_000.0;
    /**
     * Dust is the only particle id here that takes a colour and a size. getSpellParticle compares
     * against this id to build DustParticleOptions, and every other id must resolve to a
     * SimpleParticleType.
     */
    private static final ResourceLocation DUST_ID = new ResourceLocation("minecraft", "dust");
    public static final ThreadLocal<Integer> CURRENT_HIT_INDEX = ThreadLocal.withInitial(() -> 0);
    /**
     * Phase running on this thread, ACTION_GROUPS by default. Code that runs groups for another
     * phase sets it and restores the prior value in finally, so nested runs unwind correctly.
     * tryAcquireTargetCooldown puts it into the cooldown key, and applyPulseCooldownPolicy reads
     * it to let BEAM_PULSE damage skip the damage cooldown.
     */
    public static final ThreadLocal<ActionPhase> CURRENT_ACTION_PHASE = ThreadLocal.withInitial(() -> ActionPhase.ACTION_GROUPS);
    /**
     * Maps each damage source created by applyExplodeAction to its action while that explosion
     * call runs. IdentityHashMap matches by reference, so only the exact source object handed to
     * the explosion is found, never an equal one. Entries are removed in finally, and the
     * thread-local itself is removed once its map is empty.
     */
    private static final ThreadLocal<Map<DamageSource, ActionSpec.ExplodeActionSpec>> EXPLOSION_ACTIONS =
            ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Lifecycle stage that triggered an action run. Because the value is part of the per-target
     * cooldown key, the same group and action index running under two different phases keeps two
     * separate cooldowns.
     */
    public enum ActionPhase {
        ACTION_GROUPS,
        ON_CAST,
        CAST_EVENT,
        TRAIL_EVENT,
        ENTITY_IMPACT_EVENT,
        BLOCK_IMPACT_EVENT,
        DAMAGED_EVENT,
        DESTROYED_EVENT,
        EXPIRED_EVENT,
        CANCELLED_EVENT,
        PLACED_EVENT,
        STAGE_EVENT,
        IMPACT_EVENT,
        START_EVENT,
        PULSE_EVENT,
        BEAM_PULSE,
        ON_END
    }

    /**
     * Hook that applyCastAction calls to start another spell from inside an action. It receives
     * the current chain depth and the action's maximum depth, along with the origin, hit, range
     * inheritance and per-cast overrides.
     */
    @FunctionalInterface
    public interface ChainedSpellInvoker {
        void castChainedSpell(LivingEntity caster,
                              ResourceLocation targetSpellId,
                              CastOrigin origin,
                              @Nullable EntityHitResult entityHitResult,
                              Vec3 hitPosition,
                              @Nullable Float inheritedRangeOverride,
                              float rangeMultiplier,
                              int currentChainDepth,
                              int maxChainDepth,
                              Map<String, Float> overrides);
    }

    /**
     * Checks before a player's cast whether the spell can find what it needs, and returns false to
     * refuse the cast. Cloud-projectile emitters, and projectiles or arrows whose motion requires
     * a target, need getEntityTarget to find an entity within range. A toward-entity dash with a
     * positive chance needs a destination for every player it would move, otherwise
     * applyDashAction would abort the cast partway through.
     */
    public static boolean preflight(ServerPlayer caster, SpellSpec spell) {
        // A caster whose m_9236_ is not a ServerLevel cannot cast at all.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        if (spell.type() == SpellType.EMITTER && spell.emitter().mode() ==
                EmitterSpec.Mode.CLOUD_PROJECTILES && getEntityTarget(caster, spell.range()) == null) {
            return false;
        }
        if ((spell.type() == SpellType.PROJECTILE || spell.type() == SpellType.ARROW)
                && spell.projectile().motion().targetRequired()
                && getEntityTarget(caster, spell.range()) == null) {
            return false;
        }
        // All four lists are scanned the same way. A group holding a qualifying dash is checked
        // once for each list it appears in.
        List<List<ActionGroupSpec>> groupSets = List.of(
                spell.actionGroups(), spell.onCastGroups(), spell.onEndGroups(),
                spell.castEvent().actionGroups());
        for (List<ActionGroupSpec> groups : groupSets) for (ActionGroupSpec group : groups) {
            if (group.actions().stream().anyMatch(action ->
                    action instanceof ActionSpec.DashActionSpec dash && dash.chance() > 0f
                            && dash.mode() == ActionSpec.DashActionSpec.DashMode.TOWARD_ENTITY)) {
                // Targets are resolved with no entity hit and with the caster's m_20182_ as
                // position. HIT groups therefore resolve to an empty list, and allMatch on an
                // empty list is true, so only SELF, LOOK or AREA groups can fail here. Non-player
                // targets pass because applyDashAction starts toward-entity dashes only for
                // players.
                boolean hasTargetTowardDestination =
                        resolveTargetsForGroup(level, caster, null, caster.m_20182_(), spell.range(), group).stream()
                        .allMatch(target -> {
                            if (!(target instanceof ServerPlayer player)) return true;
                            // Lock-on takes precedence, and the soft target from
                            // Targeting.getTarget is used otherwise. This is the same choice
                            // applyDashAction makes when the dash actually starts, so a cast that
                            // passes here finds the same destination later.
                            LivingEntity destination = Targeting.isLockedOn(player)
                                    ? Targeting.getLockedTarget(player) : Targeting.getTarget(player);
                            return destination != null && destination.m_6084_()
                                    && destination.m_9236_() == level;
                        });
                if (!hasTargetTowardDestination) return false;
            }
        }
        return true;
    }

    /**
     * Chooses the entity a targeted spell aims at. The order is the SpellDispatcher context
     * entity, then a Mob caster's m_5448_, then a player's locked target. The first non-null
     * candidate stops the search even if it then fails the m_6084_ or same-level check, and in
     * that case the method falls back to a raycast over range from the caster's eye. Returns null
     * outside a server level or when the raycast finds nothing.
     */
    @Nullable
    public static LivingEntity getEntityTarget(LivingEntity caster, float range) {
        LivingEntity target = SpellDispatcher.CONTEXT_ENTITY.get();
        if (target == null && caster instanceof Mob mob) target = mob.m_5448_();
        if (target == null && caster instanceof ServerPlayer player) target = Targeting.getLockedTarget(player);
        if (target != null && target.m_6084_() && target.m_9236_() == caster.m_9236_()) return target;
        return caster.m_9236_() instanceof ServerLevel level ? raycastLivingEntity(level, caster, range) : null;
    }

    /**
     * Collects matching living entities into a new mutable list. Because of the 256 cap, callers
     * that sort or trim the result, such as resolveAreaTargets, work on at most 256 candidates,
     * and those are not picked by distance.
     */
    public static List<LivingEntity> findLivingEntities(ServerLevel level, AABB area,
                                                         Predicate<? super LivingEntity> predicate) {
        List<LivingEntity> found = new ArrayList<>();
        // Results are capped at 256 entities.
        level.m_260826_(EntityTypeTest.m_156916_(LivingEntity.class), area, predicate, found, 256);
        return found;
    }
    /**
     * Public entry point, which sends with the forced flag set to true.
     */
    public static void emitParticles(ServerLevel level, ParticleOptions particle,
                                     double x, double y, double z, int count,
                                     double deltaX, double deltaY, double deltaZ, double speed) {
        emitParticles(level, particle, x, y, z, count, deltaX, deltaY, deltaZ, speed, true);
    }

    /**
     * Clamps count to the range 0 to 256 and charges the PARTICLE budget for the clamped amount,
     * with a minimum charge of 1. A count of 300 charges and sends 256, and a count of 0 still
     * costs one unit. This overload has no caster, so the budget owner is
     * SpellDispatcher.getCurrentOwnerId. When the budget refuses, no player receives anything.
     */
    private static void emitParticles(ServerLevel level, ParticleOptions particle,
                                      double x, double y, double z, int count,
                                      double deltaX, double deltaY, double deltaZ, double speed,
                                      boolean forced) {
        int amount = Math.max(0, Math.min(256, count));
        if (!SpellWorkBudget.take(level, SpellDispatcher.getCurrentOwnerId(),
                SpellWorkBudget.Work.PARTICLE, Math.max(1, amount))) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Sent to every player in the level.
            level.m_8624_(player, particle, forced, x, y, z, amount,
                    deltaX, deltaY, deltaZ, speed);
        }
    }

    /**
     * NEAR delivery is built by hand: each particle gets its own random offset and velocity and
     * goes out as a separate SendParticlesS2C to players near the caster, so a count of 10 sends
     * ten packets. Every other delivery goes through the private overload, with FORCED setting the
     * forced flag and the rest sent unforced. This path charges the caster's m_20148_ budget
     * rather than the current owner id.
     */
    public static void emitParticles(ServerLevel level, LivingEntity caster, ParticleOptions particle,
                                     double x, double y, double z, int count,
                                     double deltaX, double deltaY, double deltaZ, double speed,
                                     PresentationSpec.ParticleDelivery delivery) {
        if (delivery != PresentationSpec.ParticleDelivery.NEAR) {
            emitParticles(level, particle, x, y, z, count, deltaX, deltaY, deltaZ, speed,
                    delivery == PresentationSpec.ParticleDelivery.FORCED);
            return;
        }
        int amount = Math.max(0, Math.min(256, count));
        if (!SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.PARTICLE, Math.max(1, amount))) return;
        for (int i = 0; i < amount; i++) {
            // A spread of zero on an axis skips the random draw, so the particle sits exactly on
            // that coordinate. Otherwise the offset is the m_188583_ sample multiplied by the
            // spread.
            double px = x + (deltaX == 0 ? 0 : level.f_46441_.m_188583_() * deltaX);
            double py = y + (deltaY == 0 ? 0 : level.f_46441_.m_188583_() * deltaY);
            double pz = z + (deltaZ == 0 ? 0 : level.f_46441_.m_188583_() * deltaZ);
            // The same speed scales all three velocity axes, each from its own draw. A speed of
            // zero gives motionless particles without consuming any draws.
            double velocityX = speed == 0 ? 0 : level.f_46441_.m_188583_() * speed;
            double velocityY = speed == 0 ? 0 : level.f_46441_.m_188583_() * speed;
            double velocityZ = speed == 0 ? 0 : level.f_46441_.m_188583_() * speed;
            CoreNetworking.sendToNear(new SendParticlesS2C(particle, px, py, pz,
                    velocityX, velocityY, velocityZ), caster);
        }
    }

    /**
     * Turns an anchor into a world position. Anchors that need a hit or source entity use the
     * fallback when that entity is null. The BLOCK variants pass the chosen point through
     * BlockPos.m_274446_ and back through Vec3.m_82512_, so every point within the same block
     * produces the same anchor.
     */
    private static Vec3 presentationAnchor(PresentationSpec.Anchor anchor, LivingEntity caster,
                                           @Nullable EntityHitResult hit, Vec3 fallback,
                                           @Nullable Entity source) {
        return switch (anchor) {
            case POSITION -> fallback;
            // Raised from m_20182_ by half of m_20206_.
            case CASTER_CENTER -> caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
            case HIT_ENTITY_POSITION -> hit == null ? fallback : hit.m_82443_().m_20182_();
            case BLOCK_POSITION -> Vec3.m_82512_(BlockPos.m_274446_(fallback));
            case HIT_ENTITY_BLOCK -> Vec3.m_82512_(BlockPos.m_274446_(
                    hit == null ? fallback : hit.m_82443_().m_20182_()));
            case SOURCE_POSITION -> source == null ? fallback : source.m_20182_();
            case SOURCE_BLOCK -> Vec3.m_82512_(BlockPos.m_274446_(
                    source == null ? fallback : source.m_20182_()));
        };
    }

    // Overload for presentations without a source entity.
    public static void applyPresentation(LivingEntity caster, @Nullable EntityHitResult hit,
                                         Vec3 fallback, float range, float spellScale, @Nullable Integer spellColor,
                                         PresentationSpec presentation, ActionPhase phase) {
        applyPresentation(caster, hit, fallback, range, spellScale, spellColor,
                presentation, phase, null);
    }

    /**
     * Plays a presentation in a fixed order: particles, then sounds, then the presentation's own
     * action groups under the given phase. Nothing happens unless the caster is in a server level
     * and passes m_6084_. A particle entry's own colour and scale take priority over the
     * spell-wide values passed in. Entries whose options cannot be built, or whose count is 0 or
     * less, are skipped.
     */
    public static void applyPresentation(LivingEntity caster, @Nullable EntityHitResult hit,
                                         Vec3 fallback, float range, float spellScale, @Nullable Integer spellColor,
                                         PresentationSpec presentation, ActionPhase phase,
                                         @Nullable Entity source) {
        if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_()) return;
        for (PresentationSpec.Particle particle : presentation.particles()) {
            ParticleOptions options = getSpellParticle(particle.particle(),
                    particle.colorRgb() != null ? particle.colorRgb() : spellColor,
                    particle.scale() != null ? particle.scale().floatValue() : spellScale);
            if (options == null || particle.count() <= 0) continue;
            PresentationSpec.Placement placement = particle.placement();
            Vec3 base = presentationAnchor(placement.anchor(), caster, hit, fallback, source)
                    .m_82520_(placement.x(), placement.y(), placement.z());
            // Sampled placement chooses each particle's position here and sends them one at a time
            // with count 1 and no spread. For a draw r between 0 and 1, the offset is (r - 0.5) *
            // 2 * spread, so spreadX 2 spans -2 to 2 around the base. Unsampled placement passes
            // the whole count and the spreads to emitParticles, which scatters them itself.
            if (placement.sampled()) {
                for (int i = 0; i < particle.count(); i++) {
                    Vec3 sample = base.m_82520_(
                            (level.f_46441_.m_188500_() - 0.5D) * particle.spreadX() * 2.0D,
                            (level.f_46441_.m_188500_() - 0.5D) * particle.spreadY() * 2.0D,
                            (level.f_46441_.m_188500_() - 0.5D) * particle.spreadZ() * 2.0D);
                    emitParticles(level, caster, options, sample.f_82479_, sample.f_82480_, sample.f_82481_,
                            1, 0.0D, 0.0D, 0.0D, particle.speed(), placement.delivery());
                }
            } else {
                emitParticles(level, caster, options, base.f_82479_, base.f_82480_, base.f_82481_,
                        particle.count(), particle.spreadX(), particle.spreadY(), particle.spreadZ(),
                        particle.speed(), placement.delivery());
            }
        }
        for (PresentationSpec.Sound sound : presentation.sounds()) {
            SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(sound.sound());
            // Each sound costs one SOUND unit from the caster's budget. An unregistered sound is
            // skipped before the budget is charged, and a refused charge skips only that sound.
            if (event == null || !SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.SOUND, 1)) continue;
            float random = sound.randomRange() > 0f ? level.f_46441_.m_188501_() * sound.randomRange() : 0f;
            // Pitch has two forms, where r is a random value up to randomRange. The reciprocal
            // form is pitch / (divisor + r), and the other is (pitch + r) / divisor. With pitch 1,
            // divisor 2 and r 0.5, the reciprocal form gives 1 / 2.5 = 0.4 and the other gives 1.5
            // / 2 = 0.75.
            float pitch = sound.reciprocal() ? sound.pitch() / (sound.divisor() + random)
                    : (sound.pitch() + random) / sound.divisor();
            Vec3 position = presentationAnchor(sound.anchor(), caster, hit, fallback, source);
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, event,
                    sound.category(), sound.volume(), pitch);
        }
        // The phase is swapped only around the group run and restored in finally, so a throw or a
        // nested presentation leaves the caller's phase intact. Per-target cooldowns acquired
        // inside are keyed by this phase.
        ActionPhase prior = CURRENT_ACTION_PHASE.get();
        CURRENT_ACTION_PHASE.set(phase);
        try {
            applyActionGroups(caster, hit, fallback, range, presentation.actionGroups());
        } finally {
            CURRENT_ACTION_PHASE.set(prior);
        }
    }

    public static float getVisualAmount(SpellSpec spell) {
        // Uses the first matching damage or restore action, falling back to the spell's own damage.
        for (ActionGroupSpec group : spell.actionGroups()) for (ActionSpec action : group.actions()) {
            // Only damage and restore actions have a key, and every other action type gets null.
            // When visualAction is set, only the action whose key equals it counts. When it is
            // unset, the first damage or restore action wins. Only the main actionGroups are
            // searched.
            String key = action instanceof ActionSpec.DamageActionSpec damage ? damage.key()
                    : action instanceof ActionSpec.RestoreActionSpec restore ? restore.key() : null;
            if (spell.visualAction() != null && !spell.visualAction().equals(key)) continue;
            // Damage prefers the flat amount, then percent of health, then the attack multiplier.
            // An action with damage 0 and percentHealthDamage 10 yields 10. Restore prefers the
            // flat amount over the percentage.
            if (action instanceof ActionSpec.DamageActionSpec damage) return damage.damage() > 0
                    ? damage.damage() : damage.percentHealthDamage() > 0
                    ? damage.percentHealthDamage() : damage.attackDamageMultiplier();
            if (action instanceof ActionSpec.RestoreActionSpec restore) return (float) (restore.restore() > 0
                    ? restore.restore() : restore.restorePercent());
        }
        return spell.damage() > 0 ? spell.damage() : spell.percentHealthDamage();
    }

    /**
     * An explicit particleScale wins. Otherwise the scale is 0.5 plus a quarter of the visual
     * amount, capped at 4: an amount of 6 gives 0.5 + 1.5 = 2, and any amount of 14 or more
     * reaches the cap. There is no lower bound here, but getSpellParticle later clamps dust size
     * to at least 0.01.
     */
    public static float getParticleScale(SpellSpec spell) {
        return spell.particleScale() != null ? spell.particleScale().floatValue()
                : Math.min(4F, 0.5F + getVisualAmount(spell) * 0.25F);
    }

    /**
     * An explicit radius wins, then a positive range, then 0.75.
     */
    public static float getAuraRadius(SpellSpec spell) {
        return spell.radius() != null ? spell.radius().floatValue()
                : spell.range() > 0 ? spell.range() : 0.75F;
    }

    /**
     * Converts linear speed along the aura circle into degrees per tick: speed / radius gives
     * radians, and multiplying by 180 / π gives degrees. Speed 0.5 at radius 2 gives 0.25 radians,
     * about 14.3 degrees. The one-million cap bounds the result when the radius is tiny, and a
     * radius of 0 or less returns 0.
     */
    public static float getAuraRotationDegreesPerTick(SpellSpec spell) {
        float radius = getAuraRadius(spell);
        return radius > 0 ? (float) Math.min(1_000_000D, (double) spell.speed() / radius * 180D / Math.PI) : 0F;
    }

    /**
     * Returns null when the id is null, unregistered, or the scale is not finite. Dust takes its
     * RGB bytes from the colour, white when none is given, and its size is clamped to between 0.01
     * and 4. For example, 0xFF8000 gives red 1.0, green 128/255 (about 0.502) and blue 0. Any
     * other id works only if its type is a SimpleParticleType, which serves as its own options.
     * Types that need extra data return null.
     */
    @Nullable
    public static ParticleOptions getSpellParticle(ResourceLocation particleId, Integer spellColor, float spellScale) {
        if (particleId == null || !ForgeRegistries.PARTICLE_TYPES.containsKey(particleId)
                || !Float.isFinite(spellScale)) return null;
        if (particleId.equals(DUST_ID)) {
            int colorRgb = spellColor != null ? spellColor : 0xFFFFFF;
            float red = ((colorRgb >> 16) & 0xFF) / 255.0F;
            float green = ((colorRgb >> 8) & 0xFF) / 255.0F;
            float blue = (colorRgb & 0xFF) / 255.0F;
            float size = Math.max(0.01F, Math.min(4.0F, spellScale));
            return new DustParticleOptions(new Vector3f(red, green, blue), size);
        }
        ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(particleId);
        return type instanceof SimpleParticleType simple ? simple : null;
    }

    /**
     * Runs every group whatever its target mode, using the given invoker for cast actions.
     */
    public static void applyActionGroups(LivingEntity caster,
                                         @Nullable EntityHitResult entityHitResult,
                                         Vec3 fallbackHitPos,
                                         float range,
                                         @Nullable List<ActionGroupSpec> actionGroups,
                                         @Nullable ChainedSpellInvoker chainedSpellInvoker) {
        applyActionGroupsMatching(caster, entityHitResult, fallbackHitPos, range,
                actionGroups, chainedSpellInvoker, mode -> true);
    }

    /**
     * Core loop. Each group that passes include has its targets and origin resolved once. Each
     * action in it then rolls its chance and charges the ACTION budget for the group's target
     * count. Per-target actions keep only targets still alive in this level whose cooldown can be
     * acquired. Explosion, cast, summon, grow, freeze, till, drain and reveal actions work from
     * the group origin or hit position instead. A budget refusal, the caster failing m_6084_ or
     * leaving the level, or an aborted dash ends the whole run, not just the current group.
     */
    private static void applyActionGroupsMatching(LivingEntity caster,
                                                  @Nullable EntityHitResult entityHitResult,
                                                  Vec3 fallbackHitPos, float range,
                                                  @Nullable List<ActionGroupSpec> actionGroups,
                                                  @Nullable ChainedSpellInvoker chainedSpellInvoker,
                                                  java.util.function.Predicate<TargetMode> include) {
        if (caster == null) return;
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        if (actionGroups == null || actionGroups.isEmpty()) return;
        // Published as the current hit position so helpers such as knockback can read it, and
        // restored in finally. Nested runs started by cast actions therefore leave the outer
        // position intact.
        Vec3 hitPos = fallbackHitPos != null ? fallbackHitPos : caster.m_20182_();
        Vec3 previous = SpellDispatcher.getCurrentHitPosition();
        SpellDispatcher.setCurrentHitPosition(hitPos);
        try {
            for (int groupIndex = 0; groupIndex < actionGroups.size(); groupIndex++) {
                ActionGroupSpec group = actionGroups.get(groupIndex);
                // A null group, or one whose target mode include rejects, is skipped without
                // spending budget or cooldowns.
                if (group == null || !include.test(group.target())) continue;
                // Targets are resolved once per group, before any of its actions run. Later
                // actions in the group see the same list even after earlier ones have killed or
                // moved entities. The per-action alive and level check below drops the ones that
                // no longer qualify.
                List<LivingEntity> groupTargets = resolveTargetsForGroup(level, caster, entityHitResult,
                        hitPos, range, group);
                Vec3 groupOrigin = resolveGroupOriginPosition(level, caster, entityHitResult,
                        hitPos, range, group.target());
                for (int actionIndex = 0; actionIndex < group.actions().size(); actionIndex++) {
                    // Checked before every action, because an earlier action in the same run may
                    // have changed the caster's state or level.
                    if (!caster.m_6084_() || caster.m_9236_() != level) return;
                    ActionSpec action = group.actions().get(actionIndex);
                    // The chance is rolled before the budget is charged, so a failed roll costs
                    // nothing.
                    if (action == null || !rollChance(level, action.chance())) continue;
                    // The cost scales with the group's target count: a group that found 5 targets
                    // charges 5 units for each action, and a group with none still charges 1. A
                    // refusal stops every remaining group and action.
                    if (!SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.ACTION,
                            Math.max(1, groupTargets.size()))) return;
                    // The listed types act on positions or spawn things rather than acting on the
                    // group's targets. For them the loop below is skipped, so they never acquire
                    // per-target cooldowns and receive an empty target list where they take one at
                    // all.
                    boolean appliesToTargets =
                            !(action instanceof ActionSpec.ExplodeActionSpec)
                                    && !(action instanceof ActionSpec.CastActionSpec)
                                    && !(action instanceof ActionSpec.GrowActionSpec)
                                    && !(action instanceof ActionSpec.SummonActionSpec ||
                                    action instanceof ActionSpec.FreezeActionSpec ||
                                    action instanceof ActionSpec.TillActionSpec ||
                                    action instanceof ActionSpec.DrainLiquidActionSpec ||
                                    action instanceof ActionSpec.RevealActionSpec);
                    List<LivingEntity> actionTargets = new ArrayList<>();
                    if (appliesToTargets) {
                        for (LivingEntity target : groupTargets) {
                            // tryAcquireTargetCooldown is evaluated last, so a target that fails
                            // the alive or level check never starts a cooldown. A target still on
                            // cooldown for this group, action and phase is dropped for this action
                            // only.
                            if (target.m_6084_() && target.m_9236_() == level
                                    && tryAcquireTargetCooldown(level, caster, target,
                                    group, groupIndex, actionIndex)) {
                                actionTargets.add(target);
                            }
                        }
                    }
                    // Dispatch by action type. A type with no branch here has still paid its
                    // budget and cooldowns, but has no effect.
                    if (action instanceof ActionSpec.EffectsActionSpec effectsAction) {
                        applyEffectsAction(level, caster, actionTargets, effectsAction);
                    } else if (action instanceof ActionSpec.IgniteActionSpec igniteAction) {
                        applyIgniteAction(level, caster, actionTargets, igniteAction);
                    } else if (action instanceof ActionSpec.KnockbackActionSpec knockbackAction) {
                        applyKnockbackAction(level, caster, actionTargets, knockbackAction);
                    } else if (action instanceof ActionSpec.ExplodeActionSpec explodeAction) {
                        applyExplodeAction(level, caster, groupOrigin, explodeAction);
                    } else if (action instanceof ActionSpec.CastActionSpec castAction) {
                        // Chained casts receive the original entity hit and the run's hit
                        // position, not the group's origin.
                        applyCastAction(caster, entityHitResult, hitPos, range,
                                castAction, chainedSpellInvoker);
                    } else if (action instanceof ActionSpec.DamageActionSpec damageAction) {
                        applyDamageAction(level, caster, actionTargets, damageAction);
                    } else if (action instanceof ActionSpec.RestoreActionSpec restoreAction) {
                        applyRestoreAction(level, actionTargets, restoreAction);
                    } else if (action instanceof ActionSpec.TeleportActionSpec teleportAction) {
                        applyTeleportAction(level, caster, actionTargets, range, teleportAction);
                    } else if (action instanceof ActionSpec.GrowActionSpec growAction) {
                        applyGrowAction(level, groupOrigin, growAction);
                    } else if (action instanceof ActionSpec.LightningActionSpec lightningAction) {
                        applyLightningAction(level, caster, actionTargets, groupOrigin, lightningAction);
                    } else if (action instanceof ActionSpec.LaunchActionSpec launchAction) {
                        applyLaunchAction(level, caster, actionTargets, launchAction);
                    } else if (action instanceof ActionSpec.ExtinguishActionSpec extinguishAction) {
                        applyExtinguishAction(level, caster, actionTargets, groupOrigin, extinguishAction);
                    } else if (action instanceof ActionSpec.SummonActionSpec summonAction) {
                        applySummonAction(level, caster, groupOrigin, summonAction);
                    } else if (action instanceof ActionSpec.FreezeActionSpec freezeAction) {
                        applyFreezeAction(level, groupOrigin, freezeAction);
                    } else if (action instanceof ActionSpec.TillActionSpec tillAction) {
                        applyTillAction(level, groupOrigin, tillAction);
                    } else if (action instanceof ActionSpec.DrainLiquidActionSpec drainAction) {
                        applyDrainLiquidAction(level, groupOrigin, drainAction);
                    } else if (action instanceof ActionSpec.MobTargetActionSpec mobTargetAction) {
                        applyMobTargetAction(level, caster, actionTargets, mobTargetAction);
                    } else if (action instanceof ActionSpec.DashActionSpec dashAction) {
                        applyDashAction(level, caster, actionTargets, dashAction);
                        if (Boolean.TRUE.equals(SpellDispatcher.CAST_ABORTED.get())) {
                            // A toward-entity dash without a destination aborts the cast.
                            return;
                        }
                    } else if (action instanceof ActionSpec.RecallActionSpec recallAction) {
                        RecallWaypoints.apply(level, actionTargets, recallAction);
                    } else if (action instanceof ActionSpec.BrandActionSpec brandAction) {
                        applyBrandAction(level, caster, actionTargets, brandAction);
                    } else if (action instanceof ActionSpec.RevealActionSpec revealAction) {
                        applyRevealAction(level, caster, groupOrigin, revealAction);
                    } else if (action instanceof ActionSpec.TauntActionSpec tauntAction) {
                        applyTauntAction(level, caster, actionTargets, tauntAction);
                    }
                }
            }
        } finally {
            // Restores the outer hit position even when an action throws or the loop returns
            // early.
            SpellDispatcher.setCurrentHitPosition(previous);
        }
    }

    /**
     * Uses the chain invoker active on this thread, which may be null, in which case
     * applyCastAction falls back to the dispatcher's default.
     */
    public static void applyActionGroups(LivingEntity caster,
                                         @Nullable EntityHitResult entityHitResult,
                                         Vec3 fallbackHitPos,
                                         float range,
                                         @Nullable List<ActionGroupSpec> actionGroups) {
        applyActionGroups(caster, entityHitResult, fallbackHitPos, range, actionGroups, SpellDispatcher.ACTIVE_CHAIN_INVOKER.get());
    }

    /** Applies only groups that target the hit entity. */
    public static void applyHitActionGroups(LivingEntity caster,
                                            EntityHitResult entityHitResult,
                                            Vec3 fallbackHitPos, float range,
                                            @Nullable List<ActionGroupSpec> actionGroups) {
        // Only HIT groups run, and their targets come from entityHitResult. A hit on a non-living
        // entity leaves them without targets, but position-based actions in those groups, such as
        // explosions or summons, still run at the fallback position.
        applyActionGroupsMatching(caster, entityHitResult, fallbackHitPos, range, actionGroups,
                SpellDispatcher.ACTIVE_CHAIN_INVOKER.get(), mode -> mode == TargetMode.HIT);
    }

    /** Applies every group except those that target the hit entity. */
    public static void applyNonHitActionGroups(LivingEntity caster, Vec3 fallbackHitPos, float range,
                                               @Nullable List<ActionGroupSpec> actionGroups) {
        // Passing null as the hit is harmless for target resolution, since only HIT mode reads it
        // and HIT groups are excluded. Cast actions in these groups, however, chain with no hit
        // entity.
        applyActionGroupsMatching(caster, null, fallbackHitPos, range, actionGroups,
                SpellDispatcher.ACTIVE_CHAIN_INVOKER.get(), mode -> mode != TargetMode.HIT);
    }

    /** Whether the target may take direct damage from the caster, honoring the ally check. */
    public static boolean canReceiveDirectDamage(LivingEntity caster, LivingEntity target,
                                                 boolean allowAllies) {
        // Rejects self-hits, targets in another level, and either side failing m_6084_. Allies, as
        // decided by Parties.isAlly, pass only when allowAllies is set.
        return caster.m_6084_() && target != caster && target.m_9236_() == caster.m_9236_()
                && target.m_6084_() && (allowAllies || !Parties.isAlly(caster, target));
    }

    /**
     * The context entity becomes a synthetic hit so that HIT groups can target it. It is dropped
     * when it fails m_6084_ or is in another level, and HIT groups then resolve no targets.
     */
    public static void applyContextActionGroups(LivingEntity caster, Vec3 origin,
                                                float range, List<ActionGroupSpec> actionGroups) {
        LivingEntity context = SpellDispatcher.CONTEXT_ENTITY.get();
        EntityHitResult contextHit = context != null && context.m_6084_()
                && context.m_9236_() == caster.m_9236_() ? new EntityHitResult(context) : null;
        applyActionGroups(caster, contextHit, origin, range, actionGroups);
    }

    // Runs context action groups under the given action phase.
    public static void applyLifecycleActionGroups(LivingEntity caster, Vec3 fallbackOrigin,
                                                  float range, List<ActionGroupSpec> actionGroups,
                                                  ActionPhase phase) {
        // Uses the same save-and-restore as applyPresentation, so the phase reaches
        // tryAcquireTargetCooldown and applyPulseCooldownPolicy only for these groups.
        ActionPhase prior = CURRENT_ACTION_PHASE.get();
        CURRENT_ACTION_PHASE.set(phase);
        try {
            applyContextActionGroups(caster, fallbackOrigin, range, actionGroups);
        } finally {
            CURRENT_ACTION_PHASE.set(prior);
        }
    }

    // Beam pulse damage bypasses the damage cooldown.
    private static CombatHandler.Source applyPulseCooldownPolicy(CombatHandler.Source source) {
        // The phase is read when the source is built, so only sources created while a BEAM_PULSE
        // run is active get the bypass.
        return CURRENT_ACTION_PHASE.get() == ActionPhase.BEAM_PULSE ? source.withCooldownBypass() : source;
    }

    /**
     * For player casters, the amount passes through each augment for this spell in the order
     * SpellDispatcher.getAugments returns them, and each augment sees the previous result. The
     * result is then clamped: a non-finite value or a negative one becomes 0, so an augment
     * returning -3 or NaN leaves 0. Non-player casters and a null spell id skip the augments but
     * still get the clamp.
     */
    private static float modifyDamage(LivingEntity caster, LivingEntity target,
                                      @Nullable ResourceLocation spellId, float amount) {
        if (spellId != null && caster instanceof ServerPlayer player) {
            for (SpellAugment augment : SpellDispatcher.getAugments(player, spellId)) {
                amount = augment.modifyDamage(player, spellId, target, amount);
            }
        }
        return Float.isFinite(amount) ? Math.max(0F, amount) : 0F;
    }

    /** Applies one pre-resolved direct hit through the ally, budget, and tracking checks. */
    public static boolean applyDirectDamage(LivingEntity caster, LivingEntity target,
                                            DamageSource source, float amount,
                                            boolean canHitAllies) {
        // A negative or non-finite amount, or a target that canReceiveDirectDamage rejects, fails
        // before any budget is charged.
        if (!Float.isFinite(amount) || amount < 0F
                || !canReceiveDirectDamage(caster, target, canHitAllies)) return false;
        // Charges one ACTION unit to the caster per hit, even when augments later reduce the hit
        // to nothing.
        if (!(caster.m_9236_() instanceof ServerLevel level)
                || !SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.ACTION, 1)) {
            return false;
        }
        // A CombatHandler.Source carries its own spell id. Any other source takes the thread's
        // current spell id and is wrapped as a PRIMARY Source, with the school
        // CombatHandler.classify assigns and the current weapon.
        ResourceLocation spellId = source instanceof CombatHandler.Source authored
                ? authored.getSpellId() : SpellDispatcher.CURRENT_SPELL_ID.get();
        if (!(source instanceof CombatHandler.Source)) {
            source = new CombatHandler.Source(source,
                    CombatHandler.classify(source).school(),
                    CombatHandler.Origin.PRIMARY, spellId,
                    SpellDispatcher.getCurrentWeapon(caster));
        }
        // After the wrapping above the source is a CombatHandler.Source on both paths, so the
        // pulse cooldown policy applies whether or not the caller passed one.
        if (source instanceof CombatHandler.Source authored) source = applyPulseCooldownPolicy(authored);
        amount = modifyDamage(caster, target, spellId, amount);
        // If augments reduce the damage to 0, no hit is attempted and the method returns false.
        if (amount <= 0F) return false;
        // Only a non-null result from CombatHandler.applyHit counts, and only then is the target
        // recorded for the spell.
        boolean applied = CombatHandler.applyHit(target, source, amount) != null;
        if (applied)
            SpellDispatcher.recordHitTarget(spellId, target);
        return applied;
    }

    /** Whether any group contains a damage action. */
    public static boolean hasDamageActions(@Nullable List<ActionGroupSpec> groups) {
        // A null list, or one whose groups are all null, yields false.
        return groups != null && groups.stream().anyMatch(group -> group != null && group.actions().stream()
                .anyMatch(action -> action instanceof ActionSpec.DamageActionSpec));
    }

    /**
     * Adds three parts: the flat amount, maxHealth percent of the target's m_21233_, and the
     * caster's f_22281_ attribute value times attack, using 1.0 when the caster lacks that
     * attribute. For example, flat 4, maxHealth 10 against an m_21233_ of 20, and attack 0.5 with
     * an attribute value of 6 give 4 + 2 + 3 = 9. A total that is non-finite, negative or above
     * 1,000,000 throws IllegalArgumentException instead of being clamped.
     */
    public static float resolveDamage(LivingEntity caster, LivingEntity target,
                                      float flat, float maxHealth, float attack) {
        AttributeInstance attackAttr = caster.m_21051_(Attributes.f_22281_);
        double total = flat
                + (double) target.m_21233_() * maxHealth / 100.0
                + (attackAttr != null ? attackAttr.m_22135_() : 1.0) * attack;
        if (!Double.isFinite(total) || total < 0.0D || total > 1_000_000.0D) {
            throw new IllegalArgumentException("Resolved spell damage must be finite and between zero and 1000000");
        }
        return (float) total;
    }

    /** Applies direct shape damage unless the groups carry their own damage actions. */
    public static boolean applyShapeDamage(LivingEntity caster, LivingEntity target,
                                           DamageSource source, float flat, float maxHealth,
                                           boolean canHitAllies,
                                           @Nullable List<ActionGroupSpec> actions) {
        // Shapes whose groups contain a damage action leave the damage to those actions, which
        // avoids a second hit. hasDamageActions is checked first, so resolveDamage and its
        // exception are not reached in that case. Otherwise the hit uses flat and percent damage
        // only, with no attack scaling.
        return !hasDamageActions(actions) && applyDirectDamage(caster, target, source,
                resolveDamage(caster, target, flat, maxHealth, 0F), canHitAllies);
    }

    /**
     * Decides whether a hit delivery counts this entity as a target. If the spell has direct enemy
     * damage, any entity that canReceiveDirectDamage accepts with allies excluded qualifies.
     * Otherwise the entity qualifies only if some HIT group's filter accepts it. Null, the caster,
     * and entities failing m_6084_ never qualify.
     */
    public static boolean acceptsHitDeliveryTarget(LivingEntity caster, LivingEntity target,
                                                   @Nullable List<ActionGroupSpec> actionGroups,
                                                   boolean spellHasEnemyDirectDamage) {
        if (target == null || !target.m_6084_() || target == caster) return false;
        if (spellHasEnemyDirectDamage && canReceiveDirectDamage(caster, target, false)) return true;
        if (actionGroups == null) return false;
        return actionGroups.stream()
                .filter(group -> group != null && group.target() == TargetMode.HIT)
                .anyMatch(group -> matchesFilter(caster, target, group.filter()));
    }

    /**
     * Applies each listed effect to every target. The chance is rolled once per effect entry, not
     * once per target, so either all targets get that effect or none do. Entries with an unknown
     * id are skipped. Each target receives its own copy of the base instance, merged with any
     * existing instance according to stackMode, and is recorded only when the application reports
     * success.
     */
    private static void applyEffectsAction(ServerLevel level,
                                           LivingEntity caster,
                                           List<LivingEntity> targets,
                                           ActionSpec.EffectsActionSpec effectsAction) {
        if (targets.isEmpty()) return;

        // Missing defaults fall back to EffectDefaults.DEFAULT, so an entry can rely on its
        // overrides alone.
        ActionSpec.EffectsActionSpec.EffectDefaults defaults = effectsAction.defaults() != null
                ? effectsAction.defaults()
                : ActionSpec.EffectsActionSpec.EffectDefaults.DEFAULT;

        for (ActionSpec.EffectsActionSpec.EffectEntry entry : effectsAction.effects()) {
            if (entry == null || entry.effectId() == null) continue;

            float chance = defaults.chance();
            // An entry's chance override replaces the default chance rather than combining with
            // it.
            if (entry.overrides() != null && entry.overrides().chance() != null) chance = entry.overrides().chance();
            if (!rollChance(level, chance)) continue;

            MobEffect effect = resolveMobEffect(entry.effectId());
            if (effect == null) continue;

            MobEffectInstance base = buildMobEffectInstance(entry, defaults, effect);

            for (LivingEntity target : targets) {
                if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;

                MobEffectInstance toApply = new MobEffectInstance(base);
                MobEffectInstance existing = target.m_21124_(effect);

                // Optional stacking onto an existing instance of the effect
                if (existing != null && defaults.stackMode() == ActionSpec.EffectsActionSpec.StackMode.ADD_AMPLIFIER) {
                    // ADD_AMPLIFIER adds the incoming amplifier plus one to the existing one,
                    // capped at 255: existing 1 and incoming 0 give 2. The duration is the
                    // incoming one, not what remains. The sum is computed as a long, so very large
                    // amplifiers reach the cap without wrapping.
                    int newAmp = (int) Math.min(255L, (long) existing.m_19564_() + base.m_19564_() + 1L);
                    toApply = new MobEffectInstance(effect,
                            base.m_19557_(),
                            newAmp,
                            base.m_19571_(),
                            base.m_19572_(),
                            base.m_19575_());
                } else if (existing != null && defaults.stackMode() == ActionSpec.EffectsActionSpec.StackMode.ADD_DURATION) {
                    // ADD_DURATION adds the incoming duration to the remaining one, so 100
                    // remaining plus 60 gives 160, capped at Integer.MAX_VALUE, and keeps the
                    // higher amplifier. An existing instance for which m_267577_ holds keeps -1 as
                    // its duration.
                    int newDur = existing.m_267577_() ? -1
                            : (int) Math.min((long) Integer.MAX_VALUE, (long) existing.m_19557_() + base.m_19557_());
                    toApply = new MobEffectInstance(effect,
                            newDur,
                            Math.max(existing.m_19564_(), base.m_19564_()),
                            base.m_19571_(),
                            base.m_19572_(),
                            base.m_19575_());
                }

                // Chilled and frozen mark the target under the current spell rules before the
                // effect is applied, so the mark and any pin stay in place even if the application
                // below fails.
                CombatSpec rules = CombatHandler.getSpellRules();
                boolean chilled = effect == CoreEffects.CHILLED.get();
                boolean frozen = effect == CoreEffects.FROZEN.get();
                if (chilled || frozen) {
                    SpellStatusRules.mark(target, rules);
                    // Frozen targets may be pinned in place.
                    if (frozen && rules.pinFrozenPosition()) SpellStatusRules.setPinned(target, true);
                }
                boolean applied;
                // Under ADD_DURATION, bleeding skips this branch and uses the merged instance like
                // any other effect. Here, BleedEffect receives the base duration and amplifier
                // rather than merged values.
                if (effect == CoreEffects.BLEEDING.get()
                        && defaults.stackMode() != ActionSpec.EffectsActionSpec.StackMode.ADD_DURATION) {
                    // Bleeding goes through its own apply-or-amplify logic.
                    applied = BleedEffect.applyOrAmplifyBleed(target,
                            base.m_19557_(), base.m_19564_(), caster);
                } else {
                    applied = target.m_147207_(toApply, caster);
                }

                if (applied) {
                    SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
                }
            }
        }
    }


    /**
     * Layers values in three steps: the defaults, then each non-null per-entry override, then the
     * cast-wide "effect.amplifier" override, which beats both and is truncated to an int (2.7
     * becomes 2). The cast override applies to every effect the action lists. Duration and
     * amplifier are floored at 0, so negative values in a spec give a zero-length, level-0
     * instance.
     */
    @NotNull
    private static MobEffectInstance buildMobEffectInstance(ActionSpec.EffectsActionSpec.EffectEntry entry, ActionSpec.EffectsActionSpec.EffectDefaults defaults, MobEffect effect) {
        int duration = defaults.durationTicks();
        int amplifier = defaults.amplifier();
        boolean ambient = defaults.ambient();
        boolean visible = defaults.showParticles();
        boolean icon = defaults.showIcon();

        ActionSpec.EffectsActionSpec.EffectOverrides overrides = entry.overrides();
        if (overrides != null) {
            if (overrides.durationTicks() != null) duration = overrides.durationTicks();
            if (overrides.amplifier() != null) amplifier = overrides.amplifier();
            if (overrides.ambient() != null) ambient = overrides.ambient();
            if (overrides.showParticles() != null) visible = overrides.showParticles();
            if (overrides.showIcon() != null) icon = overrides.showIcon();
        }

        Map<String, Float> castOverrides = SpellDispatcher.CAST_OVERRIDES.get();
        if (castOverrides != null && castOverrides.containsKey("effect.amplifier")) amplifier = castOverrides.get("effect.amplifier").intValue();

        return new MobEffectInstance(
                effect,
                Math.max(0, duration),
                Math.max(0, amplifier),
                ambient,
                visible,
                icon
        );
    }

    /**
     * Resolves the fire type once, and an unknown type skips the whole action. A negative duration
     * becomes 0, while the amplifier is passed through unchanged. FireEffect.apply decides
     * success, and only successful ignitions are recorded.
     */
    private static void applyIgniteAction(ServerLevel level,
                                          LivingEntity caster,
                                          List<LivingEntity> targets,
                                          ActionSpec.IgniteActionSpec igniteAction) {
        if (targets.isEmpty()) return;
        FireType fire = FireTypeRegistry.get(igniteAction.fireType());
        if (fire == null) return;
        int duration = Math.max(0, igniteAction.durationTicks());
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            if (FireEffect.apply(target, fire, duration, igniteAction.amplifier(), caster)) {
                SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
            }
        }
    }

    private static void applyKnockbackAction(ServerLevel level,
                                             LivingEntity caster,
                                             List<LivingEntity> targets,
                                             ActionSpec.KnockbackActionSpec knockbackAction) {
        if (targets.isEmpty()) return;
        // A negative strength becomes 0, leaving only the vertical part of the push.
        double strength = Math.max(0.0D, knockbackAction.strength());
        double vertical = knockbackAction.vertical();
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            // The direction reads the hit position published by applyActionGroupsMatching, so
            // AWAY_FROM_HIT_POSITION pushes away from the current run's hit point.
            Vec3 direction = resolveKnockbackVector(caster, target, knockbackAction.direction(),
                    SpellDispatcher.getCurrentHitPosition());
            if (direction == null) continue;
            // The direction is normalized, scaled by strength, and vertical is added afterwards.
            // Strength 1 and vertical 0.4, pushing away from a caster due west, give about (1,
            // 0.4, 0). An impulse that ends up exactly zero is skipped and not recorded.
            Vec3 impulse = direction.m_82541_().m_82490_(strength).m_82520_(0.0D, vertical, 0.0D);
            if (impulse.m_82556_() == 0.0D) continue;
            target.m_5997_(impulse.f_82479_, impulse.f_82480_, impulse.f_82481_);
            target.f_19864_ = true;
            SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
        }
    }

    /** Restricts an explosion's affected entities to what its explode action allows. */
    public static void filterExplosionTargets(ExplosionEvent.Detonate event) {
        // Runs from the detonate event. An explosion with no action registered on this thread is
        // left untouched. With damageEntities off, the affected list is emptied. Otherwise the
        // owner from m_7639_ is removed unless affectOwner is set. When it is set, the owner is
        // added if it is in the event's level and not already listed, so it is hit even if the
        // explosion's own search left it out.
        DamageSource source = event.getExplosion().m_46077_();
        ActionSpec.ExplodeActionSpec action = EXPLOSION_ACTIONS.get().get(source);
        if (action == null) return;
        if (!action.damageEntities()) {
            event.getAffectedEntities().clear();
            return;
        }
        Entity owner = source.m_7639_();
        if (!action.affectOwner()) {
            event.getAffectedEntities().remove(owner);
        } else if (owner != null && owner.m_9236_() == event.getLevel()
                && !event.getAffectedEntities().contains(owner)) {
            event.getAffectedEntities().add(owner);
        }
    }

    /** Whether the explode action behind this source may damage its owner. */
    public static boolean canExplosionAffectOwner(DamageSource source) {
        // True only while applyExplodeAction is inside its explosion call on this thread, and only
        // for a source registered there whose action has both damageEntities and affectOwner set.
        ActionSpec.ExplodeActionSpec action = EXPLOSION_ACTIONS.get().get(source);
        return action != null && action.damageEntities() && action.affectOwner();
    }

    private static void applyExplodeAction(ServerLevel level,
                                           LivingEntity caster,
                                           Vec3 fallbackOrigin,
                                           ActionSpec.ExplodeActionSpec explodeAction) {
        // The group origin is the blast centre, with the caster's m_20182_ used if it is null. A
        // new Source is built on each call, so the identity key stays unique even when explode
        // actions nest on the same thread.
        Vec3 origin = fallbackOrigin != null ? fallbackOrigin : caster.m_20182_();
        DamageSource source = new CombatHandler.Source(
                level.m_269111_().m_269036_(caster, caster), CombatHandler.School.MAGIC,
                CombatHandler.Origin.PRIMARY, SpellDispatcher.CURRENT_SPELL_ID.get(),
                SpellDispatcher.getCurrentWeapon(caster));
        // Register the action under its source so the detonate event can filter targets.
        Map<DamageSource, ActionSpec.ExplodeActionSpec> actions = EXPLOSION_ACTIONS.get();
        actions.put(source, explodeAction);
        try {
            // Strength and fire come straight from the action, and the block interaction is mapped
            // by mapExplosionInteraction.
            level.m_254877_(caster, source, null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    explodeAction.explosionStrength(), explodeAction.causesFire(),
                    mapExplosionInteraction(explodeAction.blockInteraction()));
        } finally {
            actions.remove(source);
            if (actions.isEmpty()) EXPLOSION_ACTIONS.remove();
        }
    }

    private static Level.ExplosionInteraction mapExplosionInteraction(
            ActionSpec.ExplodeActionSpec.BlockInteraction interaction) {
        // A null interaction maps to NONE, BREAK to BLOCK, and DESTROY to TNT.
        if (interaction == null) return Level.ExplosionInteraction.NONE;
        return switch (interaction) {
            case NONE -> Level.ExplosionInteraction.NONE;
            case BREAK -> Level.ExplosionInteraction.BLOCK;
            case DESTROY -> Level.ExplosionInteraction.TNT;
        };
    }

    private static void applyCastAction(LivingEntity caster,
                                        @Nullable EntityHitResult entityHitResult,
                                        Vec3 fallbackHitPos,
                                        float range,
                                        ActionSpec.CastActionSpec castAction,
                                        @Nullable ChainedSpellInvoker chainedSpellInvoker) {
        // Falls back to SpellDispatcher's default invoker when the group run was not given one.
        ChainedSpellInvoker activeInvoker = chainedSpellInvoker != null
                ? chainedSpellInvoker
                : SpellDispatcher.getDefaultChainedSpellInvoker();
        // With inheritRange, the current range is passed on as an override, and otherwise null is
        // passed. The multiplier and depth limits go to the invoker as they are, and the current
        // depth comes from SpellDispatcher.getActiveChainDepth.
        Float inheritedRange = castAction.inheritRange() ? range : null;
        activeInvoker.castChainedSpell(
                caster, castAction.spellId(), castAction.origin(), entityHitResult, fallbackHitPos,
                inheritedRange, castAction.rangeMultiplier(),
                SpellDispatcher.getActiveChainDepth(), castAction.maxChainDepth(), castAction.overrides());
    }

    /**
     * Builds one damage source for all targets, then computes damage for each target in a fixed
     * order. That order is resolveDamage, the missing-health bonus, the fire-type adjustment, the
     * scaling-effect bonus, resistance, the minimum floor, augments, and finally the hit. FIRE
     * damage requires a registered fire type, and an unknown one skips the whole action. Cooldown
     * effects apply on an applied hit for player casters, or are queued for a kill.
     */
    private static void applyDamageAction(ServerLevel level,
                                          LivingEntity caster,
                                          List<LivingEntity> targets,
                                          ActionSpec.DamageActionSpec damageAction) {
        if (targets.isEmpty()) return;
        FireType fireType = damageAction.damageType() == ActionSpec.DamageActionSpec.DamageType.FIRE
                ? FireTypeRegistry.get(damageAction.fireType()) : null;
        if (damageAction.damageType() == ActionSpec.DamageActionSpec.DamageType.FIRE && fireType == null) return;
        // MELEE uses m_269104_ when armour is ignored, and otherwise m_269075_ for players or
        // m_269333_ for other casters. SPELL with a physical share and armour not ignored picks
        // the same player-or-mob source as melee, and m_269104_ otherwise. The physical and magic
        // split itself travels in the CombatHandler.Damage wrapper below.
        DamageSource source = switch (damageAction.damageType()) {
            case MELEE -> damageAction.ignoreArmor() ? level.m_269111_().m_269104_(caster, caster)
                    : caster instanceof Player player ? level.m_269111_().m_269075_(player)
                    : level.m_269111_().m_269333_(caster);
            case FROZEN -> CoreDamageSources.createFrozenDamage(level, caster, null);
            case FIRE -> CoreDamageSources.createFireDamage(level, fireType.damageType(), caster, null);
            case SPELL -> damageAction.physicalFraction() > 0F && !damageAction.ignoreArmor()
                    ? caster instanceof Player player ? level.m_269111_().m_269075_(player)
                    : level.m_269111_().m_269333_(caster) : level.m_269111_().m_269104_(caster, caster);
        };
        // When spell rules ask for a direct caster source, frozen damage from a non-player caster
        // is rebuilt from the FROZEN_DAMAGE registry entry. The caster becomes the attributed
        // entity and its m_20182_ the source position.
        if (CombatHandler.getSpellRules().directCasterSource() && !(caster instanceof Player)
                && damageAction.damageType() == ActionSpec.DamageActionSpec.DamageType.FROZEN) {
            source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(
                    CoreDamageSources.FROZEN_DAMAGE), caster, null, caster.m_20182_());
        }
        // A physical fraction p splits as p physical and 1 - p magic, so 0.25 gives 0.25 and 0.75.
        // MELEE delivery is used only for the MELEE type, and the pulse policy is applied once to
        // the shared source.
        source = applyPulseCooldownPolicy(new CombatHandler.Source(source,
                new CombatHandler.Damage(damageAction.physicalFraction(), 1F - damageAction.physicalFraction()),
                damageAction.damageType() == ActionSpec.DamageActionSpec.DamageType.MELEE
                        ? CombatHandler.Delivery.MELEE : CombatHandler.Delivery.OTHER,
                CombatHandler.Origin.PRIMARY, SpellDispatcher.CURRENT_SPELL_ID.get(),
                SpellDispatcher.getCurrentWeapon(caster)));

        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            float damage = resolveDamage(caster, target, damageAction.damage(),
                    damageAction.percentHealthDamage(), damageAction.attackDamageMultiplier());
            if (damageAction.missingHealthScaling() > 0F) {
                // missing is 1 - m_21223_ / m_21233_, so a target at 5 of 20 is 0.75 missing, and
                // a scaling of 2 multiplies damage by 1 + 1.5 = 2.5.
                float missing = 1F - target.m_21223_() / target.m_21233_();
                damage *= 1F + missing * damageAction.missingHealthScaling();
            }
            if (fireType != null) damage = FireTypeRegistry.getEffect(fireType)
                    .modifyDamageForTarget(target, damage);

            ResourceLocation scalingEffectId = damageAction.scalingEffect();
            // Adds a bonus for each amplifier level of the scaling effect on the target. Amplifier
            // 0 gives none, because the check requires a level above 0. Amplifier 2 with a
            // multiplier of 0.1 multiplies damage by 1.2, and a negative multiplier lowers it.
            if (scalingEffectId != null && damageAction.perAmplifierMultiplier() != 0F) {
                MobEffect scalingEffect = ForgeRegistries.MOB_EFFECTS.getValue(scalingEffectId);
                MobEffectInstance active = scalingEffect != null ? target.m_21124_(scalingEffect) : null;
                if (active != null && active.m_19564_() > 0) {
                    damage *= 1F + active.m_19564_() * damageAction.perAmplifierMultiplier();
                }
            }

            ResourceLocation resistanceId = damageAction.resistanceAttribute();
            if (resistanceId != null) {
                Attribute resistance = ForgeRegistries.ATTRIBUTES.getValue(resistanceId);
                AttributeInstance instance = resistance != null ? target.m_21051_(resistance) : null;
                if (instance != null) {
                    // The attribute value is read as a percentage, so 25 cuts the damage by a
                    // quarter. At 100 or more the damage drops to 0 before the minimum floor below
                    // raises it again.
                    float percent = (float) instance.m_22135_();
                    damage *= Math.max(0F, 1F - percent / 100F);
                }
            }

            // The minimum is applied before augments, so modifyDamage can still push damage below
            // it.
            damage = Math.max(damageAction.minimumDamage(), damage);
            ResourceLocation sourceSpellId = SpellDispatcher.CURRENT_SPELL_ID.get();
            damage = modifyDamage(caster, target, sourceSpellId, damage);
            ActionSpec.CooldownEffectSpec cooldownEffect = damageAction.cooldownEffect();
            // The callback only queues on_kill cooldown effects. It registers the target, caster,
            // spell and the current m_46467_ time with SpellCooldowns.PendingKillEffects, and
            // needs a non-null spell id.
            boolean applied = CombatHandler.applyHit(target, source, damage, hit -> {
                if (cooldownEffect != null && sourceSpellId != null && "on_kill".equals(cooldownEffect.condition())) {
                    SpellCooldowns.PendingKillEffects.register(target.m_20148_(), caster.m_20148_(),
                            sourceSpellId, cooldownEffect, level.m_46467_());
                }
            }) != null;
            if (!applied) continue;
            SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
            // on_hit cooldown effects apply only to player casters and only after an applied hit.
            // A reset takes priority over reduceTicks. A reduction sends the remaining ticks to
            // the player in a SpellCooldownS2C.
            if (cooldownEffect != null && caster instanceof ServerPlayer player
                    && "on_hit".equals(cooldownEffect.condition())) {
                ResourceLocation cooldownSpellId = SpellDispatcher.CURRENT_SPELL_ID.get();
                if (cooldownSpellId != null) {
                    if (cooldownEffect.reset()) SpellDispatcher.resetSpellCooldown(player, cooldownSpellId);
                    else if (cooldownEffect.reduceTicks() > 0) {
                        int remaining = SpellCooldowns.reduceCooldown(
                                player, cooldownSpellId, cooldownEffect.reduceTicks());
                        CoreNetworking.sendToPlayer(new SpellCooldownS2C(cooldownSpellId, remaining), player);
                    }
                }
            }
        }
    }

    /**
     * Restores through ResourceTransactions with a spell context. Only a successful restore with
     * actualAmount above 0 is recorded, so one that changes nothing does not count as a hit.
     */
    private static void applyRestoreAction(ServerLevel level, List<LivingEntity> targets,
                                           ActionSpec.RestoreActionSpec action) {
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            ResourceTransactionResult result = ResourceTransactions.restore(target, action.resource(),
                    action.restore(), action.restorePercent(), ResourceContext.spell(
                            SpellDispatcher.CURRENT_SPELL_ID.get(), false));
            if (result.success() && result.actualAmount() > 0)
                SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
        }
    }

    private static void applyTeleportAction(ServerLevel level,
                                            LivingEntity caster,
                                            List<LivingEntity> targets,
                                            float range,
                                            ActionSpec.TeleportActionSpec teleportAction) {
        if (targets.isEmpty()) return;
        // A positive maxDistance overrides the spell range for RANDOM and TO_LOOK.
        float teleportRange = teleportAction.maxDistance() > 0 ? teleportAction.maxDistance() : range;
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            Vec3 destination = switch (teleportAction.mode()) {
                case TO_CASTER -> caster.m_20182_();
                case RANDOM -> {
                    // Picks a random point around the target at its current height: the angle
                    // covers a full turn and the radius is drawn between 0 and teleportRange.
                    double angle = level.m_213780_().m_188500_() * Math.PI * 2.0D;
                    double radius = level.m_213780_().m_188500_() * teleportRange;
                    yield new Vec3(target.m_20185_() + Math.sin(angle) * radius,
                            target.m_20186_(), target.m_20189_() + Math.cos(angle) * radius);
                }
                case TO_LOOK -> {
                    // Casts along the caster's view for teleportRange, even when the target being
                    // moved is someone else. On a block hit, the destination steps 0.5 back toward
                    // the eye so the target lands in front of the surface. Otherwise the
                    // full-length end point is used.
                    Vec3 eye = caster.m_146892_();
                    Vec3 look = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(teleportRange));
                    ClipContext clipContext = new ClipContext(eye, look,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
                    BlockHitResult block = level.m_45547_(clipContext);
                    if (block.m_6662_() == HitResult.Type.BLOCK) {
                        Vec3 hitPos = block.m_82450_();
                        Vec3 stepBack = eye.m_82546_(hitPos).m_82541_().m_82490_(0.5D);
                        yield hitPos.m_82549_(stepBack);
                    }
                    yield look;
                }
            };
            // The teleport goes ahead only if the destination block passes m_46805_, the m_6857_
            // bound check accepts it, and the target's box moved to the destination passes
            // m_45756_. Failing any of these leaves the target where it was, with nothing
            // recorded.
            if (level.m_46805_(BlockPos.m_274446_(destination))
                    && level.m_6857_().m_61937_(BlockPos.m_274446_(destination))
                    && level.m_45756_(target, target.m_20191_().m_82383_(destination.m_82546_(target.m_20182_())))) {
                target.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
                // Recorded only when the target ends up within 0.001 blocks of the destination (a
                // squared distance of 1e-6), so a move that m_6021_ adjusts away does not count.
                if (target.m_20182_().m_82557_(destination) < DIRECTION_LENGTH_SQUARED_TOLERANCE) {
                    SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
                }
                if (target instanceof ServerPlayer player) player.f_8906_.m_9953_();
            }
        }
    }

    /**
     * Visits a cube of side 2 * radius + 1 around the origin through SpellScheduler.scanBlocks,
     * charged to the current owner; radius 2 means 125 positions. For each bonemealable block that
     * passes m_7370_, it makes up to growthAttempts attempts. The state is re-read before each
     * attempt, and the loop stops once the block changes type, stops qualifying, or the budget
     * refuses. Returning true keeps the scan going.
     */
    private static void applyGrowAction(ServerLevel level, Vec3 fallbackOrigin,
                                        ActionSpec.GrowActionSpec growAction) {
        BlockPos center = BlockPos.m_274446_(fallbackOrigin);
        int radius = Math.max(0, growAction.radius());
        int attempts = growAction.growthAttempts();
        // Zero attempts returns before any scan. A negative count still scans but makes no
        // attempts.
        if (attempts == 0) return;
        SpellScheduler.scanBlocks(level, SpellDispatcher.getCurrentOwnerId(), center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius), position -> {
            BlockState state = level.m_8055_(position);
            if (!(state.m_60734_() instanceof BonemealableBlock crop)
                    || !crop.m_7370_(level, position, state, false)) return true;
            for (int attempt = 0; attempt < attempts; attempt++) {
                state = level.m_8055_(position);
                if (state.m_60734_() != crop || !crop.m_7370_(level, position, state, false)) return true;
                if (!SpellWorkBudget.take(level, SpellDispatcher.getCurrentOwnerId(),
                        SpellWorkBudget.Work.ACTION, 1)) return true;
                // Each attempt has already spent one ACTION unit, whether or not m_214167_ then
                // allows m_214148_ to run.
                if (crop.m_214167_(level, level.m_213780_(), position, state)) {
                    crop.m_214148_(level, level.m_213780_(), position, state);
                }
            }
            return true;
        });
    }

    private static void applyLightningAction(ServerLevel level,
                                             LivingEntity caster,
                                             List<LivingEntity> targets,
                                             Vec3 fallbackPos,
                                             ActionSpec.LightningActionSpec lightningAction) {
        // With no targets, a bolt strikes the group origin instead. Otherwise one bolt strikes
        // each target, and the target is recorded only if the bolt joined the level.
        if (targets.isEmpty()) {
            spawnLightningAt(level, caster, fallbackPos, lightningAction.cosmetic());
            return;
        }
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            boolean landed = spawnLightningAt(level, caster, target.m_20182_(), lightningAction.cosmetic());
            if (landed)
                SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
        }
    }

    /**
     * An unloaded position is refused before the ENTITY budget is charged. A non-cosmetic bolt
     * from a player caster carries that player through m_20879_, while cosmetic bolts and mob
     * casters pass null. The result is what m_7967_ returns.
     */
    private static boolean spawnLightningAt(ServerLevel level, LivingEntity caster, Vec3 position,
                                            boolean cosmetic) {
        if (!level.m_46805_(BlockPos.m_274446_(position))) return false;
        if (!SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.ENTITY, 1)) return false;
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return false;
        bolt.m_6027_(position.f_82479_, position.f_82480_, position.f_82481_);
        bolt.m_20879_(!cosmetic && caster instanceof ServerPlayer player ? player : null);
        bolt.m_20874_(cosmetic);
        return level.m_7967_(bolt);
    }

    private static void applyLaunchAction(ServerLevel level,
                                          LivingEntity caster,
                                          List<LivingEntity> targets,
                                          ActionSpec.LaunchActionSpec launchAction) {
        if (targets.isEmpty()) return;
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;

            Map<String, Float> overrides = SpellDispatcher.CAST_OVERRIDES.get();
            // The three absolute overrides work as a set. Only when all three are present is the
            // motion set to exactly that vector, ignoring the spec, and if any one is missing none
            // are used.
            Float absoluteX = overrides != null ? overrides.get("launch.motion_x") : null;
            Float absoluteY = overrides != null ? overrides.get("launch.motion_y") : null;
            Float absoluteZ = overrides != null ? overrides.get("launch.motion_z") : null;
            if (absoluteX != null && absoluteY != null && absoluteZ != null) {
                Vec3 before = target.m_20184_();
                target.m_20334_(absoluteX, absoluteY, absoluteZ);
                target.f_19864_ = true;
                if (!target.m_20184_().equals(before))
                    SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
                continue;
            }

            // Horizontal and vertical strengths each come from their cast override when present,
            // and from the spec otherwise.
            float horizontal = (overrides != null && overrides.containsKey("launch.horizontal") ? overrides.get("launch.horizontal").floatValue() : launchAction.horizontal());
            float vertical = (overrides != null && overrides.containsKey("launch.vertical")   ? overrides.get("launch.vertical").floatValue()   : launchAction.vertical());

            Vec3 horizontalDirection = resolveLaunchHorizontalDirection(caster, target, launchAction.direction());
            // With current motion (0.2, -0.5, 0) and an impulse of (1.5, 0.6, 0), the result below
            // is (1.7, 0.6, 0). The downward speed is discarded in favour of the impulse's
            // vertical value. STRAIGHT_UP has a zero horizontal direction, so only the vertical
            // value changes.
            Vec3 impulse = horizontalDirection.m_82490_(horizontal).m_82520_(0.0D, vertical, 0.0D);

            Vec3 before = target.m_20184_();
            // Horizontal impulse adds to the current motion; vertical motion is replaced
            target.m_20334_(target.m_20184_().f_82479_ + impulse.f_82479_,
                    impulse.f_82480_,
                    target.m_20184_().f_82481_ + impulse.f_82481_);
            target.f_19864_ = true;
            // Recorded only when the motion actually changed.
            if (!target.m_20184_().equals(before))
                SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
        }
    }

    /**
     * Gives a unit vector in the horizontal plane, or zero for STRAIGHT_UP. AWAY_FROM_CASTER uses
     * the position difference and FORWARD the caster's view, each with Y dropped before
     * normalizing. Both fall back to +Z when the flattened vector's squared length is at most
     * 1e-6, such as a target directly above the caster or a caster looking straight up or down.
     */
    private static Vec3 resolveLaunchHorizontalDirection(LivingEntity caster, LivingEntity target, ActionSpec.LaunchActionSpec.LaunchDirection direction) {
        return switch (direction) {
            case STRAIGHT_UP -> new Vec3(0.0D, 0.0D, 0.0D);
            case AWAY_FROM_CASTER -> {
                Vec3 horizontal = target.m_20182_().m_82546_(caster.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                yield horizontal.m_82556_() > DIRECTION_LENGTH_SQUARED_TOLERANCE ? horizontal.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
            }
            case FORWARD -> {
                Vec3 horizontal = caster.m_20154_().m_82542_(1.0, 0.0, 1.0);
                yield horizontal.m_82556_() > DIRECTION_LENGTH_SQUARED_TOLERANCE ? horizontal.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
            }
        };
    }

    private static void applyExtinguishAction(ServerLevel level,
                                              LivingEntity caster,
                                              List<LivingEntity> targets,
                                              Vec3 origin,
                                              ActionSpec.ExtinguishActionSpec extinguishAction) {
        // Runs even with an empty target list, so the block pass below still happens.
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            if (FireEffect.extinguish(target)) {
                SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
            }
        }

        // The radius is truncated to an int, so 2.9 scans a radius of 2 and anything between 0 and
        // 1 scans only the origin block. Each f_50083_ block in the cube is replaced with the
        // default state of f_50016_, using flag 3.
        float radius = extinguishAction.blockRadius();
        if (radius > 0f) {
            BlockPos base = BlockPos.m_274446_(origin);
            int ri = (int) radius;
            SpellScheduler.scanBlocks(level, SpellDispatcher.getCurrentOwnerId(), base.m_7918_(-ri, -ri, -ri),
                    base.m_7918_(ri, ri, ri), position -> {
                BlockState state = level.m_8055_(position);
                if (state.m_60713_(net.minecraft.world.level.block.Blocks.f_50083_)) {
                    level.m_7731_(position, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                }
                return true;
            });
        }
    }

    /**
     * Spawns count summons around the group origin. When the behaviour tracks spawns on an
     * ISpellCaster, its casting ticks cover the whole sequence: 3 spawns 10 ticks apart give (3 -
     * 1) * 10 + 1 = 21. The target is chosen once, with getEntityTarget over 128 blocks, and
     * shared by every spawn. The first spawn, or all of them when the interval is 0, run
     * immediately, and spawn i is scheduled i * interval ticks later.
     */
    private static void applySummonAction(ServerLevel level,
                                          LivingEntity caster,
                                          Vec3 fallbackPos,
                                          ActionSpec.SummonActionSpec summonAction) {
        if (summonAction.entities().isEmpty()) return;
        // Equal bounds use the fixed count without rolling.
        int count = summonAction.minimumCount() == summonAction.maximumCount()
                ? summonAction.minimumCount()
                : level.m_213780_().m_216332_(summonAction.minimumCount(),
                         summonAction.maximumCount());
        SummonBehavior behavior = summonAction.behavior();
        if (behavior.castingTracksSpawns() && caster instanceof ISpellCaster cast) {
            cast.setSpellCastingTicks((count - 1) * behavior.spawnIntervalTicks() + 1);
        }
        LivingEntity selectedTarget = getEntityTarget(caster, 128F);
        for (int index = 0; index < count; index++) {
            int spawnIndex = index;
            Runnable spawn = () -> spawnSummon(level, caster, selectedTarget,
                    fallbackPos, summonAction);
            if (spawnIndex == 0 || behavior.spawnIntervalTicks() == 0) spawn.run();
            else SpellScheduler.schedule(level, (long) spawnIndex
                    * behavior.spawnIntervalTicks(), spawn);
        }
    }

    private static void spawnSummon(ServerLevel level, LivingEntity caster,
                                    @Nullable LivingEntity selectedTarget, Vec3 fallbackPos,
                                    ActionSpec.SummonActionSpec summonAction) {
        // Delayed spawns run later, so the caster's m_6084_, m_213877_ and level are checked again
        // when each spawn actually happens.
        if (!caster.m_6084_() || caster.m_213877_() || caster.m_9236_() != level) return;
        // One ENTITY unit is charged before the choice is made, so a spawn that later fails still
        // costs budget.
        if (!SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.ENTITY, 1)) return;
        SummonBehavior behavior = summonAction.behavior();
        // Boolean selection with exactly two entries flips a coin. Otherwise weighted selection
        // runs, and it throws when the weights do not sum to a finite positive total.
        ActionSpec.SummonActionSpec.EntityChoice choice = behavior.booleanEntitySelection()
                && summonAction.entities().size() == 2
                ? summonAction.entities().get(level.f_46441_.m_188499_() ? 0 : 1)
                : chooseWeighted(level, summonAction.entities(),
                ActionSpec.SummonActionSpec.EntityChoice::weight);
        if (choice == null) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(choice.entityType());
        // Unknown types and f_20532_ are refused.
        if (type == null || type == EntityType.f_20532_) return;
        Entity summonedEntity = type.m_20615_(level);
        if (summonedEntity == null) return;
        // Without initializeSpawn, equipment is applied before placement. With it, m_6518_ runs
        // first at the final position and equipment follows, so the configured items overwrite
        // whatever the initialization placed in the same slots.
        if (summonedEntity instanceof Mob mob && !behavior.initializeSpawn()) {
            equipConfiguredSummon(level, mob, choice, behavior);
        }
        // Radial mode spreads by angle and square-root radius; square mode offsets each axis uniformly.
        double firstSpread = level.f_46441_.m_188500_();
        double secondSpread = level.f_46441_.m_188500_();
        double angle = firstSpread * Math.PI * 2.0D;
        double distance = Math.sqrt(secondSpread) * summonAction.spawnRadius();
        // With spawnRadius 4, draws of 0.25 and 0.25 give angle π/2 and distance 0.5 * 4 = 2 in
        // radial mode, an offset of (2, 0). Square mode turns the same draws into (0.25 - 0.5) * 8
        // = -2 on each axis, an offset of (-2, -2).
        double offsetX = behavior.squareDistribution()
                ? (firstSpread - 0.5D) * (summonAction.spawnRadius() * 2.0D)
                : Math.sin(angle) * distance;
        double offsetZ = behavior.squareDistribution()
                ? (secondSpread - 0.5D) * (summonAction.spawnRadius() * 2.0D)
                : Math.cos(angle) * distance;
        // The summon spawns at the origin's height, facing the caster's m_146908_, with pitch 0.
        summonedEntity.m_7678_(fallbackPos.f_82479_ + offsetX, fallbackPos.f_82480_,
                fallbackPos.f_82481_ + offsetZ, caster.m_146908_(), 0.0F);
        if (summonedEntity instanceof Mob mob && behavior.initializeSpawn()) {
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            equipConfiguredSummon(level, mob, choice, behavior);
        }
        if (summonedEntity instanceof IPlayerOwnedEntity owned && caster instanceof Player player) {
            owned.setOwner(player);
        }
        // A friendly wolf is given to a player caster with m_21828_, gets the caster's UUID
        // through m_21816_, and receives m_21839_(false). Other friendly mobs have their target
        // cleared.
        if (!summonAction.hostile() && summonedEntity instanceof Wolf wolf) {
            if (caster instanceof Player player) wolf.m_21828_(player);
            wolf.m_21816_(caster.m_20148_());
            wolf.m_21839_(false);
        } else if (!summonAction.hostile() && summonedEntity instanceof Mob mob) {
            mob.m_6710_(null);
        } else if (summonAction.hostile() && summonedEntity instanceof Mob mob) {
            // Prefer the inherited target while it is still alive, else the nearest other player.
            LivingEntity inherited = summonAction.inheritTarget() ? selectedTarget : null;
            if (inherited != null && inherited.m_6084_() && inherited != summonedEntity) {
                mob.m_6710_(inherited);
            } else {
                // The fallback is the player m_45930_ finds within 32, which is ignored if it is
                // the caster.
                Player nearest = level.m_45930_(mob, 32.0D);
                if (nearest != null && nearest != caster) mob.m_6710_(nearest);
            }
        }
        // Spawn only in loaded chunks and, for initialized spawns, in unobstructed space.
        if (!level.m_46805_(summonedEntity.m_20183_()) || (behavior.initializeSpawn()
                && !level.m_45786_(summonedEntity))) return;
        // Stop if the entity did not actually join the level.
        level.m_47205_(summonedEntity);
        // The result of m_47205_ is not used. Instead the summon is looked up by UUID and must
        // come back as the same object.
        if (level.m_8791_(summonedEntity.m_20148_()) != summonedEntity) return;
        // Particles spread up to spawnParticleSpread on each horizontal axis and between 0 and
        // spawnParticleHeight upward from the summon. Each is emitted on its own under the
        // behaviour's delivery, and only SimpleParticleType ids produce any.
        if (summonAction.spawnParticle() != null && summonAction.spawnParticleCount() > 0) {
            ParticleType<?> particleType = ForgeRegistries.PARTICLE_TYPES.getValue(summonAction.spawnParticle());
            if (particleType instanceof SimpleParticleType simpleParticle) {
                for (int i = 0; i < summonAction.spawnParticleCount(); i++) {
                    double px = summonedEntity.m_20185_() + (level.m_213780_().m_188500_() * 2.0D - 1.0D) * summonAction.spawnParticleSpread();
                    double py = summonedEntity.m_20186_() + level.m_213780_().m_188500_() * summonAction.spawnParticleHeight();
                    double pz = summonedEntity.m_20189_() + (level.m_213780_().m_188500_() * 2.0D - 1.0D) * summonAction.spawnParticleSpread();
                    emitParticles(level, caster, simpleParticle, px, py, pz, 1, 0.0D, 0.0D, 0.0D, summonAction.spawnParticleSpeed(), summonAction.behavior().particleDelivery());
                }
            }
        }
        if (summonAction.spawnSound() != null) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(summonAction.spawnSound());
            if (sound != null) {
                // The spawn sound plays in SoundSource.HOSTILE whether or not the summon is
                // hostile.
                level.m_5594_(null, summonedEntity.m_20183_(), sound, SoundSource.HOSTILE, summonAction.spawnSoundVolume(), summonAction.spawnSoundPitch());
            }
        }
        // The tracked owner is the caster's UUID only when alliedToCaster is set and the summon is
        // a Mob. The inherited target UUID is kept only for player casters with inheritTarget and
        // a selected target. The lifetime and spell id are always passed.
        SummonTracker.track(level, summonedEntity.m_20148_(), summonAction.alliedToCaster() && summonedEntity instanceof Mob ? caster.m_20148_() : null,
                summonAction.lifetimeTicks(),
                caster instanceof Player && summonAction.inheritTarget() && selectedTarget != null
                        ? selectedTarget.m_20148_() : null,
                SpellDispatcher.CURRENT_SPELL_ID.get());
        // ISummonOwner casters also register Mob summons with themselves.
        if (caster instanceof ISummonOwner summonOwner && summonedEntity instanceof Mob mob) {
            summonOwner.registerSummon(mob);
        }
    }

    /**
     * The random source is the mob's own m_217043_ when entityEquipmentRandom is set, and the
     * level's f_46441_ otherwise. A weighted loadout is chosen first: chooseOne equips one random
     * entry from it, and otherwise every entry. The entity's fixed equipment list is applied
     * afterwards, so it can overwrite slots the loadout filled.
     */
    private static void equipConfiguredSummon(ServerLevel level, Mob mob,
                                              ActionSpec.SummonActionSpec.EntityChoice entity,
                                              SummonBehavior behavior) {
        RandomSource random = behavior.entityEquipmentRandom() ? mob.m_217043_() : level.f_46441_;
        ActionSpec.SummonActionSpec.LoadoutChoice loadout = chooseWeighted(random, entity.loadouts(),
                ActionSpec.SummonActionSpec.LoadoutChoice::weight, behavior.skipCertainRolls());
        if (loadout != null && !loadout.equipment().isEmpty()) {
            if (loadout.chooseOne()) {
                equipChoice(mob, loadout.equipment().get(random.m_188503_(loadout.equipment().size())),
                        random, behavior);
            } else for (ActionSpec.SummonActionSpec.EquipmentChoice choice : loadout.equipment()) {
                equipChoice(mob, choice, random, behavior);
            }
        }
        for (ActionSpec.SummonActionSpec.EquipmentChoice choice : entity.equipment()) {
            equipChoice(mob, choice, random, behavior);
        }
    }

    private static void equipChoice(Mob mob,
                                    ActionSpec.SummonActionSpec.EquipmentChoice choice,
                                    RandomSource random,
                                    SummonBehavior behavior) {
        // With skipCertainRolls, a chance of 1.0 or more equips without drawing, which leaves the
        // random sequence unchanged for later rolls. Otherwise an entry is skipped when the draw
        // is at or above its chance, so a chance of 0.3 equips when the draw is below 0.3.
        if ((!behavior.skipCertainRolls() || choice.chance() < 1.0F)
                && random.m_188501_() >= choice.chance()) return;
        ActionSpec.SummonActionSpec.ItemChoice itemChoice = behavior.booleanItemSelection()
                && choice.items().size() == 2
                ? choice.items().get(random.m_188499_() ? 0 : 1)
                : chooseWeighted(random, choice.items(),
                ActionSpec.SummonActionSpec.ItemChoice::weight, behavior.skipCertainRolls());
        if (itemChoice == null) return;
        Item item = ForgeRegistries.ITEMS.getValue(itemChoice.item());
        if (item == null) return;
        // The slot comes from EquipmentSlot.m_20747_ on the configured name, the stack size from
        // the item choice, and the drop chance is set for that slot.
        EquipmentSlot slot = EquipmentSlot.m_20747_(choice.slot());
        mob.m_8061_(slot, new ItemStack(item, itemChoice.count()));
        mob.m_21409_(slot, choice.dropChance());
    }

    /**
     * Roulette selection: a draw scaled by the total weight has each weight subtracted in turn
     * until it goes negative. For weights 1 and 3 with a draw of 0.5, the value is 2; after
     * subtracting 1 it is 1, and after subtracting 3 it is -2, so the second entry wins. This
     * overload does not validate the total. With all-zero weights the value stays 0 and the last
     * entry is returned.
     */
    private static <T> T chooseWeighted(RandomSource random, List<T> choices,
                                        ToDoubleFunction<T> weight,
                                        boolean skipCertainRoll) {
        if (choices.isEmpty()) return null;
        // A single choice skips the roll only when certain rolls are skipped.
        if (skipCertainRoll && choices.size() == 1) return choices.get(0);
        double total = choices.stream().mapToDouble(weight).sum();
        double value = random.m_188500_() * total;
        for (T choice : choices) {
            value -= weight.applyAsDouble(choice);
            if (value < 0.0D) return choice;
        }
        // Reached when the value is still at or above zero after the last weight, in which case
        // the last choice is returned.
        return choices.get(choices.size() - 1);
    }

    /**
     * The same roulette as the overload above, but the total is validated and a non-finite or
     * non-positive sum throws. An empty list returns null before that check.
     */
    private static <T> T chooseWeighted(ServerLevel level, List<T> choices,
                                        ToDoubleFunction<T> weight) {
        if (choices.isEmpty()) return null;
        double total = choices.stream().mapToDouble(weight).sum();
        if (!Double.isFinite(total) || total <= 0.0D) {
            throw new IllegalArgumentException("Choice weights must have a finite positive total");
        }
        double value = level.m_213780_().m_188500_() * total;
        for (T choice : choices) {
            value -= weight.applyAsDouble(choice);
            if (value < 0.0D) return choice;
        }
        return choices.get(choices.size() - 1);
    }

    /**
     * Visits a box extending radius horizontally and depth vertically from the origin; negative
     * values become 0. With freezeWater, any position whose fluid state is non-empty and in
     * f_13131_ is replaced whole with f_50126_, including blocks that only hold that fluid, and
     * the position is then done. Otherwise, with snowSurface, a position passing m_60795_ that
     * meets the conditions below receives f_50125_.
     */
    private static void applyFreezeAction(ServerLevel level, Vec3 fallbackPos,
                                          ActionSpec.FreezeActionSpec freezeAction) {
        BlockPos center = BlockPos.m_274446_(fallbackPos);
        int radius = Math.max(0, freezeAction.radius());
        int depth = Math.max(0, freezeAction.depth());
        SpellScheduler.scanBlocks(level, SpellDispatcher.getCurrentOwnerId(), center.m_7918_(-radius, -depth, -radius),
                center.m_7918_(radius, depth, radius), position -> {
            BlockState state = level.m_8055_(position);
            if (freezeAction.freezeWater()) {
                FluidState fluid = level.m_6425_(position);
                if (!fluid.m_76178_() && fluid.m_205070_(FluidTags.f_13131_)) {
                    level.m_7731_(position, Blocks.f_50126_.m_49966_(), 3);
                    return true;
                }
            }
            if (freezeAction.snowSurface() && state.m_60795_()) {
                BlockPos below = position.m_7495_();
                BlockState belowState = level.m_8055_(below);
                // Snow needs a solid block below and open sky above.
                if (!belowState.m_60795_()
                        && belowState.m_60804_(level, below)
                        && level.m_45527_(position)) {
                    level.m_7731_(position, Blocks.f_50125_.m_49966_(), 3);
                }
            }
            return true;
        });
    }

    /**
     * Visits the origin's layer plus one layer above and one below, within radius horizontally.
     * Any block of the four listed kinds turns into f_50093_, but only when the block above passes
     * m_60795_.
     */
    private static void applyTillAction(ServerLevel level, Vec3 fallbackPos,
                                        ActionSpec.TillActionSpec tillAction) {
        BlockPos center = BlockPos.m_274446_(fallbackPos);
        int radius = Math.max(0, tillAction.radius());
        SpellScheduler.scanBlocks(level, SpellDispatcher.getCurrentOwnerId(), center.m_7918_(-radius, -1, -radius),
                center.m_7918_(radius, 1, radius), position -> {
            BlockState state = level.m_8055_(position);
            BlockState above = level.m_8055_(position.m_7494_());
            if (!above.m_60795_()) return true;
            if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                    || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_)) {
                level.m_7731_(position, Blocks.f_50093_.m_49966_(), 3);
            }
            return true;
        });
    }

    /**
     * Visits a cube of side 2 * radius + 1 and skips empty fluid states. For the water types, a
     * block that has the f_61362_ property keeps its block with that property set to false, and
     * any other block becomes f_50016_. The lava types become f_50016_ directly. Water is tested
     * first, so a position is handled by at most one branch.
     */
    private static void applyDrainLiquidAction(ServerLevel level, Vec3 fallbackPos,
                                               ActionSpec.DrainLiquidActionSpec drainAction) {
        BlockPos center = BlockPos.m_274446_(fallbackPos);
        int radius = Math.max(0, drainAction.radius());
        SpellScheduler.scanBlocks(level, SpellDispatcher.getCurrentOwnerId(),
                center.m_7918_(-radius, -radius, -radius), center.m_7918_(radius, radius, radius),
                position -> {
            FluidState fluid = level.m_6425_(position);
            if (fluid.m_76178_()) return true;
            if (drainAction.drainWater() && (fluid.m_192917_(Fluids.f_76193_) || fluid.m_192917_(Fluids.f_76192_))) {
                BlockState state = level.m_8055_(position);
                level.m_7731_(position, state.m_61138_(BlockStateProperties.f_61362_)
                        ? state.m_61124_(BlockStateProperties.f_61362_, Boolean.FALSE)
                        : Blocks.f_50016_.m_49966_(), 3);
            } else if (drainAction.drainLava() && (fluid.m_192917_(Fluids.f_76195_) || fluid.m_192917_(Fluids.f_76194_))) {
                level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
            }
            return true;
        });
    }

    /**
     * CLEAR reports a change if the mob had a target, held the f_26372_ memory, or a block
     * duration is set, even when nothing was actually removed. It clears both, then asks
     * MobTargetTracker to block retargeting for durationTicks. The other modes use the caster, or
     * the best candidate within radius of the mob.
     */
    private static void applyMobTargetAction(ServerLevel level,
                                             LivingEntity caster,
                                             List<LivingEntity> targets,
                                             ActionSpec.MobTargetActionSpec action) {
        for (LivingEntity target : targets) {
            if (!(target instanceof Mob mob) || !mob.m_6084_() || mob.m_9236_() != level) continue;
            LivingEntity before = mob.m_5448_();
            boolean changed = false;
            if (action.mode() == ActionSpec.MobTargetActionSpec.Mode.CLEAR) {
                changed = before != null || mob.m_6274_().m_21874_(MemoryModuleType.f_26372_)
                        || action.durationTicks() > 0;
                mob.m_6710_(null);
                mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
                if (action.durationTicks() > 0) MobTargetTracker.blockTargets(
                        level, mob.m_20148_(), action.durationTicks());
            } else {
                // Candidates must not be the mob, must pass the caster exclusion, m_6084_, the
                // negated m_5833_ test, the squared-radius check and the filter. Players rank
                // first when preferPlayers is set, then nearer entities, with UUID breaking ties
                // so the pick is deterministic.
                LivingEntity selected = action.mode() == ActionSpec.MobTargetActionSpec.Mode.CASTER
                        ? caster : findLivingEntities(level, mob.m_20191_().m_82400_(action.radius()),
                        candidate -> candidate != mob && (!action.excludeCaster() || candidate != caster)
                                && candidate.m_6084_()
                                && !candidate.m_5833_() && candidate.m_20280_(mob)
                                <= action.radius() * action.radius()
                                && matchesFilter(caster, candidate, action.filter())).stream()
                        .min(Comparator.comparingInt((LivingEntity candidate) ->
                                        action.preferPlayers() && candidate instanceof Player ? 0 : 1)
                                .thenComparingDouble(candidate -> candidate.m_20280_(mob))
                                .thenComparing(Entity::m_20148_)).orElse(null);
                // The filter is checked again here because CASTER mode skips the candidate search.
                // A change counts only if m_6710_ actually took the new target and it differs from
                // the old one.
                if (selected != null && selected != mob
                        && matchesFilter(caster, selected, action.filter())) {
                    mob.m_6710_(selected);
                    changed = mob.m_5448_() == selected && selected != before;
                }
            }
            if (changed) SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), mob);
        }
    }

    private static void applyDashAction(ServerLevel level,
                                        LivingEntity caster,
                                        List<LivingEntity> targets,
                                        ActionSpec.DashActionSpec dashAction) {
        if (targets.isEmpty()) return;
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;

            // INSTANT replaces the target's motion with the unit direction times distance; a
            // negative distance becomes 0. Players then get m_9953_ on f_8906_, as teleport does.
            if (dashAction.mode() == ActionSpec.DashActionSpec.DashMode.INSTANT) {
                Vec3 toApply = computeDirectionalVector(target, dashAction.directionComponents());
                float distance = Math.max(0F, dashAction.distance());
                Vec3 scaledVector = toApply.m_82490_(distance);
                Vec3 before = target.m_20184_();

                // Replace the target's motion with the dash velocity
                target.m_20334_(scaledVector.f_82479_, scaledVector.f_82480_, scaledVector.f_82481_);

                target.f_19864_ = true;
                if (!target.m_20184_().equals(before))
                    SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
                if (target instanceof ServerPlayer player) player.f_8906_.m_9953_();

            } else if (dashAction.mode() == ActionSpec.DashActionSpec.DashMode.TOWARD_ENTITY) {
                // Only player targets dash. Without a destination, a non-empty noTargetMessage is
                // sent as a translatable component, CAST_ABORTED is set, and the remaining targets
                // are skipped.
                if (target instanceof ServerPlayer player) {
                    LivingEntity dashGoalTarget = Targeting.isLockedOn(player) ? Targeting.getLockedTarget(player)
                            : Targeting.getTarget(player);
                    if (dashGoalTarget == null) {
                        if (!dashAction.noTargetMessage().isEmpty())
                            player.m_213846_(Component.m_237115_(dashAction.noTargetMessage()));
                        SpellDispatcher.CAST_ABORTED.set(true);
                        return;
                    }

                    ActiveDashes.startTowardEntity(
                            player,
                            dashGoalTarget,
                            dashAction.speed(),
                            dashAction.stoppingDistance(),
                            dashAction.timeoutTicks(),
                            dashAction.obstacleAvoidance(),
                            dashAction.cancelOnShift(),
                            dashAction.onCancelMessage(),
                            dashAction.onTimeoutMessage(),
                            SpellDispatcher.CURRENT_SPELL_ID.get()
                    );
                }
            } else if (dashAction.mode() == ActionSpec.DashActionSpec.DashMode.DIRECTIONAL) {
                if (target instanceof ServerPlayer player) {
                    // The direction is fixed from the player's yaw at cast time, so turning during
                    // the rush does not steer it. The "dash.rush_damage" cast override replaces
                    // the spec's rush damage.
                    Vec3 savedDirection = computeDirectionalVector(player, dashAction.directionComponents());
                    Map<String, Float> castOverrides = SpellDispatcher.CAST_OVERRIDES.get();
                    float rushDamage = castOverrides == null ? dashAction.rushDamage() : castOverrides.getOrDefault("dash.rush_damage", dashAction.rushDamage());

                    ActiveDashes.startDirectional(
                            player,
                            savedDirection,
                            dashAction.speed(),
                            dashAction.rushTicks(),
                            rushDamage,
                            dashAction.rushKnockback(),
                            dashAction.obstacleAvoidance(),
                            SpellDispatcher.CURRENT_SPELL_ID.get()
                    );
                }
            }
        }
    }

/**
 * Builds a direction in the entity's yaw frame from weighted components. At yaw 0, sin is 0 and
 * cos is 1, so FORWARD points along +Z, LEFT along +X and RIGHT along -X. Components are summed,
 * so FORWARD 1 with UP 1 gives (0, 1, 1), normalized to about (0, 0.707, 0.707), and opposing
 * components cancel. A sum whose squared length is below the tolerance returns +Z whatever the
 * yaw.
 */
private static Vec3 computeDirectionalVector(LivingEntity entity, Map<ActionSpec.DashActionSpec.DashComponent, Float> components) {
    float yaw = entity.m_146908_();
    double rad = yaw * Math.PI / 180.0;
    double sin = Math.sin(rad);
    double cos = Math.cos(rad);
    Vec3 sum = Vec3.f_82478_;
    for (Map.Entry<ActionSpec.DashActionSpec.DashComponent, Float> entry : components.entrySet()) {
        float value = entry.getValue();
        Vec3 vec = switch (entry.getKey()) {
            case FORWARD -> new Vec3(-sin * value, 0, cos * value);
            case BACKWARD -> new Vec3(sin * value, 0, -cos * value);
            case LEFT -> new Vec3(cos * value, 0, sin * value);
            case RIGHT -> new Vec3(-cos * value, 0, -sin * value);
            case UP -> new Vec3(0, value, 0);
            case DOWN -> new Vec3(0, -value, 0);
        };
        sum = sum.m_82549_(vec);
    }
    double lenSq = sum.m_82556_();
    if (lenSq < DIRECTION_LENGTH_SQUARED_TOLERANCE) {
        return new Vec3(0, 0, 1);
    } else {
        return sum.m_82541_();
    }
}

    private static void applyBrandAction(ServerLevel level,
                                         LivingEntity caster,
                                         List<LivingEntity> targets,
                                         ActionSpec.BrandActionSpec brandAction) {
        if (targets.isEmpty()) return;
        // The duration is at least 1 tick. Each target gets an f_19619_ instance with the ambient,
        // particle and icon flags all false, plus a BrandTracker entry with the brand id,
        // duration, m_46467_ time and caster UUID. The target is recorded even when m_147207_
        // rejects the effect.
        int duration = Math.max(1, brandAction.durationTicks());
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, duration,
                    0, false, false, false), caster);
            BrandTracker.applyBrand(target.m_20148_(),
                    new BrandTracker.BrandEntry(brandAction.brandId(), duration,
                            level.m_46467_(), caster.m_20148_()));
            SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
        }
    }

    private static void applyRevealAction(ServerLevel level,
                                          LivingEntity caster,
                                          Vec3 fallbackPos,
                                          ActionSpec.RevealActionSpec revealAction) {
        int radius = Math.max(0, revealAction.radius());
        int duration = Math.max(1, revealAction.durationTicks());
        // The box search is a cube, and the squared-distance check trims it to a sphere. Every
        // other live entity inside gets the same f_19619_ instance as branding, and is recorded
        // only when it accepts it.
        if (revealAction.revealEntities()) {
            AABB box = new AABB(fallbackPos, fallbackPos).m_82400_(radius);
            List<LivingEntity> nearby = findLivingEntities(level, box, candidate -> candidate != caster && candidate.m_6084_());
            for (LivingEntity entity : nearby) {
                if (entity.m_20238_(fallbackPos) <= (double) radius * radius
                        && entity.m_147207_(new MobEffectInstance(MobEffects.f_19619_, duration,
                        0, false, false, false), caster)) {
                    SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), entity);
                }
            }
        }

        // Spawns marker shulkers on ore blocks in the cube, at most 64. Once 64 exist the visitor
        // returns false and the scan ends. A budget refusal or a failed creation skips that block
        // only and scanning continues. Each shulker gets the listed flags plus f_19619_ and
        // f_19609_ for the duration, and is tracked with no owner for that same duration.
        if (revealAction.revealOres()) {
            BlockPos base = BlockPos.m_274446_(fallbackPos);
            int[] spawned = {0};
            int maxSpawn = 64;
            SpellScheduler.scanBlocks(level, SpellDispatcher.getCurrentOwnerId(),
                    base.m_7918_(-radius, -radius, -radius), base.m_7918_(radius, radius, radius), position -> {
                        if (spawned[0] >= maxSpawn) return false;
                        BlockState state = level.m_8055_(position);
                        if (isOreBlock(state)) {
                            if (!SpellWorkBudget.take(level, caster.m_20148_(),
                                    SpellWorkBudget.Work.ENTITY, 1)) return true;
                            Shulker shulker = EntityType.f_20521_.m_20615_(level);
                            if (shulker == null) return true;
                            shulker.m_7678_(position.m_123341_() + 0.5, position.m_123342_(),
                                    position.m_123343_() + 0.5, 0.0F, 0.0F);
                            shulker.m_6842_(true);
                            shulker.m_20242_(true);
                            shulker.m_20225_(true);
                            shulker.m_20331_(true);
                            shulker.m_21557_(true);
                            shulker.m_147207_(new MobEffectInstance(MobEffects.f_19619_, duration, 0, false, false, false), caster);
                            shulker.m_147207_(new MobEffectInstance(MobEffects.f_19609_, duration, 0, false, false, false), caster);
                            if (!level.m_7967_(shulker)) return true;
                            SummonTracker.track(level, shulker.m_20148_(), null, duration);
                            spawned[0]++;
                        }
                        return true;
                    });
        }
    }

    /**
     * True when the state is in any of the eight listed block tags.
     */
    private static boolean isOreBlock(BlockState state) {
        return state.m_204336_(BlockTags.f_144262_)
                || state.m_204336_(BlockTags.f_144258_)
                || state.m_204336_(BlockTags.f_13043_)
                || state.m_204336_(BlockTags.f_144259_)
                || state.m_204336_(BlockTags.f_144263_)
                || state.m_204336_(BlockTags.f_144261_)
                || state.m_204336_(BlockTags.f_144260_)
                || state.m_204336_(BlockTags.f_144264_);
    }

    /**
     * A cooldown of 0 or less allows every hit. Otherwise the key combines the caster, current
     * spell, current phase, group index, action index and target, so the same action reaching the
     * same target again within cooldownTicks is refused. Because the key uses list indices,
     * reordering groups or actions in a spec changes which cooldowns apply.
     */
    private static boolean tryAcquireTargetCooldown(ServerLevel level,
                                                    LivingEntity caster,
                                                    LivingEntity target,
                                                    ActionGroupSpec group,
                                                    int groupIndex,
                                                    int actionIndex) {
        int cooldownTicks = Math.max(0, group.perTargetCooldownTicks());
        if (cooldownTicks <= 0) return true;
        if (target == null) return false;
        return ActionTargetCooldowns.tryAcquire(
                level,
                caster.m_20148_(),
                SpellDispatcher.CURRENT_SPELL_ID.get(),
                CURRENT_ACTION_PHASE.get(),
                groupIndex,
                actionIndex,
                target.m_20148_(),
                cooldownTicks
        );
    }

    private static List<LivingEntity> resolveTargetsForGroup(ServerLevel level,
                                                             LivingEntity caster,
                                                             @Nullable EntityHitResult entityHitResult,
                                                             Vec3 fallbackHitPos,
                                                             float range,
                                                             ActionGroupSpec group) {
        TargetMode target = group.target();
        TargetFilter filter = group.filter();
        boolean includeSelf = group.includeSelf();
        double radius = Math.max(0.0D, group.radius());
        int configuredMaxTargets = group.maxTargets();
        // A configured value of 0 or less means SpellManager.MAX_TARGETS, and anything else is
        // capped at it; a configured 3 gives 3. Only AREA uses the limit and the radius, since
        // SELF, HIT and LOOK yield at most one target. SELF ignores includeSelf and is subject
        // only to the filter.
        int maxTargets = configuredMaxTargets <= 0
                ? SpellManager.MAX_TARGETS
                : Math.min(SpellManager.MAX_TARGETS, configuredMaxTargets);
        return switch (target) {
            case SELF -> filterTargets(caster, resolveSelfTarget(caster), filter);
            case HIT -> filterTargets(caster, resolveHitTarget(caster, entityHitResult, includeSelf), filter);
            case LOOK -> filterTargets(caster, resolveLookTarget(level, caster, range, includeSelf), filter);
            case AREA -> resolveAreaTargets(level, caster, fallbackHitPos, radius, maxTargets, includeSelf, filter);
        };
    }

    /**
     * SELF uses the caster's position, HIT and AREA the hit position, and LOOK the position of the
     * entity being looked at, or the look end point when there is none. The LOOK raycast here is
     * separate from the one in resolveLookTarget.
     */
    private static Vec3 resolveGroupOriginPosition(ServerLevel level,
                                                   LivingEntity caster,
                                                   @Nullable EntityHitResult entityHitResult,
                                                   Vec3 fallbackHitPos,
                                                   float range,
                                                   TargetMode target) {
        return switch (target) {
            case SELF -> caster.m_20182_();
            case HIT, AREA -> fallbackHitPos;
            case LOOK -> {
                LivingEntity looked = raycastLivingEntity(level, caster, range);
                yield looked != null ? looked.m_20182_() : resolveLookEndPosition(level, caster, range);
            }
        };
    }

    private static List<LivingEntity> resolveSelfTarget(LivingEntity caster) {
        return List.of(caster);
    }
    private static List<LivingEntity> resolveHitTarget(LivingEntity caster,
                                                       @Nullable EntityHitResult entityHitResult,
                                                       boolean includeSelf) {
        if (entityHitResult == null) return List.of();
        if (entityHitResult.m_82443_() instanceof LivingEntity living) {
            if (!includeSelf && living == caster) return List.of();
            return List.of(living);
        }
        return List.of();
    }

    private static List<LivingEntity> resolveLookTarget(ServerLevel level,
                                                        LivingEntity caster,
                                                        float range,
                                                        boolean includeSelf) {
        LivingEntity looked = raycastLivingEntity(level, caster, range);
        if (looked == null) return List.of();
        if (!includeSelf && looked == caster) return List.of();
        return List.of(looked);
    }

    /**
     * Searches a cube, keeps entities inside the sphere that pass the filter, sorts them nearest
     * first, and cuts the list to maxTargets. The result is immutable through List.copyOf. Sorting
     * happens after findLivingEntities has applied its 256-entry cap.
     */
    private static List<LivingEntity> resolveAreaTargets(ServerLevel level,
                                                         LivingEntity caster,
                                                         Vec3 center,
                                                         double radius,
                                                         int maxTargets,
                                                         boolean includeSelf,
                                                         TargetFilter filter) {
        Vec3 origin = center != null ? center : caster.m_20182_();
        AABB area = new AABB(origin, origin).m_82400_(radius);
        List<LivingEntity> found = new ArrayList<>(findLivingEntities(level, area, entity -> {
            if (!entity.m_6084_()) return false;
            if (!includeSelf && entity == caster) return false;
            // Written as a negated comparison, so a NaN distance is rejected as well.
            if (!(entity.m_20238_(origin) <= radius * radius)) return false;
            return matchesFilter(caster, entity, filter);
        }));

        found.sort(Comparator.comparingDouble(entity -> entity.m_20238_(origin)));

        if (maxTargets > 0 && found.size() > maxTargets) {
            return List.copyOf(found.subList(0, maxTargets));
        }
        return List.copyOf(found);
    }

    /**
     * Searches from the eye to the look end point, which is already shortened by any block in the
     * way, so entities behind a wall are not found. The search box spans that segment and is grown
     * by 1 block. Entities must be living, pass m_6087_, and not be the caster.
     */
    private static LivingEntity raycastLivingEntity(ServerLevel level, LivingEntity caster, float range) {
        Vec3 eye = caster.m_146892_();
        Vec3 end = resolveLookEndPosition(level, caster, range);
        AABB searchArea = new AABB(eye, end).m_82400_(1.0D);

        Predicate<Entity> filter = e -> e instanceof LivingEntity && e.m_6087_() && e != caster;

        EntityHitResult entityHit = ProjectileUtil.m_37304_(
                level,
                caster,
                eye,
                end,
                searchArea,
                filter
        );

        if (entityHit == null) return null;
        if (entityHit.m_82443_() instanceof LivingEntity living) return living;

        return null;
    }

    /**
     * Uses SpellDispatcher.resolveDirection when it returns a direction, and the caster's m_20154_
     * otherwise. The end point lies range along that direction, or at the first collider block
     * hit; fluids do not stop it.
     */
    private static Vec3 resolveLookEndPosition(ServerLevel level, LivingEntity caster, float range) {
        Vec3 eye = caster.m_146892_();
        Vec3 dir = SpellDispatcher.resolveDirection();
        if (dir == null) dir = caster.m_20154_();
        Vec3 end = eye.m_82549_(dir.m_82541_().m_82490_(range));

        ClipContext clip = new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
        HitResult blockHit = level.m_45547_(clip);
        if (blockHit.m_6662_() == HitResult.Type.MISS) return end;
        return blockHit.m_82450_();
    }

    private static List<LivingEntity> filterTargets(LivingEntity caster,
                                                    List<LivingEntity> targets,
                                                    TargetFilter filter) {
        // ALL returns the list as given. Other filters build a new immutable list.
        if (targets.isEmpty() || filter == TargetFilter.ALL) return targets;
        return targets.stream()
                .filter(target -> matchesFilter(caster, target, filter))
                .toList();
    }

    /**
     * ENEMIES and ALLIES are exact complements, both decided by Parties.isAlly.
     */
    private static boolean matchesFilter(LivingEntity caster, LivingEntity target, TargetFilter filter) {
        return switch (filter) {
            case ENEMIES -> !Parties.isAlly(caster, target);
            case ALLIES -> Parties.isAlly(caster, target);
            case ALL -> true;
        };
    }

    /**
     * A chance of 1 or more passes and 0 or less fails without drawing, which leaves the random
     * sequence untouched. A chance of 0.25 passes when the draw is below 0.25.
     */
    private static boolean rollChance(ServerLevel level, float chance) {
        if (chance >= 1.0F) return true;
        if (chance <= 0.0F) return false;
        return level.m_213780_().m_188501_() < chance;
    }

    /**
     * Unknown ids return null, because m_7745_ is consulted only after m_7804_ confirms the id.
     */
    private static MobEffect resolveMobEffect(ResourceLocation effectId) {
        if (effectId == null) return null;
        if (!BuiltInRegistries.f_256974_.m_7804_(effectId)) return null;
        return BuiltInRegistries.f_256974_.m_7745_(effectId);
    }

    /**
     * Returns raw, unnormalized vectors, which applyKnockbackAction then normalizes.
     * AWAY_FROM_HIT_POSITION uses the caster's position when no hit position is set.
     */
    private static Vec3 resolveKnockbackVector(LivingEntity caster,
                                               LivingEntity target,
                                               ActionSpec.KnockbackActionSpec.KnockbackDirection direction,
                                               @Nullable Vec3 fallbackHitPos) {
        Vec3 casterPos = caster.m_20182_();
        Vec3 targetPos = target.m_20182_();
        return switch (direction) {
            case AWAY_FROM_HIT_POSITION -> targetPos.m_82546_(fallbackHitPos != null ? fallbackHitPos : casterPos);
            case AWAY_FROM_CASTER -> targetPos.m_82546_(casterPos);
            case TOWARD_CASTER -> casterPos.m_82546_(targetPos);
            case FORWARD_FROM_CASTER -> caster.m_20154_();
        };
    }

    private static void applyTauntAction(ServerLevel level,
                                         LivingEntity caster,
                                         List<LivingEntity> targets,
                                         ActionSpec.TauntActionSpec tauntAction) {
        // MobTargetTracker.taunt is keyed by the target and caster UUIDs for durationTicks. Every
        // live target in the level is recorded, whatever the taunt's outcome.
        if (targets.isEmpty()) return;
        for (LivingEntity target : targets) {
            if (target == null || !target.m_6084_() || target.m_9236_() != level) continue;
            MobTargetTracker.taunt(level, target.m_20148_(), caster.m_20148_(),
                    tauntAction.durationTicks());
            SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), target);
        }
    }

    /**
     * Resolves the spell's origin through SpellDispatcher.resolveOrigin, falling back to the
     * caster's m_20182_ when it returns null. It then runs the spell's main action groups, with
     * the context entity serving as the hit.
     */
    public static void applyContextActionGroups(LivingEntity caster, SpellSpec spell) {
        Vec3 origin = SpellDispatcher.resolveOrigin(spell.origin(), caster, spell.range());
        applyContextActionGroups(caster, origin != null ? origin : caster.m_20182_(),
                spell.range(), spell.actionGroups());
    }
}
