// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.common.data;

import java.io.FileNotFoundException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ExistingFileHelper {
    private final boolean enable;
    private final Set<String> generated = new HashSet<>();
    private final Map<PackType, ResourceManager> managers = new EnumMap<>(PackType.class);

    public ExistingFileHelper(boolean enable) { this.enable = enable; }

    private ResourceManager manager(PackType type) {
        // Reads from this class's class loader, whereas Forge reads the resources of the listed
        // mods and packs.
        return managers.computeIfAbsent(type, t -> new MultiPackResourceManager(t, ExistingFileHelper.class.getClassLoader()));
    }

    private static ResourceLocation file(ResourceLocation loc, String suffix, String prefix) {
        return new ResourceLocation(loc.m_135827_(), prefix + "/" + loc.m_135815_() + suffix);
    }

    public void trackGenerated(ResourceLocation loc, PackType type, String suffix, String prefix) {
        generated.add(type + " " + file(loc, suffix, prefix));
    }

    public boolean exists(ResourceLocation loc, PackType type, String suffix, String prefix) {
        ResourceLocation file = file(loc, suffix, prefix);
        return !enable || generated.contains(type + " " + file) || manager(type).m_213713_(file).isPresent();
    }

    public Resource getResource(ResourceLocation loc, PackType type, String suffix, String prefix) throws FileNotFoundException {
        return manager(type).m_215593_(file(loc, suffix, prefix));
    }
}
