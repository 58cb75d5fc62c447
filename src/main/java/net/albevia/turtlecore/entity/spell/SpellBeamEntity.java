/*
 * Runs a beam spell as an entity that is configured once on the server from a beam spell
 * definition. That step copies the values needed for drawing into synced entity data, so the other
 * side can rebuild the beam's path and pulse rotation through getPath and getRotationDegrees. On
 * each server tick the beam checks that its caster, its definitions and its execution scope are
 * still valid. It removes itself after its duration, traces the path again and fires a pulse when
 * the pulse cycle count crosses a whole number. An optional execution scope is retained in
 * configure and released exactly once in the removal hook.
 */
package net.albevia.turtlecore.entity.spell;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellType;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.shapes.BeamSpell;
import net.albevia.turtlecore.spell.spec.CastOrigin;
import net.albevia.turtlecore.spell.spec.SpellSpec;

import org.jetbrains.annotations.Nullable;

@CoreFeature(CoreModule.SPELLS)
public class SpellBeamEntity extends Entity {
    /**
     * Equals 1e-7. It is added before flooring, so a cycle count that falls just short of a whole
     * number through rounding still counts as having crossed it.
     */
    private static final double PHASE_TOLERANCE = 1.0D / Math.pow(10.0D, 7.0D);
    /**
     * Paths this short or shorter skip the pulse entirely.
     */
    private static final double MINIMUM_BEAM_LENGTH = 0.001D;

    /**
     * Each value gets a default in m_8097_ and is overwritten by configure; getters and getPath
     * read these values rather than the definition, because the definition is set only where
     * configure runs.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COLOR_RGB = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> RANGE = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PULSE_SPEED = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPEED_RAMP = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MAX_SPEED = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> AGE_TICKS = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FIXED_ORIGIN = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CASTER_POSITION = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FIXED_DIRECTION = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DIRECTION_X = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DIRECTION_Y = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DIRECTION_Z = SynchedEntityData.m_135353_(SpellBeamEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Captured at construction. Tick removes the beam as soon as the current generation no longer
     * matches.
     */
    private final long definitionGeneration = GameplayDefinitions.getCurrent().generation();
    @Nullable
    private SpellManager.SpellDefinition definition;
    @Nullable
    private SpellDispatcher.ExecutionScope executionScope;
    @Nullable
    private Vec3 fixedOrigin;
    @Nullable
    private LivingEntity serverCaster;
    /**
     * The spec's duration, or 20 when the spec gives zero or less.
     */
    private int durationTicks;
    /**
     * Guarantees a single release of the scope and makes configure refuse a beam that has already
     * been removed.
     */
    private boolean scopeReleased;

    public SpellBeamEntity(EntityType<? extends SpellBeamEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_ID, -1);
        this.f_19804_.m_135372_(COLOR_RGB, 0xFFFFFF);
        this.f_19804_.m_135372_(RANGE, 8.0F);
        this.f_19804_.m_135372_(RADIUS, 0.06F);
        this.f_19804_.m_135372_(PULSE_SPEED, 2.0F);
        this.f_19804_.m_135372_(SPEED_RAMP, 0.0F);
        this.f_19804_.m_135372_(MAX_SPEED, 20.0F);
        this.f_19804_.m_135372_(AGE_TICKS, 0);
        this.f_19804_.m_135372_(FIXED_ORIGIN, false);
        this.f_19804_.m_135372_(CASTER_POSITION, false);
        this.f_19804_.m_135372_(FIXED_DIRECTION, false);
        this.f_19804_.m_135372_(DIRECTION_X, 0.0F);
        this.f_19804_.m_135372_(DIRECTION_Y, 0.0F);
        this.f_19804_.m_135372_(DIRECTION_Z, 1.0F);
    }

    /**
     * Single use. All checks run before any state is written, and the scope is retained last, so
     * an exception leaves the scope untouched.
     */
    public void configure(LivingEntity caster, SpellManager.SpellDefinition definition,
                          @Nullable Vec3 fixedOrigin, @Nullable Vec3 fixedDirection,
                          @Nullable SpellDispatcher.ExecutionScope executionScope) {
        Objects.requireNonNull(caster, "caster");
        Objects.requireNonNull(definition, "definition");
        if (this.definition != null || this.m_213877_() || this.scopeReleased) {
            throw new IllegalStateException("Beam is already configured or removed");
        }
        SpellSpec spec = definition.spellSpec();
        SpellManager.validateLocal(Objects.requireNonNull(definition.spellId(), "spellId"), spec);
        // Besides the spell type, the caster must be alive and in the same level, and any vector
        // given must be finite.
        if (spec.type() != SpellType.BEAM || caster.m_9236_() != this.m_9236_() || !caster.m_6084_()
                || !isFinite(fixedOrigin) || !isFinite(fixedDirection)) {
            throw new IllegalArgumentException("Beam requires a live same-level caster, a beam definition and finite vectors");
        }
        this.definition = definition;
        this.serverCaster = caster;
        this.f_19804_.m_135381_(OWNER_ID, caster.m_19879_());
        // Keeps only the low 24 bits; for example, 0xFF112233 is stored as 0x112233. A missing
        // color becomes white.
        this.f_19804_.m_135381_(COLOR_RGB, spec.colorRgb() != null ? spec.colorRgb() & 0x00FFFFFF : 0x00FFFFFF);
        this.f_19804_.m_135381_(RANGE, spec.range());
        // Without an explicit radius, it becomes 0.045 + 0.015 * sqrt(min(256, amount)); an amount
        // of 16 gives 0.105, and the cap limits it to 0.285.
        this.f_19804_.m_135381_(RADIUS, spec.beamRadius() != null ? spec.beamRadius()
                : 0.045F + 0.015F * (float) Math.sqrt(Math.min(256.0F, SpellActions.getVisualAmount(spec))));
        this.f_19804_.m_135381_(PULSE_SPEED, spec.beam().speed());
        this.f_19804_.m_135381_(SPEED_RAMP, spec.beam().speedRampPerSecond());
        this.f_19804_.m_135381_(MAX_SPEED, spec.beam().maxSpeed());
        this.f_19804_.m_135381_(CASTER_POSITION, spec.origin() == CastOrigin.CASTER_POS);
        // For caster-based origins the given point is dropped, so the beam keeps following the
        // caster instead of staying at a point.
        this.fixedOrigin = spec.origin() == CastOrigin.CASTER || spec.origin() == CastOrigin.CASTER_POS
                ? null : fixedOrigin;
        this.f_19804_.m_135381_(FIXED_ORIGIN, this.fixedOrigin != null);
        this.f_19804_.m_135381_(FIXED_DIRECTION, fixedDirection != null);
        // The direction is normalized before its three components are stored, so getPath reads
        // back a unit vector.
        if (fixedDirection != null) {
            Vec3 normalized = fixedDirection.m_82541_();
            this.f_19804_.m_135381_(DIRECTION_X, (float) normalized.f_82479_);
            this.f_19804_.m_135381_(DIRECTION_Y, (float) normalized.f_82480_);
            this.f_19804_.m_135381_(DIRECTION_Z, (float) normalized.f_82481_);
        }
        this.durationTicks = spec.durationTicks() > 0 ? spec.durationTicks() : 20;
        // The start position is the fixed origin when there is one; otherwise it is the start of a
        // trace at partialTick 1.
        this.m_146884_(this.fixedOrigin != null ? this.fixedOrigin
                : BeamSpell.trace(caster, this.getRange(), 1.0F, null, fixedDirection,
                this.f_19804_.m_135370_(CASTER_POSITION)).start());
        this.executionScope = executionScope;
        // Balanced by the single release in the removal hook.
        if (executionScope != null) {
            executionScope.retain();
        }
    }

    @Nullable
    public LivingEntity getCaster() {
        // When m_5776_ is false the stored caster is returned; otherwise it is looked up by id,
        // giving null if the entity is missing or not living.
        if (!this.m_9236_().m_5776_()) {
            return this.serverCaster;
        }
        return this.m_9236_().m_6815_(this.f_19804_.m_135370_(OWNER_ID)) instanceof LivingEntity caster ? caster : null;
    }

    @Nullable
    public ResourceLocation getSpellId() {
        return this.definition != null ? this.definition.spellId() : null;
    }

    public int getColorRgb() {
        return this.f_19804_.m_135370_(COLOR_RGB);
    }

    public float getRange() {
        return this.f_19804_.m_135370_(RANGE);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    /**
     * Rebuilds the beam settings from the synced values and keeps only the fraction of the cycle
     * count; a count of 2.25 gives 90 degrees.
     */
    public float getRotationDegrees(float partialTick) {
        SpellSpec.BeamSettings beam = new SpellSpec.BeamSettings(
                this.f_19804_.m_135370_(PULSE_SPEED),
                this.f_19804_.m_135370_(SPEED_RAMP),
                this.f_19804_.m_135370_(MAX_SPEED));
        return (float) (beam.getCycles(this.f_19804_.m_135370_(AGE_TICKS) + partialTick) % 1.0D * 360.0D);
    }

    @Nullable
    public BeamSpell.Path getPath(float partialTick) {
        LivingEntity caster = this.getCaster();
        if (caster == null) {
            return null;
        }
        Vec3 origin = this.f_19804_.m_135370_(FIXED_ORIGIN) ? this.m_20318_(partialTick) : null;
        Vec3 direction = this.f_19804_.m_135370_(FIXED_DIRECTION)
                ? new Vec3(this.f_19804_.m_135370_(DIRECTION_X), this.f_19804_.m_135370_(DIRECTION_Y),
                this.f_19804_.m_135370_(DIRECTION_Z)) : null;
        return BeamSpell.trace(caster, this.getRange(), partialTick, origin, direction,
                this.f_19804_.m_135370_(CASTER_POSITION));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            return;
        }

        LivingEntity caster = this.getCaster();
        // Any of these conditions ends the beam. The scope is cancelled here explicitly because
        // the removal hook cancels only for reasons other than DISCARDED.
        if (this.definition == null || caster == null || !caster.m_6084_() || caster.m_213877_()
                || caster.m_9236_() != this.m_9236_()
                || caster instanceof ServerPlayer serverPlayer
                && (serverPlayer.m_5833_() || serverPlayer.m_9232_())
                || this.definitionGeneration != GameplayDefinitions.getCurrent().generation()
                || this.executionScope != null && this.executionScope.isCancelled()) {
            if (this.executionScope != null) {
                this.executionScope.cancel();
            }
            this.m_146870_();
            return;
        }
        // The beam lives while the tick counter is at most durationTicks.
        if (this.f_19797_ > this.durationTicks) {
            this.m_146870_();
            return;
        }

        BeamSpell.Path path = this.getPath(1.0F);
        if (path == null) {
            this.m_146870_();
            return;
        }
        // Only beams without a fixed origin move with the traced start each tick.
        if (this.fixedOrigin == null) {
            this.m_146884_(path.start());
        }

        // Age zero fires a pulse whenever the speed is positive. Later ages compare the floors of
        // the cycle counts; for example, 0.98 and then 1.02 give 0 and 1, which is a pulse.
        int ageTicks = this.f_19797_ - 1;
        this.f_19804_.m_135381_(AGE_TICKS, ageTicks);
        SpellSpec.BeamSettings beam = this.definition.spellSpec().beam();
        // A pulse fires whenever the accumulated cycle count crosses a whole number.
        boolean crossedPulseBoundary = ageTicks == 0
                ? beam.speed() > 0.0F
                : Math.floor(beam.getCycles(ageTicks) + PHASE_TOLERANCE)
                > Math.floor(beam.getCycles(ageTicks - 1) + PHASE_TOLERANCE);
        // A pulse that throws removes the beam before the exception is rethrown, so the failure
        // does not repeat on later ticks.
        if (crossedPulseBoundary) {
            try {
                if (this.executionScope != null) {
                    // When a scope is present, the pulse runs inside it.
                    this.executionScope.run(() -> applyPulse(caster, path));
                } else {
                    applyPulse(caster, path);
                }
            } catch (RuntimeException | Error throwable) {
                this.m_146870_();
                throw throwable;
            }
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (!this.scopeReleased && this.executionScope != null) {
            this.scopeReleased = true;
            if (reason != Entity.RemovalReason.DISCARDED) {
                this.executionScope.cancel();
            }
            this.executionScope.release();
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.durationTicks = 0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("DurationTicks", this.durationTicks);
    }

    /**
     * Null passes. Otherwise each component and the value of m_82556_ must be finite.
     */
    private static boolean isFinite(@Nullable Vec3 vector) {
        return vector == null || Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_) && Double.isFinite(vector.m_82556_());
    }

    /**
     * Does nothing outside a ServerLevel, without a definition, or on a path too short to matter.
     */
    private void applyPulse(LivingEntity caster, BeamSpell.Path path) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.definition == null
                || path.getLength() <= MINIMUM_BEAM_LENGTH) {
            return;
        }

        SpellSpec spec = this.definition.spellSpec();
        // The previous phase is saved and restored in finally, so an enclosing phase survives both
        // normal returns and exceptions.
        SpellActions.ActionPhase previousPhase = SpellActions.CURRENT_ACTION_PHASE.get();
        SpellActions.CURRENT_ACTION_PHASE.set(SpellActions.ActionPhase.BEAM_PULSE);
        try {
            // Non-hit action groups apply once at the path end, before any entity is hit.
            SpellActions.applyNonHitActionGroups(caster, path.end(), this.getRange(), spec.actionGroups());
            // Entities along the segment are gathered, up to 256. The last filter argument is true
            // only when the spec has no damage actions.
            for (EntityHitResult hit : Targeting.rayTraceEntities(caster, path.start(), path.end(), 256,
                    candidate -> SpellActions.acceptsHitDeliveryTarget(caster, candidate, spec.actionGroups(),
                            !SpellActions.hasDamageActions(spec.actionGroups())))) {
                LivingEntity target = (LivingEntity) hit.m_82443_();
                // The damage source is built from this beam and the caster; damage is applied
                // before the hit action groups for each target.
                SpellActions.applyShapeDamage(caster, target,
                        serverLevel.m_269111_().m_269104_(this, caster),
                        spec.damage(), spec.percentHealthDamage(), false, spec.actionGroups());
                SpellActions.applyHitActionGroups(caster, hit, hit.m_82450_(), this.getRange(), spec.actionGroups());
            }
        } finally {
            SpellActions.CURRENT_ACTION_PHASE.set(previousPhase);
        }
    }
}
