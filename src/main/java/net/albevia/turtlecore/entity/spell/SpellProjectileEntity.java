/*
 * Runs a configurable spell projectile that carries a ProjectileSpec, damage values and action
 * groups, and applies them when it hits an entity or block, expires, is cancelled or loses all its
 * health. Setters and applyProjectile write the visual, collision and health values into
 * synchronized entries in f_19804_, while damage, range, homing and release settings stay in plain
 * fields that only the side where m_9236_().m_5776_() is false acts on. Each m_8119_ call either
 * hands non-CONSTANT motion models to tickConfiguredMotion and tickPursuit, or runs the constant
 * path: tethered holding, homing steering, arrow piercing, then the inherited movement. Hits go
 * through m_6532_ into applyImpactActions and fireEvent, and finishProjectile fires at most one
 * terminal event before m_146870_. An optional SpellDispatcher.ExecutionScope is retained when
 * attached, wraps action and event runs, and is released once in m_142687_.
 */
package net.albevia.turtlecore.entity.spell;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.data.StrictJson;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.ActionGroupSpec;
import net.albevia.turtlecore.spell.spec.PresentationSpec;
import net.albevia.turtlecore.spell.spec.ProjectileMotion;
import net.albevia.turtlecore.spell.spec.ProjectileSpec;
import net.albevia.turtlecore.spell.spec.TargetFilter;
import net.albevia.turtlecore.spell.spec.TargetMode;

import org.jetbrains.annotations.Nullable;

@CoreFeature(CoreModule.SPELLS)
public class SpellProjectileEntity extends ThrowableProjectile {
    /**
     * Side of the square box m_6972_ returns for spell arrows, which ignore COLLISION_SIZE and
     * collision growth.
     */
    private static final float ARROW_WIDTH = 0.2f;
    /**
     * Synchronized arrow flag: arrows pierce entities, stop at spellRange, use a fixed 0.2 box and
     * 0.1 from m_6143_; a change reaches m_6210_ through m_7350_.
     */
    private static final EntityDataAccessor<Boolean> ARROW = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Upper bound for SPEED in setProjectileSpeed and on load, and the cap that homing
     * acceleration cannot pass.
     */
    private static final float MAX_PROJECTILE_SPEED = 16_384f;
    /**
     * Squared length under which a vector counts as no direction: 1 / (10,000 * 10,000) = 1e-8, so
     * vectors shorter than 0.0001 are never normalized.
     */
    private static final double MINIMUM_DIRECTION_LENGTH_SQUARED = 1.0D / (10_000.0D * 10_000.0D);
    private static final EntityDataAccessor<Float> PARTICLE_SCALE = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> COLOR_RGB = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> APPEARANCE = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> VISUAL_SCALE = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> GROWTH_TICKS = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> SPIN_X_DEGREES_PER_TICK = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPIN_Y_DEGREES_PER_TICK = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPIN_Z_DEGREES_PER_TICK = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Current and maximum projectile health; a maximum of 0, the registered default, makes m_6469_
     * ignore damage and m_6087_ and m_5829_ return false.
     */
    private static final EntityDataAccessor<Float> PROJECTILE_HEALTH = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PROJECTILE_MAX_HEALTH = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HIT_RADIUS = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    /**
     * True while the projectile is held before release; m_5603_ and m_6532_ refuse every hit while
     * it is set.
     */
    private static final EntityDataAccessor<Boolean> PREPARED = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Full collision box side, scaled during the first COLLISION_GROWTH_TICKS ticks by m_6972_.
     */
    private static final EntityDataAccessor<Float> COLLISION_SIZE = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> COLLISION_GROWTH_TICKS = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135028_);
    /**
     * JSON text of the whole ProjectileSpec, written by applyProjectile only for non-CONSTANT
     * models; the m_5776_() side rebuilds its spec from it.
     */
    private static final EntityDataAccessor<String> MOTION_SPEC = SynchedEntityData.m_135353_(SpellProjectileEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Text last parsed into projectileSpec, so getProjectileSpec reparses only when MOTION_SPEC
     * changes.
     */
    private String motionText = "";
    /**
     * Ticks counted by tickConfiguredMotion and tickPursuit; those paths expire against
     * lifetimeTicks with this counter rather than f_19797_.
     */
    private int motionAge;
    /**
     * Slot of this projectile among formationCount pursuit projectiles, used by tickPursuit to
     * spread hover points along an arc.
     */
    private int formationIndex;
    private int formationCount = 1;
    /**
     * Set by releasePursuit; before it tickPursuit hovers near the caster, after it the projectile
     * chases the target.
     */
    private boolean pursuitReleased;
    /**
     * Ticks still skipped after release before chasing begins, counted down in tickPursuit.
     */
    private int postReleaseWindup;
    /**
     * Game time at which a scheduled pursuit release is due, or -1 when none is pending; m_7380_
     * saves it as a remaining delay.
     */
    private long pursuitReleaseTick = -1L;
    /**
     * Release delay read from a save, or -1; tickConfiguredMotion schedules it once and resets it
     * to -1.
     */
    private int restoredReleaseDelay = -1;
    private ProjectileSpec projectileSpec = ProjectileSpec.DEFAULT;
    private String cachedAppearanceText = "";
    private ProjectileSpec.Appearance cachedAppearance = ProjectileSpec.Appearance.NONE;
    /**
     * Guards finishProjectile so only the first terminal event fires.
     */
    private boolean terminalEventFired;
    /**
     * GameplayDefinitions generation captured at construction; m_8119_ discards the projectile
     * once the current generation differs.
     */
    private final long definitionGeneration = GameplayDefinitions
            .getCurrent().generation();

    /**
     * Groups set through setActionGroups; while actionGroupsCaptured is false, resolveActionGroups
     * reads them from the spell definition named by spellId instead.
     */
    private List<ActionGroupSpec> actionGroups = List.of();
    private boolean actionGroupsCaptured;
    /**
     * UUIDs a spell arrow has already passed through, capped at 256, so each entity is hit at most
     * once, also across save and load.
     */
    private final Set<UUID> piercedTargets = new HashSet<>();
    /**
     * Path length covered by a spell arrow, compared with spellRange to end its flight.
     */
    private double distanceTravelled;

    /**
     * Travel limit for spell arrows, 0 to 128, also handed to action groups and presentations.
     */
    private float spellRange = 0f;
    @Nullable private ResourceLocation spellId;
    private boolean canHitAllies;
    private int lifetimeTicks = ProjectileSpec.DEFAULT.lifetimeTicks();
    private float damage;
    private float percentHealthDamage;
    /**
     * Ticks left before a held projectile is released, 0 to 12,000; 0 means not held.
     */
    private int releaseDelayTicks;
    /**
     * Offset from the caster used by updateTetherPosition: x to the side, y up, z along the
     * horizontal look.
     */
    private Vec3 tetherOffset = Vec3.f_82478_;
    /**
     * Normalized release direction, or zero when none was given, in which case
     * releasePreparedProjectile falls back to target or look direction.
     */
    private Vec3 releaseDirection = Vec3.f_82478_;

    /**
     * Only the UUID is kept; resolveHomingTarget looks the entity up each time it is needed.
     */
    @Nullable private UUID homingTargetUuid;
    private boolean homing;
    private int homingDelayTicks;
    private float homingTurnStrength = ProjectileSpec.HomingSpec.DEFAULT.turnStrength();
    /**
     * Homing tuning copied from HomingSpec by applyProjectile; initialProjectileSpeed is the speed
     * at that moment and, times maximumSpeedMultiplier, caps homing acceleration.
     */
    private float accelerationPerTick;
    private float maximumSpeedMultiplier = 1f;
    private float maximumTrackingRange = ProjectileSpec.HomingSpec.DEFAULT.maxTrackingRange();
    private float initialProjectileSpeed = 0.05f;
    /**
     * Scope retained by attachExecutionScope; executionScopeReleased makes sure release is called
     * only once and blocks a later attach.
     */
    @Nullable private SpellDispatcher.ExecutionScope executionScope;
    private boolean executionScopeReleased;

    public SpellProjectileEntity(EntityType<? extends SpellProjectileEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Sets owner through m_5602_ and places the projectile at owner's m_20185_, m_20188_ and
     * m_20189_ coordinates.
     */
    public SpellProjectileEntity(Level level, LivingEntity owner) {
        this(CoreEntities.SPELL_PROJECTILE.get(), level);
        m_5602_(owner);
        m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
    }

    /**
     * Ignores null, a second scope, and calls after removal or after the scope was released, so
     * each retain is matched by the single release in m_142687_.
     */
    public void attachExecutionScope(@Nullable SpellDispatcher.ExecutionScope executionScope) {
        if (executionScope == null || this.executionScope != null
                || m_213877_() || executionScopeReleased) {
            return;
        }
        this.executionScope = executionScope;
        this.executionScope.retain();
    }

    /**
     * Registers a default for each of the 17 accessors; an empty MOTION_SPEC makes
     * getProjectileSpec fall back to ProjectileSpec.DEFAULT, and zero health values leave the
     * projectile undamageable until configured.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ARROW, false);
        this.f_19804_.m_135372_(MOTION_SPEC, "");
        this.f_19804_.m_135372_(PARTICLE_SCALE, 0.5F);
        this.f_19804_.m_135372_(SPEED, 0.05F);
        this.f_19804_.m_135372_(COLOR_RGB, 0x00ffffff);
        this.f_19804_.m_135372_(APPEARANCE, "");
        this.f_19804_.m_135372_(COLLISION_SIZE, ProjectileSpec.DEFAULT.collisionSize());
        this.f_19804_.m_135372_(COLLISION_GROWTH_TICKS, 0);
        this.f_19804_.m_135372_(VISUAL_SCALE, 1F);
        this.f_19804_.m_135372_(GROWTH_TICKS, 0);
        this.f_19804_.m_135372_(SPIN_X_DEGREES_PER_TICK, 0F);
        this.f_19804_.m_135372_(SPIN_Y_DEGREES_PER_TICK, 0F);
        this.f_19804_.m_135372_(SPIN_Z_DEGREES_PER_TICK, 0F);
        this.f_19804_.m_135372_(PROJECTILE_HEALTH, 0F);
        this.f_19804_.m_135372_(PROJECTILE_MAX_HEALTH, 0F);
        this.f_19804_.m_135372_(HIT_RADIUS, 0.3125F);
        this.f_19804_.m_135372_(PREPARED, false);
    }

    /**
     * Calls m_6210_ after the change because m_6972_ returns a different box for arrows.
     */
    public void setSpellArrow(boolean spellArrow) {
        this.f_19804_.m_135381_(ARROW, spellArrow);
        m_6210_();
    }

    public boolean isSpellArrow() {
        return this.f_19804_.m_135370_(ARROW);
    }

    /**
     * Both values must be finite and within 0 to 1,000,000, otherwise requireRange throws
     * IllegalArgumentException.
     */
    public void setSpellDamage(float damage, float percentHealthDamage) {
        this.damage = requireRange("damage", damage, 0f, 1_000_000f);
        this.percentHealthDamage = requireRange("percent_health_damage", percentHealthDamage, 0f, 1_000_000f);
    }

    /**
     * Accepts 0.01 to 4; values outside throw rather than being clamped.
     */
    public void setParticleScale(float scale) {
        this.f_19804_.m_135381_(
                PARTICLE_SCALE,
                requireRange("particle_scale", scale, 0.01F, 4F)
        );
    }

    public void setCanHitAllies(boolean canHitAllies) {
        this.canHitAllies = canHitAllies;
    }

    /**
     * Accepts 0.05 to 16; m_6143_ returns this value for non-arrows.
     */
    public void setHitRadius(float hitRadius) {
        this.f_19804_.m_135381_(
                HIT_RADIUS,
                requireRange("hit_radius", hitRadius, 0.05F, 16F)
        );
    }

    public float getParticleScale() {
        return this.f_19804_.m_135370_(PARTICLE_SCALE);
    }

    /**
     * Keeps only the low 24 bits, so 0xFF123456 is stored as 0x123456.
     */
    public void setColorRgb(int colorRgb) {
        this.f_19804_.m_135381_(COLOR_RGB, colorRgb & 0x00ffffff);
    }

    public int getColorRgb() {
        return this.f_19804_.m_135370_(COLOR_RGB) & 0x00ffffff;
    }

    /**
     * Accepts 0.01 to MAX_PROJECTILE_SPEED; m_8119_ rescales the motion vector to this length
     * after each constant-path move.
     */
    public void setProjectileSpeed(float speed) {
        this.f_19804_.m_135381_(
                SPEED,
                requireRange("speed", speed, 0.01F, MAX_PROJECTILE_SPEED)
        );
    }

    public float getProjectileSpeed() {
        return this.f_19804_.m_135370_(SPEED);
    }

    /**
     * Parses the synchronized appearance text only when it differs from the cached text; an empty
     * string or a parse failure yields Appearance.NONE instead of throwing.
     */
    public ProjectileSpec.Appearance getAppearance() {
        String text = this.f_19804_.m_135370_(APPEARANCE);
        if (!text.equals(cachedAppearanceText)) {
            cachedAppearanceText = text;
            try {
                cachedAppearance = text.isEmpty()
                        ? ProjectileSpec.Appearance.NONE
                        : ProjectileSpec.Appearance.CODEC.readText(text);
            } catch (IOException ignored) {
                cachedAppearance = ProjectileSpec.Appearance.NONE;
            }
        }
        return cachedAppearance;
    }

    /**
     * Only on the m_5776_() side is the spec rebuilt from MOTION_SPEC; the other side returns the
     * field applyProjectile set. For CONSTANT specs MOTION_SPEC stays empty, so the m_5776_() side
     * uses ProjectileSpec.DEFAULT. Invalid synchronized text throws IllegalStateException and
     * leaves motionText unchanged.
     */
    public ProjectileSpec getProjectileSpec() {
        String text = this.f_19804_.m_135370_(MOTION_SPEC);
        if (m_9236_().m_5776_() && !text.equals(motionText)) {
            try {
                projectileSpec = text.isEmpty()
                        ? ProjectileSpec.DEFAULT
                        : ProjectileSpec.CODEC.readText(text);
                motionText = text;
            } catch (IOException invalid) {
                throw new IllegalStateException("Invalid synchronized projectile configuration", invalid);
            }
        }
        return projectileSpec;
    }

    /**
     * Grows linearly to the synchronized scale over GROWTH_TICKS: with scale 2, 20 growth ticks,
     * f_19797_ 5 and partialTick 0, progress is 0.25 and the result 0.5. At age 0 non-pursuit
     * projectiles get the 0.05 floor (0.1 here) while pursuit ones start at 0.
     */
    public float getVisualScale(float partialTick) {
        float targetScale = this.f_19804_.m_135370_(VISUAL_SCALE);
        int growthTicks = this.f_19804_.m_135370_(GROWTH_TICKS);
        if (growthTicks <= 0) {
            return targetScale;
        }
        float progress = Math.min(1F, (this.f_19797_ + partialTick) / (float) growthTicks);
        float minimum = getProjectileSpec().motion().model()
                == ProjectileMotion.Model.PURSUIT ? 0F : 0.05F;
        return targetScale * Math.max(minimum, progress);
    }

    /**
     * Angle grows linearly with age: 12 degrees per tick at f_19797_ 10 and partialTick 0.5 gives
     * 126 degrees; the Y and Z getters work the same way.
     */
    public float getSpinXDegrees(float partialTick) {
        return (this.f_19797_ + partialTick) * this.f_19804_.m_135370_(SPIN_X_DEGREES_PER_TICK);
    }

    public float getSpinYDegrees(float partialTick) {
        return (this.f_19797_ + partialTick) * this.f_19804_.m_135370_(SPIN_Y_DEGREES_PER_TICK);
    }

    public float getSpinZDegrees(float partialTick) {
        return (this.f_19797_ + partialTick) * this.f_19804_.m_135370_(SPIN_Z_DEGREES_PER_TICK);
    }

    public float getProjectileHealth() {
        return this.f_19804_.m_135370_(PROJECTILE_HEALTH);
    }

    public float getProjectileMaxHealth() {
        return this.f_19804_.m_135370_(PROJECTILE_MAX_HEALTH);
    }

    /**
     * More than 128 groups throw; null becomes an empty list but still marks the groups captured,
     * so resolveActionGroups then never falls back to the spell definition.
     */
    public void setActionGroups(@Nullable List<ActionGroupSpec> actionGroups) {
        if (actionGroups != null && actionGroups.size() > 128) {
            throw new IllegalArgumentException("Too many projectile action groups");
        }
        this.actionGroups = actionGroups != null ? List.copyOf(actionGroups) : List.of();
        this.actionGroupsCaptured = true;
    }

    public void setSpellId(@Nullable ResourceLocation spellId) {
        this.spellId = spellId;
    }

    /**
     * Null means ProjectileSpec.DEFAULT; the spec is encoded so applyProjectile receives both the
     * value and its JSON.
     */
    public void configureProjectile(@Nullable ProjectileSpec projectileSpec) {
        applyProjectile(ProjectileSpec.CODEC.encodeValue(
                projectileSpec != null ? projectileSpec : ProjectileSpec.DEFAULT));
    }

    /**
     * Clamps the delay to 0..12,000 and keeps a direction only when it is finite and at least
     * 0.0001 long, normalized. A positive delay holds the projectile: PREPARED and f_19794_ are
     * set, motion is zeroed and it snaps to the tether point at once; a delay of 0 clears f_19794_
     * without touching PREPARED's other effects.
     */
    public void setPreparedRelease(int delayTicks, @Nullable Vec3 casterLocalOffset, @Nullable Vec3 direction) {
        releaseDelayTicks = Mth.m_14045_(delayTicks, 0, 12_000);
        this.f_19804_.m_135381_(PREPARED, releaseDelayTicks > 0);
        tetherOffset = finiteVector(casterLocalOffset);
        releaseDirection = direction == null || !isFinite(direction)
                || direction.m_82556_() <= MINIMUM_DIRECTION_LENGTH_SQUARED
                ? Vec3.f_82478_ : direction.m_82541_();
        if (releaseDelayTicks > 0) {
            this.f_19794_ = true;
            this.m_20256_(Vec3.f_82478_);
            updateTetherPosition();
        } else {
            this.f_19794_ = false;
        }
    }

    /**
     * Stores only the UUID; resolveHomingTarget returns null on the m_5776_() side and when no
     * entity with that UUID is found in the ServerLevel.
     */
    public void setHomingTarget(@Nullable LivingEntity targetEntity) {
        this.homingTargetUuid = targetEntity != null ? targetEntity.m_20148_() : null;
    }

    public void setSpellRange(float spellRange) {
        this.spellRange = requireRange("range", spellRange, 0f, 128f);
    }

    public float getSpellRange() {
        return spellRange;
    }

    /**
     * Order matters here: generation check, hand-off of non-CONSTANT models, subclass path, caster
     * and lifetime checks, collision growth, held state, homing, arrow piercing, inherited
     * movement, trail, speed rescale and arrow range end.
     */
    @Override
    public void m_8119_() {
        // A definition reload changes the generation, and projectiles built from older definitions
        // are removed without any event.
        if (!m_9236_().m_5776_()
                && definitionGeneration != GameplayDefinitions
                .getCurrent().generation()) {
            m_146870_();
            return;
        }
        // PURSUIT, ARROW and BALLISTIC models, or any model other than CONSTANT, are run entirely
        // by tickConfiguredMotion.
        if (getProjectileSpec().motion().model()
                != ProjectileMotion.Model.CONSTANT) {
            tickConfiguredMotion();
            return;
        }
        // Subclasses returning false from usesSpellConfiguration get only the inherited movement
        // plus the trail event, with no lifetime, range or homing handling.
        if (!usesSpellConfiguration()) {
            this.f_19794_ = false;
            super.m_8119_();
            if (m_213877_()) {
                return;
            }
            fireTrailEvent();
            return;
        }
        // A caster that is not alive, removed or in another level ends the projectile silently,
        // without a terminal event.
        if (!m_9236_().m_5776_()
                && m_19749_() instanceof LivingEntity caster
                && (!caster.m_6084_()
                || caster.m_213877_()
                || caster.m_9236_() != m_9236_())) {
            discardProjectile();
            return;
        }
        // Lifetime is measured with f_19797_ here; a cancelled scope takes precedence, so a
        // projectile past its lifetime in a cancelled scope fires the cancelled event.
        if (!m_9236_().m_5776_()
                && (f_19797_ >= lifetimeTicks
                || executionScope != null
                && executionScope.isCancelled())) {
            boolean cancelled = executionScope != null
                    && executionScope.isCancelled();
            finishProjectile(
                    cancelled ? "cancelled" : "expired",
                    cancelled
                            ? SpellActions.ActionPhase.CANCELLED_EVENT
                            : SpellActions.ActionPhase.EXPIRED_EVENT);
            return;
        }
        // While still growing, m_6210_ runs every tick so the box from m_6972_ follows the growth
        // fraction.
        if (this.f_19804_.m_135370_(COLLISION_GROWTH_TICKS) > 0
                && this.f_19797_ <= this.f_19804_.m_135370_(COLLISION_GROWTH_TICKS)) {
            m_6210_();
        }

        // A held projectile keeps zero motion, follows the tether, and its delay counts down only
        // where m_5776_() is false; at 0 releasePreparedProjectile launches it.
        if (this.f_19804_.m_135370_(PREPARED)) {
            this.f_19794_ = true;
            this.m_20256_(Vec3.f_82478_);
            super.m_8119_();
            if (!m_9236_().m_5776_()) {
                updateTetherPosition();
            }
            fireTrailEvent();
            if (m_9236_().m_5776_()) {
                return;
            }
            --releaseDelayTicks;
            if (releaseDelayTicks <= 0) {
                releasePreparedProjectile();
            }
            return;
        }

        // Steering adjusts the motion vector before the range clamp and inherited move use it.
        updateHomingMovement();

        Vec3 previousPosition = m_20182_();
        // f_19794_ is set for arrows, whose blocks and entities are handled by pierceArrowTargets
        // instead.
        this.f_19794_ = isSpellArrow();

        // The step is shortened to the remaining range: range 20, travelled 19.5 and speed 1 give
        // a 0.5 step. A spell arrow also ends once it has pierced 256 targets.
        if (isSpellArrow() && !m_9236_().m_5776_()) {
            double remainingRange = spellRange - distanceTravelled;
            if (remainingRange <= 0.0D
                    || piercedTargets.size()
                    >= 256) {
                finishProjectile("expired",
                        SpellActions.ActionPhase.EXPIRED_EVENT);
                return;
            }
            Vec3 direction = this.m_20184_().m_82541_();
            this.m_20256_(direction.m_82490_(Math.min(getProjectileSpeed(), remainingRange)));
            // A false result means the caster is missing, an impact changed the projectile, or a
            // block stopped it, and the inherited move is skipped.
            if (!pierceArrowTargets() || m_213877_()) {
                return;
            }
        }

        super.m_8119_();
        if (isSpellArrow()) {
            distanceTravelled += this.m_20182_().m_82554_(previousPosition);
        }
        if (m_213877_()) {
            return;
        }
        fireTrailEvent();

        // Rescales the motion vector to exactly SPEED, so any length change during super.m_8119_
        // or homing is undone while the direction is kept.
        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() > MINIMUM_DIRECTION_LENGTH_SQUARED) {
            velocity = velocity.m_82541_().m_82490_(getProjectileSpeed());
            this.m_20256_(velocity);
        }

        // Checked again after the move so the arrow ends on the tick it reaches spellRange.
        if (isSpellArrow() && !m_9236_().m_5776_()
                && distanceTravelled >= spellRange) {
            finishProjectile("expired",
                    SpellActions.ActionPhase.EXPIRED_EVENT);
        }
    }
    /**
     * Holds the projectile still with f_19794_ set; tickPursuit uses index and count to place it
     * in the hover formation.
     */
    public void preparePursuit(int index, int count) {
        formationIndex = index;
        formationCount = count;
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Works only on a ServerLevel. The delay is clamped to 0..12,000 and the due time kept in
     * pursuitReleaseTick so a save can record the rest.
     */
    public void schedulePursuitRelease(int delayTicks) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        int releaseDelayTicks = Mth.m_14045_(delayTicks, 0, 12_000);
        pursuitReleaseTick = m_9236_().m_46467_() + releaseDelayTicks;
        // When it runs, release happens only if the projectile is present, the caster is a living
        // alive entity and the homing target still resolves and is alive; otherwise
        // pursuitReleaseTick keeps its old value.
        SpellScheduler.schedule(serverLevel, releaseDelayTicks, () -> {
            LivingEntity target = resolveHomingTarget();
            if (!m_213877_() && m_19749_() instanceof LivingEntity caster
                    && caster.m_6084_() && target != null && target.m_6084_()) {
                releasePursuit();
            }
        });
    }

    /**
     * Clears the pending release and starts the post-release windup from the current spec.
     */
    public void releasePursuit() {
        pursuitReleaseTick = -1L;
        pursuitReleased = true;
        postReleaseWindup = getProjectileSpec().motion()
                .postReleaseWindupTicks();
    }

    /**
     * Only projectiles configured with positive max health report true here and in m_5829_.
     */
    @Override
    public boolean m_6087_() {
        return getProjectileMaxHealth() > 0.0F;
    }

    @Override
    public boolean m_5829_() {
        return getProjectileMaxHealth() > 0.0F;
    }

    /**
     * Arrows use 0.1 regardless of HIT_RADIUS.
     */
    @Override
    public float m_6143_() {
        return isSpellArrow() ? 0.1F : this.f_19804_.m_135370_(HIT_RADIUS);
    }

    /**
     * Rejects damage when removed, when m_6673_ refuses the source, when amount is not finite or
     * not positive, and when max health is 0.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_6673_(source)
                || !Float.isFinite(amount) || amount <= 0F
                || getProjectileMaxHealth() <= 0F) {
            return false;
        }
        Entity attacker = source.m_7639_();
        // The projectile's own caster cannot damage it.
        if (attacker != null && attacker == m_19749_()) {
            return false;
        }
        // The m_5776_() side accepts the hit without changing health; health changes only on the
        // other side and then synchronize.
        if (m_9236_().m_5776_()) {
            return true;
        }
        // Health 10 and amount 4 leave 6 and fire the damaged event; amount 12 leaves 0, fires
        // damaged and then the destroyed terminal event.
        float remaining = Math.max(0F, getProjectileHealth() - amount);
        this.f_19804_.m_135381_(PROJECTILE_HEALTH, remaining);
        fireEvent("damaged", null, m_20182_(), SpellActions.ActionPhase.DAMAGED_EVENT);
        if (remaining <= 0F) {
            finishProjectile("destroyed", SpellActions.ActionPhase.DESTROYED_EVENT);
        }
        return true;
    }

    /**
     * Releases the execution scope after the inherited removal, at most once, whatever the removal
     * reason.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (!executionScopeReleased && executionScope != null) {
            executionScopeReleased = true;
            executionScope.release();
        }
    }

    public void discardProjectile() {
        m_146870_();
    }

    /**
     * Arrows use a fixed 0.2 box. Otherwise the size ramps with age: collision size 1 with 20
     * growth ticks at f_19797_ 2 gives 0.1, and age 0 gives the 0.05 floor.
     */
    @Override
    public EntityDimensions m_6972_(Pose entityPose) {
        if (isSpellArrow()) {
            return EntityDimensions.m_20395_(ARROW_WIDTH, ARROW_WIDTH);
        }
        int growthTicks = this.f_19804_.m_135370_(COLLISION_GROWTH_TICKS);
        float growth = growthTicks > 0
                ? Mth.m_14036_((float) this.f_19797_ / growthTicks, 0.05F, 1F)
                : 1F;
        float size = this.f_19804_.m_135370_(COLLISION_SIZE) * growth;
        return EntityDimensions.m_20395_(size, size);
    }

    /**
     * Dimension-affecting entries trigger m_6210_ when they change, which also covers values
     * received by the other side.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (key.equals(ARROW)
                || key.equals(COLLISION_SIZE)
                || key.equals(COLLISION_GROWTH_TICKS)) {
            m_6210_();
        }
    }

    /**
     * Writes the pursuit and motion values before super.m_7380_, then the spell values; m_7378_
     * reads them back with clamps.
     */
    @Override
    public void m_7380_(CompoundTag compoundTag) {
        // Saves the remaining delay, not the absolute tick: release due at 1000 with current game
        // time 990 saves 10; an already passed release saves 0.
        if (!pursuitReleased && pursuitReleaseTick >= 0L) {
            compoundTag.m_128405_("PursuitReleaseDelay",
                    (int) Math.max(0L, pursuitReleaseTick
                            - m_9236_().m_46467_()));
        }
        compoundTag.m_128405_("MotionAge", motionAge);
        compoundTag.m_128405_("FormationIndex", formationIndex);
        compoundTag.m_128405_("FormationCount", formationCount);
        compoundTag.m_128379_("PursuitReleased", pursuitReleased);
        compoundTag.m_128405_("PostReleaseWindup", postReleaseWindup);
        super.m_7380_(compoundTag);
        compoundTag.m_128379_("SpellArrow", isSpellArrow());
        compoundTag.m_128347_("DistanceTravelled", distanceTravelled);
        ListTag piercedTargetTags = new ListTag();
        piercedTargets.forEach(targetId ->
                piercedTargetTags.add(NbtUtils.m_129226_(targetId)));
        compoundTag.m_128365_("PiercedTargets", piercedTargetTags);

        compoundTag.m_128350_("ParticleScale", this.f_19804_.m_135370_(PARTICLE_SCALE));
        // A spec or action groups that cannot be written make the whole save fail with
        // IllegalStateException.
        try {
            compoundTag.m_128359_("ProjectileSpec",
                    ProjectileSpec.CODEC.writeText(projectileSpec));
            // Action groups are wrapped in a PresentationSpec with interval 1 and empty particles
            // and sounds so PresentationSpec.CODEC can write them. Resolved groups are saved,
            // including those read from the spell definition and the ALL to ENEMIES rewrite.
            compoundTag.m_128359_("ActionGroups",
                    PresentationSpec.CODEC.writeText(new PresentationSpec(
                            1, List.of(), List.of(), resolveActionGroups())));
        } catch (IOException failure) {
            throw new IllegalStateException(
                    "Cannot save projectile definition", failure
            );
        }

        compoundTag.m_128350_("ProjectileSpeed", getProjectileSpeed());
        compoundTag.m_128405_("ColorRgb", getColorRgb());
        compoundTag.m_128350_("SpellRange", spellRange);
        if (spellId != null) compoundTag.m_128359_("SpellId", spellId.toString());
        compoundTag.m_128379_("CanHitAllies", canHitAllies);
        compoundTag.m_128405_("LifetimeTicks", lifetimeTicks);
        compoundTag.m_128350_("Damage", damage);
        compoundTag.m_128350_("PercentHealthDamage", percentHealthDamage);

        compoundTag.m_128405_("ReleaseDelayTicks", releaseDelayTicks);
        compoundTag.m_128405_("ProjectileAge", f_19797_);
        putVector(compoundTag, "TetherOffset", tetherOffset);
        putVector(compoundTag, "ReleaseDirection", releaseDirection);
        if (homingTargetUuid != null) compoundTag.m_128362_("HomingTarget", homingTargetUuid);
        compoundTag.m_128350_("InitialProjectileSpeed", initialProjectileSpeed);
        compoundTag.m_128350_("ProjectileHealth", this.f_19804_.m_135370_(PROJECTILE_HEALTH));
        compoundTag.m_128350_("HitRadius", this.f_19804_.m_135370_(HIT_RADIUS));
    }

    /**
     * Clamps every saved count before use; formationIndex is clamped after formationCount so it
     * stays below the count.
     */
    @Override
    public void m_7378_(CompoundTag compoundTag) {
        motionAge = Mth.m_14045_(compoundTag.m_128451_("MotionAge"), 0, 12_000);
        formationCount = Mth.m_14045_(compoundTag.m_128451_("FormationCount"), 1, 256);
        formationIndex = Mth.m_14045_(compoundTag.m_128451_("FormationIndex"), 0, formationCount - 1);
        pursuitReleased = compoundTag.m_128471_("PursuitReleased");
        // A release delay is restored only if the projectile was not yet released and the key
        // exists; otherwise -1 means nothing to schedule.
        restoredReleaseDelay = !pursuitReleased
                && compoundTag.m_128441_("PursuitReleaseDelay")
                ? Mth.m_14045_(compoundTag.m_128451_("PursuitReleaseDelay"), 0, 12_000)
                : -1;
        postReleaseWindup = Mth.m_14045_(compoundTag.m_128451_("PostReleaseWindup"), 0, 12_000);
        super.m_7378_(compoundTag);
        // Saves without float damage fields are not spell projectiles written by this class
        if (!compoundTag.m_128425_("Damage", 5)
                || !compoundTag.m_128425_("PercentHealthDamage", 5)) {
            m_146870_();
            return;
        }
        // Restores arrow state first; a non-finite saved distance becomes 0 and a negative one is
        // raised to 0.
        this.f_19804_.m_135381_(ARROW, compoundTag.m_128471_("SpellArrow"));
        double savedDistanceTravelled = compoundTag.m_128459_("DistanceTravelled");
        distanceTravelled = Double.isFinite(savedDistanceTravelled)
                ? Math.max(0D, savedDistanceTravelled) : 0D;
        piercedTargets.clear();
        // Reads at most 256 pierced UUIDs, matching the cap used while flying.
        ListTag piercedTargetTags = compoundTag.m_128437_("PiercedTargets", 11);
        for (int index = 0; index < Math.min(piercedTargetTags.size(), 256); index++) {
            piercedTargets.add(NbtUtils.m_129233_(piercedTargetTags.get(index)));
        }
        // applyProjectile resets canHitAllies, lifetimeTicks, health, hit radius and
        // initialProjectileSpeed from the spec, so it must run before the saved values below
        // overwrite them. A bad spec or action group text discards the entity.
        try {
            applyProjectile(ProjectileSpec.CODEC.readTextValue(
                    compoundTag.m_128461_("ProjectileSpec")));
            // Goes through setActionGroups, so the restored groups count as captured and the spell
            // definition is not consulted again.
            setActionGroups(PresentationSpec.CODEC.readText(
                    compoundTag.m_128461_("ActionGroups")).actionGroups());
        } catch (IOException | IllegalArgumentException failure) {
            m_146870_();
            return;
        }

        // readFinite clamps each value into the setter's range and turns a non-finite value into
        // the range minimum, so loading never throws.
        this.f_19804_.m_135381_(PARTICLE_SCALE, readFinite(
                compoundTag, "ParticleScale", 0.01F, 4F));
        // Optional keys leave the values from applyProjectile or the registered defaults when
        // absent.
        if (compoundTag.m_128441_("ProjectileSpeed"))
                this.f_19804_.m_135381_(SPEED, readFinite(
                        compoundTag, "ProjectileSpeed", 0.01F, MAX_PROJECTILE_SPEED));
        if (compoundTag.m_128441_("ColorRgb"))
            this.f_19804_.m_135381_(COLOR_RGB, compoundTag.m_128451_("ColorRgb") & 0x00ffffff);
        if (compoundTag.m_128441_("SpellRange"))
            spellRange = readFinite(compoundTag, "SpellRange", 0F, 128F);
        spellId = compoundTag.m_128441_("SpellId")
                ? ResourceLocation.m_135820_(compoundTag.m_128461_("SpellId")) : null;
        canHitAllies = compoundTag.m_128471_("CanHitAllies");
        if (compoundTag.m_128441_("LifetimeTicks"))
            lifetimeTicks = Mth.m_14045_(compoundTag.m_128451_("LifetimeTicks"), 1, 12_000);

        damage = readFinite(compoundTag, "Damage", 0F, 1_000_000F);
        percentHealthDamage = readFinite(
                compoundTag, "PercentHealthDamage", 0F, 1_000_000F);
        releaseDelayTicks = Mth.m_14045_(
                compoundTag.m_128451_("ReleaseDelayTicks"), 0, 12_000);
        // Restores f_19797_ clamped to 0..12,000 so lifetime and growth continue where they
        // stopped.
        this.f_19797_ = Mth.m_14045_(compoundTag.m_128451_("ProjectileAge"), 0, 12_000);
        tetherOffset = getVector(compoundTag, "TetherOffset");
        releaseDirection = getVector(compoundTag, "ReleaseDirection");
        homingTargetUuid = compoundTag.m_128403_("HomingTarget") ? compoundTag.m_128342_("HomingTarget") : null;
        if (compoundTag.m_128441_("InitialProjectileSpeed"))
            initialProjectileSpeed = readFinite(
                    compoundTag, "InitialProjectileSpeed", 0.01F, 128F);
        // Saved health is clamped to the max health that applyProjectile just set from the spec.
        this.f_19804_.m_135381_(PROJECTILE_HEALTH, readFinite(
                compoundTag, "ProjectileHealth", 0F, 1_000_000F));
        this.f_19804_.m_135381_(PROJECTILE_HEALTH, Math.min(
                getProjectileHealth(), getProjectileMaxHealth()));
        m_6210_();
        this.f_19804_.m_135381_(HIT_RADIUS, readFinite(
                compoundTag, "HitRadius", 0.05F, 16F));
        // Pursuit projectiles and held ones resume with f_19794_ and PREPARED set.
        this.f_19794_ = getProjectileSpec().motion().model()
                == ProjectileMotion.Model.PURSUIT || releaseDelayTicks > 0;
        this.f_19804_.m_135381_(PREPARED, this.f_19794_);
    }

    /**
     * Runs every non-CONSTANT model. Where m_5776_() is false, a missing, dead, removed or
     * other-level caster, or a cancelled scope, discards the projectile without a terminal event.
     */
    private void tickConfiguredMotion() {
        ProjectileMotion motion = getProjectileSpec().motion();
        LivingEntity owner = m_19749_() instanceof LivingEntity casterEntity
                ? casterEntity : null;
        if (!m_9236_().m_5776_()
                && (owner == null || !owner.m_6084_() || owner.m_213877_()
                || owner.m_9236_() != m_9236_()
                || (executionScope != null && executionScope.isCancelled()))) {
            discardProjectile();
            return;
        }
        if (motion.model() == ProjectileMotion.Model.PURSUIT) {
            // Turns a saved release delay back into a scheduled release once; one tick is
            // subtracted, so a saved 10 schedules 9.
            if (!m_9236_().m_5776_() && restoredReleaseDelay >= 0) {
                schedulePursuitRelease(Math.max(0, restoredReleaseDelay - 1));
                restoredReleaseDelay = -1;
            }
            tickPursuit(owner, motion);
            return;
        }

        Vec3 previousMotion = this.m_20184_();
        // Only while m_146909_() and m_146908_() are both 0 are they computed from the current
        // motion, and f_19859_ and f_19860_ are copied from them so both values match on that
        // tick.
        if (motion.model() == ProjectileMotion.Model.ARROW
                && this.m_146909_() == 0F
                && this.m_146908_() == 0F) {
            this.m_146922_((float) (Mth.m_14136_(
                    previousMotion.f_82479_, previousMotion.f_82481_)
                    * 57.2957763671875D));
            this.m_146926_((float) (Mth.m_14136_(
                    previousMotion.f_82480_, previousMotion.m_165924_())
                    * 57.2957763671875D));
            this.f_19859_ = this.m_146908_();
            this.f_19860_ = this.m_146909_();
        }
        super.m_8119_();
        ++motionAge;
        if (m_213877_()) {
            return;
        }
        // Replaces the motion with the pre-move motion times drag, or waterDrag when m_20069_() is
        // true, minus gravity: (1, 0, 0) with drag 0.99 and gravity 0.05 becomes (0.99, -0.05, 0).
        if (motion.model() == ProjectileMotion.Model.ARROW
                || motion.model() == ProjectileMotion.Model.BALLISTIC) {
            double inertia = this.m_20069_() ? motion.waterDrag() : motion.drag();
            this.m_20256_(
                    previousMotion.m_82490_((float) inertia)
                            .m_82520_(0D, -(float) motion.gravity(), 0D));
        }
        // Blends current direction with the direction to the target's mid-height by steering and
        // keeps the current length: steering 0.2 takes 80% of the old direction and 20% of the
        // new; f_19864_ is set after the change.
        LivingEntity target = resolveHomingTarget();
        if (homing && target != null && !target.m_213877_()) {
            Vec3 current = this.m_20184_();
            Vec3 desired = target.m_20182_()
                    .m_82520_(0D, target.m_20206_() / 2D, 0D)
                    .m_82546_(m_20182_()).m_82541_();
            this.m_20256_(current.m_82490_(1D - motion.steering())
                    .m_82549_(desired.m_82490_(motion.steering())).m_82541_()
                    .m_82490_(current.m_82553_()));
            this.f_19864_ = true;
        }
        emitConfiguredTrail(motion);
        // Expiry uses motionAge here and fires the expired terminal event.
        if (!m_9236_().m_5776_() && motionAge >= lifetimeTicks) {
            finishProjectile("expired", SpellActions.ActionPhase.EXPIRED_EVENT);
        }
    }

    /**
     * Runs the inherited tick, then sets m_20242_(true) and f_19794_ every tick; particles may be
     * spawned on both sides, but all movement and hits happen only where m_5776_() is false.
     */
    private void tickPursuit(@Nullable LivingEntity owner,
                             ProjectileMotion motion) {
        super.m_8119_();
        ++motionAge;
        this.m_20242_(true);
        this.f_19794_ = true;
        emitConfiguredTrail(motion);
        if (m_9236_().m_5776_()) {
            return;
        }
        LivingEntity target = resolveHomingTarget();
        // Needs a living owner and an alive target that either allies may hit or that m_7307_ does
        // not pair with the owner; otherwise the projectile is discarded.
        if (owner != null && target != null && target.m_6084_()
                && (canHitAllies || !target.m_7307_(owner))) {
            // Going through the decimal string gives the double the float prints as: 0.1f becomes
            // 0.1, not 0.10000000149.
            double speed = Double.parseDouble(
                    Float.toString(getProjectileSpeed()));
            if (!pursuitReleased) {
                // Before release the projectile eases toward a point above the caster's height
                // plus aboveCasterOffset, moving hoverStrength of the gap per tick, capped at
                // speed.
                Vec3 hover = owner.m_20182_().m_82520_(
                        0D, owner.m_20206_() + motion.aboveCasterOffset(), 0D);
                // Spreads slots evenly over the arc, centred on straight up: arc 90, count 3 and
                // radius 2 give angles 45, 90 and 135 degrees, side offsets 1.414, 0 and -1.414
                // and heights 1.414, 2 and 1.414, rotated by the caster's m_146908_().
                if (formationCount > 1) {
                    double spanRadians = Math.toRadians(
                            projectileSpec.formationArcDegrees());
                    double angleRadians = (Math.PI - spanRadians) * 0.5D
                            + spanRadians * formationIndex / (formationCount - 1);
                    double localX = Math.cos(angleRadians)
                            * projectileSpec.formationRadius();
                    double yawRadians = Math.toRadians(owner.m_146908_());
                    hover = hover.m_82520_(
                            localX * Math.cos(yawRadians),
                            Math.sin(angleRadians)
                                    * projectileSpec.formationRadius(),
                            localX * Math.sin(yawRadians));
                }
                Vec3 step = hover.m_82546_(m_20182_())
                        .m_82490_(motion.hoverStrength());
                if (step.m_82553_() > speed) step = step.m_82490_(speed / step.m_82553_());
                this.m_20256_(step);
                this.f_19812_ = true;
                this.m_6478_(MoverType.SELF, step);
                return;
            }
            // Post-decrement skips exactly the windup count: 3 windup ticks make the next three
            // ticks return before chasing.
            if (postReleaseWindup-- > 0) return;
            // Impact is checked by box overlap, not by the inherited collision; actions run first,
            // then the entity_impact terminal event.
            if (m_20191_().m_82381_(target.m_20191_())) {
                applyImpactActions(owner,
                        new EntityHitResult(target), target.m_20182_());
                finishProjectile("entity_impact",
                        SpellActions.ActionPhase.ENTITY_IMPACT_EVENT,
                        new EntityHitResult(target));
                return;
            }
            // Desired speed grows exponentially after the windup: speed 0.5, rate 0.1 and 10 chase
            // ticks give 0.5 * e ≈ 1.36, capped at speed times maximumSpeedMultiplier, so 1.5 with
            // multiplier 3.
            int chaseTicks = Math.max(0, motionAge
                    - motion.postReleaseWindupTicks());
            double maximum = speed * motion.maximumSpeedMultiplier();
            double desiredSpeed = Math.min(
                    speed * Math.exp(motion.exponentialRate() * chaseTicks), maximum);
            Vec3 desired = target.m_20182_()
                    .m_82520_(0D, target.m_20206_() * 0.5D, 0D)
                    .m_82546_(m_20182_()).m_82541_().m_82490_(desiredSpeed);
            Vec3 current = this.m_20184_();
            // Moves the motion a steering fraction of the way toward the desired velocity, then
            // caps the step length at the same maximum.
            Vec3 step = current.m_82549_(desired.m_82546_(current)
                    .m_82490_(motion.steering()));
            if (step.m_82553_() > maximum) step = step.m_82490_(maximum / step.m_82553_());
            this.m_20256_(step);
            this.f_19812_ = true;
            this.m_6478_(MoverType.SELF, step);
            // Uses a strict comparison, so a pursuit projectile lives one tick past lifetimeTicks.
            if (motionAge > lifetimeTicks)
                finishProjectile("expired",
                        SpellActions.ActionPhase.EXPIRED_EVENT);
            return;
        }
        discardProjectile();
    }

    /**
     * Without clientTrail the trail is a server-side presentation event. With it, particles are
     * spawned directly, and only where m_5776_() is true, every intervalTicks ticks of f_19797_.
     */
    private void emitConfiguredTrail(ProjectileMotion motion) {
        if (!motion.clientTrail()) {
            if (!m_9236_().m_5776_()) fireTrailEvent();
            return;
        }
        PresentationSpec trail = projectileSpec.events().get("trail");
        if (!m_9236_().m_5776_() || trail == null
                || f_19797_ % trail.intervalTicks() != 0) return;
        for (PresentationSpec.Particle entry : trail.particles()) {
            ParticleOptions particle = SpellActions.getSpellParticle(
                    entry.particle(), entry.colorRgb(),
                    entry.scale() == null ? 1F : entry.scale());
            if (particle == null) continue;
            // Each particle is offset by (r - 0.5) * spread * 2 per axis with r from
            // f_19796_.m_188500_(), so r in [0, 1) gives up to ±spread; pursuit projectiles emit
            // from half their height.
            for (int index = 0; index < entry.count(); index++) {
                m_9236_().m_7106_(particle,
                        m_20185_() + (f_19796_.m_188500_() - 0.5D)
                                * entry.spreadX() * 2D,
                        m_20186_() + (motion.model()
                                == ProjectileMotion.Model.PURSUIT
                                ? m_20206_() * 0.5D : 0D)
                                + (entry.spreadY() == 0D ? 0D :
                                (f_19796_.m_188500_() - 0.5D)
                                        * entry.spreadY() * 2D),
                        m_20189_() + (f_19796_.m_188500_() - 0.5D)
                                * entry.spreadZ() * 2D,
                        0D, 0D, 0D);
            }
        }
    }

    /**
     * Hook for subclasses; returning false sends the constant path through the inherited tick
     * only.
     */
    protected boolean usesSpellConfiguration() {
        return true;
    }

    /**
     * Casts the arrow's next step against blocks, hits the entities along the visible segment in
     * order of distance, then handles the block; returns true only when the inherited move should
     * still run.
     */
    private boolean pierceArrowTargets() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)
                || !(m_19749_() instanceof LivingEntity caster)) {
            return false;
        }
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(m_20184_());
        BlockHitResult blockHit = serverLevel.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        // Entities beyond a block hit are not considered, because the search stops at the block's
        // hit point.
        Vec3 visibleEnd = blockHit.m_6662_() == HitResult.Type.MISS
                ? end : blockHit.m_82450_();
        double radius = 0.1F;
        List<LivingEntity> targets = new ArrayList<>();
        // Candidates must pass m_5603_, not be pierced already, and have their box, grown by 0.1,
        // contain the start or cross the segment; the limit keeps the total under 256.
        serverLevel.m_260826_(
                EntityTypeTest.m_156916_(LivingEntity.class),
                new AABB(start, visibleEnd).m_82400_(radius),
                target -> this.m_5603_(target)
                        && !piercedTargets.contains(target.m_20148_())
                        && (target.m_20191_().m_82400_(radius)
                        .m_82390_(start)
                        || target.m_20191_().m_82400_(radius)
                        .m_82371_(start, visibleEnd).isPresent()),
                targets,
                256 - piercedTargets.size()
        );
        // Each hit point is where the grown box is first entered, or the start when it already
        // contains it, and hits are sorted so the nearest entity is handled first.
        List<EntityHitResult> hits = targets.stream()
                .map(target -> new EntityHitResult(target, target
                        .m_20191_().m_82400_(radius).m_82390_(start)
                        ? start : target.m_20191_().m_82400_(radius)
                        .m_82371_(start, visibleEnd).orElse(start)))
                .sorted(Comparator.comparingDouble(candidate ->
                        start.m_82557_(candidate.m_82450_())))
                .toList();
        for (EntityHitResult hit : hits) {
            // The UUID is recorded before the Forge event so a cancelled or failing impact still
            // never hits that entity again.
            piercedTargets.add(hit.m_82443_().m_20148_());
            Vec3 motion = this.m_20184_();
            boolean cancelled = ForgeEventFactory
                    .onProjectileImpact(this, hit);
            // Any listener or impact that removes the projectile, changes its owner, or moves or
            // redirects it stops the loop, and the inherited move is skipped for this tick.
            if (m_213877_() || m_19749_() != caster
                    || !motion.equals(this.m_20184_())
                    || !start.equals(this.m_20182_())) return false;
            if (!cancelled) m_6532_(hit);
            if (m_213877_() || !caster.m_6084_()
                    || caster.m_9236_() != m_9236_() || m_19749_() != caster
                    || !motion.equals(this.m_20184_())
                    || !start.equals(this.m_20182_())) return false;
        }
        // An uncancelled block hit moves the arrow to the hit point and ends it through m_6532_; a
        // cancelled one lets the inherited move run.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 motion = this.m_20184_();
            boolean cancelled = ForgeEventFactory
                    .onProjectileImpact(this, blockHit);
            if (m_213877_() || m_19749_() != caster
                    || !motion.equals(this.m_20184_())
                    || !start.equals(this.m_20182_())) return false;
            if (!cancelled) {
                this.m_146884_(blockHit.m_82450_());
                m_6532_(blockHit);
                return false;
            }
        }
        return true;
    }

    /**
     * Pursuit projectiles never collide through this check because tickPursuit does its own
     * overlap test. Held projectiles, already pierced entities, the caster, dead, non-pickable or
     * m_5833_ entities are also refused.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        if (getProjectileSpec().motion().model()
                == ProjectileMotion.Model.PURSUIT) return false;
        if (this.f_19804_.m_135370_(PREPARED)
                || (isSpellArrow()
                && piercedTargets.contains(entity.m_20148_()))
                || !super.m_5603_(entity)
                || !entity.m_6084_()
                || !entity.m_6087_()
                || entity.m_5833_()
                || entity == m_19749_()) {
            return false;
        }
        // Allies by Parties.isAlly are refused unless allies may be hit; non-living owners or
        // targets skip this party check.
        if (!canHitAllies && m_19749_() instanceof LivingEntity livingOwner && entity instanceof LivingEntity livingTarget && Parties.isAlly(livingOwner, livingTarget)) {
            return false;
        }
        return true;
    }

    /**
     * Ignored on the m_5776_() side, after removal and while held. A thrown RuntimeException or
     * Error discards the projectile before being rethrown.
     */
    @Override
    protected void m_6532_(HitResult hitResult) {
        if (m_9236_().m_5776_() || m_213877_()
                || this.f_19804_.m_135370_(PREPARED)) return;
        try {
            if (hitResult instanceof EntityHitResult entityHitResult) {
                m_5790_(entityHitResult);
            } else if (hitResult instanceof BlockHitResult blockHitResult) {
                m_8060_(blockHitResult);
            }
        } catch (RuntimeException | Error failure) {
            discardProjectile();
            throw failure;
        } finally {
            // Everything except a spell arrow hitting an entity is discarded, so arrows continue
            // through entities but stop at blocks.
            if (!isSpellArrow()
                    || !(hitResult instanceof EntityHitResult)) {
                discardProjectile();
            }
        }
    }

    /**
     * Applies impact actions with no entity and fires block_impact, then discards even when the
     * caster is not living.
     */
    @Override
    protected void m_8060_(BlockHitResult blockHitResult) {
        if (!m_9236_().m_5776_()
                && m_19749_() instanceof LivingEntity livingCaster) {
            Vec3 hitPosition = blockHitResult.m_82450_();
            applyImpactActions(livingCaster, null, hitPosition);
            fireEvent("block_impact", null, hitPosition,
                    SpellActions.ActionPhase.BLOCK_IMPACT_EVENT);
        }
        discardProjectile();
    }

    /**
     * Fires entity_impact after the actions; arrows survive the hit so pierceArrowTargets can
     * continue.
     */
    @Override
    protected void m_5790_(EntityHitResult entityHitResult) {
        Entity targetEntity = entityHitResult.m_82443_();
        Level level = targetEntity.m_9236_();

        if (!level.m_5776_()
                && m_19749_() instanceof LivingEntity livingCaster) {
            Vec3 hitPosition = entityHitResult.m_82450_();
            applyImpactActions(livingCaster, entityHitResult, hitPosition);
            fireEvent("entity_impact", entityHitResult, hitPosition,
                    SpellActions.ActionPhase.ENTITY_IMPACT_EVENT);
        }

        if (!isSpellArrow()) discardProjectile();
    }

    /**
     * Runs the actions inside the execution scope when one is attached, otherwise directly.
     */
    private void applyImpactActions(LivingEntity caster,
                                    @Nullable EntityHitResult entityHitResult,
                                    Vec3 hitPosition) {
        if (executionScope != null) {
            executionScope.run(() -> applyImpactActionsInScope(
                    caster, entityHitResult, hitPosition));
            return;
        }
        applyImpactActionsInScope(caster, entityHitResult, hitPosition);
    }

    /**
     * Sets CURRENT_SPELL_ID to this spell for the duration of the actions and restores or removes
     * the previous value in finally, so nested dispatch sees the right spell even when an action
     * throws.
     */
    private void applyImpactActionsInScope(LivingEntity caster,
                                           @Nullable EntityHitResult entityHitResult,
                                           Vec3 hitPosition) {
        List<ActionGroupSpec> resolvedGroups =
                resolveActionGroups();
        ResourceLocation previousSpellId =
                SpellDispatcher.CURRENT_SPELL_ID.get();
        if (spellId != null) {
            SpellDispatcher.CURRENT_SPELL_ID.set(spellId);
        }
        try {
            // Only living targets take damage, preceded by before_entity_impact; the damage source
            // is built with this projectile and the caster.
            if (entityHitResult != null
                    && entityHitResult.m_82443_() instanceof LivingEntity livingTarget) {
                fireEvent("before_entity_impact", entityHitResult, hitPosition,
                        SpellActions.ActionPhase.ENTITY_IMPACT_EVENT);
                DamageSource damageSource = caster.m_9236_().m_269111_().m_269104_(this, caster);
                SpellActions.applyShapeDamage(
                        caster,
                        livingTarget,
                        damageSource,
                        damage,
                        percentHealthDamage,
                        canHitAllies,
                        resolvedGroups
                );
            }
            // Action groups run for every impact, with a null entity hit for block impacts.
            SpellActions.applyActionGroups(caster, entityHitResult, hitPosition,
                    getSpellRange(), resolvedGroups);
        } finally {
            if (previousSpellId != null) {
                SpellDispatcher.CURRENT_SPELL_ID.set(previousSpellId);
            } else {
                SpellDispatcher.CURRENT_SPELL_ID.remove();
            }
        }
    }

    /**
     * Uses captured groups, or the spell definition's groups when none were captured and a spellId
     * is set. When allies may not be hit, non-SELF groups filtered ALL are rebuilt with ENEMIES: a
     * radius group with filter ALL hits only enemies.
     */
    private List<ActionGroupSpec> resolveActionGroups() {
        List<ActionGroupSpec> resolvedGroups = actionGroups;
        if (!actionGroupsCaptured && spellId != null) {
            SpellManager.SpellDefinition definition = SpellManager.getById(spellId);
            if (definition != null && definition.spellSpec() != null) {
                resolvedGroups = definition.spellSpec().actionGroups();
            }
        }
        if (!canHitAllies && !resolvedGroups.isEmpty()) {
            return resolvedGroups.stream()
                .map(group -> group.target() != TargetMode.SELF
                    && group.filter() == TargetFilter.ALL
                    ? new ActionGroupSpec(group.target(), TargetFilter.ENEMIES,
                        group.includeSelf(), group.radius(),
                        group.maxTargets(), group.perTargetCooldownTicks(),
                        group.actions())
                    : group)
                .toList();
        }
        return resolvedGroups;
    }

    /**
     * A missing, dead, removed or other-level owner releases the projectile at once instead of
     * holding it.
     */
    private void updateTetherPosition() {
        Entity owner = this.m_19749_();
        if (!(owner instanceof LivingEntity livingOwner)
                || !owner.m_6084_()
                || owner.m_213877_()
                || owner.m_9236_() != m_9236_()) {
            releaseDelayTicks = 0;
            releasePreparedProjectile();
            return;
        }

        // Builds a horizontal frame from the owner's look; a straight-up or straight-down look
        // falls back to forward (0, 0, 1). Right is (-z, 0, x), so a look of (0, 0, 1) gives right
        // (-1, 0, 0).
        Vec3 look = livingOwner.m_20154_().m_82541_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0D, look.f_82481_);
        if (horizontalLook.m_82556_() < MINIMUM_DIRECTION_LENGTH_SQUARED) {
            horizontalLook = new Vec3(0D, 0D, 1D);
        } else {
            horizontalLook = horizontalLook.m_82541_();
        }
        Vec3 right = new Vec3(-horizontalLook.f_82481_, 0D, horizontalLook.f_82479_);
        // ABOVE_BODY places the projectile 1.25 above the owner's height plus the y offset,
        // mirrors the x offset and copies the owner's motion; the other anchor offsets from
        // m_146892_() and zeroes motion.
        if (projectileSpec.tetherAnchor() == ProjectileSpec.TetherAnchor.ABOVE_BODY) {
            Vec3 anchoredPosition = livingOwner.m_20182_()
                    .m_82549_(right.m_82490_(-tetherOffset.f_82479_))
                    .m_82520_(0D, livingOwner.m_20206_() + 1.25D
                            + tetherOffset.f_82480_, 0D)
                    .m_82549_(horizontalLook.m_82490_(tetherOffset.f_82481_));
            this.m_146884_(anchoredPosition);
            this.m_20256_(livingOwner.m_20184_());
        } else {
            Vec3 anchoredPosition = livingOwner.m_146892_()
                    .m_82549_(right.m_82490_(tetherOffset.f_82479_))
                    .m_82520_(0D, tetherOffset.f_82480_, 0D)
                    .m_82549_(horizontalLook.m_82490_(tetherOffset.f_82481_));
            this.m_6034_(anchoredPosition.f_82479_, anchoredPosition.f_82480_,
                    anchoredPosition.f_82481_);
            this.m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * Direction priority is the homing target's mid-height, then releaseDirection, then the
     * owner's m_20154_(); if all are shorter than 0.0001 the motion stays as it was.
     */
    private void releasePreparedProjectile() {
        this.f_19804_.m_135381_(PREPARED, false);
        this.f_19794_ = false;

        Vec3 direction = releaseDirection;
        LivingEntity target = resolveHomingTarget();
        if (target != null) {
            direction = target.m_20182_()
                    .m_82520_(0D, target.m_20206_() * 0.5D, 0D)
                    .m_82546_(m_20182_());
        }
        if (direction.m_82556_() < MINIMUM_DIRECTION_LENGTH_SQUARED
                && m_19749_() instanceof LivingEntity livingOwner) {
            direction = livingOwner.m_20154_();
        }
        if (direction.m_82556_() > MINIMUM_DIRECTION_LENGTH_SQUARED) {
            this.m_20256_(direction.m_82541_().m_82490_(getProjectileSpeed()));
        }
    }

    /**
     * Works only where m_5776_() is false, after homingDelayTicks of f_19797_, for a living target
     * inside maxTrackingRange; a range of 0 disables the distance check.
     */
    private void updateHomingMovement() {
        if (!homing || f_19797_ < homingDelayTicks || m_9236_().m_5776_()) {
            return;
        }
        LivingEntity target = resolveHomingTarget();
        if (target == null || !target.m_6084_() || target.m_213877_()) {
            return;
        }
        if (maximumTrackingRange > 0f
                && m_20280_(target) > maximumTrackingRange * maximumTrackingRange) {
            return;
        }

        Vec3 currentMotion = this.m_20184_();
        Vec3 desiredDirection = target.m_20182_()
                .m_82520_(0D, target.m_20206_() * 0.5D, 0D)
                .m_82546_(m_20182_());
        if (desiredDirection.m_82556_() < MINIMUM_DIRECTION_LENGTH_SQUARED) {
            return;
        }

        // A stationary projectile takes the target direction as its current one, so steering still
        // produces movement.
        Vec3 currentDirection = currentMotion.m_82556_() > MINIMUM_DIRECTION_LENGTH_SQUARED
                ? currentMotion.m_82541_()
                : desiredDirection.m_82541_();
        // Turn strength 0.25 blends 75% of the current direction with 25% of the target direction;
        // opposite directions that cancel out leave motion unchanged.
        Vec3 steeredDirection = currentDirection.m_82490_(1F - homingTurnStrength)
                .m_82549_(desiredDirection.m_82541_().m_82490_(homingTurnStrength));
        if (steeredDirection.m_82556_() < MINIMUM_DIRECTION_LENGTH_SQUARED) {
            return;
        }

        // Speed grows by accelerationPerTick up to initial speed times multiplier: initial 0.5,
        // multiplier 2 and acceleration 0.1 give 0.6, 0.7 and so on to 1.0; SPEED is updated too
        // so the later rescale keeps it.
        float maximumSpeed = Math.min(
                MAX_PROJECTILE_SPEED,
                initialProjectileSpeed * maximumSpeedMultiplier);
        float nextSpeed = Math.min(
                maximumSpeed,
                getProjectileSpeed() + accelerationPerTick);
        setProjectileSpeed(nextSpeed);
        m_20256_(steeredDirection.m_82541_().m_82490_(nextSpeed));
    }

    /**
     * Returns null on the m_5776_() side, without a stored UUID, and when the UUID resolves to a
     * non-living entity or none.
     */
    @Nullable
    private LivingEntity resolveHomingTarget() {
        if (homingTargetUuid == null || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(homingTargetUuid);
        return entity instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    @Nullable
    private void fireTrailEvent() {
        PresentationSpec trail = projectileSpec.events().get("trail");
        if (trail != null && !m_9236_().m_5776_()
                && f_19797_ % trail.intervalTicks() == 0) {
            fireEvent("trail", null, m_20182_(),
                    SpellActions.ActionPhase.TRAIL_EVENT);
        }
    }

    /**
     * Nothing happens without a presentation for the event, on the m_5776_() side, or without a
     * living caster.
     */
    private void fireEvent(String event,
                           @Nullable EntityHitResult entityHitResult,
                           Vec3 position,
                           SpellActions.ActionPhase phase) {
        PresentationSpec presentation = projectileSpec.events().get(event);
        if (presentation == null || m_9236_().m_5776_()
                || !(m_19749_() instanceof LivingEntity caster)) return;
        // The cancelled presentation keeps particles and sounds but drops its action groups, and
        // it runs outside the scope, since it fires when the scope reports cancellation.
        PresentationSpec resolved = "cancelled".equals(event)
                ? new PresentationSpec(presentation.intervalTicks(),
                presentation.particles(), presentation.sounds(), List.of())
                : presentation;
        // Sets and restores CURRENT_SPELL_ID around the presentation the same way
        // applyImpactActionsInScope does.
        Runnable action = () -> {
            ResourceLocation previousId =
                    SpellDispatcher.CURRENT_SPELL_ID.get();
            if (spellId != null) {
                SpellDispatcher.CURRENT_SPELL_ID.set(spellId);
            }
            try {
                SpellActions.applyPresentation(
                        caster, entityHitResult, position, getSpellRange(),
                        getParticleScale(), getColorRgb(), resolved,
                        phase, this);
            } finally {
                if (previousId != null) {
                    SpellDispatcher.CURRENT_SPELL_ID.set(previousId);
                } else {
                    SpellDispatcher.CURRENT_SPELL_ID.remove();
                }
            }
        };
        if (executionScope != null
                && !"cancelled".equals(event)) {
            executionScope.run(action);
            return;
        }
        action.run();
    }

    private void finishProjectile(String event,
                                  SpellActions.ActionPhase phase) {
        finishProjectile(event, phase, null);
    }

    /**
     * Fires the terminal event at most once and only while present; m_146870_ sits in finally so
     * the projectile is removed even when the event throws.
     */
    private void finishProjectile(
            String event,
            SpellActions.ActionPhase phase,
            @Nullable EntityHitResult entityHitResult
    ) {
        if (m_213877_() || terminalEventFired) return;
        terminalEventFired = true;
        try {
            fireEvent(event, entityHitResult, m_20182_(), phase);
        } finally {
            m_146870_();
        }
    }

    /**
     * Returns the spec's gravity for the inherited movement.
     */
    @Override
    protected float m_7139_() {
        return (float) getProjectileSpec().motion().gravity();
    }

    /**
     * Stores each component under key plus X, Y or Z; getVector reads them back.
     */
    private static void putVector(CompoundTag compoundTag, String key, Vec3 vector) {
        compoundTag.m_128347_(key + "X", vector.f_82479_);
        compoundTag.m_128347_(key + "Y", vector.f_82480_);
        compoundTag.m_128347_(key + "Z", vector.f_82481_);
    }

    /**
     * Copies a spec into fields and synchronized entries. Appearance and motion JSON over 32,767
     * characters throw IllegalArgumentException before any field changes.
     */
    private void applyProjectile(JsonCodec.Encoded<ProjectileSpec> encoded) {
        ProjectileSpec resolvedProjectileSpec = encoded.value();
        String appearanceText;
        try {
            JsonElement appearance = encoded.json().getAsJsonObject().get("appearance");
            appearanceText = appearance == null ? "" : StrictJson.writeDocument(appearance);
        } catch (IOException error) {
            throw new IllegalArgumentException("Invalid projectile appearance", error);
        }
        if (appearanceText.length() > 32_767) {
            throw new IllegalArgumentException("Projectile appearance exceeds network text bound");
        }
        // Overwrites canHitAllies and lifetimeTicks, so setCanHitAllies must be called after
        // configureProjectile to take effect.
        canHitAllies = resolvedProjectileSpec.canHitAllies();
        lifetimeTicks = resolvedProjectileSpec.lifetimeTicks();
        projectileSpec = resolvedProjectileSpec;
        // Only non-CONSTANT models synchronize the full spec text; CONSTANT projectiles keep
        // MOTION_SPEC as it was.
        if (resolvedProjectileSpec.motion().model()
                != ProjectileMotion.Model.CONSTANT) {
            try {
                motionText = StrictJson.writeDocument(encoded.json());
            } catch (IOException invalid) {
                throw new IllegalArgumentException(
                        "Invalid projectile configuration", invalid);
            }
            if (motionText.length() > 32_767) {
                throw new IllegalArgumentException(
                        "Projectile configuration exceeds network text bound");
            }
            this.f_19804_.m_135381_(MOTION_SPEC, motionText);
        }
        this.f_19804_.m_135381_(APPEARANCE, appearanceText);
        // The cache is primed with the decoded appearance so getAppearance need not parse text
        // this side just wrote.
        cachedAppearanceText = appearanceText;
        cachedAppearance = resolvedProjectileSpec.appearance();
        this.f_19804_.m_135381_(
                COLLISION_SIZE, resolvedProjectileSpec.collisionSize());
        this.f_19804_.m_135381_(COLLISION_GROWTH_TICKS,
                resolvedProjectileSpec.collisionGrowthTicks());
        this.f_19804_.m_135381_(VISUAL_SCALE, resolvedProjectileSpec.visualScale());
        this.f_19804_.m_135381_(GROWTH_TICKS, resolvedProjectileSpec.growthTicks());
        this.f_19804_.m_135381_(
                SPIN_X_DEGREES_PER_TICK, resolvedProjectileSpec.spinXDegreesPerTick());
        this.f_19804_.m_135381_(
                SPIN_Y_DEGREES_PER_TICK, resolvedProjectileSpec.spinYDegreesPerTick());
        this.f_19804_.m_135381_(
                SPIN_Z_DEGREES_PER_TICK, resolvedProjectileSpec.spinZDegreesPerTick());
        // Health is reset to full on every configuration.
        this.f_19804_.m_135381_(PROJECTILE_HEALTH, resolvedProjectileSpec.maxHealth());
        this.f_19804_.m_135381_(PROJECTILE_MAX_HEALTH, resolvedProjectileSpec.maxHealth());
        this.f_19804_.m_135381_(HIT_RADIUS, resolvedProjectileSpec.hitRadius());

        ProjectileSpec.HomingSpec homingSpec = resolvedProjectileSpec.homing();
        homing = homingSpec.enabled();
        homingDelayTicks = homingSpec.delayTicks();
        homingTurnStrength = homingSpec.turnStrength();
        accelerationPerTick = homingSpec.accelerationPerTick();
        maximumSpeedMultiplier = homingSpec.maxSpeedMultiplier();
        maximumTrackingRange = homingSpec.maxTrackingRange();
        // The homing cap depends on the speed at this moment, so setProjectileSpeed has to come
        // before configureProjectile.
        initialProjectileSpeed = getProjectileSpeed();
        m_6210_();
    }

    /**
     * A non-finite saved vector becomes zero.
     */
    private static Vec3 getVector(CompoundTag compoundTag, String key) {
        return finiteVector(new Vec3(
                compoundTag.m_128459_(key + "X"),
                compoundTag.m_128459_(key + "Y"),
                compoundTag.m_128459_(key + "Z")
        ));
    }

    /**
     * Also checks the squared length, so a vector such as (1e200, 0, 0), finite in each component,
     * is rejected because its square overflows to infinity.
     */
    private static boolean isFinite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_) && Double.isFinite(vector.m_82556_());
    }

    /**
     * Null and non-finite vectors become zero.
     */
    private static Vec3 finiteVector(@Nullable Vec3 vector) {
        return vector == null || !isFinite(vector) ? Vec3.f_82478_ : vector;
    }

    /**
     * Throws IllegalArgumentException naming the field instead of clamping; NaN fails the finite
     * check.
     */
    private static float requireRange(
            String field,
            float value,
            float minimum,
            float maximum) {
        if (!Float.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(
                    field + " must be finite and between "
                            + minimum + " and " + maximum
            );
        }
        return value;
    }

    /**
     * Clamps finite values into range and maps NaN or infinity to the minimum: a saved range of
     * 200 loads as 128, a NaN particle scale as 0.01.
     */
    private static float readFinite(
            CompoundTag tag,
            String key,
            float minimum,
            float maximum) {
        float value = tag.m_128457_(key);
        return Float.isFinite(value)
                ? Mth.m_14036_(value, minimum, maximum)
                : minimum;
    }
}
