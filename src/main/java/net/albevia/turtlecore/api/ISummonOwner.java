/*
 * Spell-module contract through which an owner registers each Mob it has summoned.
 */
package net.albevia.turtlecore.api;

import net.minecraft.world.entity.Mob;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

@CoreFeature(CoreModule.SPELLS)
public interface ISummonOwner {
    void registerSummon(Mob summon);
}
