/*
 * Spawns a SpellEmitterEntity that keeps the spell running after cast returns. cast picks an
 * entity target within range and takes one entity unit from SpellWorkBudget for the caster. It
 * then configures the emitter, gives it the dispatcher's current execution scope and adds it to
 * the level. Failures set SpellDispatcher.CAST_ABORTED instead of throwing.
 */
package net.albevia.turtlecore.spell.shapes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.entity.spell.SpellEmitterEntity;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellWorkBudget;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.EmitterSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class EmitterSpell implements Spell {
    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        if (definition.spellSpec() == null) return;

        SpellSpec spec = definition.spellSpec();
        LivingEntity target = SpellActions.getEntityTarget(caster, spec.range());
        // Cloud-projectile mode cannot run without a target; other modes accept a null target.
        if (spec.emitter().mode() == EmitterSpec.Mode.CLOUD_PROJECTILES && target == null) {
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }
        if (!SpellWorkBudget.take(level, caster.m_20148_(), SpellWorkBudget.Work.ENTITY, 1)) {
            SpellDispatcher.CAST_ABORTED.set(true);
            return;
        }

        SpellEmitterEntity emitter = new SpellEmitterEntity(level);
        emitter.configure(caster, target, definition);
        emitter.attachExecutionScope(SpellDispatcher.captureExecutionScope());
        // If the level does not add the entity, it is discarded. A scheduled timeline starts only
        // after a successful spawn.
        if (!level.m_7967_(emitter)) {
            emitter.m_146870_();
            SpellDispatcher.CAST_ABORTED.set(true);
        } else if (spec.emitter().behavior().scheduled()) {
            emitter.startScheduledTimeline();
        }
    }
}
