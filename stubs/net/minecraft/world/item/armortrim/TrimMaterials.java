// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TrimMaterials {
    private static final ResourceKey<Registry<TrimMaterial>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("trim_material"));
    public static final ResourceKey<TrimMaterial> f_265905_ = key("quartz");
    public static final ResourceKey<TrimMaterial> f_266000_ = key("iron");
    public static final ResourceKey<TrimMaterial> f_265896_ = key("netherite");
    public static final ResourceKey<TrimMaterial> f_265870_ = key("redstone");
    public static final ResourceKey<TrimMaterial> f_265969_ = key("copper");
    public static final ResourceKey<TrimMaterial> f_265937_ = key("gold");
    public static final ResourceKey<TrimMaterial> f_266071_ = key("emerald");
    public static final ResourceKey<TrimMaterial> f_266027_ = key("diamond");
    public static final ResourceKey<TrimMaterial> f_265981_ = key("lapis");
    public static final ResourceKey<TrimMaterial> f_265872_ = key("amethyst");

    private static ResourceKey<TrimMaterial> key(String id) { return ResourceKey.create(REGISTRY, new ResourceLocation(id)); }
}
