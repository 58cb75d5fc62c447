/*
 * Casts a beam spell by spawning a beam entity, and computes the straight path such a beam takes.
 * cast spends one ENTITY unit of the caster's spell work budget. It then configures the entity
 * from the spec and the dispatcher's origin, direction and execution scope, and adds it to the
 * level. Finally it removes older beams of the same spell from the same caster. A refused budget
 * or a failed spawn sets CAST_ABORTED. The static trace helper picks a start point and clips the
 * beam against block colliders, returning a Path.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.entity.spell.SpellBeamEntity;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellWorkBudget;
import net.albevia.turtlecore.spell.spec.SpellSpec;

import org.jetbrains.annotations.Nullable;

public final class BeamSpell implements Spell {
    private static final double MUZZLE_OFFSET = 0.45;
    private static final double MUZZLE_SIDE = 0.2;
    private static final double MUZZLE_DROP = 0.25;

    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        // A missing spec or a client-side level ends the cast quietly, without flagging an abort.
        if (spec == null || !(caster.m_9236_() instanceof ServerLevel level)) return;
        if (!SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.ENTITY, 1)) {
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }

        SpellBeamEntity beam = new SpellBeamEntity(CoreEntities.SPELL_BEAM.get(), level);
        beam.configure(caster, definition,
                SpellDispatcher.resolveOrigin(spec.origin(), caster, spec.range()),
                SpellDispatcher.resolveDirection(),
                SpellDispatcher.captureExecutionScope());
        // If the level refuses the entity, it is discarded so it never lingers half-configured.
        if (!level.m_7967_(beam)) {
            beam.m_146870_();
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }

        // Replace any earlier beam of the same spell from this caster
        List<SpellBeamEntity> existingBeams = new ArrayList<>();
        // The search box spans the caster and the new beam, grown by 128 blocks on every side, and
        // collects at most 256 matches.
        AABB nearbyBounds = new AABB(caster.m_20182_(), beam.m_20182_()).m_82400_(128.0D);
        level.m_260826_(EntityTypeTest.m_156916_(SpellBeamEntity.class), nearbyBounds,
                existingBeam -> existingBeam != beam
                        && existingBeam.getCaster() == caster
                        && definition.spellId().equals(existingBeam.getSpellId()),
                existingBeams, 256);
        // This runs only after the new beam is in the world, so the caster always keeps exactly
        // the newest beam of this spell.
        existingBeams.forEach(Entity::m_146870_);
    }

    public static Path trace(LivingEntity caster, float range, float partialTick,
                             @Nullable Vec3 origin, @Nullable Vec3 overrideDirection, boolean playerCast) {
        Vec3 eye = caster.m_20299_(partialTick);
        // An override direction replaces the caster's look vector, and either one is normalised
        // before it is scaled by range.
        Vec3 direction = overrideDirection != null
                ? overrideDirection.m_82541_()
                : caster.m_20252_(partialTick).m_82541_();
        Vec3 start;
        Vec3 target;
        // With an explicit origin, or for a player cast, the beam starts there or at the caster's
        // position and runs range blocks straight ahead, with no muzzle offset.
        if (origin != null || playerCast) {
            start = origin != null ? origin : caster.m_20318_(partialTick);
            target = start.m_82549_(direction.m_82490_(range));
        } else {
            // The aim point is clipped from the eye over range plus the muzzle offset, so the beam
            // ends where the caster is looking.
            target = clip(caster, eye, eye.m_82549_(direction.m_82490_(MUZZLE_OFFSET + range)));
            double yaw = Math.toRadians(caster.m_5675_(partialTick));
            // The muzzle sits 0.45 forward along the look, 0.2 sideways along this horizontal
            // vector from the view yaw, and 0.25 down.
            Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
            start = eye.m_82549_(direction.m_82490_(MUZZLE_OFFSET))
                    .m_82549_(right.m_82490_(MUZZLE_SIDE))
                    .m_82520_(0.0, -MUZZLE_DROP, 0.0);
            // The muzzle point is blocked: collapse the beam at the obstruction
            Vec3 startHit = clip(caster, eye, start);
            // A non-zero gap between the clip result and the muzzle means a block lies between eye
            // and muzzle, so a zero-length path at that block is returned.
            if (startHit.m_82557_(start) > 0.0D) {
                return new Path(startHit, startHit);
            }
        }
        Vec3 delta = target.m_82546_(start);
        // This clamps the beam to at most range from its start. For example, with range 10 and a
        // clear view, the target lies 10.45 from the eye and slightly more than 10 from the offset
        // muzzle, so it is pulled back to exactly 10.
        target = start.m_82549_(delta.m_82541_().m_82490_(Math.min(range, delta.m_82553_())));
        return new Path(start, clip(caster, start, target));
    }

    private static Vec3 clip(LivingEntity caster, Vec3 from, Vec3 to) {
        // Collision is tested against block collider shapes, and fluids are ignored. When nothing
        // is hit, the requested end point is returned.
        HitResult hit = caster.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : to;
    }

    /**
     * The two ends of a beam; getLength is 0 for a beam collapsed at an obstruction.
     */
    public record Path(Vec3 start, Vec3 end) {
        public double getLength() {
            return start.m_82554_(end);
        }
    }
}
