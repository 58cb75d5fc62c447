/*
 * Builds one module and combat-policy selection from TurtleCore's own config plus the manifest
 * found in each installed mod file, and answers lookups against it. On the first lookup the
 * Startup holder runs discoverModules, which parses each manifest with parseManifest, pairs it
 * with the file's mod IDs as a Request, and passes all requests to selectModules. selectModules
 * expands each request through the dependency graph and records which mod IDs caused each module
 * and policy, keeping common results apart from side-specific ones. The resulting Selection is
 * immutable and shared for the rest of the process, so Forge mod discovery must finish before the
 * first lookup.
 */
package net.albevia.turtlecore.module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Turns every installed module manifest into one TurtleCore selection.
 */
public final class CoreModules {
    /**
     * Used in error sources after the mod file path; discovery locates the file by its two path
     * parts instead.
     */
    public static final String MANIFEST_PATH = "META-INF/turtlecore.modules.properties";

    private CoreModules() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static boolean isEnabled(CoreModule coreModule) {
        // Includes client requests on a physical client; a null module throws
        // NullPointerException.
        return Startup.SELECTION.enabled().containsKey(Objects.requireNonNull(coreModule, "coreModule"));
    }

    /**
     * Only modules reached from common requests or combat policies, so the answer is the same on
     * both sides.
     */
    public static boolean isCommonEnabled(CoreModule coreModule) {
        return Startup.SELECTION.common().containsKey(Objects.requireNonNull(coreModule, "coreModule"));
    }

    /**
     * Throws IllegalStateException when the module is off for this side.
     */
    public static void requireEnabled(CoreModule coreModule) {
        if (!isEnabled(coreModule)) {
            throw new IllegalStateException("TurtleCore module '" + coreModule.getId()
                    + "' is not enabled; rebuild the dependent with TurtleCore module detection");
        }
    }

    public static void requireCommonEnabled(CoreModule coreModule) {
        if (!isCommonEnabled(coreModule)) {
            throw new IllegalStateException("TurtleCore module '" + coreModule.getId()
                    + "' requires a common request; rebuild the dependent with TurtleCore module detection");
        }
    }

    /// Includes every dependency needed by the selected modules.
    public static Set<CoreModule> getEnabledModules() {
        // The key set comes from an immutable map, so it cannot be modified.
        return Startup.SELECTION.enabled().keySet();
    }

    public static Set<CoreModule> getCommonModules() {
        return Startup.SELECTION.common().keySet();
    }

    public static boolean isPolicyEnabled(CombatPolicy combatPolicy) {
        return Startup.SELECTION.policies().containsKey(Objects.requireNonNull(combatPolicy, "combatPolicy"));
    }

    public static Set<CombatPolicy> getCombatPolicies() {
        return Startup.SELECTION.policies().keySet();
    }

    /// Useful in diagnostics to identify which installed requesters need a policy.
    public static Set<String> getPolicyRequesters(CombatPolicy combatPolicy) {
        // Empty set when nobody asked for the policy.
        return Startup.SELECTION.policies().getOrDefault(Objects.requireNonNull(combatPolicy, "combatPolicy"), Set.of());
    }

    /// Useful in diagnostics to trace every dependency to its requester.
    public static Set<String> getRequesters(CoreModule coreModule) {
        // Owners include mods that reached the module only indirectly, through a dependency or a
        // policy.
        return Startup.SELECTION.enabled().getOrDefault(Objects.requireNonNull(coreModule, "coreModule"), Set.of());
    }

    public static Set<String> getCommonRequesters(CoreModule coreModule) {
        return Startup.SELECTION.common().getOrDefault(Objects.requireNonNull(coreModule, "coreModule"), Set.of());
    }

    /// Parses a module manifest. Blank lines and lines starting with
    /// {@code #} or {@code !} are skipped. Unknown keys, module IDs or
    /// combat policies are rejected.
    static Manifest parseManifest(Reader reader, String source) throws IOException {
        Objects.requireNonNull(reader, "reader");
        Objects.requireNonNull(source, "source");
        // Reuses a reader that is already buffered instead of wrapping it again.
        BufferedReader manifest = reader instanceof BufferedReader bufferedReader
                ? bufferedReader : new BufferedReader(reader);
        Set<String> seenKeys = new HashSet<>();
        Set<CoreModule> common = EnumSet.noneOf(CoreModule.class);
        Set<CoreModule> client = EnumSet.noneOf(CoreModule.class);
        Set<CombatPolicy> combatPolicies = EnumSet.noneOf(CombatPolicy.class);
        String line;
        int lineNumber = 0;
        while ((line = manifest.readLine()) != null) {
            lineNumber++;
            // Drops a UTF-8 byte order mark so the first key still matches.
            if (lineNumber == 1 && line.startsWith("\ufeff")) {
                line = line.substring(1);
            }
            String entry = line.strip();
            if (entry.isEmpty() || entry.startsWith("#") || entry.startsWith("!")) {
                continue;
            }
            int separator = entry.indexOf('=');
            // Zero means the line starts with '=', an empty key; -1 means there is no separator at
            // all.
            if (separator < 1) {
                throw invalidManifest(source, lineNumber, "expected key=value");
            }
            // Only the first '=' splits, so 'common=a=b' gives the value 'a=b', which then fails
            // as an unknown module.
            String key = entry.substring(0, separator).strip();
            String value = entry.substring(separator + 1).strip();
            if (!Set.of("schema_version", "common", "client", "combat_policies").contains(key)) {
                throw invalidManifest(source, lineNumber, "unknown key '" + key + "'");
            }
            // Each key may appear once per file, even when its value is empty.
            if (!seenKeys.add(key)) {
                throw invalidManifest(source, lineNumber, "duplicate key '" + key + "'");
            }
            if (key.equals("schema_version")) {
                // Compared as text, so '2.0' or '02' is rejected.
                if (!value.equals("2")) {
                    throw invalidManifest(source, lineNumber,
                            "schema_version must be 2; rebuild the dependent with TurtleCore module detection");
                }
                continue;
            }
            if (key.equals("combat_policies")) {
                // An empty value means no policies, but 'armor,' or 'a,,b' yields an empty ID that
                // fromId rejects.
                if (value.isEmpty()) {
                    continue;
                }
                for (String policyId : value.split(",", -1)) {
                    final CombatPolicy policy;
                    try {
                        policy = CombatPolicy.fromId(policyId.strip());
                    } catch (IllegalArgumentException exception) {
                        throw invalidManifest(source, lineNumber, exception.getMessage());
                    }
                    if (!combatPolicies.add(policy)) {
                        throw invalidManifest(source, lineNumber,
                                "duplicate combat policy '" + policy.getId() + "'");
                    }
                }
                continue;
            }
            // Any remaining key is common or client, because the key set was checked above.
            Set<CoreModule> target = key.equals("common") ? common : client;
            if (value.isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty entries, so 'combat,' is rejected as an empty ID
            // rather than read as 'combat'.
            for (String moduleId : value.split(",", -1)) {
                String requestedId = moduleId.strip();
                if (requestedId.isEmpty()) {
                    throw invalidManifest(source, lineNumber, "module IDs must not be empty");
                }
                final CoreModule module;
                try {
                    module = CoreModule.fromId(requestedId);
                } catch (IllegalArgumentException exception) {
                    throw invalidManifest(source, lineNumber, "unknown module '" + requestedId + "'");
                }
                // Client lists may hold only LIGHTING, VISUAL_EFFECTS or ANIMATION; everything
                // else needs a common request.
                if (key.equals("client") && module.isCommonOnly()) {
                    throw invalidManifest(source, lineNumber,
                            "module '" + requestedId + "' requires a common request");
                }
                // The same module may appear under both common and client, since each key fills
                // its own set; only a repeat within one list fails.
                if (!target.add(module)) {
                    throw invalidManifest(source, lineNumber, "duplicate module '" + requestedId + "'");
                }
            }
        }
        // Checked after the whole file, so schema_version may be on any line; passing 0 leaves the
        // position out of the message.
        if (!seenKeys.contains("schema_version")) {
            throw invalidManifest(source, 0, "schema_version=2 is required");
        }
        // The Manifest constructor copies the sets and repeats the client check.
        return new Manifest(common, client, combatPolicies);
    }

    /// Expands every request with its dependencies while recording the owning
    /// mods of each selected module and policy.
    static Selection selectModules(List<Request> requests, boolean physicalClient) {
        // common holds modules from common requests and policies only, while enabled also takes
        // client requests on a physical client; both map each module to the mod IDs behind it.
        Map<CoreModule, Set<String>> common = new EnumMap<>(CoreModule.class);
        Map<CoreModule, Set<String>> enabled = new EnumMap<>(CoreModule.class);
        Map<CombatPolicy, Set<String>> policies = new EnumMap<>(CombatPolicy.class);
        // List.copyOf rejects a null list or null elements with NullPointerException.
        for (Request request : List.copyOf(requests)) {
            addModules(common, request.manifest().common(), request.owners());
            // Common modules and policy dependencies go into both maps, so enabled always contains
            // every key of common.
            addModules(enabled, request.manifest().common(), request.owners());
            for (CombatPolicy policy : request.manifest().policies()) {
                addModules(common, policy.getDependencies(), request.owners());
                addModules(enabled, policy.getDependencies(), request.owners());
                // Policy owners are recorded apart from the modules the policy pulls in.
                policies.computeIfAbsent(policy, ignored -> new HashSet<>()).addAll(request.owners());
            }
            // Client requests are only enabled on a physical client.
            if (physicalClient) {
                addModules(enabled, request.manifest().client(), request.owners());
            }
        }
        return new Selection(common, enabled, policies);
    }

    private static Selection discoverModules() {
        LoadingModList loadingModList = FMLLoader.getLoadingModList();
        // Both values are still unset before Forge discovery finishes, and the distribution is
        // needed below to pick the side.
        if (loadingModList == null || FMLLoader.getDist() == null) {
            throw new IllegalStateException(
                    "TurtleCore module selection requires Forge mod discovery to finish");
        }
        List<Request> requests = new ArrayList<>();
        // TurtleCore's own request comes from its module config.
        requests.add(new Request(Set.of("turtlecore"), ModuleConfig.load()));
        for (ModFileInfo modFile : loadingModList.getModFiles()) {
            // Mod files without a manifest make no request.
            Path manifestPath = modFile.getFile().findResource("META-INF", "turtlecore.modules.properties");
            if (Files.notExists(manifestPath)) {
                continue;
            }
            // Every mod ID declared in the file becomes an owner, so a file with several mods
            // credits all of them; a manifest in a file with no mods fails in the Request
            // constructor.
            Set<String> owners = new HashSet<>();
            for (IModInfo info : modFile.getMods()) {
                owners.add(info.getModId());
            }
            // Used only in error messages, e.g. the file path followed by
            // '!/META-INF/turtlecore.modules.properties:3: unknown key'.
            String source = modFile.getFile().getFilePath() + "!/" + MANIFEST_PATH;
            // Parse errors propagate as IllegalArgumentException and are not caught here; only
            // read failures are wrapped.
            try (BufferedReader reader = Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8)) {
                requests.add(new Request(owners, parseManifest(reader, source)));
            } catch (IOException exception) {
                throw new IllegalStateException(
                        "Cannot read TurtleCore module manifest " + source, exception);
            }
        }
        // isClient decides whether client requests are added to the enabled map.
        return selectModules(requests, FMLLoader.getDist().isClient());
    }

    private static void addModules(Map<CoreModule, Set<String>> destination,
                                   Set<CoreModule> requested, Set<String> owners) {
        // E.g. a common request for PASSIVES expands to PASSIVES, SPELLS, STATUS_EFFECTS,
        // RESOURCES, ANIMATION, COMBAT, VISUAL_EFFECTS and ATTRIBUTES, eight modules, each
        // credited to the same owners.
        Set<CoreModule> expanded = EnumSet.noneOf(CoreModule.class);
        for (CoreModule module : requested) {
            collectDependencies(module, expanded);
        }
        for (CoreModule module : expanded) {
            destination.computeIfAbsent(module, ignored -> new HashSet<>()).addAll(owners);
        }
    }

    private static void collectDependencies(CoreModule module, Set<CoreModule> destination) {
        // A module already present has already been expanded, which skips repeated work and stops
        // any cycle in the dependency graph.
        if (!destination.add(module)) {
            return;
        }
        for (CoreModule dependency : module.getDependencies()) {
            collectDependencies(dependency, destination);
        }
    }

    /**
     * Copies each owner set and the map itself, so the Selection cannot be changed through the
     * maps it was built from.
     */
    private static <Key> Map<Key, Set<String>> copyRequesters(Map<Key, Set<String>> source) {
        Map<Key, Set<String>> copy = new HashMap<>();
        source.forEach((key, owners) -> copy.put(key, Set.copyOf(owners)));
        return Map.copyOf(copy);
    }

    private static IllegalArgumentException invalidManifest(String source, int line,
                                                         String reason) {
        return new IllegalArgumentException(source + (line > 0 ? ":" + line : "") + ": " + reason);
    }

    record Manifest(Set<CoreModule> common, Set<CoreModule> client,
                    Set<CombatPolicy> policies) {
        /**
         * Copies the sets, and Set.copyOf rejects null elements; the client check is repeated so a
         * Manifest built outside parseManifest keeps the same rule.
         */
        Manifest {
            common = Set.copyOf(common);
            client = Set.copyOf(client);
            policies = Set.copyOf(policies);
            for (CoreModule module : client) {
                if (module.isCommonOnly()) {
                    throw new IllegalArgumentException(
                            "Module '" + module.getId() + "' requires a common request");
                }
            }
        }
    }

    record Request(Set<String> owners, Manifest manifest) {
        Request {
            owners = Set.copyOf(owners);
            // Runs after copying, so a null owner already failed with NullPointerException from
            // Set.copyOf.
            if (owners.isEmpty() || owners.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException(
                        "Module requests require at least one nonblank owning mod ID");
            }
            Objects.requireNonNull(manifest, "manifest");
        }
    }

    record Selection(Map<CoreModule, Set<String>> common, Map<CoreModule, Set<String>> enabled,
                     Map<CombatPolicy, Set<String>> policies) {
        Selection {
            common = copyRequesters(common);
            enabled = copyRequesters(enabled);
            policies = copyRequesters(policies);
        }
    }

    /// Holder that runs module discovery once, on first access.
    private static final class Startup {
        /**
         * The JVM initialises this on the first read of SELECTION, once and thread-safely; if
         * discovery throws, that read fails with ExceptionInInitializerError and later reads with
         * NoClassDefFoundError.
         */
        private static final Selection SELECTION = discoverModules();
    }
}
