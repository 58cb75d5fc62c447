// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Keeps its owner as a UUID plus a cached entity, and stops sparing the owner once their boxes no
 * longer meet. Each tick it finds the first block, or an entity before it, along that tick's
 * motion. Forge's impact event can cancel the hit; otherwise the hit goes to the entity or block
 * handler.
 */
public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.cachedOwner = owner;
    }

    public void setOwner(@Nullable Entity owner) { m_5602_(owner); }

    @Nullable
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel level) {
            cachedOwner = level.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    public void m_8119_() {
        if (!leftOwner) {
            Entity owner = m_19749_();
            leftOwner = owner == null || !owner.m_20191_().m_82381_(m_20191_().m_82369_(m_20184_()).m_82400_(1.0));
        }
        super.m_8119_();
    }

    protected boolean m_5603_(Entity entity) {
        if (!entity.m_6084_() || !entity.m_6087_() || entity.m_5833_()) return false;
        Entity owner = m_19749_();
        return owner == null || leftOwner || entity != owner;
    }

    /** The hit along this tick's motion: the first block, or an entity before it. */
    protected HitResult hitOnMove() {
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(m_20184_());
        HitResult hit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_();
        EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, start, end,
                m_20191_().m_82369_(m_20184_()).m_82400_(1.0), this::m_5603_);
        return entityHit != null ? entityHit : hit;
    }

    protected void impactAlongMotion() {
        HitResult hit = hitOnMove();
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) m_6532_(hit);
    }

    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }

    protected void m_5790_(EntityHitResult hit) {}

    /**
     * Empty here; vanilla's block hit calls the struck block state's projectile-hit hook.
     */
    protected void m_8060_(BlockHitResult hit) {}

    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).m_82541_().m_82520_(f_19796_.nextGaussian() * 0.0075 * inaccuracy,
                f_19796_.nextGaussian() * 0.0075 * inaccuracy, f_19796_.nextGaussian() * 0.0075 * inaccuracy).m_82490_(velocity);
        m_20256_(motion);
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * 57.2957763671875D));
        m_146926_((float) (Math.atan2(motion.f_82480_, motion.m_165924_()) * 57.2957763671875D));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    /**
     * Here the rotation jumps straight to the motion; vanilla eases it from the previous rotation.
     */
    protected void updateRotation() {
        Vec3 motion = m_20184_();
        if (motion.m_82556_() < 1.0E-7) return;
        m_146926_((float) (Math.atan2(motion.f_82480_, motion.m_165924_()) * 57.2957763671875D));
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * 57.2957763671875D));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        if (leftOwner) tag.m_128379_("LeftOwner", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.m_128471_("LeftOwner");
    }
}
