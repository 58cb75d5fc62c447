/*
 * Runs the game launcher in data mode into a temporary folder and checks the generated files. It
 * spot-checks a few blockstate, model, particle and tag values. Then it checks that every
 * generated file, byte for byte, matches the resource of the same relative path on the test
 * classpath.
 */
package net.albevia.turtlecore.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraftforge.fml.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.module.CoreModule;

class DataGenerationTest {
    /**
     * Reads the whole file and parses it as one JSON object; a file whose top level is not an
     * object makes the test throw.
     */
    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** M6: the data run writes each provider's files, and the shipped data and asset files are its output. */
    @Test
    void dataRunWritesProvidersOutput(@TempDir Path dir) throws Exception {
        // The game folder gets a module selection with DEVELOPER_TOOLS, so the launcher run below
        // generates that module's data and assets.
        TestGame.writeModules(dir.resolve("game"), CoreModule.DEVELOPER_TOOLS);
        Path out = dir.resolve("out");
        StandInLauncher.main(new String[]{"--gameDir", dir.resolve("game").toString(), "--data", "--output", out.toString()});

        Path assets = out.resolve("assets/turtlecore");
        // The fire blockstate is a multipart definition with exactly five parts.
        assertEquals(5, json(assets.resolve("blockstates/holy_fire.json")).getAsJsonArray("multipart").size());
        assertEquals("turtlecore:block/holy_fire_1",
                json(assets.resolve("models/block/holy_fire_side_alt1.json")).getAsJsonObject("textures").get("fire").getAsString());
        // 32-pixel greatsword sprite: vanilla's first-person scale 0.68 doubled on x and y.
        JsonObject firstPerson = json(assets.resolve("models/item/debug_wooden_greatsword_weapon.json"))
                .getAsJsonObject("display").getAsJsonObject("firstperson_righthand");
        // Index 0 is x: 0.68 × 2 = 1.36.
        assertEquals(1.36F, firstPerson.getAsJsonArray("scale").get(0).getAsFloat(), 1e-5F);
        // Index 2 is z, which the doubling leaves at the plain 0.68.
        assertEquals(0.68F, firstPerson.getAsJsonArray("scale").get(2).getAsFloat(), 1e-5F);
        assertEquals("minecraft:item/handheld", json(assets.resolve("models/item/debug_wooden_dagger.json")).get("parent").getAsString());
        // Index 15 of the particle's texture list must be the sixth sleep frame, so the list is
        // not a plain 1-to-1 frame sequence.
        assertEquals("turtlecore:sleep_particle6",
                json(assets.resolve("particles/sleep_particle.json")).getAsJsonArray("textures").get(15).getAsString());
        assertTrue(json(out.resolve("data/turtlecore/tags/damage_type/physical.json")).getAsJsonArray("values")
                .contains(new com.google.gson.JsonPrimitive("turtlecore:bleed")));

        List<Path> shipped;
        try (Stream<Path> files = Files.walk(out)) {
            shipped = files.filter(Files::isRegularFile).toList();
        }
        // Any provider that adds or drops a file changes this count of 69 and fails here before
        // the content check.
        assertEquals(69, shipped.size());
        for (Path file : shipped) {
            // The leading slash looks the path up from the classpath root, and backslashes become
            // slashes so the lookup works where the path separator is a backslash.
            try (InputStream in = DataGenerationTest.class.getResourceAsStream("/" + out.relativize(file).toString().replace('\\', '/'))) {
                // A resource that does not exist gives null, which cannot equal the file's text,
                // and the message names the offending file.
                assertEquals(Files.readString(file), in == null ? null : new String(in.readAllBytes()), file.toString());
            }
        }
    }
}
