// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Every classpath root (directory or jar, following a jar manifest's Class-Path) is a mod file. */
public class LoadingModList {
    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) { this.modFiles = List.copyOf(modFiles); }

    public List<ModFileInfo> getModFiles() { return modFiles; }

    /**
     * Unlike Forge, which discovers mod files in the mods folder, this stub makes a mod file of
     * every existing classpath root and of each jar named by a manifest Class-Path.
     */
    static LoadingModList scanClasspath() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) addRoot(Path.of(entry).toAbsolutePath().normalize(), roots);
        }
        List<ModFileInfo> files = new ArrayList<>();
        for (Path root : roots) files.add(new ModFileInfo(new ModFile(root)));
        return new LoadingModList(files);
    }

    private static void addRoot(Path root, Set<Path> roots) {
        if (!Files.exists(root) || !roots.add(root) || Files.isDirectory(root)) return;
        try (JarFile jar = new JarFile(root.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) return;
            for (String item : classPath.trim().split("\\s+")) {
                Path path = item.startsWith("file:") ? Path.of(java.net.URI.create(item)) : root.resolveSibling(item);
                addRoot(path.toAbsolutePath().normalize(), roots);
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // not a readable jar: kept as a root without a Class-Path
        }
    }
}
