package net.albevia.turtlecore.data.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The local player's current target, by entity id (-1 for none), and whether the server holds a
 * lock on it. While locked, the target comes only from the server's TargetS2C.
 */
@OnlyIn(Dist.CLIENT)
public final class TargetingClientData {
    private static int targetId = -1;
    private static boolean lockedOn;

    public static void setTargetId(int entityId) {
        targetId = entityId;
    }

    public static void resetTarget() {
        targetId = -1;
    }

    public static int getTargetId() {
        return targetId;
    }

    public static boolean isLockedOn() {
        return lockedOn;
    }

    public static void setLockedOn(boolean locked) {
        lockedOn = locked;
    }

    /** The stored id resolved in the given level; null when absent, not living or dead. */
    @Nullable
    public static LivingEntity getLivingTarget(@Nullable Level level) {
        if (level == null || targetId == -1) return null;
        return level.m_6815_(targetId) instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    /** Monsters, and any mob whose current target is the local player, count as hostile. */
    public static boolean isHostile(Entity entity) {
        if (entity.m_6095_().m_20674_() == MobCategory.MONSTER) return true;
        return entity instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_() == Minecraft.m_91087_().f_91074_;
    }

    public static void clearAll() {
        targetId = -1;
        lockedOn = false;
    }
}
