/*
 * Checks that the module manifest parser rejects malformed manifests with a message naming the
 * source and the offending line, and reads a valid one into sets of modules and combat policies.
 * It also checks that module selection pulls in each requested module's dependencies, keeps client
 * requests apart from common ones by side, and records which dependents asked for each combat
 * policy. Malformed input goes through reject, which parses from a StringReader and returns the
 * IllegalArgumentException's message.
 */
package net.albevia.turtlecore.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The manifest and dependency rules that the start's module selection rests on. */
class CoreModulesTest {
    /**
     * Only a label passed to parseManifest and expected as the prefix of every error message;
     * nothing is read from this path.
     */
    private static final String SOURCE = "dep.jar!/META-INF/turtlecore.modules.properties";

    @Test
    void malformedManifestsFailWithTheirFileAndLine() throws IOException {
        assertEquals(SOURCE + ":3: unknown module 'bogus'", reject("schema_version=2\n# note\ncommon=spells,bogus\n"));
        assertEquals(SOURCE + ":2: module 'social' requires a common request", reject("schema_version=2\nclient=social\n"));
        assertEquals(SOURCE + ":3: duplicate key 'common'", reject("schema_version=2\ncommon=\ncommon=social\n"));
        assertEquals(SOURCE + ":2: module IDs must not be empty", reject("schema_version=2\ncommon=social,\n"));
        assertEquals(SOURCE + ":1: schema_version must be 2; rebuild the dependent with TurtleCore module detection",
                reject("schema_version=1\n"));
        assertEquals(SOURCE + ": schema_version=2 is required", reject("common=social\n"));

        // The input opens with a byte order mark, and schema_version on that first line is still
        // read.
        CoreModules.Manifest manifest = CoreModules.parseManifest(new StringReader(
                "\ufeffschema_version=2\ncommon=social\nclient=lighting\ncombat_policies=armor,drain\n"), SOURCE);
        assertEquals(Set.of(CoreModule.SOCIAL), manifest.common());
        assertEquals(Set.of(CombatPolicy.ARMOR, CombatPolicy.DRAIN), manifest.policies());
    }

    @Test
    void selectionFollowsDependenciesSidesAndPolicies() {
        CoreModules.Manifest manifest = new CoreModules.Manifest(Set.of(CoreModule.PASSIVES),
                Set.of(CoreModule.LIGHTING), Set.of(CombatPolicy.HEALING));
        List<CoreModules.Request> requests = List.of(new CoreModules.Request(Set.of("dep"), manifest));

        // false selects the dedicated-server side, so the client request for LIGHTING must not
        // show up among the enabled modules.
        CoreModules.Selection server = CoreModules.selectModules(requests, false);
        // PASSIVES -> SPELLS -> STATUS_EFFECTS, RESOURCES, ANIMATION -> COMBAT, VISUAL_EFFECTS -> ATTRIBUTES.
        assertEquals(Set.of(CoreModule.PASSIVES, CoreModule.SPELLS, CoreModule.STATUS_EFFECTS, CoreModule.RESOURCES,
                CoreModule.ANIMATION, CoreModule.COMBAT, CoreModule.VISUAL_EFFECTS, CoreModule.ATTRIBUTES),
                server.common().keySet());
        // Client requests are dropped on a dedicated server and enabled on a physical client.
        assertEquals(server.common().keySet(), server.enabled().keySet());
        // On a physical client the client-only module is enabled and mapped to the dependents that
        // asked for it, here just "dep".
        assertEquals(Set.of("dep"), CoreModules.selectModules(requests, true).enabled().get(CoreModule.LIGHTING));
        assertEquals(Map.of(CombatPolicy.HEALING, Set.of("dep")), server.policies());
        // A blank dependent ID is refused when the Request is built, before any selection runs.
        assertThrows(IllegalArgumentException.class, () -> new CoreModules.Request(Set.of(" "), manifest));
    }

    /**
     * Returns only the exception message, so each case above compares the whole text, source and
     * line included.
     */
    private static String reject(String manifest) {
        return assertThrows(IllegalArgumentException.class,
                () -> CoreModules.parseManifest(new StringReader(manifest), SOURCE)).getMessage();
    }
}
