/*
 * Tracks summoned entities per dimension, with their owner, expiry tick, inherited target and
 * spell id, and steers their targeting. track writes these into the entity's persistent data and
 * then calls restore, which reads the tag back into the in-memory map; restore alone re-registers
 * an entity that already carries the tag. tick walks one level's entries: it drops missing or dead
 * entities, calls m_146870_ on expired ones and corrects each owned mob's target. filterTarget
 * applies the same owner and party rules to a target proposed for a mob. The lookup methods treat
 * an untracked id as having no owner and DEFAULT combat rules.
 */
package net.albevia.turtlecore.spell.action;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.spec.CombatSpec;
import net.albevia.turtlecore.util.PersistentDataKeys;

import org.jetbrains.annotations.Nullable;

public final class SummonTracker {
    private static final String NBT_KEY =
            PersistentDataKeys.key("summon");
    private static final String OWNER_KEY = "owner";
    private static final String EXPIRY_KEY = "expiry";
    private static final String TARGET_KEY = "target";
    /**
     * Entries are grouped by dimension for tick, yet get and remove take only the UUID.
     */
    private static final DimensionTrackedMap<ResourceKey<Level>, SummonEntry>
            SUMMONS = new DimensionTrackedMap<>();

    public static void track(ServerLevel serverLevel,
                             UUID entityId,
                             @Nullable UUID ownerId,
                             int lifetimeTicks) {

        track(serverLevel, entityId, ownerId, lifetimeTicks, null);
    }

    public static void track(ServerLevel serverLevel,
                             UUID entityId,
                             @Nullable UUID ownerId,
                             int lifetimeTicks,
                             @Nullable UUID inheritedTarget) {
        track(serverLevel, entityId, ownerId, lifetimeTicks, inheritedTarget, null);
    }

    public static void track(ServerLevel serverLevel,
                             UUID entityId,
                             @Nullable UUID ownerId,
                             int lifetimeTicks,
                             @Nullable UUID inheritedTarget,
                             @Nullable ResourceLocation spellId) {

        // Negative lifetimes throw, while zero means the summon never expires.
        if (lifetimeTicks < 0) {
            throw new IllegalArgumentException("Summon lifetime cannot be negative");
        }
        // The entity must be findable in this level at call time; otherwise it is silently left
        // untracked.
        Entity entity = serverLevel.m_8791_(entityId);
        if (entity == null) return;
        // With neither an owner nor a lifetime there is nothing to enforce, so no tag is written.
        if (ownerId == null && lifetimeTicks == 0) return;

        CompoundTag tag = new CompoundTag();
        if (ownerId != null) tag.m_128362_(OWNER_KEY, ownerId);
        if (inheritedTarget != null) tag.m_128362_(TARGET_KEY, inheritedTarget);
        if (spellId != null) tag.m_128359_("spell", spellId.toString());
        // Expiry is stored as an absolute tick of the m_129783_ level: at tick 1000 with a
        // lifetime of 200 it stores 1200.
        if (lifetimeTicks > 0) {
            tag.m_128356_(EXPIRY_KEY, serverLevel.m_7654_().m_129783_().m_46467_() + lifetimeTicks);
        }
        // The new tag replaces any summon tag the entity already had.
        entity.getPersistentData().m_128365_(NBT_KEY, tag);
        restore(entity);
    }

    public static void restore(Entity entity) {

        // Entities outside a ServerLevel, or without the tag, are ignored.
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (!entity.getPersistentData().m_128441_(NBT_KEY)) return;
        CompoundTag tag = entity.getPersistentData().m_128469_(NBT_KEY);
        UUID ownerId = tag.m_128403_(OWNER_KEY)
                ? tag.m_128342_(OWNER_KEY)
                : null;
        // A missing expiry becomes Long.MAX_VALUE, so the currentTick >= expiryTick check in tick
        // never fires for it.
        long expiryTick = tag.m_128441_(EXPIRY_KEY)
                ? tag.m_128454_(EXPIRY_KEY)
                : Long.MAX_VALUE;
        SUMMONS.put(serverLevel.m_46472_(), entity.m_20148_(),
                new SummonEntry(ownerId, expiryTick,
                        tag.m_128403_(TARGET_KEY) ? tag.m_128342_(TARGET_KEY) : null,
                        ResourceLocation.m_135820_(tag.m_128461_("spell"))));
    }

    @Nullable
    public static UUID getOwnerUUID(UUID summonId) {

        SummonEntry summonEntry = SUMMONS.get(summonId);
        return summonEntry == null ? null : summonEntry.ownerId();
    }

    public static boolean isOwnedBy(UUID summonId,
                                    UUID ownerId) {

        SummonEntry summonEntry = SUMMONS.get(summonId);
        // An ownerless summon is never owned by anyone, since equals against a null owner is
        // false.
        return summonEntry != null && ownerId.equals(summonEntry.ownerId());
    }

    public static boolean hasSameOwner(UUID firstSummonId,
                                       UUID secondSummonId) {

        SummonEntry firstSummon = SUMMONS.get(firstSummonId);
        SummonEntry secondSummon = SUMMONS.get(secondSummonId);
        // Two ownerless summons never count as sharing an owner.
        return firstSummon != null && firstSummon.ownerId() != null
                && secondSummon != null
                && firstSummon.ownerId().equals(secondSummon.ownerId());
    }

    public static CombatSpec getCombatRules(
            @Nullable Entity entity) {
        SummonEntry entry = entity == null ? null : SUMMONS.get(entity.m_20148_());
        // Falls back to DEFAULT for a null or untracked entity, a missing spell id, or an id
        // SpellManager cannot resolve.
        SpellManager.SpellDefinition definition = entry == null || entry.spellId() == null
                ? null : SpellManager.getById(entry.spellId());
        return definition == null
                ? CombatSpec.DEFAULT
                : definition.spellSpec().combat();
    }

    @Nullable
    public static LivingEntity filterTarget(Mob mob, @Nullable LivingEntity proposed) {
        SummonEntry entry = SUMMONS.get(mob.m_20148_());
        // Untracked mobs, mobs outside a ServerLevel and ownerless summons keep the proposed
        // target unchanged.
        if (entry == null || !(mob.m_9236_() instanceof ServerLevel level)
                || entry.ownerId() == null) {
            return proposed;
        }
        Entity owner = level.m_8791_(entry.ownerId());
        // An owner that cannot be found or is not a Player leaves the proposal as it is. If the
        // owning player's m_6084_ is false, the summon gets no target at all.
        if (!(owner instanceof Player player)) return proposed;
        if (!player.m_6084_()) return null;
        Entity inherited = entry.targetId() == null
                ? null : level.m_8791_(entry.targetId());
        // A live, non-allied inherited target overrides whatever was proposed.
        if (inherited instanceof LivingEntity livingTarget && livingTarget.m_6084_()
                && !Parties.isAlly(player, livingTarget)) return livingTarget;
        // Otherwise only proposals that are party allies of the owner are refused.
        return proposed != null && Parties.isAlly(player, proposed) ? null : proposed;
    }

    public static void tick(ServerLevel serverLevel) {

        // The clock is the same m_129783_ level time that track used, so expiry compares
        // consistently whatever level is ticking.
        long currentTick = serverLevel.m_7654_().m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, SummonEntry>> summons =
                SUMMONS.iterator(serverLevel.m_46472_());
        while (summons.hasNext()) {
            Map.Entry<UUID, SummonEntry> trackedSummon = summons.next();
            Entity entity = serverLevel.m_8791_(trackedSummon.getKey());
            if (entity == null || !entity.m_6084_()) {
                summons.remove();
                continue;
            }
            SummonEntry summonEntry = trackedSummon.getValue();
            // With an expiry of 1200, the summon is removed and discarded on the first tick where
            // the clock reads 1200 or more.
            if (currentTick >= summonEntry.expiryTick()) {
                summons.remove();
                entity.m_146870_();
                continue;
            }
            // Ownerless summons and non-Mob summons are subject only to expiry.
            if (summonEntry.ownerId() == null
                    || !(entity instanceof Mob mob)) continue;
            Entity owner = serverLevel.m_8791_(summonEntry.ownerId());
            LivingEntity target = mob.m_5448_();
            // An owner that is missing, not living, or fails m_6084_ leaves the mob with no
            // target.
            if (!(owner instanceof LivingEntity livingOwner) || !owner.m_6084_()) {
                mob.m_6710_(null);
            } else if (owner instanceof Player) {
                Entity inherited = summonEntry.targetId() == null
                        ? null : serverLevel.m_8791_(summonEntry.targetId());
                // For a player owner, a live, non-allied inherited target is forced every tick.
                // Failing that, a dead or allied current target is cleared.
                if (inherited instanceof LivingEntity livingTarget && livingTarget.m_6084_()
                        && !Parties.isAlly(livingOwner, livingTarget)) {
                    mob.m_6710_(livingTarget);
                } else if (target != null && (!target.m_6084_()
                        || Parties.isAlly(livingOwner, target))) {
                    mob.m_6710_(null);
                }
            } else if (target != null && !target.m_6084_()) {
                mob.m_6710_(null);
            }
        }
    }

    public static void remove(UUID entityId) {

        // Removes the entry from whichever dimension holds it; the entity's persistent tag stays,
        // so a later restore re-registers it.
        SUMMONS.remove(entityId);
    }

    public static void clearAll() {

        SUMMONS.clear();
    }

    private record SummonEntry(@Nullable UUID ownerId,
                               long expiryTick,
                               @Nullable UUID targetId,
                               @Nullable ResourceLocation spellId) {}
}
