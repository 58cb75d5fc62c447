/*
 * Drives ModuleDetector.main through its "index" and "detect" commands on real folders under a
 * JUnit temp directory, then reads back the files it writes. index scans compiled classes into a
 * tab-separated module API table; detect scans a dependent's classes and resources into its
 * modules manifest. The last test checks that detect fails on a bad animation binding condition,
 * on a manifest already present in the resources, and on too few arguments.
 */
package net.albevia.turtlecore.module.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleDetectorTest {
    @TempDir
    Path dir;

    /** M3: the index of turtlecore's classes carries the packet modules read from CoreNetworking. */
    @Test
    void indexWritesModuleApiWithPacketRows() throws IOException {
        // Arguments are the command, the output folder and the classes folder; it reads the
        // project's own target/classes, so the main classes must be built before this test runs.
        ModuleDetector.main(new String[]{"index", dir.toString(), "target/classes"});
        String index = Files.readString(dir.resolve("META-INF/turtlecore/module-api.tsv"));
        // The first row is the format header and version; each class row starts with C, has empty
        // columns around it, and names the module in the fifth column.
        assertTrue(index.startsWith("turtlecore_module_api\t1\n"));
        assertTrue(index.contains("C\tnet/albevia/turtlecore/network/packet/party/PartyLeaveC2S\t\t\tsocial\t\n"));
        assertTrue(index.contains("C\tnet/albevia/turtlecore/network/packet/spell/SpellCooldownS2C\t\t\tspells\t\n"));
    }

    /** M4: a dependent's classes and resources give its manifest. */
    @Test
    void detectWritesTheDependentsManifest() throws IOException {
        // The class file is copied under its package folder "sample", since detect is given the
        // classes root and finds classes below it.
        Path classes = dir.resolve("classes/sample");
        Files.createDirectories(classes);
        Files.copy(Path.of("target/test-classes/sample/SampleDependent.class"),
                classes.resolve("SampleDependent.class"));
        Path resources = dir.resolve("resources");
        // The spell file lives under data and the binding under assets, so detect reads both
        // resource trees.
        write(resources.resolve("data/sample/spells/bolt.json"), "{}");
        write(resources.resolve("assets/sample/animation_bindings/sword.json"),
                "[{\"condition\": \"held\"}]");
        Path out = dir.resolve("out");

        ModuleDetector.main(new String[]{"detect", out.toString(), dir.resolve("classes").toString(),
                resources.toString()});

        String manifest = Files.readString(out.resolve("META-INF/turtlecore.modules.properties"));
        // Keys come in the order schema_version, common, client, combat_policies, and the IDs in
        // each list appear in alphabetical order here.
        assertEquals("schema_version=2\ncommon=social,spells\nclient=animation\ncombat_policies=armor,healing\n",
                manifest);
    }

    @Test
    void detectRejectsBadInputs() throws IOException {
        Path resources = dir.resolve("resources");
        write(resources.resolve("assets/sample/animation_bindings/sword.json"), "[{\"condition\": \"jump\"}]");
        // An empty classes argument leaves only the resources folder to scan, so the binding
        // condition is the first thing to fail.
        String[] arguments = {"detect", dir.resolve("out").toString(), "", resources.toString()};
        // The failure is an IOException whose message ends with the allowed conditions, so "jump"
        // in the binding is rejected.
        assertTrue(assertThrows(IOException.class, () -> ModuleDetector.main(arguments)).getMessage()
                .endsWith("binding condition must be held, using, crouching, empty, or attack"));

        // With an existing modules manifest in the resources, detect now throws
        // IllegalArgumentException instead of writing its own.
        write(resources.resolve("META-INF/turtlecore.modules.properties"), "schema_version=2\n");
        assertThrows(IllegalArgumentException.class, () -> ModuleDetector.main(arguments));
        // Two arguments are too few for detect and are refused the same way.
        assertThrows(IllegalArgumentException.class, () -> ModuleDetector.main(new String[]{"detect", "a"}));
    }

    private static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
