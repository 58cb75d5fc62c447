// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private double xo, yo, zo;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    public float yRotO, xRotO;
    public boolean f_19794_;
    public boolean noPhysics;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public int tickCount;
    private boolean syncedNoPhysics;
    private float syncedYRotO, syncedXRotO;
    public int f_19802_;
    protected final SynchedEntityData f_19804_;
    public boolean f_19812_;
    public boolean f_19864_;
    private boolean onGround, invulnerable, silent, noGravity, invisible, sprinting, shiftKeyDown;
    private int remainingFireTicks;
    @Nullable private Component customName;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    private boolean addedToWorld;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> capabilityListeners = new ArrayList<>();
    private boolean capabilitiesValid = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.eyeHeight = this.dimensions.f_20378_ * 0.85F;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        this.capabilities.putAll(event.getCapabilities());
        this.capabilityListeners.addAll(event.getListeners());
    }

    protected void m_8097_() {}

    protected void m_7378_(CompoundTag tag) {}

    protected void m_7380_(CompoundTag tag) {}

    public void m_7350_(EntityDataAccessor<?> key) {}

    /**
     * Returns null here; in the game this method is abstract and each entity class supplies its
     * own spawn packet.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public SynchedEntityData m_20088_() { return f_19804_; }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    public Level level() { return m_9236_(); }

    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer m_20194_() { return level.m_7654_(); }

    public DamageSources m_269291_() { return level.m_269111_(); }

    public int m_19879_() { return id; }

    public int getId() { return m_19879_(); }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public UUID getUUID() { return m_20148_(); }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // position and motion

    public Vec3 m_20182_() { return position; }

    public Vec3 position() { return m_20182_(); }

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    public double getX() { return m_20185_(); }

    public double getY() { return m_20186_(); }

    public double getZ() { return m_20189_(); }

    public double m_20227_(double scale) { return m_20186_() + dimensions.f_20378_ * scale; }

    public int m_146903_() { return Mth.m_14107_(m_20185_()); }

    public int m_146904_() { return Mth.m_14107_(m_20186_()); }

    public int m_146907_() { return Mth.m_14107_(m_20189_()); }

    public BlockPos m_20183_() { return BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_()); }

    public BlockPos m_20097_() { return BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_()); }

    public BlockState m_20075_() { return level.m_8055_(m_20097_()); }

    /**
     * Only stores the position; the game's setPos also rebuilds the bounding box and reports the
     * move to the level.
     */
    public void m_6034_(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }

    public void setPos(Vec3 pos) { m_146884_(pos); }

    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot;
        f_19860_ = xRot;
        m_6027_(x, y, z);
    }

    public void m_6021_(double x, double y, double z) { m_6027_(x, y, z); }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, xo, m_20185_()), Mth.m_14139_(partialTick, yo, m_20186_()),
                Mth.m_14139_(partialTick, zo, m_20189_()));
    }

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(Vec3 motion) { m_20256_(motion); }

    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    /**
     * Adds the step unclipped; the game's move resolves collisions, sets onGround, tracks fall
     * distance and triggers the blocks the entity touches.
     */
    public void m_6478_(MoverType type, Vec3 step) {
        m_146884_(position.m_82549_(step));
    }

    /** Block collisions are world physics, which the stand-in does not rebuild: movement passes unclipped. */
    public static Vec3 m_198894_(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        return movement;
    }

    public boolean m_20096_() { return onGround; }

    public boolean onGround() { return m_20096_(); }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    // rotation and view

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public float getYRot() { return m_146908_(); }

    public float getXRot() { return m_146909_(); }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    public void setYRot(float yRot) { m_146922_(yRot); }

    public void setXRot(float xRot) { m_146926_(xRot); }


    public void m_5616_(float yHeadRot) {}

    public void setYHeadRot(float yHeadRot) { m_5616_(yHeadRot); }

    public void m_5618_(float yBodyRot) {}

    public void setYBodyRot(float yBodyRot) { m_5618_(yBodyRot); }

    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.m_14179_(partialTick, f_19859_, yRot);
    }

    public float m_5686_(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.m_14179_(partialTick, f_19860_, xRot);
    }

    public Vec3 m_20252_(float partialTick) { return Vec3.m_82498_(m_5686_(partialTick), m_5675_(partialTick)); }

    public Vec3 getViewVector(float partialTick) { return m_20252_(partialTick); }

    public Vec3 m_20154_() { return m_20252_(1.0F); }

    public Vec3 getLookAngle() { return m_20154_(); }

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        m_146926_(Mth.m_14177_((float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875D)));
        m_146922_(Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F));
        m_5616_(m_146908_());
        f_19860_ = m_146909_();
        f_19859_ = m_146908_();
    }

    // size and eyes

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    /**
     * Swaps the size only; the game also uses the pose, posts Forge's size event and updates eye
     * height.
     */
    public void m_6210_() {
        this.dimensions = m_6972_(Pose.STANDING);
    }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public float getBbWidth() { return m_20205_(); }

    public float getBbHeight() { return m_20206_(); }

    public AABB m_20191_() { return dimensions.m_20393_(m_20185_(), m_20186_(), m_20189_()); }

    public AABB getBoundingBox() { return m_20191_(); }

    public float m_20192_() { return eyeHeight; }

    protected void setEyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; }

    public double m_20188_() { return m_20186_() + eyeHeight; }

    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    public Vec3 getEyePosition() { return m_146892_(); }

    public Vec3 m_20299_(float partialTick) { return m_20318_(partialTick).m_82520_(0.0, eyeHeight, 0.0); }

    public Vec3 getEyePosition(float partialTick) { return m_20299_(partialTick); }

    public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }

    public double distanceToSqr(Vec3 pos) { return m_20238_(pos); }

    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }

    public double distanceToSqr(Entity other) { return m_20280_(other); }

    // flags

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    /**
     * No team check here; in the game a teammate whose team can see friendly invisibles still sees
     * this entity.
     */
    public boolean m_20177_(Player player) { return !player.m_5833_() && m_20145_(); }

    public boolean isInvisibleTo(Player player) { return m_20177_(player); }

    public boolean m_20147_() { return invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    /**
     * Ignores the source; the game lets invulnerability-bypassing and creative-player damage
     * through and makes fire-immune entities immune to fire damage.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }

    public void m_20225_(boolean silent) { this.silent = silent; }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean m_6047_() { return m_6144_(); }

    public boolean m_5833_() { return false; }

    public boolean isSpectator() { return m_5833_(); }

    public boolean m_6087_() { return false; }

    public boolean isPickable() { return m_6087_(); }

    public boolean m_5829_() { return false; }

    public float m_6143_() { return 0.0F; }

    public boolean m_6084_() { return !m_213877_(); }

    public boolean isAlive() { return m_6084_(); }

    /**
     * Always false here; the game decides alliance by scoreboard team.
     */
    public boolean m_7307_(Entity other) { return false; }

    /**
     * Derived from water and sprinting here; the game reads a synced swimming flag set by its own
     * swimming update.
     */
    public boolean isSwimming() { return m_20069_() && m_20142_(); }

    /**
     * Checks the fluid at the block position only; the game uses a per-tick state taken from the
     * whole box.
     */
    public boolean m_20069_() { return level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_); }

    public boolean m_5842_() {
        return level.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_())).m_205070_(FluidTags.f_13131_);
    }

    public Iterable<ItemStack> m_20158_() { return List.of(); }

    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }

    public boolean m_5825_() { return type.m_20672_(); }

    public int m_20094_() { return remainingFireTicks; }

    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }

    /**
     * The game first reduces the time for living entities by their fire protection.
     */
    public void m_20254_(int seconds) {
        if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20;
    }

    public void m_20095_() { m_7311_(0); }

    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6673_(source)) f_19864_ = true;
        return false;
    }

    public void m_6123_(Player player) {}

    public void m_8038_(ServerLevel level, LightningBolt bolt) {
        m_7311_(remainingFireTicks + 1);
        // Fire ticks start at 0 here, so a first strike leaves 1 tick and skips the 8 seconds; the
        // game starts them at -1, so the same strike reaches 0 and sets 160.
        if (remainingFireTicks == 0) m_20254_(8);
        // Fixed at 5 here; under Forge the damage comes from the bolt, which defaults to 5.
        m_6469_(m_269291_().m_269548_(), 5.0F);
    }

    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); }

    public Component getName() { return m_7755_(); }

    public void m_6593_(@Nullable Component name) { this.customName = name; }

    /** A player uses this entity (right-click); entities without a use pass. */
    public net.minecraft.world.InteractionResult m_6096_(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

    public boolean m_8077_() { return customName != null; }

    public boolean hasCustomName() { return m_8077_(); }

    // ticking and removal

    public void m_8119_() { m_6075_(); }

    public void tick() { m_8119_(); }

    /** Fields the mod reads or writes under both names: whichever was written since the last sync wins. */
    protected void syncAliasedFields() {
        if (noPhysics != syncedNoPhysics) f_19794_ = noPhysics;
        noPhysics = syncedNoPhysics = f_19794_;
        if (yRotO != syncedYRotO) f_19859_ = yRotO;
        yRotO = syncedYRotO = f_19859_;
        if (xRotO != syncedXRotO) f_19860_ = xRotO;
        xRotO = syncedXRotO = f_19860_;
        // Copied one way, so a write to tickCount is lost at the next sync; in the game both names
        // are one field.
        tickCount = f_19797_;
    }

    public void m_6075_() {
        syncAliasedFields();
        xo = m_20185_();
        yo = m_20186_();
        zo = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        syncAliasedFields();
        if (level.m_5776_()) return;
        if (remainingFireTicks > 0) {
            if (m_5825_()) {
                m_7311_(Math.max(0, remainingFireTicks - 4));
            } else {
                // The game skips this hit while the entity is in lava.
                if (remainingFireTicks % 20 == 0) m_6469_(m_269291_().m_269387_(), 1.0F);
                m_7311_(remainingFireTicks - 1);
            }
        }
        if (m_20069_()) m_20095_();
        checkInsideBlocks();
    }

    /** As the entity moves: each block its box is inside acts on it (Block.entityInside). */
    protected void checkInsideBlocks() {
        AABB box = m_20191_().m_82406_(1.0E-7);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            level.m_8055_(pos).m_60682_(level, pos, this);
        }
    }

    /**
     * Only records the first reason; the game also unseats passengers and tells the level to drop
     * the entity.
     */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void remove(RemovalReason reason) { m_142687_(reason); }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void discard() { m_146870_(); }

    public boolean m_213877_() { return removalReason != null; }

    public boolean isRemoved() { return m_213877_(); }

    public boolean isAddedToWorld() { return addedToWorld; }

    public void onAddedToWorld() { addedToWorld = true; }

    public void onRemovedFromWorld() { addedToWorld = false; }

    // capabilities

    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> result = provider.getCapability(capability, side);
            if (result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return getCapability(capability, null); }

    public void invalidateCaps() {
        capabilitiesValid = false;
        capabilityListeners.forEach(Runnable::run);
    }

    public void reviveCaps() { capabilitiesValid = true; }

    // saving

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        // Always 0, as this stub keeps no fall distance; the game saves the real value.
        tag.m_128350_("FallDistance", 0.0F);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        // Saved as plain text here; the game saves the name as JSON text.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = new CompoundTag();
        capabilities.forEach((key, provider) -> {
            if (provider instanceof net.minecraftforge.common.util.INBTSerializable<?> serializable) {
                caps.m_128365_(key.toString(), (net.minecraft.nbt.Tag) serializable.serializeNBT());
            }
        });
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            tags.forEach(name -> list.add(StringTag.m_129297_(name)));
            tag.m_128365_("Tags", list);
        }
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("Pos")) {
            ListTag pos = tag.m_128437_("Pos", 6);
            m_6027_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        }
        if (tag.m_128441_("Motion")) {
            ListTag motion = tag.m_128437_("Motion", 6);
            // Not clamped here; the game turns any motion component larger than 10 in size to 0.
            m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (tag.m_128441_("Rotation")) {
            ListTag rotation = tag.m_128437_("Rotation", 5);
            m_146922_(rotation.m_128775_(0));
            m_146926_(rotation.m_128775_(1));
        }
        if (tag.m_128441_("Fire")) remainingFireTicks = tag.m_128448_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        // Read as literal text, so a name the game saved as JSON shows its raw JSON here.
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        capabilities.forEach((key, provider) -> {
            if (provider instanceof net.minecraftforge.common.util.INBTSerializable<?> serializable
                    && caps.m_128441_(key.toString())) {
                deserializeCap(serializable, caps.m_128423_(key.toString()));
            }
        });
        if (tag.m_128441_("Tags")) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        m_7378_(tag);
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.nbt.Tag> void deserializeCap(net.minecraftforge.common.util.INBTSerializable<T> cap, net.minecraft.nbt.Tag tag) {
        cap.deserializeNBT((T) tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.m_128500_(value));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_7755_().getString() + " id=" + id + " pos=" + position + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
