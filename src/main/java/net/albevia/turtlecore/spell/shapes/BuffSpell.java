/*
 * Casts a buff spell on the server. It applies the spec's context action groups to the caster and,
 * when the spec names an aura texture, tells nearby clients to draw an aura around the caster.
 * Each aura packet carries the caster's entity id, radius, rotation speed per tick, texture, tint
 * flag, colour and an optional effect id for tinting. If no effects action exists in any action
 * group, one untinted-by-effect aura is sent; otherwise one aura is sent per effect entry found.
 */
package net.albevia.turtlecore.spell.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.BuffAuraS2C;
import net.albevia.turtlecore.spell.Spell;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.SpellActions;
import net.albevia.turtlecore.spell.spec.ActionGroupSpec;
import net.albevia.turtlecore.spell.spec.ActionSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;

public final class BuffSpell implements Spell {
    @Override
    public void cast(LivingEntity caster, SpellManager.SpellDefinition definition) {
        SpellSpec spec = definition.spellSpec();
        // A null spec does nothing, and a client-side caster skips both the actions and the aura.
        if (spec == null) return;
        if (caster.m_9236_() instanceof ServerLevel) {
            Integer spellColor = spec.colorRgb();

            SpellActions.applyContextActionGroups(caster, spec);
            if (spec.auraTexture() != null) {
                // Without a spell colour the aura tint falls back to white.
                int tint = spellColor != null ? spellColor : 0xFFFFFF;
                List<ActionSpec.EffectsActionSpec.EffectEntry> auraEffects = collectEffectEntries(spec);
                if (auraEffects.isEmpty()) {
                    // The null effect id means this single aura uses only the spell colour tint.
                    CoreNetworking.sendToNear(new BuffAuraS2C(
                            caster.m_19879_(),
                            SpellActions.getAuraRadius(spec),
                            SpellActions.getAuraRotationDegreesPerTick(spec),
                            spec.auraTexture(),
                            spec.tintAura(),
                            tint,
                            null
                    ), caster);
                } else {
                    // One aura per effect entry, optionally tinted by the effect's colour
                    for (ActionSpec.EffectsActionSpec.EffectEntry effectEntry : auraEffects) {
                        // The effect id is passed only when the entry asks for its effect colour;
                        // otherwise the aura falls back to the spell colour tint.
                        ResourceLocation tintEffect = effectEntry.useEffectColor() ? effectEntry.effectId() : null;
                        CoreNetworking.sendToNear(new BuffAuraS2C(
                                caster.m_19879_(),
                                SpellActions.getAuraRadius(spec),
                                SpellActions.getAuraRotationDegreesPerTick(spec),
                                spec.auraTexture(),
                                spec.tintAura(),
                                tint,
                                tintEffect
                        ), caster);
                    }
                }
            }
        }
    }

    /**
     * Walks every action group and every action in order, collecting entries from each effects
     * action. Duplicates are kept, so an effect listed twice produces two auras.
     */
    private List<ActionSpec.EffectsActionSpec.EffectEntry> collectEffectEntries(SpellSpec spec) {
        List<ActionSpec.EffectsActionSpec.EffectEntry> effectEntries = new ArrayList<>();
        for (ActionGroupSpec group : spec.actionGroups()) {
            for (ActionSpec action : group.actions()) {
                if (action instanceof ActionSpec.EffectsActionSpec effectsAction) {
                    effectEntries.addAll(effectsAction.effects());
                }
            }
        }
        return effectEntries;
    }
}
