// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private int knockback;
    private byte pierceLevel;
    private boolean shotFromCrossbow;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
        if (shooter instanceof Player) f_36705_ = Pickup.ALLOWED;
    }

    public void m_36781_(double baseDamage) { this.baseDamage = baseDamage; }

    public double m_36789_() { return baseDamage; }

    public void m_36735_(int knockback) { this.knockback = knockback; }

    public int m_150123_() { return knockback; }

    public byte m_36796_() { return pierceLevel; }

    public void m_36793_(boolean shotFromCrossbow) { this.shotFromCrossbow = shotFromCrossbow; }

    public boolean m_36795_() { return shotFromCrossbow; }

    /**
     * Only the arrow's own block being air frees it here; Minecraft frees it once a small box
     * around its position touches no collision.
     */
    public boolean m_36798_() { return inGround && m_9236_().m_8055_(m_20183_()).m_60795_(); }

    protected abstract ItemStack m_7941_();

    protected boolean m_142470_(Player player) {
        return switch (f_36705_) {
            case ALLOWED -> player.m_150109_().m_36054_(m_7941_());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            case DISALLOWED -> false;
        };
    }

    @Override
    public void m_6123_(Player player) {
        // No shake wait or pickup animation here; Minecraft waits for the shake to end and plays
        // the take animation.
        if (!m_9236_().m_5776_() && (inGround || f_19794_) && m_142470_(player)) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_36798_()) inGround = false;
        // A grounded arrow is never removed here; Minecraft discards it after 1200 ticks in the
        // ground.
        if (inGround && !f_19794_) return;
        if (!f_19794_) impactAlongMotion();
        if (m_213877_()) return;
        Vec3 motion = m_20184_();
        m_146884_(m_20182_().m_82549_(motion));
        updateRotation();
        motion = motion.m_82490_(m_20069_() ? 0.6 : 0.99);
        if (!m_20068_() && !f_19794_) motion = motion.m_82520_(0.0, -0.05, 0.0);
        m_20256_(motion);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        int damage = Mth.m_14165_(Mth.m_14008_(m_20184_().m_82553_() * baseDamage, 0.0, Integer.MAX_VALUE));
        Entity owner = m_19749_();
        if (target.m_6469_(m_269291_().m_269418_(this, owner == null ? this : owner), damage)) {
            if (knockback > 0 && target instanceof LivingEntity living) {
                // Knockback resistance is ignored here; Minecraft scales the push down by it.
                Vec3 push = m_20184_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(knockback * 0.6);
                if (push.m_82556_() > 0.0) living.m_5997_(push.f_82479_, 0.1, push.f_82481_);
            }
            if (target instanceof LivingEntity living) m_7761_(living);
            if (pierceLevel <= 0) m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1));
        }
    }

    protected void m_7761_(LivingEntity target) {}

    @Override
    protected void m_8060_(BlockHitResult hit) {
        m_146884_(hit.m_82450_());
        m_20256_(Vec3.f_82478_);
        inGround = true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("inGround", inGround);
        tag.m_128344_("pickup", (byte) f_36705_.ordinal());
        tag.m_128347_("damage", baseDamage);
        tag.m_128344_("PierceLevel", pierceLevel);
        tag.m_128379_("ShotFromCrossbow", shotFromCrossbow);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inGround = tag.m_128471_("inGround");
        if (tag.m_128441_("damage")) baseDamage = tag.m_128459_("damage");
        f_36705_ = Pickup.values()[Math.floorMod(tag.m_128445_("pickup"), Pickup.values().length)];
        pierceLevel = tag.m_128445_("PierceLevel");
        shotFromCrossbow = tag.m_128471_("ShotFromCrossbow");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
