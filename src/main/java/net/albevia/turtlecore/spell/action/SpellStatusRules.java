/*
 * Stores per-entity CombatSpec overrides for spell status effects and enforces the pinning that
 * holds a frozen entity in place. mark writes the rules to an in-memory UUID map and to the
 * entity's persistent data, and get rebuilds a missing map entry from that data, so the rules
 * outlast the map being emptied. When the rules or the pinned flag call for it, tickPinned removes
 * CHILLED and holds the entity still. release undoes that and drops the rules once CHILLED is
 * gone. The event handlers release entities that have lost both CHILLED and FROZEN, and prune the
 * maps when entities leave or the server stops.
 */
package net.albevia.turtlecore.spell.action;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.spell.spec.CombatSpec;

public final class SpellStatusRules {
    /**
     * RULES names the persistent compound holding the serialized CombatSpec; PINNED names a
     * boolean flag in the same persistent data.
     */
    private static final String RULES = "turtlecore:spell_status_rules";
    private static final String PINNED = "turtlecore:spell_frozen_position";
    private static final Map<UUID, CombatSpec> EFFECT_RULES =
            new HashMap<>();
    /**
     * Anchor positions for pinned players, captured on their first pinned tick.
     */
    private static final Map<UUID, Vec3> POSITIONS =
            new HashMap<>();

    public static void mark(LivingEntity entity,
                            CombatSpec rules) {

        // A no-op on the client, so neither the map nor persistent data is touched there.
        if (entity.m_9236_().m_5776_()) return;
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // DEFAULT rules are neither cached nor written, so marking with DEFAULT leaves any earlier
        // non-default rules in place.
        if (rules.equals(CombatSpec.DEFAULT)) return;
        EFFECT_RULES.put(entity.m_20148_(), rules);
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Vanilla", rules.vanillaMitigation());
        tag.m_128379_("Shatter", rules.separateShatter());
        tag.m_128379_("Direct", rules.directCasterSource());
        tag.m_128405_("FreezeTicks", rules.chilledFreezeTicks());
        tag.m_128379_("Pin", rules.pinFrozenPosition());
        entity.getPersistentData().m_128365_(RULES, tag);
        // An entity that is already FROZEN when marked with pinning rules is pinned right away
        // rather than on its next tick.
        if (entity.m_21023_(CoreEffects.FROZEN.get())
                && rules.pinFrozenPosition()) setPinned(entity, true);
    }

    public static CombatSpec get(LivingEntity entity) {

        // On the client, or with the module off, this returns DEFAULT without reading or filling
        // the cache.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)
                || entity.m_9236_().m_5776_()) return CombatSpec.DEFAULT;
        CombatSpec existing = EFFECT_RULES.get(entity.m_20148_());
        if (existing != null) return existing;
        // On a cache miss the rules are rebuilt from the persistent tag, for example after leave
        // or stopped emptied the map.
        if (!entity.getPersistentData().m_128441_(RULES)) return CombatSpec.DEFAULT;
        CompoundTag tag = entity.getPersistentData().m_128469_(RULES);
        CombatSpec rules = new CombatSpec(tag.m_128471_("Vanilla"),
                tag.m_128471_("Shatter"),
                tag.m_128471_("Direct"),
                Mth.m_14045_(tag.m_128451_("FreezeTicks"), 0,
                        12000),
                tag.m_128471_("Pin"));
        EFFECT_RULES.put(entity.m_20148_(), rules);
        return rules;
    }

    public static void setPinned(LivingEntity entity,
                                 boolean pinned) {

        // The module requirement applies only when pinning, so release can still clear the flag
        // while the module is disabled.
        if (pinned) CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        entity.getPersistentData().m_128379_(PINNED, pinned);
    }

    public static boolean isPinned(LivingEntity entity) {

        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return false;
        return entity.getPersistentData().m_128471_(PINNED);
    }

    public static boolean tickPinned(LivingEntity entity) {

        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return false;
        // Pinning applies when either the rules request it or the flag is already set.
        if (!get(entity).pinFrozenPosition() && !isPinned(entity)) {
            return false;
        }

        // CHILLED is removed and the flag set on every call that gets past the first check. That
        // happens before the FROZEN check, so the method returns true even on the client or
        // without FROZEN.
        entity.m_21195_(CoreEffects.CHILLED.get());
        setPinned(entity, true);
        MobEffectInstance effect = entity.m_21124_(CoreEffects.FROZEN.get());
        // Nothing is held in place on the client, when FROZEN is missing, or when its m_19557_ is
        // 2 or less, but the call still reports true.
        if (entity.m_9236_().m_5776_() || effect == null
                || effect.m_19557_() <= 2) return true;
        // Mobs are not moved back to a position. Their velocity and flags are reset every tick,
        // and m_26573_ is called on their m_21573_.
        if (entity instanceof Mob mob) {
            mob.m_20256_(Vec3.f_82478_);
            mob.m_21557_(true);
            mob.f_19864_ = true;
            mob.m_6858_(false);
            mob.m_6862_(false);
            mob.m_21573_().m_26573_();
        } else if (entity instanceof Player player) {
            // Players are anchored to the position seen on their first pinned tick.
            // computeIfAbsent keeps that value until release or leave removes it, and m_6021_ puts
            // them back there every tick.
            Vec3 position = POSITIONS.computeIfAbsent(player.m_20148_(), ignored -> player.m_20182_());
            player.m_150110_().f_35938_ = false;
            // f_35935_ is forced false only for players whose m_7500_ is false, which matches
            // release setting it back true only when m_7500_ is true.
            if (!player.m_7500_()) {
                player.m_150110_().f_35935_ = false;
            }

            player.m_5810_();
            player.m_6858_(false);
            player.m_6862_(false);
            player.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
            player.f_19864_ = true;
        }

        return true;
    }

    public static void release(LivingEntity entity) {

        // The raw flag is read before it is cleared, bypassing the module check in isPinned, so
        // movement state is restored even with the module disabled.
        boolean pinned = entity.getPersistentData().m_128471_(PINNED);
        setPinned(entity, false);
        POSITIONS.remove(entity.m_20148_());
        if (!entity.m_9236_().m_5776_() && pinned) {
            if (entity instanceof Mob mob) {
                mob.m_21557_(false);
            }

            if (entity instanceof Player player) {
                // f_35938_ becomes true for non-server players and, for a ServerPlayer, the
                // negation of m_46407_ on its f_8941_ game mode's m_9290_.
                player.m_150110_().f_35938_ = !(player instanceof ServerPlayer serverPlayer)
                        || !serverPlayer.f_8941_.m_9290_().m_46407_();
                if (player.m_7500_()) {
                    player.m_150110_().f_35935_ = true;
                }
            }

            entity.m_20256_(Vec3.f_82478_);
            entity.f_19864_ = true;
        }

        // Rules are dropped only once CHILLED is gone or the module is off; a still-chilled entity
        // keeps them for the next pin.
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)
                || !entity.m_21023_(CoreEffects.CHILLED.get())) {
            EFFECT_RULES.remove(entity.m_20148_());
            entity.getPersistentData().m_128473_(RULES);
        }
    }

    @SubscribeEvent
    public static void expire(LivingEvent.LivingTickEvent event) {

        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // Only entities with cached rules are checked, so rules present only in persistent data
        // are not released here until get reloads them.
        if (EFFECT_RULES.containsKey(entity.m_20148_())
                && !entity.m_21023_(CoreEffects.CHILLED.get())
                && !entity.m_21023_(CoreEffects.FROZEN.get())) {
            release(entity);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {

        if (event.getLevel().m_5776_()) return;
        // Leaving clears the in-memory state but not the persistent tags, so get restores the
        // rules if the entity is loaded again.
        EFFECT_RULES.remove(event.getEntity().m_20148_());
        POSITIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {

        // Only the maps are cleared; persistent tags on entities remain.
        EFFECT_RULES.clear();
        POSITIONS.clear();
    }
}
