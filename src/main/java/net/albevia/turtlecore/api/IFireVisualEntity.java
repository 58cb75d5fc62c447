/*
 * Gets and sets an entity's fire visual type as a ResourceLocation, where both getter and setter
 * allow null.
 */
package net.albevia.turtlecore.api;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IFireVisualEntity {
    @Nullable ResourceLocation getFireVisualType();

    void setFireVisualType(@Nullable ResourceLocation type);
}
