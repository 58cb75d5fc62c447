/*
 * Carries only the casting ServerPlayer and the spell id, both required non-null and fixed after
 * construction. Unlike the other events here, the class is not final, so it can be subclassed.
 */
package net.albevia.turtlecore.event.custom;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class SpellCastEvent extends Event {
    private final ServerPlayer caster;
    private final ResourceLocation spellId;

    public SpellCastEvent(ServerPlayer caster, ResourceLocation spellId) {
        this.caster = Objects.requireNonNull(caster, "caster");
        this.spellId = Objects.requireNonNull(spellId, "spellId");
    }

    public ServerPlayer getCaster() {
        return caster;
    }

    public ResourceLocation getSpellId() {
        return spellId;
    }
}
