/*
 * Keeps a dome whose radius and lifetime live in synced entity data, so the client renderer reads
 * the same values the server uses. On the server, each step removes the entity once its age
 * reaches the lifetime, or else pulses on every age that is a multiple of 20. A pulse gives living
 * entities within the radius 40-tick regeneration and resistance if they are allies of the owner,
 * or if there is no owner, and shoves the rest outward. The owner is stored only as a UUID and
 * looked up at each pulse. Radius, lifetime and owner round-trip through saved tags.
 */
package net.albevia.turtlecore.entity.abilities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * A protective dome (a developer-tools ability). Once a second, living entities inside it that
 * are its owner's allies (everyone, without an owner) get regeneration and resistance, while
 * others are pushed out. It fades away after its lifetime.
 */
@CoreFeature(CoreModule.DEVELOPER_TOOLS)
public class SanctuaryDomeEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(SanctuaryDomeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.m_135353_(SanctuaryDomeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Effects last twice this interval (40 ticks), so they are still active when the next pulse
     * renews them and do not lapse for anyone who stays inside.
     */
    private static final int PULSE_INTERVAL_TICKS = 20;
    private static final int FADE_TICKS = 10;
    @Nullable
    private UUID ownerId;

    public SanctuaryDomeEntity(EntityType<? extends SanctuaryDomeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // Default of 5 blocks and 200 ticks. These apply whenever no setter or saved tag overrides
        // them.
        this.f_19804_.m_135372_(RADIUS, 5.0F);
        this.f_19804_.m_135372_(LIFETIME, 200);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public void setRadius(float radius) {
        // Radii below 0.5, including zero and negatives, are raised to 0.5.
        this.f_19804_.m_135381_(RADIUS, Math.max(0.5F, radius));
    }

    public void setLifetime(int ticks) {
        // A lifetime below 1 becomes 1, which also keeps the visibility maths from working with a
        // non-positive span.
        this.f_19804_.m_135381_(LIFETIME, Math.max(1, ticks));
    }

    /** 0 to 1 while growing in and fading out, 1 in between; the renderer scales alpha by it. */
    public float getVisibility(float partialTick) {
        // Worked with the defaults (lifetime 200, fade 10): age 5 gives min(5, 195) / 10 = 0.5,
        // age 100 clamps to 1, and age 195 gives 5 / 10 = 0.5 again.
        float age = this.f_19797_ + partialTick;
        float left = this.f_19804_.m_135370_(LIFETIME) - age;
        return Math.max(0.0F, Math.min(1.0F, Math.min(age, left) / FADE_TICKS));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All effects and removal run only on the server. The client copy just exists for
        // rendering.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Removal is checked before pulsing. With lifetime 200, the step at age 200 removes the
        // dome, so the last pulse is at age 180.
        if (this.f_19797_ >= this.f_19804_.m_135370_(LIFETIME)) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ % PULSE_INTERVAL_TICKS == 0) pulse(level);
    }

    private void pulse(ServerLevel level) {
        float radius = getRadius();
        Vec3 center = this.m_20182_();
        // The UUID is looked up in this level on every pulse. An id that resolves to nothing, or
        // to a non-living entity, leaves owner null.
        LivingEntity owner = ownerId != null && level.m_8791_(ownerId) instanceof LivingEntity living ? living : null;
        // The box is a cube reaching radius in every direction, and the distance test trims it to
        // a sphere around the centre.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                candidate -> candidate.m_6084_() && candidate.m_20182_().m_82554_(center) <= radius)) {
            // With an owner id set but the owner not found, the second clause is false, so every
            // entity inside is pushed and none is healed.
            if (ownerId == null || owner != null && Parties.isAlly(owner, entity)) {
                entity.m_147207_(new MobEffectInstance(MobEffects.f_19605_, PULSE_INTERVAL_TICKS * 2, 0), this);
                entity.m_147207_(new MobEffectInstance(MobEffects.f_19606_, PULSE_INTERVAL_TICKS * 2, 0), this);
            } else {
                // The push is horizontal only, with y zeroed. An entity standing exactly on the
                // centre has no direction, so it is sent along +x instead of dividing by a zero
                // length.
                Vec3 away = entity.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                Vec3 push = away.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();
                // Adds 0.8 horizontally and 0.2 upward to the entity's current motion rather than
                // replacing it.
                entity.m_5997_(push.f_82479_ * 0.8D, 0.2D, push.f_82481_ * 0.8D);
                entity.f_19864_ = true;
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing keys keep the current values. Present values go through the setters, so loaded
        // data is clamped the same way.
        if (tag.m_128441_("Radius")) setRadius(tag.m_128457_("Radius"));
        if (tag.m_128441_("Lifetime")) setLifetime(tag.m_128451_("Lifetime"));
        // A tag without an owner clears any owner, which makes the dome heal everyone inside.
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", getRadius());
        tag.m_128405_("Lifetime", this.f_19804_.m_135370_(LIFETIME));
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The spawn packet comes from the Forge network hooks, so the client creates its own copy
        // of this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
