// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The resources of one pack type (assets/ or data/) found on the classpath, one pack per
 * classpath root, then one per mod file not on it. Where two roots hold the same file, the earlier root wins.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final List<Pack> packs = new ArrayList<>();

    private record Pack(String id, Path root) implements PackResources {
        @Override
        public String m_8017_() {
            return id;
        }
    }

    /**
     * Minecraft's MultiPackResourceManager is handed its list of packs, but this stub finds its
     * own. It takes first each classpath root that holds the type's directory (named by the jar
     * file's name, or by the root's parent folder), then each mod file with mods whose directory
     * is not yet among them. List order is priority order, with the first pack highest.
     */
    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        try {
            Enumeration<URL> roots = loader.getResources(type.getDirectory() + "/");
            for (URL url : Collections.list(roots)) {
                Path root = toPath(url.toURI());
                packs.add(new Pack(url.getProtocol().equals("jar")
                        ? Paths.get(url.getPath().substring(5, url.getPath().indexOf('!'))).getFileName().toString()
                        : root.getParent().toString(), root));
            }
            // As Forge makes each mod file a pack: a mod file that the class loader does not serve.
            for (net.minecraftforge.fml.loading.moddiscovery.ModFileInfo file : net.minecraftforge.fml.loading.FMLLoader.getLoadingModList().getModFiles()) {
                Path root = file.getFile().findResource(type.getDirectory());
                if (!file.getMods().isEmpty() && Files.isDirectory(root) && packs.stream().noneMatch(pack -> pack.root().toUri().equals(root.toUri()))) {
                    packs.add(new Pack(file.getFile().getFilePath().toString(), root));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + type.getDirectory() + " from the classpath", e);
        }
    }

    private static Path toPath(URI uri) throws IOException {
        if (!uri.getScheme().equals("jar")) return Paths.get(uri);
        try {
            FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException ignored) {
            // already open
        }
        return Paths.get(uri);
    }

    private Resource resource(Pack pack, Path file) {
        return new Resource(pack, () -> Files.newInputStream(file), () -> {
            Path meta = file.resolveSibling(file.getFileName() + ".mcmeta");
            if (!Files.isRegularFile(meta)) return new ResourceMetadata(new JsonObject());
            try (InputStream in = Files.newInputStream(meta)) {
                return new ResourceMetadata(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        });
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (Pack pack : packs) {
            Path file = pack.root().resolve(location.m_135827_()).resolve(location.m_135815_());
            if (Files.isRegularFile(file)) return Optional.of(resource(pack, file));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        m_214160_(path, filter).forEach((id, stack) -> found.put(id, stack.get(stack.size() - 1)));
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new LinkedHashMap<>();
        for (Pack pack : com.google.common.collect.Lists.reverse(packs)) {
            try (Stream<Path> namespaces = Files.list(pack.root())) {
                for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = namespaceDir.getFileName().toString().replace("/", "");
                    Path dir = namespaceDir.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                            if (relative.endsWith(".mcmeta")) continue;
                            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + relative);
                            if (id != null && filter.test(id)) found.computeIfAbsent(id, k -> new ArrayList<>()).add(resource(pack, file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
