/*
 * Fires a fixed number of area pulses from one point fixed at cast time, spread evenly over the
 * spell duration. cast sends a single aura packet to nearby clients and schedules every pulse
 * through SpellScheduler. Each pulse, run by doPulse, applies the non-hit action groups once at
 * the origin and the hit action groups to each accepted living entity inside a sphere of the spell
 * range.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.PulseAuraS2C;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class PulseSpell implements Spell {
    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition spellDefinition) {
        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (spellSpec == null) {
            return;
        }
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The spell range doubles as the pulse radius.
        float radius = spellSpec.range();
        int durationTicks = spellSpec.durationTicks() > 0 ? spellSpec.durationTicks() : 40;
        int pulseCount = Math.max(1, spellSpec.pulses());
        int rgb = spellSpec.colorRgb() != null ? spellSpec.colorRgb() : 0xFFFFFF;

        Vec3 resolvedOrigin = SpellDispatcher.resolveOrigin(spellSpec.origin(), caster, radius);
        double originX = resolvedOrigin != null ? resolvedOrigin.x : caster.getX();
        double originY = resolvedOrigin != null ? resolvedOrigin.y : caster.getY();
        double originZ = resolvedOrigin != null ? resolvedOrigin.z : caster.getZ();
        // Captured once, so every pulse stays centred on the cast-time point even if the caster
        // moves.
        Vec3 fixedOrigin = new Vec3(originX, originY, originZ);
        // Pulses run from tick 0 to roughly the duration. Example: 40 ticks and 5 pulses gives
        // spacing 10 and pulses at 0, 10, 20, 30 and 40. Integer division can end early: 40 ticks
        // and 7 pulses gives spacing 6, so the last pulse is at 36. A single pulse gets spacing 0.
        int spacingTicks = pulseCount > 1 ? Math.max(1, durationTicks / (pulseCount - 1)) : 0;

        // Each pulse visual lasts a bit under two pulse intervals
        int vfxIntervalTicks = Math.max(1, spacingTicks);
        // Example: an interval of 10 ticks gives a visual lifetime of (int)(19.0) = 19 ticks.
        var style = QuadRenderer.Style.standard((int) (vfxIntervalTicks * 1.9), radius);
        // Sent once up front with the start game time, interval and pulse count, not once per
        // pulse.
        CoreNetworking.sendToNear(new PulseAuraS2C(caster.getId(), serverLevel.getGameTime(),
                        vfxIntervalTicks, pulseCount,
                        rgb,
                        spellSpec.auraTexture(), spellSpec.tintAura(),
                        style),
                caster);

        for (int i = 0; i < pulseCount; i++) {
            long delay = (long) i * spacingTicks;
            SpellScheduler.schedule(serverLevel, delay, () -> {
                // A pulse is skipped once the caster has died or left the level where the spell
                // was cast.
                if (!caster.isAlive()) return;
                if (caster.level() != serverLevel) return;
                doPulse(caster, serverLevel, spellSpec, radius, fixedOrigin);
            });
        }
    }

    private void doPulse(LivingEntity caster, ServerLevel serverLevel, SpellSpec spellSpec, float radius, Vec3 fixedOrigin) {
        AABB area = new AABB(fixedOrigin.x - radius, fixedOrigin.y - radius, fixedOrigin.z - radius,
                fixedOrigin.x + radius, fixedOrigin.y + radius, fixedOrigin.z + radius);
        // The box query is narrowed to a true sphere, so entities in the cube's corners are
        // excluded. Distance is measured from the entity's position to the fixed origin.
        List<LivingEntity> targets = SpellActions.findLivingEntities(serverLevel, area,
                entity -> SpellActions.acceptsHitDeliveryTarget(caster, entity, spellSpec.actionGroups(), false)
                        && entity.distanceToSqr(fixedOrigin) <= radius * radius);

        // Non-hit groups run once per pulse whether or not any target was found.
        SpellActions.applyNonHitActionGroups(caster, fixedOrigin, radius, spellSpec.actionGroups());
        for (LivingEntity target : targets) {
            // The caster is skipped even if the acceptance filter would allow it.
            if (target == caster) {
                continue;
            }
            EntityHitResult entityHitResult = new EntityHitResult(target,
                    target.position());
            SpellActions.applyHitActionGroups(caster, entityHitResult, target.position(), radius, spellSpec.actionGroups());
        }
    }
}
