package net.albevia.turtlecore.spell.shapes;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

/**
 * A hidden trap at a fixed spot. It arms after 30 ticks, then springs once on the first enemy that
 * steps within its trigger radius: non-hit groups fire at the trap, and everything in the radius
 * takes shape damage and hit groups. It expires unsprung after its duration.
 */
public final class TrapSpell implements Spell {
    public static final int ARMING_DELAY_TICKS = 30;
    /** Used when duration_ticks is 0; SpellManager rejects 1 through 30. */
    private static final int DEFAULT_DURATION_TICKS = 600;
    private static final double TRIGGER_RADIUS = 1.5D;

    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        if (spec == null || !(caster.m_9236_() instanceof ServerLevel level)) return;
        float range = SpellDispatcher.resolveCastOverride("range", spec.range());
        int durationTicks = spec.durationTicks() > 0 ? spec.durationTicks() : DEFAULT_DURATION_TICKS;
        Vec3 origin = SpellDispatcher.resolveOrigin(spec.origin(), caster, range);
        // With no resolved origin the trap goes where the caster looks, up to range blocks away,
        // or at the caster's feet when the look hits nothing.
        Vec3 center = origin != null ? origin : lookTarget(caster, level, range);
        ParticleOptions particle = SpellActions.getSpellParticle(spec.particle(), spec.colorRgb(),
                SpellActions.getParticleScale(spec));
        marker(level, particle, center, 12);
        AABB area = new AABB(center.f_82479_ - TRIGGER_RADIUS, center.f_82480_ - 0.5D, center.f_82481_ - TRIGGER_RADIUS,
                center.f_82479_ + TRIGGER_RADIUS, center.f_82480_ + 2.0D, center.f_82481_ + TRIGGER_RADIUS);
        int[] age = {ARMING_DELAY_TICKS};
        SpellScheduler.repeatWhile(level, ARMING_DELAY_TICKS, 1, () -> {
            // The trap is removed once its caster dies or leaves the level.
            if (!caster.m_6084_() || caster.m_9236_() != level || age[0]++ >= durationTicks) return false;
            if (age[0] % 20 == 0) marker(level, particle, center, 4);
            // Any enemy springs the trap, even one that only the non-hit groups would hurt.
            List<LivingEntity> intruders = SpellActions.findLivingEntities(level, area, entity ->
                    SpellActions.acceptsHitDeliveryTarget(caster, entity, spec.actionGroups(), true)
                            && inRadius(entity, center));
            if (intruders.isEmpty()) return true;
            spring(caster, level, spec, center, area, particle);
            return false;
        });
    }

    private static void spring(LivingEntity caster, ServerLevel level, SpellSpec spec, Vec3 center, AABB area,
                               ParticleOptions particle) {
        float radius = (float) TRIGGER_RADIUS;
        marker(level, particle, center, 32);
        SpellActions.applyNonHitActionGroups(caster, center, radius, spec.actionGroups());
        boolean directDamage = !SpellActions.hasDamageActions(spec.actionGroups());
        for (LivingEntity target : SpellActions.findLivingEntities(level, area, entity ->
                SpellActions.acceptsHitDeliveryTarget(caster, entity, spec.actionGroups(), directDamage)
                        && inRadius(entity, center))) {
            SpellActions.applyShapeDamage(caster, target, level.m_269111_().m_269104_(caster, caster),
                    spec.damage(), spec.percentHealthDamage(), false, spec.actionGroups());
            SpellActions.applyHitActionGroups(caster, new EntityHitResult(target, target.m_20182_()), center,
                    radius, spec.actionGroups());
        }
    }

    /** Horizontal distance only; the box already bounds the height. */
    private static boolean inRadius(LivingEntity entity, Vec3 center) {
        double dx = entity.m_20185_() - center.f_82479_;
        double dz = entity.m_20189_() - center.f_82481_;
        return dx * dx + dz * dz <= TRIGGER_RADIUS * TRIGGER_RADIUS;
    }

    private static Vec3 lookTarget(LivingEntity caster, ServerLevel level, float range) {
        Vec3 eye = caster.m_146892_();
        Vec3 direction = SpellDispatcher.resolveDirection() != null ? SpellDispatcher.resolveDirection() : caster.m_20154_();
        Vec3 end = eye.m_82549_(direction.m_82541_().m_82490_(range));
        HitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : caster.m_20182_();
    }

    /** A flat ring of particles on the trap's circle. */
    private static void marker(ServerLevel level, ParticleOptions particle, Vec3 center, int points) {
        if (particle == null) return;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            SpellActions.emitParticles(level, particle, center.f_82479_ + Math.cos(angle) * TRIGGER_RADIUS,
                    center.f_82480_ + 0.1D, center.f_82481_ + Math.sin(angle) * TRIGGER_RADIUS, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }
}
