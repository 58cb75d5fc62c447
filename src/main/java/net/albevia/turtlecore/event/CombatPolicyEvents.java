/*
 * Forwards Forge healing events to CombatHandler.modifyHealing and mob-effect-added events to
 * MagicScaling.applyEffectDuration. These static @SubscribeEvent methods only run once the class
 * is registered on an event bus.
 */
package net.albevia.turtlecore.event;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.MagicScaling;

/**
 * Shared combat/magic policy events for healing and potion effect duration.
 */
public final class CombatPolicyEvents {

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        CombatHandler.modifyHealing(event);
    }

    /**
     * HIGH priority makes MagicScaling.applyEffectDuration act on the event before
     * default-priority listeners of MobEffectEvent.Added receive it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMobEffectDurationAdded(MobEffectEvent.Added event) {
        MagicScaling.applyEffectDuration(event);
    }
}
