/*
 * Runs one hit's damage through a series of Forge hook stages. captureHit pushes a per-thread Hit
 * record for the target. The scaling, modification and mitigation hooks then read and rewrite that
 * record's physical, magic and other portions as the event amount changes. recordHealthLoss and
 * recordAbsorption split the actual loss back across the portions. When the damage call returns,
 * captureHit builds an AppliedHit and publishes it to the requesting caller, the event bus,
 * critical-hit triggers and drain healing. Thread-local slots hold spell-rule overrides, a pending
 * vanilla critical and outer damage and healing requests, each saved and restored around nested
 * calls.
 */
package net.albevia.turtlecore.combat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.AfterimageEffect;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.module.CombatPolicy;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.particle.ColorfulParticleOptions;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;
import net.albevia.turtlecore.passive.TriggerType;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.BrandTracker;
import net.albevia.turtlecore.spell.action.DamageAmplifierTracker;
import net.albevia.turtlecore.spell.action.SpellStatusRules;
import net.albevia.turtlecore.spell.action.SummonTracker;
import net.albevia.turtlecore.spell.spec.CombatSpec;
import net.albevia.turtlecore.util.PersistentDataKeys;

import org.jetbrains.annotations.Nullable;

/** Serial authority for capture, scaling, classification, mitigation, publication and rewards. */
@SuppressWarnings("deprecation")
public final class CombatHandler {
    /**
     * Set only while shatterSeparately deals its follow-up damage, so getSpellRules returns the
     * shatter's rules for that nested hit; it takes precedence over every other way of resolving
     * rules.
     */
    private static final ThreadLocal<CombatSpec> SPELL_RULE_OVERRIDE = new ThreadLocal<>();
    /**
     * These tags are consulted by classify only for sources that are not Source instances: the
     * magic tag wins over physical, and periodic gives Origin.PERIODIC unless the damage type is
     * the reflected one.
     */
    public static final TagKey<DamageType> MAGIC_DAMAGE = TagKey.m_203882_(Registries.f_268580_, new net.minecraft.resources.ResourceLocation("turtlecore", "magic"));
    public static final TagKey<DamageType> PHYSICAL_DAMAGE = TagKey.m_203882_(Registries.f_268580_, new net.minecraft.resources.ResourceLocation("turtlecore", "physical"));
    public static final TagKey<DamageType> PERIODIC_DAMAGE = TagKey.m_203882_(Registries.f_268580_, new net.minecraft.resources.ResourceLocation("turtlecore", "periodic"));
    /**
     * Cap on nested captured hits per thread; at this depth captureHit returns without running the
     * damage at all, which bounds recursion when hits trigger further hits.
     */
    private static final int MAX_HIT_DEPTH = 16;
    private static final int MAX_DRAIN_PARTICLES = 256;
    private static final int DRAIN_COLOR_RGB = 0xFF0000;
    /**
     * renderDrain emits this many particles per point of restored health, clamped by
     * MAX_DRAIN_PARTICLES: 2.5 health gives 20 particles, while 40 health would give 320 and is
     * clamped to 256.
     */
    private static final int PARTICLES_PER_HEALTH = 8;
    private static final double DRAIN_SPEED = 0.1;
    private static final double POSITION_VARIATION = 0.1;
    private static final double SPEED_VARIATION = 0.02;
    /**
     * Persistent-data flag on a projectile that makes its hits count as rapid; written by
     * markRapidHit, read by isRapidHit and removed by clearRapidHit.
     */
    private static final String RAPID_HIT_KEY = PersistentDataKeys.key("rapid_hit");
    /**
     * Stack of hits in progress on this thread, innermost on top. findHit looks only at the top
     * entry, so a nested hit on the same target hides the outer one until it is popped; captureHit
     * removes the thread-local once the stack is empty.
     */
    private static final ThreadLocal<Deque<Hit>> HITS = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Resolution order: explicit override, then DEFAULT when spells are off, then the definition
     * of the spell currently dispatching, then the summon rules for the attacker of the innermost
     * captured hit, else DEFAULT. A spell id with no registered definition falls through to the
     * summon lookup.
     */
    public static CombatSpec getSpellRules() {
        CombatSpec rules = SPELL_RULE_OVERRIDE.get();
        if (rules != null) {
            return rules;
        }
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            return CombatSpec.DEFAULT;
        }

        ResourceLocation spellId = SpellDispatcher.CURRENT_SPELL_ID.get();
        SpellManager.SpellDefinition definition = spellId == null ? null : SpellManager.getById(spellId);
        if (definition != null) {
            return definition.spellSpec().combat();
        }
        Hit hit = HITS.get().peek();
        return hit == null ? CombatSpec.DEFAULT : SummonTracker.getCombatRules(hit.source.m_7639_());
    }

    /**
     * Returns false and leaves the event alone unless the status-effects module is on and either
     * the active spell rules or the target's status rules request a separate shatter. Otherwise it
     * removes FROZEN, deals a separate frozen-type hit, plays a sound and sends block particles,
     * and returns true to tell the caller this happened.
     */
    public static boolean shatterSeparately(LivingDamageEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            return false;
        }
        LivingEntity target = event.getEntity();
        CombatSpec rules = getSpellRules();
        if (!rules.separateShatter()) {
            // Spell rules take priority; the target's own status rules are consulted only when the
            // active rules do not ask for a separate shatter.
            rules = SpellStatusRules.get(target);
        }
        if (!rules.separateShatter()) {
            return false;
        }
        target.m_21195_(CoreEffects.FROZEN.get());
        // The previous override is saved and restored in finally, so a shatter nested inside
        // another overridden hit gets the outer rules back, and an exception cannot leave the
        // override set.
        CombatSpec previous = SPELL_RULE_OVERRIDE.get();
        SPELL_RULE_OVERRIDE.set(rules);
        try {
            // Built from the registry entry for FROZEN_DAMAGE with no direct entity, causing
            // entity or position, so classify treats this hit as unattributed and drain healing
            // cannot find an attacker.
            DamageSource source = new DamageSource(target.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(CoreDamageSources.FROZEN_DAMAGE), null, null, null);
            // Damage is a quarter of m_21233_, capped at 10: a value of 20 gives 5, while 60 gives
            // 15 and is capped to 10.
            target.m_6469_(source, Math.min(10.0F, target.m_21233_() / 4.0F));
        } finally {
            if (previous == null) {
                SPELL_RULE_OVERRIDE.remove();
            } else {
                SPELL_RULE_OVERRIDE.set(previous);
            }
        }
        // Pitch is 0.4 divided by a random value in [0.8, 1.2), so it falls between about 0.33 and
        // 0.5.
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
            SoundEvents.f_11983_, SoundSource.AMBIENT, 1.25F,
            0.4F / (target.m_9236_().f_46441_.m_188501_() * 0.4F + 0.8F));
        RandomSource random = target.m_9236_().f_46441_;
        // Particle count scales with the target's bounding box: m_20206_ 1.8 and m_20205_ 0.6 give
        // (int)(1.08 * 60) = 64 particles. Truncation can give zero for very small entities.
        int count = (int) (target.m_20206_() * target.m_20205_() * 60.0F);
        for (int index = 0; index < count; index++) {
            double x = (random.m_188500_() - 0.5) * 0.5;
            double y = target.m_20206_() / 2.0F;
            double z = (random.m_188500_() - 0.5) * 0.5;
            // Theta in [0, π) and phi in [0, 2π) pick a direction on a sphere, and the velocity
            // below is that direction times a speed of 0.5 to 1.0. Each particle is sent as its
            // own packet to players near the target.
            double thetaRadians = random.m_188500_() * Math.PI;
            double phiRadians = random.m_188500_() * Math.PI * 2.0;
            double speed = 0.5 + random.m_188500_() * 0.5;
            CoreNetworking.sendToNear(new SendParticlesS2C(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50126_.m_49966_()),
                target.m_20185_() + x, target.m_20186_() + y, target.m_20189_() + z,
                speed * Math.sin(thetaRadians) * Math.cos(phiRadians),
                speed * Math.cos(thetaRadians), speed * Math.sin(thetaRadians) * Math.sin(phiRadians)), target);
        }
        return true;
    }

    /**
     * Three independent axes: school comes from damage portions or tags, delivery from how the hit
     * arrived, and origin from whether the hit is direct, periodic, a proc or reflected.
     */
    public enum School { PHYSICAL, MAGIC, HYBRID, UNCLASSIFIED }
    public enum Delivery { MELEE, PROJECTILE, EXPLOSION, OTHER }
    public enum Origin { PRIMARY, PERIODIC, PROC, REFLECTED }
    public record Traits(School school, Delivery delivery, Origin origin) {}
    /**
     * Split of one hit into physical and magic amounts. The compact constructor rejects NaN,
     * infinities, negatives and pairs whose sum would overflow a float, so total() is always
     * finite.
     */
    public record Damage(float physical, float magic) {
        public Damage {
            if (!Float.isFinite(physical) || !Float.isFinite(magic)
                    || physical < 0.0F || magic < 0.0F
                    || (double) physical + magic > Float.MAX_VALUE) {
                throw new IllegalArgumentException("Damage portions must be finite, nonnegative and have a finite total");
            }
        }

        public float total() {
            return physical + magic;
        }

        /**
         * Both portions positive gives HYBRID, so (3, 2) is hybrid, (3, 0) physical, (0, 2) magic,
         * and (0, 0) unclassified.
         */
        public School school() {
            return physical > 0.0F
                ? magic > 0.0F ? School.HYBRID : School.PHYSICAL
                : magic > 0.0F ? School.MAGIC : School.UNCLASSIFIED;
        }
    }
    /**
     * One school's share of what a hit actually removed. critical is true only if that school
     * rolled a critical and its share is nonzero.
     */
    public record DamagePortion(float healthLost, float absorptionConsumed, boolean critical) {}
    /**
     * Final result of one captured hit, built after the damage call finishes. healthLost and
     * absorptionConsumed are totals, so they can exceed the two portions when part of the damage
     * was attributed to neither school.
     */
    public record AppliedHit(LivingEntity target, DamageSource source, Traits traits,
                             float healthLost, float absorptionConsumed,
                             DamagePortion physical, DamagePortion magic, boolean vanillaCritical, boolean shattered) {
        public boolean physicalCritical() { return physical.critical(); }
        public boolean magicCritical() { return magic.critical(); }
    }
    /**
     * Posted on the Forge bus for each captured server-side hit that removed health or absorption,
     * after the requesting caller's own callback has run.
     */
    public static final class AppliedHitEvent extends Event {
        private final AppliedHit hit;

        public AppliedHitEvent(AppliedHit hit) { this.hit = hit; }
        public AppliedHit getHit() { return hit; }
    }
    /**
     * Posted from modifyHit only for the captured hit on top of the stack, before custom criticals
     * are rolled. Listeners may rewrite the physical and magic portions and register callbacks
     * that run after the hit is published.
     */
    public static final class HitCalculationEvent extends Event {
        private final Hit hit;

        private HitCalculationEvent(Hit hit) { this.hit = hit; }
        public LivingEntity getTarget() { return hit.target; }
        public DamageSource getSource() { return hit.source; }
        public Traits getTraits() { return hit.traits; }
        /**
         * Returns a snapshot cast to float; the Damage constructor throws if the portions have
         * become non-finite or their float total overflows.
         */
        public Damage getDamage() { return new Damage((float) hit.physicalDamage, (float) hit.magicDamage); }
        /**
         * Replaces only physical and magic; any unclassified amount held in otherDamage stays as
         * it was.
         */
        public void setDamage(Damage damage) { hit.physicalDamage = damage.physical(); hit.magicDamage = damage.magic(); }
        public void onApplied(java.util.function.Consumer<AppliedHit> callback) {
            hit.appliedCallbacks.add(Objects.requireNonNull(callback));
        }
    }

    /**
     * Posted from reduceArmor under the custom armor policy, after armor penetration has been
     * subtracted. Listeners can adjust armor, toughness and incoming amount before the formula
     * runs; the setters reject non-finite values and clamp negatives to zero.
     */
    public static final class ArmorCalculationEvent extends Event {
        private final LivingEntity target;
        private final DamageSource source;
        private double armor;
        private double toughness;
        private float amount;

        public ArmorCalculationEvent(LivingEntity target, DamageSource source, double armor, float amount) {
            this.target = target;
            this.source = source;
            this.armor = armor;
            // Toughness starts from the target's f_22285_ attribute value, floored at zero.
            this.toughness = Math.max(0.0, getAttribute(target, Attributes.f_22285_, 0.0));
            this.amount = amount;
        }

        public LivingEntity getTarget() { return target; }
        public DamageSource getSource() { return source; }
        public double getArmor() { return armor; }

        public void setArmor(double armor) {
            if (!Double.isFinite(armor)) {
                throw new IllegalArgumentException("Armor must be finite");
            }
            this.armor = Math.max(0.0, armor);
        }

        public double getToughness() { return toughness; }

        public void setToughness(double toughness) {
            if (!Double.isFinite(toughness)) {
                throw new IllegalArgumentException("Toughness must be finite");
            }
            this.toughness = Math.max(0.0, toughness);
        }

        public float getAmount() { return amount; }

        public void setAmount(float amount) {
            if (!Float.isFinite(amount)) {
                throw new IllegalArgumentException("Damage must be finite");
            }
            this.amount = Math.max(0.0F, amount);
        }
    }
    /**
     * DamageSource wrapper that carries combat traits, a spell id, a weapon stack and two flags.
     * It reuses the wrapped source's type and entities, delegates tag tests and position to it,
     * and adds one tag when the cooldown bypass is set.
     */
    public static final class Source extends DamageSource {
        private final DamageSource original;
        private final School school;
        private final double physicalFraction;
        private final Delivery delivery;
        private final Origin origin;
        private final @Nullable ResourceLocation spellId;
        private final ItemStack weapon;
        private final boolean bypassCooldown;
        private final boolean rapidHit;

        public Source(DamageSource original, School school, Origin origin,
                      @Nullable ResourceLocation spellId, ItemStack weapon) {
            // Single-school constructor, where the physical fraction is 1 for physical and 0
            // otherwise. HYBRID is rejected because there are no portions to derive a split from.
            this(original, school, school == School.PHYSICAL ? 1.0 : 0.0, null, origin,
                spellId, weapon, false, false);
            if (school == School.HYBRID) {
                throw new IllegalArgumentException("Hybrid sources require explicit damage portions");
            }
        }

        public Source(DamageSource original, Damage damage, Delivery delivery, Origin origin,
                      @Nullable ResourceLocation spellId, ItemStack weapon) {
            // The physical fraction is physical divided by total, computed in double: Damage(6, 2)
            // gives 0.75, and a zero total gives 0. Delivery must be non-null here, unlike the
            // private constructor, which derives a missing delivery.
            this(original, damage.school(),
                damage.total() > 0.0F ? damage.physical() / ((double) damage.physical() + damage.magic()) : 0.0,
                Objects.requireNonNull(delivery, "delivery"), origin, spellId, weapon, false, false);
        }

        private Source(DamageSource original, School school, double physicalFraction,
                       @Nullable Delivery delivery, Origin origin, @Nullable ResourceLocation spellId,
                       ItemStack weapon, boolean bypassCooldown, boolean rapidHit) {
            super(original.m_269150_(), original.m_7640_(), original.m_7639_());
            this.original = original;
            this.school = Objects.requireNonNull(school, "school");
            this.physicalFraction = physicalFraction;
            // A null delivery is derived from the wrapped source; there, a melee delivery on a
            // non-primary origin becomes OTHER.
            this.delivery = delivery != null ? delivery : classifyDelivery(original, school, origin);
            this.origin = Objects.requireNonNull(origin, "origin");
            this.spellId = spellId;
            // The weapon is copied on the way in and again in getWeapon, so callers never hold the
            // stored stack itself.
            this.weapon = weapon.m_41777_();
            this.bypassCooldown = bypassCooldown;
            // The rapid flag is inherited when the wrapped source is itself a rapid Source, so
            // rewrapping in hurt, applyHit or portionSource keeps it.
            this.rapidHit = rapidHit || (original instanceof Source authored && authored.rapidHit);
        }

        /**
         * Returns this when the flag is already set; otherwise it returns a copy that wraps the
         * same original rather than wrapping this.
         */
        public Source withCooldownBypass() {
            return bypassCooldown ? this : new Source(original, school, physicalFraction, delivery, origin,
                spellId, weapon, true, rapidHit);
        }

        public Source withRapidHit() {
            return rapidHit ? this : new Source(original, school, physicalFraction, delivery, origin,
                spellId, weapon, bypassCooldown, true);
        }

        @Override public boolean m_269533_(TagKey<DamageType> tag) {
            // With bypassCooldown set, the source reports the f_273918_ tag in addition to the
            // tags of the wrapped source.
            return (bypassCooldown && tag.equals(DamageTypeTags.f_273918_)) || original.m_269533_(tag);
        }
        @Override public net.minecraft.world.phys.Vec3 m_7270_() { return original.m_7270_(); }
        @Nullable public ResourceLocation getSpellId() { return spellId; }
        public ItemStack getWeapon() { return weapon.m_41777_(); }
    }

    /**
     * Mutable state of one hit while its damage call runs. syncDamage keeps physicalDamage,
     * magicDamage and otherDamage proportional to the current event amount; the health and
     * absorption fields add up what was actually removed.
     */
    private static final class Hit {
        private final java.util.List<java.util.function.Consumer<AppliedHit>> appliedCallbacks = new java.util.ArrayList<>();
        private final LivingEntity target;
        private final DamageSource source;
        private final Traits traits;
        private final boolean vanillaCritical;
        private final float vanillaCriticalMultiplier;
        private boolean physicalCritical;
        private boolean magicCritical;
        private float healthLost;
        private float absorptionConsumed;
        private float physicalHealthLost;
        private float magicHealthLost;
        private float physicalAbsorptionConsumed;
        private float magicAbsorptionConsumed;
        private double physicalDamage;
        private double magicDamage;
        private double otherDamage;
        private boolean scaled;
        private boolean shattered;
        private java.util.List<BrandTracker.BrandEntry> reservedBrands = java.util.List.of();

        private Hit(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
            this.traits = classify(source);
            // A pending vanilla critical applies only when its player is this hit's attacker and
            // the delivery is melee; otherwise the multiplier stays 1.
            VanillaCritical critical = VANILLA_CRITICAL.get();
            this.vanillaCritical = critical != null && source.m_7639_() == critical.player()
                && traits.delivery() == Delivery.MELEE;
            this.vanillaCriticalMultiplier = vanillaCritical ? critical.multiplier() : 1.0F;
        }

        private double totalDamage() {
            return physicalDamage + magicDamage + otherDamage;
        }

        /**
         * With existing portions, it rescales them to the amount and keeps their ratios: physical
         * 6 and magic 2 with amount 4 become 3 and 1. With no usable total, it assigns the whole
         * amount by school and splits hybrid hits by the Source's physical fraction.
         */
        private void syncDamage(float amount) {
            double total = totalDamage();
            if (total > 0.0 && Double.isFinite(total)) {
                // A negative amount scales every portion to zero.
                double factor = Math.max(0.0F, amount) / total;
                physicalDamage *= factor;
                magicDamage *= factor;
                otherDamage *= factor;
                return;
            }
            physicalDamage = traits.school() == School.PHYSICAL ? amount : 0.0;
            magicDamage = traits.school() == School.MAGIC ? amount : 0.0;
            otherDamage = traits.school() == School.UNCLASSIFIED ? amount : 0.0;
            if (traits.school() == School.HYBRID && source instanceof Source authored) {
                physicalDamage = amount * authored.physicalFraction;
                magicDamage = amount - physicalDamage;
            }
        }

        private void multiply(double factor) {
            physicalDamage *= factor;
            magicDamage *= factor;
            otherDamage *= factor;
        }

        /**
         * When no portions exist but a loss happened, they are seeded from the loss by school, so
         * that loss can still be divided between schools.
         */
        private double attributionTotal(float loss) {
            if (totalDamage() <= 0.0 && loss > 0.0F) {
                syncDamage(loss);
            }
            return totalDamage();
        }

        /**
         * Clamps each portion at zero, zeroes all three when the sum is infinite or NaN, and caps
         * the float at Float.MAX_VALUE. It then rescales the portions to the returned amount so
         * the record and the event agree.
         */
        private float amount() {
            physicalDamage = Math.max(0.0, physicalDamage);
            magicDamage = Math.max(0.0, magicDamage);
            otherDamage = Math.max(0.0, otherDamage);
            double total = totalDamage();
            if (!Double.isFinite(total)) {
                physicalDamage = magicDamage = otherDamage = 0.0;
                return 0.0F;
            }
            float amount = (float) Math.min(Float.MAX_VALUE, Math.max(0.0, total));
            syncDamage(amount);
            return amount;
        }
    }

    /**
     * Attacker and vanilla critical multiplier recorded by captureVanillaCritical for the attack
     * in progress.
     */
    private record VanillaCritical(Player player, float multiplier) {}

    /**
     * Pending vanilla critical for this thread; the first matching Hit claims it and captureHit
     * then clears it.
     */
    private static final ThreadLocal<VanillaCritical> VANILLA_CRITICAL = new ThreadLocal<>();
    /**
     * Innermost applyHit request on this thread; publish writes the matching result into it.
     */
    private static final ThreadLocal<DamageRequest> DAMAGE_REQUEST = new ThreadLocal<>();
    /**
     * Innermost drain heal on this thread; publishHealing writes the restored amount into it.
     */
    private static final ThreadLocal<HealingRequest> HEALING_REQUEST = new ThreadLocal<>();

    /**
     * An applyHit caller waiting for its result. publish fills result only for the first published
     * hit whose target and source are the same objects as the request's.
     */
    private static final class DamageRequest {
        private final LivingEntity target;
        private final DamageSource source;
        private final java.util.function.Consumer<AppliedHit> onApplied;
        private AppliedHit result;

        private DamageRequest(LivingEntity target, DamageSource source,
                              @Nullable java.util.function.Consumer<AppliedHit> onApplied) {
            this.target = target;
            this.source = source;
            this.onApplied = onApplied;
        }
    }

    /**
     * Lets publish learn how much the attacker's heal actually restored; publishHealing writes the
     * amount only when the target matches.
     */
    private static final class HealingRequest {
        private final LivingEntity target;
        private float restoredHealth;

        private HealingRequest(LivingEntity target) {
            this.target = target;
        }
    }

    /**
     * Source instances report their stored traits. Other sources are classified by tags, with
     * REFLECTED chosen by damage type f_268440_ before the periodic tag is checked.
     */
    public static Traits classify(DamageSource source) {
        School school = source instanceof Source authored ? authored.school
            : source.m_269533_(MAGIC_DAMAGE) ? School.MAGIC
            : source.m_269533_(PHYSICAL_DAMAGE) ? School.PHYSICAL : School.UNCLASSIFIED;
        Origin origin = source instanceof Source authored ? authored.origin
            : source.m_276093_(DamageTypes.f_268440_) ? Origin.REFLECTED
            : source.m_269533_(PERIODIC_DAMAGE) ? Origin.PERIODIC : Origin.PRIMARY;
        Delivery delivery = source instanceof Source authored ? authored.delivery
            : classifyDelivery(source, school, origin);
        return new Traits(school, delivery, origin);
    }

    /**
     * HYBRID counts as magic here, so reduceArmor and reduceResistance treat a whole hybrid source
     * as magic unless it has been split into single-school copies.
     */
    public static boolean isMagic(DamageSource source) {
        School school = classify(source).school();
        return school == School.MAGIC || school == School.HYBRID;
    }

    public static boolean isProjectile(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile;
    }

    public static boolean isExplosion(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268415_);
    }

    /**
     * Uses the full classification, so Source instances report their stored delivery rather than
     * one derived from tags.
     */
    public static boolean isMelee(DamageSource source) {
        return classify(source).delivery() == Delivery.MELEE;
    }

    public static <T extends Projectile> T markRapidHit(T projectile) {
        projectile.getPersistentData().m_128379_(RAPID_HIT_KEY, true);
        return projectile;
    }

    public static boolean isRapidHit(Projectile projectile) {
        return projectile.getPersistentData().m_128471_(RAPID_HIT_KEY);
    }

    /**
     * True for a Source flagged rapid, or when the direct entity is a projectile that carries the
     * persistent flag.
     */
    public static boolean isRapidHit(DamageSource source) {
        return source instanceof Source authored && authored.rapidHit
            || source.m_7640_() instanceof Projectile projectile && isRapidHit(projectile);
    }

    public static void clearRapidHit(Projectile projectile) {
        projectile.getPersistentData().m_128473_(RAPID_HIT_KEY);
    }

    /**
     * For server-side, non-cancelled, positive rapid hits, lowers f_19802_ to at most 1 and never
     * raises it.
     */
    public static void applyRapidHit(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!target.m_9236_().m_5776_() && !event.isCanceled()
                && event.getAmount() > 0.0F && isRapidHit(event.getSource())) {
            target.f_19802_ = Math.min(target.f_19802_, 1);
        }
    }

    /**
     * Falls back when the entity is null, lacks the attribute, or the attribute value is not
     * finite.
     */
    public static double getAttribute(@Nullable LivingEntity entity, Attribute attribute, double fallback) {
        AttributeInstance instance = entity == null ? null : entity.m_21051_(attribute);
        double value = instance == null ? fallback : instance.m_22135_();
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Wraps one damage call. Past MAX_HIT_DEPTH the damage is dropped, and on the client it runs
     * without being captured. On the server it pushes a Hit and runs the damage. If health or
     * absorption was removed, it then publishes an AppliedHit inside a passive damage-event scope
     * and runs the callbacks registered through HitCalculationEvent.
     */
    public static void captureHit(LivingEntity target, DamageSource source, Runnable damage) {
        Deque<Hit> hits = HITS.get();
        if (hits.size() >= MAX_HIT_DEPTH) {
            return;
        }
        if (target.m_9236_().m_5776_()) {
            damage.run();
            // HITS.get() above may have created an empty deque, so it is removed to keep the
            // thread-local empty.
            if (hits.isEmpty()) HITS.remove();
            return;
        }
        Hit hit = new Hit(target, source);
        // Clearing the pending critical once it has been claimed means only this hit receives it,
        // not later hits in the same attack.
        if (hit.vanillaCritical) VANILLA_CRITICAL.remove();
        hits.push(hit);
        boolean completed = false;
        try {
            damage.run();
            completed = true;
            // This early return still runs the outer finally, which pops the hit and gives back
            // any reserved brands because nothing was removed.
            if (hit.healthLost <= 0.0F && hit.absorptionConsumed <= 0.0F) {
                return;
            }
            boolean spellTriggersEnabled = CoreModules.isCommonEnabled(CoreModule.SPELLS);
            if (spellTriggersEnabled) {
                PassiveTriggerRegistry.pushDamageEvent(null);
            }
            try {
                // Each school's critical flag counts only if that school actually removed health
                // or absorption, and a vanilla critical counts only through physical loss.
                AppliedHit applied = new AppliedHit(target, source, hit.traits,
                    hit.healthLost, hit.absorptionConsumed,
                    new DamagePortion(hit.physicalHealthLost, hit.physicalAbsorptionConsumed,
                        hit.physicalCritical && (hit.physicalHealthLost > 0.0F
                            || hit.physicalAbsorptionConsumed > 0.0F)),
                    new DamagePortion(hit.magicHealthLost, hit.magicAbsorptionConsumed,
                        hit.magicCritical && (hit.magicHealthLost > 0.0F
                            || hit.magicAbsorptionConsumed > 0.0F)),
                    hit.vanillaCritical
                        && (hit.physicalHealthLost > 0.0F || hit.physicalAbsorptionConsumed > 0.0F),
                    hit.shattered);
                publish(applied);
                for (java.util.function.Consumer<AppliedHit> callback : hit.appliedCallbacks) {
                    callback.accept(applied);
                }
            } finally {
                if (spellTriggersEnabled) {
                    PassiveTriggerRegistry.popDamageEvent();
                }
            }
        } finally {
            // Brands reserved in modifyHit are given back when the damage threw or removed
            // nothing, so a blocked or zero hit does not use them up.
            hits.pop();
            if (hits.isEmpty()) HITS.remove();
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)
                    && (!completed || (hit.healthLost <= 0.0F && hit.absorptionConsumed <= 0.0F))) {
                BrandTracker.restoreBrands(target, hit.reservedBrands);
            }
        }
    }

    /**
     * Runs attack with a pending vanilla critical, or with none, for this thread. A non-finite or
     * non-positive multiplier becomes 1. The previous value is restored afterwards, so nested
     * attacks do not leak their critical.
     */
    public static boolean captureVanillaCritical(Player player, boolean critical, float multiplier,
                                                 BooleanSupplier attack) {
        VanillaCritical previous = VANILLA_CRITICAL.get();
        if (critical) {
            VANILLA_CRITICAL.set(new VanillaCritical(player, Float.isFinite(multiplier) && multiplier > 0.0F ? multiplier : 1.0F));
        } else {
            VANILLA_CRITICAL.remove();
        }
        try {
            return attack.getAsBoolean();
        } finally {
            if (previous == null) VANILLA_CRITICAL.remove();
            else VANILLA_CRITICAL.set(previous);
        }
    }

    /**
     * Called with the health before the change; only the top captured hit for this target is
     * updated. The loss is split by portion, and the remainder after the physical share goes to
     * magic whenever a magic portion exists: a loss of 5 with portions 3, 1 and 1 records 3
     * physical and 2 magic.
     */
    public static void recordHealthLoss(LivingEntity target, float before) {
        Hit hit = findHit(target);
        if (hit == null) return;
        float lost = Math.max(0.0F, before - target.m_21223_());
        hit.healthLost += lost;
        double total = hit.attributionTotal(lost);
        if (total <= 0.0) return;
        float physical = (float) (lost * hit.physicalDamage / total);
        hit.physicalHealthLost += physical;
        hit.magicHealthLost += hit.magicDamage > 0.0 ? Math.max(0.0F, lost - physical) : 0.0F;
    }

    /**
     * Same attribution as recordHealthLoss, applied to absorption as measured by m_6103_.
     */
    public static void recordAbsorption(LivingEntity target, float before) {
        Hit hit = findHit(target);
        if (hit == null) return;
        float consumed = Math.max(0.0F, before - target.m_6103_());
        hit.absorptionConsumed += consumed;
        double total = hit.attributionTotal(consumed);
        if (total <= 0.0) return;
        float physical = (float) (consumed * hit.physicalDamage / total);
        hit.physicalAbsorptionConsumed += physical;
        hit.magicAbsorptionConsumed += hit.magicDamage > 0.0 ? Math.max(0.0F, consumed - physical) : 0.0F;
    }

    /**
     * Marks only when the top captured hit for this target was created for this exact source
     * object.
     */
    public static void markShatter(LivingEntity target, DamageSource source) {
        Hit hit = findHit(target);
        if (hit != null && hit.source == source) {
            hit.shattered = true;
        }
    }

    /**
     * Applies under the accuracy policy, only to positive, finite, primary hits whose delivery is
     * not OTHER and whose source lacks f_268738_. Melee attackers first roll HIT_CHANCE, clamped
     * to [0, 1], where the default of 1 never misses. The target then rolls DODGE_CHANCE as a
     * percentage, so 25 means 0.25.
     */
    public static void avoidHit(LivingHurtEvent event) {
        if (!CoreModules.isPolicyEnabled(CombatPolicy.ACCURACY)) {
            return;
        }
        LivingEntity target = event.getEntity();
        Traits traits = classify(event.getSource());
        if (target.m_9236_().m_5776_() || event.isCanceled() || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0.0F
                || traits.origin() != Origin.PRIMARY || traits.delivery() == Delivery.OTHER
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (traits.delivery() == Delivery.MELEE && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            double hitChance = Mth.m_14008_(getAttribute(attacker, CoreAttributes.HIT_CHANCE.get(), 1.0), 0.0, 1.0);
            // A miss happens when the roll is at or above the chance: with 0.8, rolls in [0.8, 1)
            // miss, which is 20 percent.
            if (hitChance < 1.0 && attacker.m_217043_().m_188500_() >= hitChance) {
                event.setCanceled(true);
                return;
            }
        }
        double dodgeChance = Mth.m_14008_(getAttribute(target, CoreAttributes.DODGE_CHANCE.get(), 0.0) / 100.0, 0.0, 1.0);
        if (dodgeChance > 0.0 && target.m_217043_().m_188500_() < dodgeChance) {
            event.setCanceled(true);
            // The afterimage effect runs only for a dodge, not for an attacker's miss.
            AfterimageEffect.dodge(target);
        }
    }

    /**
     * Runs when any of four policies is on. It adjusts the vanilla-critical magic portion, adds
     * ranged and elemental bonuses and applies magic scaling. A hit that is not the captured one
     * gets a throwaway Hit, so uncaptured damage is still scaled but records nothing.
     */
    public static void scaleHit(LivingHurtEvent event) {
        if (!CoreModules.isPolicyEnabled(CombatPolicy.CRITICAL_HITS)
                && !CoreModules.isPolicyEnabled(CombatPolicy.RANGED_DAMAGE)
                && !CoreModules.isPolicyEnabled(CombatPolicy.MAGIC_DAMAGE)
                && !CoreModules.isPolicyEnabled(CombatPolicy.ELEMENTAL_DAMAGE)) {
            return;
        }
        if (event.getEntity().m_9236_().m_5776_() || event.isCanceled()
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity livingAttacker
            ? livingAttacker : null;
        Hit hit = findHit(event.getEntity());
        if (hit == null || hit.source != event.getSource()) {
            hit = new Hit(event.getEntity(), event.getSource());
        }
        hit.syncDamage(event.getAmount());
        // Divides the magic portion once by the captured vanilla multiplier, with scaled guarding
        // against repeat calls: magic 3 with multiplier 1.5 becomes 2.
        if (CoreModules.isPolicyEnabled(CombatPolicy.CRITICAL_HITS)
                && !hit.scaled && hit.vanillaCritical && hit.magicDamage > 0.0) {
            hit.magicDamage /= hit.vanillaCriticalMultiplier;
        }
        hit.scaled = true;
        if (CoreModules.isPolicyEnabled(CombatPolicy.RANGED_DAMAGE)
                && hit.physicalDamage > 0.0 && hit.traits.delivery() == Delivery.PROJECTILE) {
            // Flat RANGED_DAMAGE from the attacker is added only to the physical portion of
            // projectile hits.
            hit.physicalDamage += getAttribute(attacker, CoreAttributes.RANGED_DAMAGE.get(), 0.0);
        }
        if (hit.magicDamage > 0.0) {
            if (CoreModules.isPolicyEnabled(CombatPolicy.ELEMENTAL_DAMAGE)
                    && hit.traits.origin() == Origin.PERIODIC) {
                // Periodic magic becomes (magic + power) * amp: 2 magic with power 1 and amp 1.5
                // gives 4.5, and magic scaling is applied afterwards.
                hit.magicDamage = (hit.magicDamage + getAttribute(attacker, CoreAttributes.ELEMENTAL_POWER.get(), 0.0))
                    * getAttribute(attacker, CoreAttributes.ELEMENTAL_AMP.get(), 1.0);
            }
            if (CoreModules.isPolicyEnabled(CombatPolicy.MAGIC_DAMAGE)) {
                hit.magicDamage *= MagicScaling.getMultiplier(attacker);
            }
        }
        event.setAmount(hit.amount());
    }

    /**
     * Runs regardless of policy. Order: sync to the event amount, apply the spell damage amplifier
     * to the whole amount, reserve brands for a 50 percent boost, post HitCalculationEvent, then
     * roll criticals per school. Only the captured hit reserves brands, posts the event or rolls
     * criticals.
     */
    public static void modifyHit(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || event.isCanceled()
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity livingAttacker
            ? livingAttacker : null;
        Hit captured = findHit(event.getEntity());
        // Attributable only when the top captured hit was created for this exact source object;
        // otherwise the fresh Hit is discarded once the event amount is set.
        boolean attributable = captured != null && captured.source == event.getSource();
        Hit hit = attributable ? captured : new Hit(event.getEntity(), event.getSource());
        hit.syncDamage(event.getAmount());
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            // Passes the event amount, which still equals the synced total, and rescales all three
            // portions to the amplified result.
            hit.syncDamage(DamageAmplifierTracker.modifyDamage(attacker, event.getEntity(),
                event.getAmount()));
            if (attributable) {
                hit.reservedBrands = BrandTracker.reserveBrands(event.getEntity());
                if (!hit.reservedBrands.isEmpty()) {
                    // Any reserved brand multiplies every portion by 1.5, so 4 becomes 6; the
                    // reserved list is kept so captureHit can return it if the hit removes
                    // nothing.
                    hit.multiply(1.5);
                }
            }
        }
        if (attributable) {
            MinecraftForge.EVENT_BUS.post(new HitCalculationEvent(hit));
        }
        // Each school rolls separately, so a hybrid hit can be critical on one part only. Only
        // primary hits with a living attacker that lack f_268738_ qualify.
        if (CoreModules.isPolicyEnabled(CombatPolicy.CRITICAL_HITS)
                && attacker != null && attributable && hit.traits.origin() == Origin.PRIMARY
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            if (hit.physicalDamage > 0.0) {
                hit.physicalDamage *= criticalMultiplier(hit, attacker, School.PHYSICAL);
            }
            if (hit.magicDamage > 0.0) {
                hit.magicDamage *= criticalMultiplier(hit, attacker, School.MAGIC);
            }
        }
        event.setAmount(hit.amount());
    }

    /**
     * True only when the top captured hit for this target uses this same source and is hybrid;
     * this is the case the split reducers expect.
     */
    public static boolean isSplitHit(LivingEntity target, DamageSource source) {
        Hit hit = findHit(target);
        return hit != null && hit.source == source && hit.traits.school() == School.HYBRID;
    }

    /**
     * Requires a captured hit and a Source, since portionSource casts. Without the armor policy,
     * the reducer runs once on the whole amount with an unclassified copy, and the portions are
     * rescaled. With it, each portion is reduced with a single-school copy, so a reducer that
     * checks the school sees pure physical or pure magic.
     */
    public static float reduceSplitArmor(LivingEntity target, DamageSource source, float amount,
                                         BiFunction<DamageSource, Float, Float> reducer) {
        Hit hit = Objects.requireNonNull(findHit(target), "Captured hit");
        hit.syncDamage(amount);
        if (!CoreModules.isPolicyEnabled(CombatPolicy.ARMOR)) {
            float reduced = reducer.apply(portionSource(source, School.UNCLASSIFIED), amount);
            hit.syncDamage(reduced);
            return reduced;
        }
        hit.physicalDamage = reducer.apply(portionSource(source, School.PHYSICAL), (float) hit.physicalDamage);
        hit.magicDamage = reducer.apply(portionSource(source, School.MAGIC), (float) hit.magicDamage);
        return hit.amount();
    }

    /**
     * Same split as reduceSplitArmor. The whole-amount path is taken only when all three of
     * enchantment protection, damage resistance and magic resistance are off.
     */
    public static float reduceSplitEffects(LivingEntity target, DamageSource source, float amount,
                                           BiFunction<DamageSource, Float, Float> reducer) {
        Hit hit = Objects.requireNonNull(findHit(target), "Captured hit");
        hit.syncDamage(amount);
        if (!CoreModules.isPolicyEnabled(CombatPolicy.ENCHANTMENT_PROTECTION)
                && !CoreModules.isPolicyEnabled(CombatPolicy.DAMAGE_RESISTANCE)
                && !CoreModules.isPolicyEnabled(CombatPolicy.MAGIC_RESISTANCE)) {
            float reduced = reducer.apply(portionSource(source, School.UNCLASSIFIED), amount);
            hit.syncDamage(reduced);
            return reduced;
        }
        hit.physicalDamage = reducer.apply(portionSource(source, School.PHYSICAL), (float) hit.physicalDamage);
        hit.magicDamage = reducer.apply(portionSource(source, School.MAGIC), (float) hit.magicDamage);
        return hit.amount();
    }

    /**
     * Uses the vanilla formula unless the armor policy is on and spell rules do not ask for
     * vanilla mitigation. Otherwise armor minus penetration, or 0 for magic or f_268490_ sources,
     * goes through ArmorCalculationEvent, and the result is amount * pressure / (armor +
     * pressure). With base 10 and weight 1, 8 damage, toughness 0 and armor 20 give pressure 14
     * and about 3.29 damage.
     */
    public static float reduceArmor(LivingEntity target, DamageSource source, float amount) {
        if (!CoreModules.isPolicyEnabled(CombatPolicy.ARMOR)) {
            return source.m_269533_(DamageTypeTags.f_268490_)
                ? amount
                : CombatRules.m_19272_(amount, target.m_21230_(), (float) target.m_21133_(Attributes.f_22285_));
        }
        if (getSpellRules().vanillaMitigation()) {
            return source.m_269533_(DamageTypeTags.f_268490_)
                ? amount
                : CombatRules.m_19272_(amount, target.m_21230_(), (float) target.m_21133_(Attributes.f_22285_));
        }

        boolean bypass = isMagic(source) || source.m_269533_(DamageTypeTags.f_268490_);
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity livingAttacker ? livingAttacker : null;
        double armor = bypass ? 0.0 : Math.max(0.0, getAttribute(target, Attributes.f_22284_, 0.0)
            - Math.max(0.0, getAttribute(attacker, CoreAttributes.ARMOR_PENETRATION.get(), 0.0)));
        ArmorCalculationEvent event = new ArmorCalculationEvent(target, source, armor, amount);
        MinecraftForge.EVENT_BUS.post(event);
        armor = event.getArmor();
        amount = event.getAmount();
        double toughness = event.getToughness();
        double pressure = TurtleCommonConfig.ARMOR_BASE_PRESSURE.get()
            + TurtleCommonConfig.ARMOR_HIT_WEIGHT.get() * Math.max(0.0F, amount)
            / (2.0 + toughness / 4.0);
        return (float) (Math.max(0.0F, amount) * pressure / (armor + pressure));
    }

    public static float reduceEnchantments(float amount, float protectionTotal) {
        if (!CoreModules.isPolicyEnabled(CombatPolicy.ENCHANTMENT_PROTECTION)) {
            return CombatRules.m_19269_(amount, protectionTotal);
        }
        if (getSpellRules().vanillaMitigation()) {
            return CombatRules.m_19269_(amount, protectionTotal);
        }
        // Up to 20 points the reduction is 4 percent per point, so 20 points give 80 percent.
        // Above 20 it approaches 90 percent: 100 points give 0.8 + 0.1 * 80 / 160 = 0.85. Negative
        // totals count as 0.
        double reduction = protectionTotal <= 20.0F
            ? Math.max(0.0F, protectionTotal) / 25.0
            : 0.8 + 0.1 * (protectionTotal - 20.0F) / ((protectionTotal - 20.0F) + 80.0);
        return (float) (amount * (1.0 - reduction));
    }

    /**
     * Does nothing under vanilla mitigation or for f_268437_ sources. Magic protection adds 2
     * points per level on each stack from m_6168_, only for magic damage of type f_268679_ that
     * also carries f_268413_. f_268630_ sources then skip resistances. Otherwise general and magic
     * percentages multiply: 8 damage with 20 and 50 gives 3.2.
     */
    public static float reduceResistance(LivingEntity target, DamageSource source, float amount) {
        if (getSpellRules().vanillaMitigation()) {
            return amount;
        }
        if (source.m_269533_(DamageTypeTags.f_268437_)) {
            return amount;
        }
        if (CoreModules.isPolicyEnabled(CombatPolicy.ENCHANTMENT_PROTECTION)
                && CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)
                && source.m_276093_(DamageTypes.f_268679_)
                && source.m_269533_(DamageTypeTags.f_268413_) && isMagic(source)) {
            int points = 0;
            for (ItemStack stack : target.m_6168_()) {
                points += EnchantmentHelper.m_44843_(
                    CoreEnchantments.MAGIC_PROTECTION.get(), stack) * 2;
            }
            amount = reduceEnchantments(amount, points);
        }
        if (source.m_269533_(DamageTypeTags.f_268630_)) {
            return amount;
        }
        double general = CoreModules.isPolicyEnabled(CombatPolicy.DAMAGE_RESISTANCE)
            ? Mth.m_14008_(getAttribute(target, CoreAttributes.DAMAGE_RESISTANCE.get(), 0.0) / 100.0, 0.0, 1.0)
            : 0.0;
        double magic = CoreModules.isPolicyEnabled(CombatPolicy.MAGIC_RESISTANCE) && isMagic(source)
            ? Mth.m_14008_(getAttribute(target, CoreAttributes.MAGIC_RESISTANCE.get(), 0.0) / 100.0, 0.0, 1.0)
            : 0.0;
        return (float) (amount * (1.0 - general) * (1.0 - magic));
    }

    /**
     * Scales by HEALING_EFFECTIVENESS, default 1, so 4 becomes 6 at 1.5. Negative results become
     * 0, non-finite results become 0, and results are capped at Float.MAX_VALUE.
     */
    public static void modifyHealing(LivingHealEvent event) {
        if (!CoreModules.isPolicyEnabled(CombatPolicy.HEALING)) {
            return;
        }
        if (event.getEntity().m_9236_().m_5776_() || event.isCanceled()) {
            return;
        }
        double amount = event.getAmount() * getAttribute(event.getEntity(),
            CoreAttributes.HEALING_EFFECTIVENESS.get(), 1.0);
        event.setAmount(Double.isFinite(amount)
            ? (float) Math.min(Float.MAX_VALUE, Math.max(0.0, amount)) : 0.0F);
    }

    /**
     * Fires the Forge heal event with no healing request visible on this thread, then puts back
     * any outer request.
     */
    public static float proposeHealing(LivingEntity target, float amount) {
        HealingRequest outer = HEALING_REQUEST.get();
        HEALING_REQUEST.remove();
        try {
            return ForgeEventFactory.onLivingHeal(target, amount);
        } finally {
            if (outer != null) HEALING_REQUEST.set(outer);
        }
    }

    /**
     * Called with the health before the heal. It writes the restored amount into a matching
     * request. For server players with spells enabled, it then fires ON_HEAL and hides the request
     * meanwhile, so heals caused by the trigger cannot overwrite it.
     */
    public static void publishHealing(LivingEntity target, float before) {
        float restored = Math.max(0.0F, target.m_21223_() - before);
        HealingRequest request = HEALING_REQUEST.get();
        if (request != null && request.target == target) request.restoredHealth = restored;
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)
                && restored > 0.0F && target instanceof ServerPlayer player) {
            HEALING_REQUEST.remove();
            PassiveTriggerRegistry.pushDamageEvent(null);
            try {
                PassiveTriggerRegistry.fireTrigger(TriggerType.ON_HEAL, player, target.m_9236_()
                    .m_46467_(), restored, target);
            } finally {
                PassiveTriggerRegistry.popDamageEvent();
                if (request != null) HEALING_REQUEST.set(request);
            }
        }
    }

    /**
     * Rewraps any source as a Source with the given origin. A melee delivery becomes OTHER for
     * non-primary origins. An authored source keeps its fraction, spell id and weapon; the rapid
     * flag carries over through the constructor.
     */
    @Nullable
    public static AppliedHit hurt(LivingEntity target, DamageSource source, float amount, Origin origin) {
        Source authored = source instanceof Source supplied ? supplied : null;
        Traits traits = classify(source);
        Delivery delivery = (origin != Origin.PRIMARY && traits.delivery() == Delivery.MELEE)
            ? Delivery.OTHER : traits.delivery();
        Source wrapped = new Source(source, traits.school(), authored == null
            ? (traits.school() == School.PHYSICAL ? 1.0 : 0.0) : authored.physicalFraction,
            delivery, origin, authored == null ? null : authored.getSpellId(),
            authored == null ? ItemStack.f_41583_ : authored.getWeapon(), false, false);
        return applyHit(target, wrapped, amount);
    }

    @Nullable
    public static AppliedHit applyHit(LivingEntity target, DamageSource source, float amount) {
        return applyHit(target, source, amount, null);
    }

    @Nullable
    public static AppliedHit applyHit(LivingEntity target, DamageSource source, Damage damage) {
        return applyHit(target, source, damage, null);
    }

    @Nullable
    public static AppliedHit applyHit(LivingEntity target, DamageSource source, Damage damage,
                                      @Nullable java.util.function.Consumer<AppliedHit> onApplied) {
        Source authored = source instanceof Source supplied ? supplied : null;
        Traits traits = classify(source);
        // The amount dealt is damage.total(), and the physical fraction comes from the given
        // portions rather than from the source.
        return applyHit(target, new Source(source, damage, traits.delivery(), traits.origin(),
            authored == null ? null : authored.spellId,
            authored == null ? ItemStack.f_41583_ : authored.weapon), damage.total(), onApplied);
    }

    /**
     * Requires the combat module. It installs a request for this target and source, runs m_6469_,
     * and returns what publish recorded, or null when the hit was not captured or removed nothing.
     * The outer request is restored afterwards, so nested applyHit calls each get their own
     * result.
     */
    @Nullable
    public static AppliedHit applyHit(LivingEntity target, DamageSource source, float amount,
                                      @Nullable java.util.function.Consumer<AppliedHit> onApplied) {
        CoreModules.requireCommonEnabled(CoreModule.COMBAT);
        DamageRequest outer = DAMAGE_REQUEST.get();
        DamageRequest request = new DamageRequest(target, source, onApplied);
        DAMAGE_REQUEST.set(request);
        try {
            target.m_6469_(source, amount);
            return request.result;
        } finally {
            if (outer == null) {
                DAMAGE_REQUEST.remove();
            } else {
                DAMAGE_REQUEST.set(outer);
            }
        }
    }

    /**
     * Order matters: the explosion tag wins over projectile, so an explosive projectile is
     * EXPLOSION. Melee needs a primary physical hit whose direct entity is a living entity that is
     * also the causing entity.
     */
    private static Delivery classifyDelivery(DamageSource source, School school, Origin origin) {
        if (source instanceof Source authored) {
            return (origin != Origin.PRIMARY && authored.delivery == Delivery.MELEE)
                ? Delivery.OTHER : authored.delivery;
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)) return Delivery.EXPLOSION;
        if (source.m_269533_(DamageTypeTags.f_268524_)
                || source.m_7640_() instanceof Projectile) return Delivery.PROJECTILE;
        if (origin == Origin.PRIMARY && school == School.PHYSICAL
                && source.m_7640_() instanceof LivingEntity
                && source.m_7640_() == source.m_7639_()) return Delivery.MELEE;
        return Delivery.OTHER;
    }

    /**
     * Only the top of the stack is checked, so an outer hit on the same target is invisible while
     * a nested one runs.
     */
    @Nullable
    private static Hit findHit(LivingEntity target) {
        Hit hit = HITS.get().peek();
        return hit != null && hit.target == target ? hit : null;
    }

    /**
     * Chance is a percentage attribute plus a passive bonus for server players. A failed roll
     * returns 1. A success sets the school's flag and returns the critical damage plus overflow:
     * chance 130 with critical damage 1.5 always crits and gives 1.5 + 30 / 10 = 4.5.
     */
    private static double criticalMultiplier(Hit hit, LivingEntity attacker, School school) {
        boolean magic = school == School.MAGIC;
        double chance = getAttribute(attacker, magic
            ? CoreAttributes.MAGIC_CRITICAL_CHANCE.get()
            : CoreAttributes.PHYSICAL_CRITICAL_CHANCE.get(), 0.0);
        if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)
                && attacker instanceof ServerPlayer player) {
            chance += PassiveTriggerRegistry.getCriticalChanceBonus(player, hit.target, school);
        }
        if (attacker.m_217043_().m_188500_() >= Mth.m_14008_(chance / 100.0, 0.0, 1.0)) return 1.0;
        hit.physicalCritical |= !magic;
        hit.magicCritical |= magic;
        return getAttribute(attacker, magic
            ? CoreAttributes.MAGIC_CRITICAL_DAMAGE.get()
            : CoreAttributes.PHYSICAL_CRITICAL_DAMAGE.get(), 1.0)
            + Math.max(0.0, chance - 100.0) / 10.0;
    }

    /**
     * Copies the stored delivery, origin, spell id, weapon and rapid flag into a single-school
     * Source with fraction 1 or 0, dropping the cooldown bypass.
     */
    private static Source portionSource(DamageSource source, School school) {
        Source authored = (Source) source;
        return new Source(source, school, school == School.PHYSICAL ? 1.0 : 0.0,
            authored.delivery, authored.origin, authored.spellId, authored.weapon, false,
            authored.rapidHit);
    }

    /**
     * Fills the matching request and runs its callback, then posts AppliedHitEvent. It stops there
     * when no health was lost or the attacker hit itself. Otherwise it fires critical triggers and
     * the animation, then runs drain healing.
     */
    private static void publish(AppliedHit hit) {
        DamageRequest request = DAMAGE_REQUEST.get();
        if (request != null && request.result == null
                && request.target == hit.target() && request.source == hit.source()) {
            request.result = hit;
            if (request.onApplied != null) request.onApplied.accept(hit);
        }
        MinecraftForge.EVENT_BUS.post(new AppliedHitEvent(hit));
        LivingEntity attacker = hit.source().m_7639_() instanceof LivingEntity livingAttacker
            ? livingAttacker : null;
        if (hit.healthLost() <= 0.0F || attacker == hit.target()) return;
        boolean physicalCritical = hit.physicalCritical() && hit.physical().healthLost() > 0.0F;
        boolean magicCritical = hit.magicCritical() && hit.magic().healthLost() > 0.0F;
        boolean vanillaCritical = hit.vanillaCritical() && hit.physical().healthLost() > 0.0F;
        if ((physicalCritical || magicCritical || vanillaCritical)
                && attacker instanceof ServerPlayer player) {
            if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
                PassiveTriggerRegistry.fireTrigger(TriggerType.ON_CRITICAL_HIT, player, attacker
                    .m_9236_().m_46467_(), hit.healthLost(), hit.target());
            }
            // The animation is sent only for custom criticals, and physical takes precedence over
            // magic when both landed.
            if (!hit.vanillaCritical() && hit.target().m_9236_() instanceof ServerLevel level) {
                // 4: critical hit animation, 5: magic critical hit animation
                int animation = physicalCritical ? 4 : 5;
                level.m_7726_().m_8394_(hit.target(), new ClientboundAnimatePacket(hit.target(), animation));
            }
        }
        if (!CoreModules.isPolicyEnabled(CombatPolicy.DRAIN)) {
            return;
        }
        if (attacker == null || hit.traits().origin() == Origin.PROC
                || hit.traits().origin() == Origin.REFLECTED) return;
        boolean hybrid = hit.traits().school() == School.HYBRID;
        // Life steal covers melee, bleed and registered fire damage; spell reap covers magic loss
        // from primary hits that are hybrid or not life-steal eligible. A hybrid melee hit losing
        // 4 physical and 2 magic, with LIFE_STEAL 50 and SPELL_REAP 25, heals 2 + 0.5 = 2.5.
        boolean lifeSteal = hit.traits().delivery() == Delivery.MELEE
            || hit.source().m_276093_(CoreDamageSources.BLEED_DAMAGE)
            || CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                && FireTypeRegistry.isRegisteredFireDamage(hit.source());
        float lifeStealDamage = lifeSteal ? (hybrid ? hit.physical().healthLost() : hit.healthLost()) : 0.0F;
        float spellReapDamage = hit.traits().origin() == Origin.PRIMARY && (hybrid || !lifeSteal)
            ? hit.magic().healthLost() : 0.0F;
        float healing = (float) (lifeStealDamage * Mth.m_14008_(getAttribute(attacker,
            CoreAttributes.LIFE_STEAL.get(), 0.0) / 100.0, 0.0, 1.0)
            + spellReapDamage * Mth.m_14008_(getAttribute(attacker,
            CoreAttributes.SPELL_REAP.get(), 0.0) / 100.0, 0.0, 1.0));
        // Periodic hits heal at most 1 per tick of damage.
        if (hit.traits().origin() == Origin.PERIODIC) {
            healing = Math.min(1.0F, healing);
        }
        if (healing <= 0.0F) {
            return;
        }
        // Installs a healing request so publishHealing reports the health actually restored, then
        // restores any outer request.
        HealingRequest outerRequest = HEALING_REQUEST.get();
        HealingRequest healRequest = new HealingRequest(attacker);
        HEALING_REQUEST.set(healRequest);
        try {
            attacker.m_5634_(healing);
        } finally {
            if (outerRequest == null) HEALING_REQUEST.remove();
            else HEALING_REQUEST.set(outerRequest);
        }
        float restored = healRequest.restoredHealth;
        // Particles use the restored health, not the requested healing, so a reduced or cancelled
        // heal shows fewer particles or none.
        if (restored > 0.0F) renderDrain(hit.target(), attacker, restored);
    }

    /**
     * Spaces particles evenly along the line from the target to the attacker, each point offset up
     * by half of m_20192_; 20 particles sit at fractions 0, 1/20 and so on up to 19/20. Each
     * particle drifts toward the attacker at DRAIN_SPEED, with small random jitter in position and
     * velocity.
     */
    private static void renderDrain(LivingEntity target, LivingEntity attacker, float restored) {
        if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
        Vec3 source = target.m_20182_().m_82520_(0.0, target.m_20192_() / 2.0, 0.0);
        Vec3 to = attacker.m_20182_().m_82520_(0.0, attacker.m_20192_() / 2.0, 0.0);
        Vec3 delta = to.m_82546_(source);
        Vec3 velocity = delta.m_82541_().m_82490_(DRAIN_SPEED);
        RandomSource random = attacker.m_217043_();
        int particles = (int) Math.min((float) MAX_DRAIN_PARTICLES, restored * (float) PARTICLES_PER_HEALTH);
        for (int i = 0; i < particles; i++) {
            Vec3 position = source.m_82549_(delta.m_82490_(i / (double) particles));
            level.m_8767_(new ColorfulParticleOptions(DRAIN_COLOR_RGB),
                position.f_82479_ + (random.m_188500_() - 0.5) * POSITION_VARIATION,
                position.f_82480_ + (random.m_188500_() - 0.5) * POSITION_VARIATION,
                position.f_82481_ + (random.m_188500_() - 0.5) * POSITION_VARIATION,
                0, velocity.f_82479_ + (random.m_188500_() - 0.5) * SPEED_VARIATION,
                velocity.f_82480_ + (random.m_188500_() - 0.5) * SPEED_VARIATION,
                velocity.f_82481_ + (random.m_188500_() - 0.5) * SPEED_VARIATION, 1.0);
        }
    }
}
