/*
 * Immutable record naming where a resource change comes from: a required source kind, an optional
 * id and a recurring flag. Of the three factories, only spell() lets the caller set recurring;
 * passive() and system() always pass false.
 */
package net.albevia.turtlecore.resource;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record ResourceContext(ResourceSource source, @Nullable ResourceLocation sourceId, boolean recurring) {
    public ResourceContext {
        // Only source is enforced; sourceId may be null, as system() shows.
        Objects.requireNonNull(source, "source");
    }

    public static ResourceContext spell(@Nullable ResourceLocation spellId, boolean recurring) {
        return new ResourceContext(ResourceSource.SPELL, spellId, recurring);
    }

    public static ResourceContext passive(@Nullable ResourceLocation sourceId) {
        return new ResourceContext(ResourceSource.PASSIVE, sourceId, false);
    }

    public static ResourceContext system() {
        return new ResourceContext(ResourceSource.SYSTEM, null, false);
    }

    public @Nullable ResourceLocation sourceId() {
        return sourceId;
    }
}
