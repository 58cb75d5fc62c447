// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The physical side (a dedicated server unless the launcher says client) and the mods on the classpath. */
public class FMLLoader {
    private static Dist dist = Dist.DEDICATED_SERVER;
    private static LoadingModList loadingModList;

    public static Dist getDist() { return dist; }

    public static void setDist(Dist value) { dist = value; }

    public static synchronized LoadingModList getLoadingModList() {
        if (loadingModList == null) loadingModList = LoadingModList.scanClasspath();
        return loadingModList;
    }
}
