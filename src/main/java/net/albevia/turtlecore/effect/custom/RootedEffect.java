/*
 * Fixes an entity to the spot where the effect began. m_6385_ records position and dimension under
 * one persistent-data key. m_6742_ moves the entity back to that spot and zeroes its velocity each
 * time it runs, and m_6386_ deletes the record. All of this happens only when m_5776_ is false.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.util.PersistentDataKeys;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class RootedEffect extends MobEffect {
    /**
     * Compound holding doubles x, y, z and the string dimension id, written only by captureAnchor.
     */
    private static final String ANCHOR_TAG = PersistentDataKeys.key("rooted_anchor");

    public RootedEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        CompoundTag anchor = entity.getPersistentData().m_128469_(ANCHOR_TAG);
        // An anchor from another dimension is replaced by the current position, so the entity is
        // never pulled to coordinates from a different dimension.
        if (!anchor.m_128461_("dimension").equals(entity.m_9236_().m_46472_().m_135782_().toString())) {
            anchor = captureAnchor(entity);
        }

        double targetX = anchor.m_128459_("x");
        double targetY = anchor.m_128459_("y");
        double targetZ = anchor.m_128459_("z");
        // Exact comparison; an entity already on the anchor is not moved again.
        if (entity.m_20185_() != targetX || entity.m_20186_() != targetY || entity.m_20189_() != targetZ) {
            entity.m_6021_(targetX, targetY, targetZ);
        }
        // Velocity is zeroed on every run, even when no move was needed, and f_19864_ is set along
        // with it.
        entity.m_20334_(0.0D, 0.0D, 0.0D);
        entity.f_19864_ = true;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // True for any duration and amplifier, so no level or remaining time limits the check in
        // m_6742_.
        return true;
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6385_(entity, attributeMap, amplifier);
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // Each m_6385_ overwrites the anchor, so an instance that runs it again is re-rooted at
        // its current position.
        captureAnchor(entity);
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(entity, attributeMap, amplifier);
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // Removing the key means a later application captures a fresh anchor rather than reusing
        // this one.
        entity.getPersistentData().m_128473_(ANCHOR_TAG);
    }

    private static CompoundTag captureAnchor(LivingEntity entity) {
        CompoundTag anchor = new CompoundTag();
        anchor.m_128347_("x", entity.m_20185_());
        anchor.m_128347_("y", entity.m_20186_());
        anchor.m_128347_("z", entity.m_20189_());
        anchor.m_128359_("dimension", entity.m_9236_().m_46472_().m_135782_().toString());
        entity.getPersistentData().m_128365_(ANCHOR_TAG, anchor);
        return anchor;
    }
}
