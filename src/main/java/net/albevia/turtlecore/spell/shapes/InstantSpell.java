/*
 * Applies a spell with no shape of its own: when the definition has a spec, its context action
 * groups are applied for the caster; otherwise nothing happens.
 */
package net.albevia.turtlecore.spell.shapes;

import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class InstantSpell implements Spell {
    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        if (spec != null) {
            SpellActions.applyContextActionGroups(caster, spec);
        }
    }
}
