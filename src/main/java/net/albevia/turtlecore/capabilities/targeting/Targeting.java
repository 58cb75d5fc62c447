package net.albevia.turtlecore.capabilities.targeting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.targeting.TargetS2C;
import net.albevia.turtlecore.network.packet.targeting.ToggleLockS2C;

import org.jetbrains.annotations.Nullable;

/**
 * Target selection along the player's look and the server-held lock-on. The lock lives in the
 * PLAYER_TARGET capability; CoreEvents releases it once the target is gone or 25 blocks away.
 * Without the TARGETING module no player has the capability, so nothing is ever locked.
 */
public final class Targeting {
    public static final double TARGET_RANGE = 25.0D;
    /** Entity boxes are grown by this much so small or distant targets are easier to pick. */
    private static final double PICK_MARGIN = 0.3D;

    /**
     * The nearest living entity on the player's look ray, cut short by the first solid block.
     * Works on either side, since it reads only the player's own level.
     */
    @Nullable
    public static LivingEntity getTarget(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(TARGET_RANGE));
        HitResult blockHit = player.m_9236_().m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.m_6662_() != HitResult.Type.MISS) end = blockHit.m_82450_();
        List<EntityHitResult> hits = rayTraceEntities(player, eye, end, 1, candidate -> !candidate.m_5833_());
        return hits.isEmpty() ? null : (LivingEntity) hits.get(0).m_82443_();
    }

    /**
     * Living entities other than the caster whose (slightly grown) boxes the segment crosses,
     * nearest first, at most maxResults. Blocks are not checked.
     */
    public static List<EntityHitResult> rayTraceEntities(Entity caster, Vec3 start, Vec3 end, int maxResults,
                                                         Predicate<LivingEntity> filter) {
        List<EntityHitResult> hits = new ArrayList<>();
        if (maxResults <= 0) return hits;
        AABB sweep = new AABB(start, end).m_82400_(1.0D + PICK_MARGIN);
        for (LivingEntity candidate : caster.m_9236_().m_6443_(LivingEntity.class, sweep,
                entity -> entity != caster && entity.m_6084_() && filter.test(entity))) {
            AABB box = candidate.m_20191_().m_82400_(PICK_MARGIN);
            Optional<Vec3> point = box.m_82390_(start) ? Optional.of(start) : box.m_82371_(start, end);
            point.ifPresent(hit -> hits.add(new EntityHitResult(candidate, hit)));
        }
        hits.sort(Comparator.comparingDouble(hit -> hit.m_82450_().m_82557_(start)));
        return hits.size() > maxResults ? new ArrayList<>(hits.subList(0, maxResults)) : hits;
    }

    @Nullable
    public static LivingEntity getLockedTarget(Player player) {
        PlayerTargeting data = player.getCapability(PlayerTargetingProvider.PLAYER_TARGET).orElse(null);
        return data == null ? null : data.getLockedTarget();
    }

    public static boolean isLockedOn(Player player) {
        PlayerTargeting data = player.getCapability(PlayerTargetingProvider.PLAYER_TARGET).orElse(null);
        return data != null && data.isLockedOn();
    }

    /** Releases a held lock, or locks onto the current look target; no target leaves it unlocked. */
    public static void toggleLockOn(ServerPlayer player) {
        if (isLockedOn(player)) {
            resetLockOn(player);
            return;
        }
        LivingEntity target = getTarget(player);
        if (target == null) return;
        player.getCapability(PlayerTargetingProvider.PLAYER_TARGET).ifPresent(data -> data.lockOn(target));
        CoreNetworking.sendToPlayer(new TargetS2C(target), player);
        CoreNetworking.sendToPlayer(new ToggleLockS2C(true), player);
    }

    /** Clears the lock and tells the client, which then goes back to picking targets itself. */
    public static void resetLockOn(ServerPlayer player) {
        player.getCapability(PlayerTargetingProvider.PLAYER_TARGET).ifPresent(PlayerTargeting::clear);
        CoreNetworking.sendToPlayer(new ToggleLockS2C(false), player);
        CoreNetworking.sendToPlayer(new TargetS2C(-1), player);
    }
}
