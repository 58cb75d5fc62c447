// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.albevia.turtlecore.api.ILivingEntityUseItemAccessor;

/**
 * Carries the accessor that MixinLivingEntityUseItem adds in the game, and the members of the
 * IFireVisualEntity that MixinLivingEntityFireVisual adds; the subclasses declare that one, as
 * javac rejects a pattern `livingEntity instanceof IFireVisualEntity` that always matches.
 */
public abstract class LivingEntity extends Entity implements ILivingEntityUseItemAccessor {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public float yBodyRotO, yHeadRotO;
    private float syncedYBodyRotO, syncedYHeadRotO;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private ResourceLocation fireVisualType;
    private float health;
    private float absorption;
    private float lastHurt;
    private boolean dead;
    private boolean jumping;
    public int f_20916_;
    public int f_20919_;
    private int swingTime;
    private float attackAnim, oAttackAnim;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // health

    public float m_21223_() { return health; }

    public float getHealth() { return m_21223_(); }

    public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0.0F, m_21233_()); }

    public void setHealth(float health) { m_21153_(health); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public float getMaxHealth() { return m_21233_(); }

    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    public float m_6103_() { return absorption; }

    public void m_7911_(float amount) { this.absorption = Math.max(0.0F, amount); }

    public int m_21230_() { return Mth.m_14107_(m_21133_(Attributes.f_22284_)); }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    public MobType m_6336_() { return MobType.f_21640_; }

    public RandomSource m_217043_() { return f_19796_; }

    public Brain<?> m_6274_() { return brain; }

    /**
     * This is always false here, unlike Minecraft, where an entity counts as sleeping while it has
     * a sleeping position.
     */
    public boolean m_5803_() { return false; }

    public void m_6862_(boolean jumping) { this.jumping = jumping; }

    public float m_21324_(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) delta++;
        return oAttackAnim + delta * partialTick;
    }

    @Override
    public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    // attributes

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }

    @Nullable
    public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }

    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    public double getAttributeValue(Attribute attribute) { return m_21133_(attribute); }

    // effects

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    public boolean hasEffect(MobEffect effect) { return m_21023_(effect); }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    @Nullable
    public MobEffectInstance getEffect(MobEffect effect) { return m_21124_(effect); }

    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    public boolean addEffect(MobEffectInstance instance) { return m_7292_(instance); }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance existing = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, existing, instance, source));
        if (existing == null) {
            activeEffects.put(instance.m_19544_(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (existing.m_19558_(instance)) {
            onEffectUpdated(existing, true, source);
            return true;
        }
        return false;
    }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) { return m_147207_(instance, source); }

    public void m_147215_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return;
        MobEffectInstance previous = activeEffects.put(instance.m_19544_(), instance);
        if (previous == null) {
            onEffectAdded(instance, source);
        } else {
            onEffectUpdated(instance, true, source);
        }
    }

    /**
     * Only a DENY result refuses the effect here. In Minecraft with Forge, ALLOW accepts it
     * outright, and DEFAULT goes on to refuse regeneration and poison for undead mobs.
     */
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    public boolean canBeAffected(MobEffectInstance instance) { return m_7301_(instance); }

    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        MobEffectInstance removed = m_6234_(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeEffect(MobEffect effect) { return m_21195_(effect); }

    @Nullable
    public MobEffectInstance m_6234_(@Nullable MobEffect effect) { return activeEffects.remove(effect); }

    protected void onEffectAdded(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_9236_().m_5776_()) instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean forced, @Nullable Entity source) {
        if (forced && !m_9236_().m_5776_()) {
            instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (!m_9236_().m_5776_()) instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
    }

    protected void m_21217_() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(instance.m_19544_()) != instance) continue;
            if (!instance.m_19552_(this, () -> onEffectUpdated(instance, true, null)) && !m_9236_().m_5776_()
                    && activeEffects.get(instance.m_19544_()) == instance) {
                MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
                activeEffects.remove(instance.m_19544_());
                onEffectRemoved(instance);
            }
        }
    }

    // damage, healing, death

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().m_5776_() || m_21224_()) return false;
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            ShieldBlockEvent block = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                blocked = amount <= 0.0F;
            }
        }
        if (f_19802_ > 10 && !source.m_269533_(DamageTypeTags.f_273918_)) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
        }
        f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return !blocked;
    }

    /**
     * A piercing arrow can be blocked here; Minecraft never lets a shield stop one.
     */
    private boolean isDamageSourceBlocked(DamageSource source) {
        if (!m_21254_() || source.m_269533_(DamageTypeTags.f_268524_) && source.m_7640_() == null) return false;
        Vec3 sourcePosition = source.m_7270_();
        if (sourcePosition == null) return false;
        Vec3 view = m_20252_(1.0F);
        Vec3 toSelf = sourcePosition.m_82505_(m_20182_()).m_82541_();
        return new Vec3(toSelf.f_82479_, 0.0, toSelf.f_82481_).m_82526_(view) < 0.0;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float remaining = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - remaining));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, remaining);
        remaining = MinecraftForge.EVENT_BUS.post(damage) ? 0.0F : damage.getAmount();
        if (remaining != 0.0F) {
            m_21153_(m_21223_() - remaining);
            m_7911_(m_6103_() - remaining);
        }
    }

    /**
     * Armor is not worn down here, unlike Minecraft, which damages the worn pieces before it
     * reduces the amount.
     */
    protected float m_21161_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268490_)) return amount;
        return CombatRules.m_19272_(amount, m_21230_(), (float) m_21133_(Attributes.f_22285_));
    }

    /**
     * The Resistance effect lowers nothing here; in Minecraft each level of it first takes away a
     * fifth of the damage.
     */
    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268437_) || amount <= 0.0F) return Math.max(amount, 0.0F);
        if (source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        int protection = EnchantmentHelper.m_44856_(m_6168_(), source);
        return protection > 0 ? CombatRules.m_19269_(amount, protection) : amount;
    }

    /**
     * Only the dead flag is set here; Minecraft also drops loot, credits the killer and sets the
     * dying pose.
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        dead = true;
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        amount = MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
        if (amount <= 0.0F) return;
        float current = m_21223_();
        if (current > 0.0F) m_21153_(current + amount);
    }

    // equipment and item use

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST),
                m_6844_(EquipmentSlot.HEAD));
    }

    @Override
    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> all = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) all.add(m_6844_(slot));
        return all;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
        f_20935_ = stack;
        f_20936_ = event.getDuration();
        usedHand = hand;
    }

    public boolean m_6117_() { return !f_20935_.m_41619_(); }

    public InteractionHand m_7655_() { return usedHand; }

    public ItemStack m_21211_() { return f_20935_; }

    public int m_21212_() { return f_20936_; }

    public void m_21253_() {
        if (!f_20935_.m_41619_()) {
            if (!MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, f_20935_, f_20936_))) {
                f_20935_.m_41674_(m_9236_(), this, f_20936_);
            }
        }
        m_5810_();
    }

    public void m_5810_() {
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
    }

    @Override
    public ItemStack getUseItemValue() { return f_20935_; }

    @Override
    public int getUseItemRemainingValue() { return f_20936_; }

    @Override
    public void setUseItemValue(ItemStack stack) { f_20935_ = stack; }

    @Override
    public void setUseItemRemainingValue(int ticks) { f_20936_ = ticks; }

    public ResourceLocation getFireVisualType() { return fireVisualType; }

    public void setFireVisualType(ResourceLocation type) { fireVisualType = type; }

    /**
     * Forge decides this by asking the item whether it can perform the shield-block tool action,
     * not by its use animation as this stub does.
     */
    public boolean m_21254_() {
        return m_6117_() && f_20935_.m_41780_() == UseAnim.BLOCK && f_20935_.m_41779_() - f_20936_ >= 5;
    }

    // ticking

    @Override
    public void m_8119_() {
        syncAliasedFields();
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (!m_9236_().m_5776_()) detectEquipmentUpdates();
        m_8107_();
    }

    /**
     * The game's check of the equipment each tick: a slot whose stack changed since the last tick
     * posts LivingEquipmentChangeEvent, and the old stack's attribute modifiers for that slot give
     * way to the new one's.
     */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack from = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), to = m_6844_(slot);
            if (ItemStack.m_41728_(from, to)) continue;
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, from, to));
            from.m_41638_(slot).forEach((attribute, modifier) -> m_21051_(attribute).m_22130_(modifier));
            to.m_41638_(slot).forEach((attribute, modifier) -> {
                m_21051_(attribute).m_22130_(modifier);
                m_21051_(attribute).m_22118_(modifier);
            });
            lastEquipment.put(slot, to.m_41777_());
        }
    }

    @Override
    protected void syncAliasedFields() {
        super.syncAliasedFields();
        if (yBodyRotO != syncedYBodyRotO) f_20884_ = yBodyRotO;
        yBodyRotO = syncedYBodyRotO = f_20884_;
        if (yHeadRotO != syncedYHeadRotO) f_20886_ = yHeadRotO;
        yHeadRotO = syncedYHeadRotO = f_20886_;
    }

    /**
     * Unlike Minecraft's base tick, this one deals no suffocation or drowning damage and leaves
     * the air supply alone.
     */
    @Override
    public void m_6075_() {
        super.m_6075_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        syncAliasedFields();
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        m_21217_();
        if (m_21224_() && !m_213877_()) {
            f_20919_++;
            if (f_20919_ >= 20 && !m_9236_().m_5776_()) m_142687_(RemovalReason.KILLED);
        }
    }

    public void m_8107_() {
        // Jump speed is a fixed 0.42 here. Minecraft scales it by the block's jump factor, adds
        // Jump Boost, and keeps a 10-tick delay between jumps.
        if (jumping && m_20096_()) { // jumps off the ground: upward motion and Forge's LivingJumpEvent
            m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
            m_6853_(false);
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
        }
        // Unlike Minecraft, finishing here posts no Forge use-item Tick or Finish event, and it
        // also runs on the client.
        if (m_6117_() && --f_20936_ <= 0) {
            ItemStack used = f_20935_;
            m_5810_();
            used.m_41671_(m_9236_(), this);
        }
        oAttackAnim = attackAnim;
        if (f_20911_) {
            // The swing lasts a fixed 6 ticks here; Minecraft shortens it with Haste and lengthens
            // it with Mining Fatigue.
            if (++swingTime >= 6) {
                swingTime = 0;
                f_20911_ = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
        Vec3 motion = m_20184_();
        f_267362_.m_267566_(Math.min((float) motion.m_165924_() * 4.0F, 1.0F), 0.4F);
        // No gravity is applied here and the drag is a flat 0.91. Minecraft's movement also pulls
        // the entity down by 0.08 each tick and uses the slipperiness of the block underfoot.
        if (motion.m_82556_() > 1.0E-7) {
            m_6478_(MoverType.SELF, motion);
            motion = motion.m_82490_(0.91);
            m_20256_(motion.m_82556_() < 1.0E-5 ? Vec3.f_82478_ : motion);
        }
    }

    // saving

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            activeEffects.values().forEach(instance -> effects.add(instance.m_19555_(new CompoundTag())));
            tag.m_128365_("ActiveEffects", effects);
        }
        return super.m_20240_(tag);
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        // Attributes load here on either side; Minecraft reads them only when the level is not a
        // client one.
        if (tag.m_128441_("Attributes")) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128441_("AbsorptionAmount")) m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128441_("ActiveEffects")) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (instance != null) activeEffects.put(instance.m_19544_(), instance);
            }
        }
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        super.m_20258_(tag);
    }
}
