/*
 * Scales damage dealt to a marked target. track stores one multiplier per target with its owner,
 * expiry tick and audience, and modifyDamage applies it to incoming hits depending on the
 * attacker. Under "all" it applies to any hit, under "caster" only to the owner's hits, and under
 * "caster_and_allies" also to attackers that Parties counts as the owner's allies. Expired entries
 * are dropped lazily on lookup, or in bulk by cleanupExpired.
 */
package net.albevia.turtlecore.spell.action;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.capabilities.party.Parties;

import org.jetbrains.annotations.Nullable;

public final class DamageAmplifierTracker {
    /**
     * One entry per target UUID: a later track call replaces the earlier mark, whoever cast it.
     */
    private static final Map<UUID, Entry> entriesByTarget = new HashMap<>();

    private record Entry(UUID ownerId, float multiplier, long expiresAtTick, String audience) {}

    public static void track(ServerPlayer owner, LivingEntity target,
                             float multiplier, int durationTicks, String audience) {
        if (!Float.isFinite(multiplier) || multiplier < 0 || durationTicks < 1) {
            throw new IllegalArgumentException("Damage modifier must be finite, nonnegative, and have a positive duration");
        }
        if (!Set.of("caster", "caster_and_allies", "all").contains(audience)) {
            throw new IllegalArgumentException("Unknown damage modifier audience: " + audience);
        }
        // Expiry is taken from the owner's level tick (e.g. tick 500 plus 60 gives 560), while
        // modifyDamage compares it against the target's level tick.
        entriesByTarget.put(target.m_20148_(), new Entry(owner.m_20148_(), Math.max(0F, multiplier),
                owner.m_9236_().m_46467_() + Math.max(1, durationTicks), audience));
    }
    public static float modifyDamage(@Nullable LivingEntity attacker, LivingEntity target, float amount) {
        Entry entry = entriesByTarget.get(target.m_20148_());
        if (entry == null) return amount;
        // Reaching the expiry tick removes the entry, so the mark stops applying exactly at
        // expiresAtTick.
        if (target.m_9236_().m_46467_() >= entry.expiresAtTick()) {
            entriesByTarget.remove(target.m_20148_());
            return amount;
        }
        // Example: a multiplier of 1.5 turns a 10-damage hit into 15, and 0 cancels it. Under
        // "all", hits with no attacker are scaled too.
        if ("all".equals(entry.audience())) return amount * entry.multiplier();
        if (attacker == null) return amount;
        if (attacker.m_20148_().equals(entry.ownerId())) return amount * entry.multiplier();
        // The ally check needs the owner as a player found through the server by ownerId. If that
        // lookup gives null, only the owner's own hits, handled above, are scaled.
        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) return amount;
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(entry.ownerId());
        boolean allied = owner != null && "caster_and_allies".equals(entry.audience()) && Parties.isAlly(owner, attacker);
        return allied ? amount * entry.multiplier() : amount;
    }

    public static void clear(LivingEntity target) { entriesByTarget.remove(target.m_20148_()); }

    public static void cleanupExpired(long gameTime) {
        entriesByTarget.values().removeIf(entry -> gameTime >= entry.expiresAtTick());
    }

    public static void clearAll() { entriesByTarget.clear(); }
}
