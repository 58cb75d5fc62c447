// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.models;

import net.minecraft.resources.ResourceLocation;

public class ItemModelGenerators {
    public static final ResourceLocation f_265922_ = new ResourceLocation("trim_type");
}
