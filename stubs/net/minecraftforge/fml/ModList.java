// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import java.util.HashSet;
import java.util.Set;

/** The mods found on the classpath (every META-INF/mods.toml). */
public class ModList {
    private static ModList instance;
    private final Set<String> modIds = new HashSet<>();

    private ModList() {
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            for (IModInfo info : file.getMods()) modIds.add(info.getModId());
        }
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String modId) { return modIds.contains(modId); }
}
