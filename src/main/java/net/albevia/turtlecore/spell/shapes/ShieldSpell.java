/*
 * Casts a shield on the server: it runs the spell's context action groups on the caster once, then
 * sends nearby clients a shield aura packet. The packet carries the caster's UUID, the duration
 * (40 ticks when unset) and the spec colour (0xFFFFFF when unset).
 */
package net.albevia.turtlecore.spell.shapes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.ShieldAuraS2C;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class ShieldSpell implements Spell {
    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition spellDefinition) {
        SpellSpec spellSpec = spellDefinition.spellSpec();
        if (spellSpec == null) {
            return;
        }
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        int durationTicks = spellSpec.durationTicks() > 0
                ? spellSpec.durationTicks()
                : 40;
        Integer rgb = spellSpec.colorRgb();
        SpellActions.applyContextActionGroups(caster, spellSpec);
        int color = rgb != null ? rgb : 0xFFFFFF;
        CoreNetworking.sendToNear(new ShieldAuraS2C(caster.getUUID(), durationTicks, color), caster);
    }
}
