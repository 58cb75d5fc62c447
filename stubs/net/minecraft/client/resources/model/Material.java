// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas, as a model names it. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation m_119193_() {
        return this.atlasLocation;
    }

    public ResourceLocation m_119203_() {
        return this.texture;
    }
}
