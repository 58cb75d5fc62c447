// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.albevia.turtlecore.api.IFireVisualEntity;

public abstract class Player extends LivingEntity implements IFireVisualEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    private int score;
    private int attackStrengthTicker;
    private int modelCustomisation = 0x7F;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.f_36095_ = new InventoryMenu(inventory, !level.m_5776_(), this);
        this.f_36096_ = f_36095_;
        this.setEyeHeight(1.62F);
        this.m_21051_(Attributes.f_22281_).m_22100_(1.0);
        this.m_21051_(Attributes.f_22279_).m_22100_(0.1);
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    public Inventory m_150109_() { return inventory; }

    public Inventory getInventory() { return m_150109_(); }

    public Abilities m_150110_() { return abilities; }

    public Abilities getAbilities() { return m_150110_(); }

    public FoodData m_36324_() { return foodData; }

    public ItemCooldowns m_36335_() { return cooldowns; }

    /**
     * Always false in this stub; in Minecraft each concrete player class reports its own game
     * mode.
     */
    public boolean m_7500_() { return false; }

    @Override
    public boolean m_6087_() { return !m_5833_() && super.m_6087_(); }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    public void m_5661_(Component message, boolean actionBar) {}

    public void m_6885_() {}

    public void onUpdateAbilities() { m_6885_(); }

    /**
     * All parts count as shown here by default; in Minecraft the shown parts follow the client's
     * settings.
     */
    public boolean m_36170_(PlayerModelPart part) { return (modelCustomisation & part.m_36445_()) == part.m_36445_(); }

    @Override
    public HumanoidArm m_5737_() { return mainArm; }

    /**
     * Ability invulnerability blocks every source here; Minecraft lets sources that bypass
     * invulnerability through and also applies its damage game rules.
     */
    @Override
    public boolean m_6673_(DamageSource source) { return super.m_6673_(source) || abilities.f_35934_; }

    /** A player's damage step is its own: it sets absorption and health itself, each once. */
    @Override
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return;
        amount = m_6515_(source, m_21161_(source, hurt.getAmount()));
        float toHealth = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - toHealth));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, toHealth);
        // No food exhaustion, combat tracking or statistics follow the damage here, unlike
        // Minecraft.
        if (!MinecraftForge.EVENT_BUS.post(damage) && damage.getAmount() != 0.0F) m_21153_(m_21223_() - damage.getAmount());
    }

    // equipment lives in the inventory

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.selected(), stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    // experience and score

    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /**
     * No Forge PlayerXpEvent.XpChange is posted here; under Forge that event may cancel the gain
     * or change its amount first.
     */
    public void m_6756_(int amount) {
        m_36401_(amount);
        f_36080_ += (float) amount / m_36323_();
        f_36079_ = Mth.m_14045_(f_36079_ + amount, 0, Integer.MAX_VALUE);
        while (f_36080_ < 0.0F) {
            float points = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + points / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
    }

    public int m_36344_() { return score; }

    public void m_36397_(int score) { this.score = score; }

    public void m_36401_(int amount) { this.score += amount; }

    // combat

    public float getAttackStrengthScale(float partialTick) {
        float delay = (float) (1.0D / m_21133_(Attributes.f_22283_) * 20.0D);
        return Mth.m_14036_((attackStrengthTicker + partialTick) / delay, 0.0F, 1.0F);
    }

    public void m_36334_() { attackStrengthTicker = 0; }

    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Only the scaled attack attribute is dealt; Minecraft adds enchantment damage, critical
        // hits, knockback and sweep attacks.
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + getAttackStrengthScale(0.5F) * getAttackStrengthScale(0.5F) * 0.8F);
        if (damage > 0.0F && target.m_6469_(m_269291_().m_269075_(this), damage)) {
            net.minecraft.world.item.enchantment.EnchantmentHelper.m_44896_(this, target);
        }
        // Minecraft resets the charge before dealing the hit.
        m_36334_(); // after the hit, so the hit's events still see the attack's charge
    }

    public void attack(Entity target) { m_5706_(target); }

    /** Right-click on an entity: EntityInteract (cancelable), the entity's own use, then the held item's use on it. */
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, net.minecraft.world.InteractionHand hand) {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity))) {
            // A canceled interaction always returns PASS here; under Forge the event's own
            // cancellation result is returned.
            return net.minecraft.world.InteractionResult.PASS;
        }
        ItemStack stack = m_21120_(hand);
        net.minecraft.world.InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_() || stack.m_41619_() || !(entity instanceof LivingEntity living)) return result;
        return stack.m_41720_().m_6880_(stack, this, living, hand);
    }

    @javax.annotation.Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // No pickup delay, throw motion or thrower is set on the drop here, unlike Minecraft.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    // ticking and saving

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        attackStrengthTicker++;
        cooldowns.m_41518_();
        if (!m_9236_().m_5776_()) foodData.m_38710_(this);
        inventory.m_36068_();
        if (m_21223_() > 0.0F && !m_5833_()) {
            for (Entity touched : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), e -> !e.m_213877_())) {
                touched.m_6123_(this);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.selected());
        tag.m_128405_("Score", score);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
        foodData.m_38719_(tag);
        abilities.m_35945_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = inventory.selected = tag.m_128451_("SelectedItemSlot");
        score = tag.m_128451_("Score");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = tag.m_128457_("XpP");
        f_36079_ = tag.m_128451_("XpTotal");
        foodData.m_38715_(tag);
        abilities.m_35950_(tag);
    }
}
