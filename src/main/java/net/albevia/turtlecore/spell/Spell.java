package net.albevia.turtlecore.spell;

import net.minecraft.world.entity.LivingEntity;

/**
 * Small imperative callback form of the declarative spell pipeline.
 */
@FunctionalInterface
public interface Spell {
    /**
     * Performs the cast for the given caster using the given definition.
     */
    void cast(LivingEntity caster, SpellManager.SpellDefinition spellDefinition);
}
