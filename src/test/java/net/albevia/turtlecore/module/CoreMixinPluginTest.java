/*
 * Checks the mixin plugin setup without starting the game. One test compares the class names in
 * the mixin config's "mixins" and "client" arrays with the compiled classes under the mixin
 * package. The other calls the plugin's selection method directly: the enabled module, common
 * module and combat policy sets are passed as contains predicates for a chosen selection. The
 * combat mixin uses the common module set rather than the enabled one.
 */
package net.albevia.turtlecore.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class CoreMixinPluginTest {
    /** M5: the mixin config names the plugin and lists every mixin class there is. */
    @Test
    void mixinConfigListsEveryMixin() throws IOException {
        JsonObject config;
        // The config is read from the classpath, as the game would load it.
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/turtlecore.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        assertEquals(CoreMixinPlugin.class.getName(), config.get("plugin").getAsString());
        Set<String> listed = new TreeSet<>();
        // Both arrays are merged into one set, so a name listed on either side counts.
        for (String side : new String[]{"mixins", "client"}) {
            for (JsonElement name : config.getAsJsonArray(side)) listed.add(name.getAsString());
        }
        // Relative to the working directory, so the build's compiled classes must exist before
        // this runs.
        Path root = Path.of("target/classes/net/albevia/turtlecore/mixin");
        Set<String> present = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Names are made dotted and relative to the mixin package, matching the config's
            // entries; nested classes, which contain $, and non-class paths are dropped.
            files.map(file -> root.relativize(file).toString().replace('/', '.'))
                    .filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .forEach(name -> present.add(name.substring(0, name.length() - ".class".length())));
        }
        // Equality fails on a class missing from the config and on a config entry with no class.
        assertEquals(present, listed);
    }

    /** M5: each mixin applies only for the modules and policies selected. */
    @Test
    void mixinsFollowTheSelection() {
        // LIGHTING is enabled but not in the common set.
        Set<CoreModule> enabled = Set.of(CoreModule.COMBAT, CoreModule.ATTRIBUTES, CoreModule.LIGHTING);
        Set<CoreModule> common = Set.of(CoreModule.COMBAT, CoreModule.ATTRIBUTES);
        Set<CombatPolicy> policies = Set.of(CombatPolicy.ARMOR);
        // The combat mixin applies under COMBAT with the ARMOR policy.
        assertTrue(apply("MixinLivingEntityCombat", enabled, common, policies));
        assertTrue(apply("light.MixinEntityLighting", enabled, common, policies));
        assertFalse(apply("luminous.MixinItemRenderer", enabled, common, policies));
        // The luminous and animation mixins are refused under this selection.
        assertFalse(apply("animation.MixinParticle", enabled, common, policies));
        // LIGHTING is enabled but not common: a gameplay mixin tests the common set.
        assertFalse(apply("MixinLivingEntityCombat", enabled, Set.of(), policies));
        // The item model generator mixin applies even with nothing selected.
        assertTrue(apply("MixinItemModelGenerator", Set.of(), Set.of(), Set.of()));
        // A class of the same simple name outside the mixin package is refused.
        assertFalse(CoreMixinPlugin.shouldApplyMixin("other.pkg.MixinLivingEntityCombat",
                enabled::contains, common::contains, policies::contains));
    }

    private static boolean apply(String name, Set<CoreModule> enabled, Set<CoreModule> common, Set<CombatPolicy> policies) {
        // Prefixes the mixin package so tests can name classes relative to it.
        return CoreMixinPlugin.shouldApplyMixin("net.albevia.turtlecore.mixin." + name,
                enabled::contains, common::contains, policies::contains);
    }
}
