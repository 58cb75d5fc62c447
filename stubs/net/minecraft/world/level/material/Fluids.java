// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * All entries are plain Fluid objects, not Minecraft's water, lava or empty subclasses.
 */
public class Fluids {
    public static final Fluid f_76191_ = register("empty");
    public static final Fluid f_76192_ = register("flowing_water");
    public static final Fluid f_76193_ = register("water");
    public static final Fluid f_76194_ = register("flowing_lava");
    public static final Fluid f_76195_ = register("lava");

    private static Fluid register(String id) {
        return BuiltInRegistries.FLUID.register(new ResourceLocation(id), new Fluid());
    }
}
