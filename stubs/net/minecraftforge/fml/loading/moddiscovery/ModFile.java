// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

/** A directory or jar on the classpath; resources resolve inside it. */
public class ModFile {
    private final Path filePath;
    private Path root;

    /**
     * Built from a bare path, while Forge's ModFile is built from a SecureJar and the provider
     * that found it.
     */
    public ModFile(Path filePath) { this.filePath = filePath; }

    public Path getFilePath() { return filePath; }

    public synchronized Path findResource(String... path) {
        if (root == null) {
            if (Files.isDirectory(filePath)) {
                root = filePath;
            } else {
                try {
                    FileSystem fs = FileSystems.newFileSystem(filePath, (ClassLoader) null);
                    root = fs.getPath("/");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return root.resolve(String.join(root.getFileSystem().getSeparator(), path));
    }
}
