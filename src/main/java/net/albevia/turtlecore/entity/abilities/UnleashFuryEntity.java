/*
 * Expands a damaging ring on the server. At each step the current radius is the maximum radius
 * scaled by age over duration. Every living entity within that horizontal distance, and within 2
 * blocks vertically of the centre, is damaged once and knocked outward. A set of UUIDs limits each
 * target to one hit for the entity's whole life. The owner is looked up from a stored UUID every
 * step; it is excluded along with its allies, and it is used for the damage source when it is
 * living. Radius and duration are synced for the renderer, while damage and the hit set stay on
 * the server.
 */
package net.albevia.turtlecore.entity.abilities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

import org.jetbrains.annotations.Nullable;

/**
 * A burst of fury (a developer-tools ability): a ring that grows from nothing to its radius over
 * its duration. Every living entity the ring front passes, other than the owner and its allies,
 * is hit once and thrown outward.
 */
@CoreFeature(CoreModule.DEVELOPER_TOOLS)
public class UnleashFuryEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(UnleashFuryEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.m_135353_(UnleashFuryEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Half-height of the search box. Targets up to 2 blocks above or below the centre can be
     * caught.
     */
    private static final double RING_HEIGHT = 2.0D;
    /**
     * Kept only in memory and never written to tags. It only grows, so each UUID is hit at most
     * once.
     */
    private final Set<UUID> hit = new HashSet<>();
    @Nullable
    private UUID ownerId;
    /**
     * Server-side only: it is not synced, so the client never sees a loaded damage value.
     */
    private float damage = 4.0F;

    public UnleashFuryEntity(EntityType<? extends UnleashFuryEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // Defaults are a 6-block radius reached over 20 ticks. Load enforces at least 0.5 and 1
        // for these values.
        this.f_19804_.m_135372_(RADIUS, 6.0F);
        this.f_19804_.m_135372_(DURATION, 20);
    }


    public float getMaxRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public int getDuration() {
        return this.f_19804_.m_135370_(DURATION);
    }

    /** The ring's radius at this moment: linear growth over the duration. */
    public float getRadius(float partialTick) {
        // Example with the defaults: age 10 gives 6 × 10 / 20 = 3. From age 20 on, the radius is
        // clamped at the full 6.
        return getMaxRadius() * Math.min(1.0F, (this.f_19797_ + partialTick) / getDuration());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // The entity is removed only after age passes the duration, so the step at age equal to
        // the duration still runs at full radius.
        if (this.f_19797_ > getDuration()) {
            this.m_146870_();
            return;
        }
        // Partial tick 0 is used because the server works on whole steps. The renderer passes its
        // own value.
        float radius = getRadius(0.0F);
        Vec3 center = this.m_20182_();
        Entity owner = ownerId == null ? null : level.m_8791_(ownerId);
        // A living owner gets credit for the damage. Without one, or with a non-living owner, the
        // source passed has no attacker.
        DamageSource source = owner instanceof LivingEntity living
                ? this.m_269291_().m_269333_(living) : this.m_269291_().m_269264_();
        // The filter excludes the owner, already-hit UUIDs and the owner's allies before any
        // distance check.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(radius, RING_HEIGHT, radius), candidate -> candidate.m_6084_()
                        && candidate != owner && !hit.contains(candidate.m_20148_())
                        && !(owner instanceof LivingEntity living && Parties.isAlly(living, candidate)))) {
            Vec3 away = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            // Trims the square box to a circle by horizontal distance. Anyone just outside now can
            // still be hit on a later step as the radius grows.
            if (away.m_82553_() > radius) continue;
            // Recorded before the damage call, so a target stays marked even if that hit does not
            // take effect.
            hit.add(target.m_20148_());
            target.m_6469_(source, damage);
            Vec3 push = away.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();
            // Stronger than the dome's push: 1.2 horizontally and 0.4 upward, added to the current
            // motion.
            target.m_5997_(push.f_82479_ * 1.2D, 0.4D, push.f_82481_ * 1.2D);
            target.f_19864_ = true;
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Radius is raised to at least 0.5, duration to at least 1, and damage to at least 0.
        // Missing keys keep the defaults of 6, 20 and 4.
        if (tag.m_128441_("Radius")) this.f_19804_.m_135381_(RADIUS, Math.max(0.5F, tag.m_128457_("Radius")));
        if (tag.m_128441_("Duration")) this.f_19804_.m_135381_(DURATION, Math.max(1, tag.m_128451_("Duration")));
        if (tag.m_128441_("Damage")) this.damage = Math.max(0.0F, tag.m_128457_("Damage"));
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", getMaxRadius());
        tag.m_128405_("Duration", getDuration());
        tag.m_128350_("Damage", damage);
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
