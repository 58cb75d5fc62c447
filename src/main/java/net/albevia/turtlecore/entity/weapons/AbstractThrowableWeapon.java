/*
 * Runs a thrown weapon entity through its flight, its hit, any return to the thrower and its
 * pickup. The stack, the block-hit flag, the returning flag and the tilt are synced entity data,
 * so both sides read them. Damage bookkeeping and the seeking latch are plain fields that only
 * save and load persist. m_8119_ starts seeking once, then switches on the return once a hit has
 * happened. flyHome steers the weapon home while returning, and the hit handlers set the flags
 * that the return and m_6123_ check.
 */
package net.albevia.turtlecore.entity.weapons;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.enchantment.RuptureEnchantment;
import net.albevia.turtlecore.enchantment.SeekingEnchantment;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

/**
 * A thrown weapon that carries its item stack. It deals its thrown damage once, then drops; in a
 * block it sticks at a slightly varied angle and can be picked up again. With loyalty it flies
 * back to its thrower after a hit and lands in their inventory. Seeking curves its flight and
 * rupture makes its hits bleed.
 */
@CoreFeature(CoreModule.WEAPONS)
public abstract class AbstractThrowableWeapon extends AbstractArrow {
    /**
     * The synced entries are written only in the constructor, in load and in branches guarded by
     * !m_5776_(), so the other side only reads them.
     */
    private static final EntityDataAccessor<ItemStack> WEAPON = SynchedEntityData.m_135353_(AbstractThrowableWeapon.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> HIT_BLOCK = SynchedEntityData.m_135353_(AbstractThrowableWeapon.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RETURNING = SynchedEntityData.m_135353_(AbstractThrowableWeapon.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> ROTATION_VARIATION = SynchedEntityData.m_135353_(AbstractThrowableWeapon.class, EntityDataSerializers.f_135029_);
    /** The embedded tilt varies by up to this many degrees either way. */
    private static final float MAX_ROTATION_VARIATION = 15.0F;
    /**
     * Compared against the distance from the weapon to the thrower's eyes, as computed in flyHome.
     */
    private static final double PICKUP_DISTANCE = 1.5D;

    /**
     * Set by the constructor and by load. A weapon built with the two-argument constructor keeps 0
     * until load sets it.
     */
    private float thrownDamage;
    /**
     * Once true, m_5603_ refuses every further target, and the return may begin.
     */
    private boolean dealtDamage;
    /**
     * Latched on the first pass through m_8119_ and by load, so seeking starts at most once per
     * entity.
     */
    private boolean seekingStarted;

    protected AbstractThrowableWeapon(EntityType<? extends AbstractThrowableWeapon> type, Level level) {
        super(type, level);
    }

    protected AbstractThrowableWeapon(EntityType<? extends AbstractThrowableWeapon> type, Level level, Player thrower,
                                      ItemStack weapon, ResourceLocation textureId, float thrownDamage) {
        super(type, thrower, level);
        // Stores a copy, so later edits to the thrower's stack do not change the thrown one.
        this.f_19804_.m_135381_(WEAPON, weapon.m_41777_());
        this.thrownDamage = thrownDamage;
    }

    @Override
    protected void m_8097_() {
        // The base entries come first, then the four entries get their defaults: an empty stack,
        // false, false and 0.
        super.m_8097_();
        this.f_19804_.m_135372_(WEAPON, ItemStack.f_41583_);
        this.f_19804_.m_135372_(HIT_BLOCK, false);
        this.f_19804_.m_135372_(RETURNING, false);
        this.f_19804_.m_135372_(ROTATION_VARIATION, 0.0F);
    }

    public boolean hasHitBlock() {
        return this.f_19804_.m_135370_(HIT_BLOCK);
    }

    public boolean isReturning() {
        return this.f_19804_.m_135370_(RETURNING);
    }

    public float getRotationVariationDegrees() {
        return this.f_19804_.m_135370_(ROTATION_VARIATION);
    }

    /** A copy of the thrown stack: what the renderer draws and what a pickup gives back. */
    @Override
    public ItemStack m_7941_() {
        // A fresh copy on each call keeps callers from changing the synced stack.
        return this.f_19804_.m_135370_(WEAPON).m_41777_();
    }

    private int enchantmentLevel(Enchantment enchantment) {
        // Reads from the synced stack. An enchantment it lacks gives 0.
        return this.f_19804_.m_135370_(WEAPON).getEnchantmentLevel(enchantment);
    }

    @Override
    public void m_8119_() {
        if (!this.m_9236_().m_5776_()) {
            if (!this.seekingStarted) {
                // Started on the first server tick, so a throw the level rejected never seeks.
                this.seekingStarted = true;
                // The latch is set before this module check, so with ENCHANTMENTS off, seeking is
                // never tried again.
                if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
                    ((SeekingEnchantment) CoreEnchantments.SEEKING.get()).startSeeking(this,
                            enchantmentLevel(CoreEnchantments.SEEKING.get()));
                }
            }
            // Turns the return on once, after an entity hit or a block hit, given a loyalty level
            // above 0 and a valid thrower. Nothing in this method turns it off again.
            if (!isReturning() && (this.dealtDamage || hasHitBlock()) && enchantmentLevel(Enchantments.f_44955_) > 0
                    && isValidThrower(this.m_19749_())) {
                this.f_19804_.m_135381_(RETURNING, true);
            }
        }
        // Runs on whichever side reads RETURNING as true, not only on the server.
        if (isReturning()) {
            flyHome();
            // A catch inside flyHome may have removed the weapon, and then the base tick is
            // skipped.
            if (this.m_213877_()) return;
        }
        super.m_8119_();
    }

    /**
     * Steers straight at the thrower's eyes, faster with more loyalty, ignoring blocks. A thrower
     * that is gone or dead ends the return and the weapon falls where it is.
     */
    private void flyHome() {
        Entity owner = this.m_19749_();
        if (!isValidThrower(owner)) {
            // Only the server clears the flag, and the client follows through sync. f_19794_ goes
            // back to false so blocks stop the falling weapon again.
            if (!this.m_9236_().m_5776_()) this.f_19804_.m_135381_(RETURNING, false);
            this.f_19794_ = false;
            return;
        }
        this.f_19794_ = true;
        Vec3 toOwner = owner.m_146892_().m_82546_(this.m_20182_());
        // Caught only on the server, within 1.5 blocks, and only when m_142470_ allows it. If it
        // refuses, the weapon keeps steering.
        if (!this.m_9236_().m_5776_() && toOwner.m_82553_() <= PICKUP_DISTANCE && owner instanceof Player player
                && m_142470_(player)) {
            this.m_146870_();
            return;
        }
        // Loyalty 1 gives 0.55 and loyalty 3 gives 0.85.
        double speed = 0.4D + 0.15D * enchantmentLevel(Enchantments.f_44955_);
        // The velocity is replaced each call, not added to, so the heading is corrected toward the
        // eyes every time.
        this.m_20256_(toOwner.m_82541_().m_82490_(speed));
    }

    private boolean isValidThrower(@Nullable Entity owner) {
        // A thrower in another level cannot be reached, so that case fails too.
        return owner instanceof Player player && player.m_6084_() && !player.m_5833_()
                && player.m_9236_() == this.m_9236_();
    }

    /** Hits once: after the first entity hit the weapon only falls. */
    @Override
    protected boolean m_5603_(Entity entity) {
        // dealtDamage is set before damage is applied, so even a rejected hit ends all later hits.
        return !this.dealtDamage && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = this.m_19749_();
        // With no owner, the weapon itself stands in as the attacker.
        DamageSource source = this.m_269291_().m_269418_(this, owner == null ? this : owner);
        this.dealtDamage = true;
        if (target.m_6469_(source, this.thrownDamage) && target instanceof LivingEntity living) {
            // The push is the horizontal direction of motion scaled by 0.6 per knockback level, so
            // level 1 gives 0.6. Purely vertical motion leaves a zero vector, and the length check
            // skips it.
            if (this.m_150123_() > 0) {
                Vec3 push = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(this.m_150123_() * 0.6D);
                if (push.m_82556_() > 0.0D) living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
            }
            if (!this.m_9236_().m_5776_() && CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
                // Passes the rupture level as read, 0 included.
                RuptureEnchantment.applyRupture(owner == null ? this : owner, living,
                        enchantmentLevel(CoreEnchantments.RUPTURE.get()));
            }
            this.m_7761_(living);
        }
        // Glances off the target and drops.
        this.m_20256_(this.m_20184_().m_82542_(-0.01D, -0.1D, -0.01D));
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // The base block handling runs first, then the flags are set.
        super.m_8060_(hit);
        // Only the first block hit picks a tilt, so later bumps keep the same angle. A roll of
        // 0.75 gives (1.5 − 1) × 15 = 7.5 degrees, and the range is −15 to just under 15.
        if (!this.m_9236_().m_5776_() && !hasHitBlock()) {
            this.f_19804_.m_135381_(HIT_BLOCK, true);
            this.f_19804_.m_135381_(ROTATION_VARIATION,
                    (float) ((this.m_9236_().f_46441_.m_188500_() * 2.0D - 1.0D) * MAX_ROTATION_VARIATION));
        }
    }

    /** Lying in a block anyone may take it; while returning only the thrower catches it. */
    @Override
    public void m_6123_(Player player) {
        // A weapon still in its first flight cannot be picked up by anyone.
        if (this.m_9236_().m_5776_() || !(hasHitBlock() || isReturning())) return;
        if (isReturning() && player != this.m_19749_()) return;
        if (m_142470_(player)) this.m_146870_();
    }

    @Override
    protected boolean m_142470_(Player player) {
        // ALLOWED succeeds only if the copy fits in the inventory. CREATIVE_ONLY checks one
        // ability flag and adds nothing. DISALLOWED never succeeds.
        return switch (this.f_36705_) {
            case ALLOWED -> player.m_150109_().m_36054_(m_7941_());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            case DISALLOWED -> false;
        };
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saves every synced entry and both damage fields, so a reload restores the stuck angle
        // and any return in progress.
        tag.m_128365_("Weapon", this.f_19804_.m_135370_(WEAPON).m_41739_(new CompoundTag()));
        tag.m_128350_("ThrownDamage", this.thrownDamage);
        tag.m_128379_("DealtDamage", this.dealtDamage);
        tag.m_128379_("HitBlock", hasHitBlock());
        tag.m_128379_("Returning", isReturning());
        tag.m_128350_("RotationVariation", getRotationVariationDegrees());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(WEAPON, ItemStack.m_41712_(tag.m_128469_("Weapon")));
        this.thrownDamage = tag.m_128457_("ThrownDamage");
        this.dealtDamage = tag.m_128471_("DealtDamage");
        this.f_19804_.m_135381_(HIT_BLOCK, tag.m_128471_("HitBlock"));
        this.f_19804_.m_135381_(RETURNING, tag.m_128471_("Returning"));
        this.f_19804_.m_135381_(ROTATION_VARIATION, tag.m_128457_("RotationVariation"));
        // A reloaded weapon does not start seeking again.
        this.seekingStarted = true;
    }
}
