/*
 * Spell-module contract for setting an entity's spell casting tick count.
 */
package net.albevia.turtlecore.api;

import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

@CoreFeature(CoreModule.SPELLS)
public interface ISpellCaster {
    void setSpellCastingTicks(int ticks);
}
