/*
 * Holds an entity in place while the effect is active and keeps clients told about it through
 * FrozenDataS2C. m_6742_ applies the hold each time it runs, but it defers to SpellStatusRules
 * while the entity is pinned. The hold is made of an Immobilization entry, a transient speed
 * modifier on players and ice friction. m_6385_ announces the frozen state together with the
 * current pin flag. m_6386_ announces the end and undoes each piece of that state. The reason and
 * modifier names below must match between the calls that apply and release them.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.albevia.turtlecore.attribute.AttributeModifiers;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.effects.FrozenDataS2C;
import net.albevia.turtlecore.spell.action.SpellStatusRules;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public class FrozenEffect extends MobEffect {
    /**
     * Key under which Immobilization records this hold; the release in m_6386_ has to pass the
     * same string to find it.
     */
    private static final String IMMOBILIZE_REASON = "frozen";
    /**
     * Modifier name shared by applyTransientModifier and removeModifier, so both calls address the
     * same speed modifier.
     */
    private static final String MOVEMENT_MODIFIER = "frozen_movement_speed";

    public FrozenEffect(MobEffectCategory mobEffectCategory, int color) {
        super(mobEffectCategory, color);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // While SpellStatusRules reports a pin, only the player speed modifier is kept; chill
        // removal, immobilization and ice friction are all skipped for that run.
        if (SpellStatusRules.tickPinned(entity)) {
            if (!entity.m_9236_().m_5776_() && entity instanceof Player) {
                // MULTIPLY_TOTAL scales the final value by (1 + amount), so -1.0 gives a factor of
                // 0: a player with speed 0.1 ends at 0.1 × 0 = 0.
                AttributeModifiers.applyTransientModifier(entity, Attributes.f_22279_, MOVEMENT_MODIFIER, -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            return;
        }
        if (!entity.m_9236_().m_5776_()) {
            // CHILLED is removed on every unpinned run, so it cannot sit alongside this effect.
            entity.m_21195_(CoreEffects.CHILLED.get());
            Immobilization.apply(entity, IMMOBILIZE_REASON, true);
            if (entity instanceof Player) {
                AttributeModifiers.applyTransientModifier(entity, Attributes.f_22279_, MOVEMENT_MODIFIER, -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
        }

        // Unlike the steps above, this sits outside the m_5776_ guard and runs on both sides.
        Immobilization.applyIceFriction(entity);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returns true for every duration and amplifier, so no level or remaining time limits when
        // m_6742_ does its work.
        return true;
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6385_(entity, attributeMap, amplifier);
        if (!entity.m_9236_().m_5776_()) {
            // The pin flag is read once, here; later pin changes are not resent by this method.
            CoreNetworking.sendToTrackingAndSelf(
                    new FrozenDataS2C(entity.m_19879_(), true, SpellStatusRules.isPinned(entity)),
                    entity
            );
        }
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(entity, attributeMap, amplifier);
        if (!entity.m_9236_().m_5776_()) {
            CoreNetworking.sendToTrackingAndSelf(
                    new FrozenDataS2C(entity.m_19879_(), false),
                    entity
            );
            // Releases immobilization, the pin and the speed modifier unconditionally, even if the
            // entity was never pinned or is not a player.
            Immobilization.release(entity, IMMOBILIZE_REASON);
            SpellStatusRules.release(entity);
            AttributeModifiers.removeModifier(entity, Attributes.f_22279_, MOVEMENT_MODIFIER);
        }
    }

    /**
     * The frozen flag comes from m_21023_, so this sends false for an entity without FROZEN rather
     * than sending nothing.
     */
    public static void syncToPlayer(ServerPlayer player, LivingEntity entity) {
        CoreNetworking.sendToPlayer(new FrozenDataS2C(entity.m_19879_(), entity.m_21023_(CoreEffects.FROZEN.get()), SpellStatusRules.isPinned(entity)), player);
    }
}
