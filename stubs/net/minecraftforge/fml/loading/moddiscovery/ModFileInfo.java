// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.forgespi.language.IModInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A mod file and the mods its META-INF/mods.toml declares (none without one). */
public class ModFileInfo {
    private final ModFile file;
    private List<IModInfo> mods;

    public ModFileInfo(ModFile file) { this.file = file; }

    public ModFile getFile() { return file; }

    public synchronized List<IModInfo> getMods() {
        if (mods == null) mods = readMods();
        return mods;
    }

    private List<IModInfo> readMods() {
        if (!Files.isDirectory(file.getFilePath()) && !Files.isRegularFile(file.getFilePath())) return List.of();
        Path modsToml = file.findResource("META-INF", "mods.toml");
        if (!Files.isRegularFile(modsToml)) return List.of();
        List<IModInfo> result = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(modsToml, StandardCharsets.UTF_8)) {
            List<UnmodifiableConfig> entries = new TomlParser().parse(reader).getOrElse("mods", List.of());
            for (UnmodifiableConfig entry : entries) {
                // An entry without a modId is skipped here, whereas Forge rejects such a mods.toml
                // as an invalid mod file.
                String modId = entry.get("modId");
                // Each entry gives an IModInfo that answers only its mod id, unlike Forge's
                // ModInfo, which also carries version, display name and dependencies.
                if (modId != null) result.add(() -> modId);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(result);
    }
}
