/*
 * Runs ground-level damage strips laid by a player. create records a flat strip starting at the
 * owner's position along the horizontal part of a direction. tickOwner, called per owner, pulses
 * each of that owner's paths every interval until the path expires, the owner is no longer alive,
 * or the owner leaves the path's dimension. Each pulse hits non-allied living entities inside the
 * strip through CombatHandler, using the weapon captured at creation, and grants the owner a
 * resource when a hit leaves its target not alive. Paths live in one shared list that clearOwner
 * and clearAll also edit.
 */
package net.albevia.turtlecore.spell.action;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.resource.ResourceContext;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.spell.SpellDispatcher;

import org.jetbrains.annotations.Nullable;

public final class LingeringPathTracker {
    /**
     * Equals 0.0001, so a direction whose horizontal length is below 0.01 counts as having no
     * heading and creates no path.
     */
    private static final double DIRECTION_LENGTH_SQUARED_TOLERANCE = 1.0 / Math.pow(10, 4);
    private static final ResourceLocation PATH_SOURCE = new ResourceLocation("turtlecore", "lingering_path");
    /**
     * Shared by all owners and dimensions; each PathState carries its owner id and dimension for
     * filtering.
     */
    private static final List<PathState> ACTIVE_PATHS = new ArrayList<>();

    public static void create(ServerPlayer owner, Vec3 direction, double length,
                              double width, int durationTicks, int intervalTicks, float hitDamage,
                              @Nullable ResourceLocation lethalResource, double lethalResourceAmount) {
        // Non-finite inputs throw, whereas a non-positive length or duration, or a near-vertical
        // direction, silently creates nothing.
        if (!Double.isFinite(length) || !Double.isFinite(width) || !Float.isFinite(hitDamage)
                || !Double.isFinite(lethalResourceAmount) || !Double.isFinite(direction.m_82556_())) {
            throw new IllegalArgumentException("Lingering path values must be finite");
        }
        // The vertical component is dropped so the path lies flat, and m_82541_ below gives the
        // unit heading used by the projection in pulse.
        Vec3 flatDirection = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        if (flatDirection.m_82556_() < DIRECTION_LENGTH_SQUARED_TOLERANCE || length <= 0 || durationTicks <= 0) return;
        long now = owner.m_9236_().m_46467_();
        // Width is floored at 0.25 and stored as halfWidth, the sideways reach from the centre
        // line. The interval is at least 1 tick, and the first pulse waits one full interval; for
        // example, created at tick 200 with interval 10, it first pulses at 210.
        ACTIVE_PATHS.add(new PathState(owner.m_20148_(), owner.m_9236_().m_46472_(),
                SpellDispatcher.getCurrentWeapon(owner), owner.m_20182_(), flatDirection.m_82541_(),
                length, Math.max(0.25, width), now + durationTicks, now + Math.max(1, intervalTicks),
                Math.max(1, intervalTicks), Math.max(0, hitDamage), lethalResource, Math.max(0, lethalResourceAmount)));
    }

    public static void tickOwner(ServerPlayer owner) {
        long now = owner.m_9236_().m_46467_();
        // Iterates over a copy because pulses and removals change ACTIVE_PATHS; the contains check
        // skips paths already removed while this loop runs.
        for (PathState path : List.copyOf(ACTIVE_PATHS)) {
            if (!ACTIVE_PATHS.contains(path) || !path.ownerId.equals(owner.m_20148_())) continue;
            // Expiry, the owner no longer being alive, or the owner being in another dimension
            // ends the path without a final pulse.
            if (now >= path.expiresAtTick || !owner.m_6084_() || !path.dimension.equals(owner.m_9236_().m_46472_())) {
                ACTIVE_PATHS.remove(path);
                continue;
            }
            if (now < path.nextPulseAtTick) continue;
            // Scheduling from now rather than from the previous slot means a late tick pushes back
            // every later pulse instead of catching up.
            path.nextPulseAtTick = now + path.intervalTicks;
            pulse(owner, path);
        }
    }

    public static void clearOwner(UUID ownerId) { ACTIVE_PATHS.removeIf(path -> path.ownerId.equals(ownerId)); }
    public static void clearAll() { ACTIVE_PATHS.clear(); }

    private static void pulse(ServerPlayer owner, PathState path) {
        Vec3 end = path.start.m_82549_(path.direction.m_82490_(path.length));
        // A coarse box around the segment, reaching 2 blocks up and down, only picks candidates;
        // the exact strip test follows.
        AABB bounds = new AABB(path.start, end).m_82377_(path.halfWidth, 2, path.halfWidth);
        ServerLevel level = owner.m_284548_();
        for (LivingEntity target : SpellActions.findLivingEntities(level, bounds,
                entity -> entity != owner && entity.m_6084_() && !Parties.isAlly(owner, entity))) {
            Vec3 relative = target.m_20182_().m_82546_(path.start);
            // Projecting onto the unit heading in the XZ plane gives the distance along the path,
            // and the check below measures horizontal distance to the closest centre-line point.
            // Example: start (0,0), heading (1,0), length 10, halfWidth 2. A target at (4, 1.5)
            // projects to 4, lies 1.5 away and is hit; a target at (12, 0) projects past 10 and is
            // skipped.
            double alongPath = relative.f_82479_ * path.direction.f_82479_ + relative.f_82481_ * path.direction.f_82481_;
            if (alongPath < 0 || alongPath > path.length) continue;

            double closestX = path.start.f_82479_ + path.direction.f_82479_ * alongPath;
            double closestZ = path.start.f_82481_ + path.direction.f_82481_ * alongPath;
            double dx = target.m_20185_() - closestX;
            double dz = target.m_20189_() - closestZ;
            if (dx * dx + dz * dz > path.halfWidth * path.halfWidth) continue;

            // Checked per target, so if the path stops being active while an earlier hit of this
            // pulse is applied, the remaining targets are not hit.
            if (!ACTIVE_PATHS.contains(path)) return;
            var source = new CombatHandler.Source(
                    level.m_269111_().m_269075_(owner), CombatHandler.School.PHYSICAL,
                    CombatHandler.Origin.PERIODIC, PATH_SOURCE, path.weapon);
            boolean damaged = CombatHandler.applyHit(target, source, path.hitDamage) != null;
            // A resource is granted only when the hit returned a result and left the target not
            // alive, and only when a resource id and a positive amount were configured.
            if (damaged && !target.m_6084_() && path.lethalResource != null && path.lethalResourceAmount > 0) {
                ResourceTransactions.gain(owner, path.lethalResource, path.lethalResourceAmount,
                        ResourceContext.spell(PATH_SOURCE, false));
            }
        }
    }

    private static final class PathState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final ItemStack weapon;
        private final Vec3 start;
        private final Vec3 direction;
        private final double length;
        private final double halfWidth;
        private final long expiresAtTick;
        /**
         * The only mutable field, moved forward by tickOwner at each pulse.
         */
        private long nextPulseAtTick;
        private final int intervalTicks;
        private final float hitDamage;
        @Nullable
        private final ResourceLocation lethalResource;
        private final double lethalResourceAmount;

        private PathState(UUID ownerId, ResourceKey<Level> dimension, ItemStack weapon,
                          Vec3 start, Vec3 direction, double length, double halfWidth,
                          long expiresAtTick, long nextPulseAtTick, int intervalTicks, float hitDamage,
                          ResourceLocation lethalResource, double lethalResourceAmount) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            // The weapon passed in is taken through m_41777_ once at creation and reused as the
            // source item for every pulse.
            this.weapon = weapon.m_41777_();
            this.start = start;
            this.direction = direction;
            this.length = length;
            this.halfWidth = halfWidth;
            this.expiresAtTick = expiresAtTick;
            this.nextPulseAtTick = nextPulseAtTick;
            this.intervalTicks = intervalTicks;
            this.hitDamage = hitDamage;
            this.lethalResource = lethalResource;
            this.lethalResourceAmount = lethalResourceAmount;
        }
    }
}
