/*
 * Reads the shared TOML startup file that adds modules on the common and client sides and turns on
 * combat policies, and turns it into a CoreModules.Manifest. On first run it writes a default file
 * with every setting false. Later runs load the file and reject unknown sections, unknown keys and
 * non-boolean values. They then add a false entry for any module or policy the file lacks, and
 * save only when such entries were added. Keys come from the CoreModule and CombatPolicy enum
 * values, and common-only modules get no client key.
 */
package net.albevia.turtlecore.module;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/** Creates, reads, and validates additive TurtleCore modules in one shared startup config. */
final class ModuleConfig {
    private ModuleConfig() { throw new UnsupportedOperationException("Utility class"); }

    /**
     * read accepts any path, so this method only fixes the location in the Forge config directory.
     */
    static CoreModules.Manifest load() {
        return read(FMLPaths.CONFIGDIR.get().resolve("turtlecore-modules.toml"));
    }

    static CoreModules.Manifest read(Path path) {
        try {
            // toAbsolutePath keeps getParent from returning null for a bare file name such as
            // turtlecore-modules.toml.
            Files.createDirectories(path.toAbsolutePath().getParent());
            if (Files.notExists(path)) {
                try {
                    // CREATE_NEW fails rather than overwrite if the file was created between the
                    // existence check and this write.
                    Files.writeString(path, defaults(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE_NEW);
                } catch (FileAlreadyExistsException exception) {
                    // The file appeared after the existence check; load it instead.
                    if (!Files.isRegularFile(path)) throw exception;
                }
            }

            try (CommentedFileConfig config = CommentedFileConfig.of(path)) {
                config.load();
                // Validation runs before defaults are added, so a misspelled key stops startup
                // instead of sitting beside a freshly added false entry.
                validate(config, path);

                EnumSet<CoreModule> common = EnumSet.noneOf(CoreModule.class);
                EnumSet<CoreModule> client = EnumSet.noneOf(CoreModule.class);
                EnumSet<CombatPolicy> policies = EnumSet.noneOf(CombatPolicy.class);
                // Set only when some key had to be added, so an untouched file is not rewritten.
                boolean changed = false;

                for (CoreModule module : CoreModule.values()) {
                    String key = "common." + module.getId();
                    // Missing keys are stored as false before they are read, so enabled never sees
                    // an absent value; a module newly added to the enum appears in an older file
                    // as false.
                    changed |= addDefault(config, key);
                    if (enabled(config, key, path)) common.add(module);
                    // Common-only modules have no client key, and validate rejects one if it is
                    // present.
                    if (!module.isCommonOnly()) {
                        key = "client." + module.getId();
                        changed |= addDefault(config, key);
                        if (enabled(config, key, path)) client.add(module);
                    }
                }
                for (CombatPolicy policy : CombatPolicy.values()) {
                    String key = "combat_policies." + policy.getId();
                    changed |= addDefault(config, key);
                    if (enabled(config, key, path)) policies.add(policy);
                }
                // Writes the added defaults back through the config library; a complete file is
                // left as it was.
                if (changed) config.save();
                return new CoreModules.Manifest(common, client, policies);
            }
        } catch (IOException exception) {
            // Only IO failures are wrapped here; the IllegalArgumentException thrown by validation
            // passes through unchanged.
            throw new IllegalStateException("Cannot read TurtleCore startup config " + path, exception);
        }
    }

    /**
     * Returns true only when the key was absent and has now been set to false.
     */
    private static boolean addDefault(CommentedFileConfig config, String key) {
        if (config.contains(key)) return false;
        config.set(key, false);
        return true;
    }

    /**
     * Returns the stored Boolean; any other value, such as the string "true", throws with the file
     * path and the key.
     */
    private static boolean enabled(CommentedFileConfig config, String key, Path path) {
        Object value = config.getRaw(key);
        if (value instanceof Boolean enabled) return enabled;
        throw new IllegalArgumentException(path + ": " + key + " must be true or false");
    }

    /**
     * Checks only top-level sections and their direct keys. Each section must be one of the three
     * names and must be a table, and each key must be a known ID for that section with a boolean
     * value. Missing sections are allowed, because read then adds their keys as false.
     */
    private static void validate(UnmodifiableConfig config, Path path) {
        for (String section : config.valueMap().keySet()) {
            if (!Set.of("common", "client", "combat_policies").contains(section)) {
                throw new IllegalArgumentException(path + ": unknown section " + section);
            }
            Object value = config.getRaw(section);
            if (!(value instanceof UnmodifiableConfig entries)) {
                throw new IllegalArgumentException(path + ": " + section + " must be a table");
            }
            // combat_policies accepts policy IDs, common accepts every module ID, and client
            // accepts every module ID except those of common-only modules.
            Set<String> allowed = section.equals("combat_policies")
                    ? Stream.of(CombatPolicy.values()).map(CombatPolicy::getId)
                    .collect(Collectors.toSet())
                    : Stream.of(CoreModule.values())
                    .filter(module -> !section.equals("client") || !module.isCommonOnly())
                    .map(CoreModule::getId).collect(Collectors.toSet());
            for (String key : entries.valueMap().keySet()) {
                if (!allowed.contains(key)) {
                    throw new IllegalArgumentException(path + ": unknown setting " + section + "." + key);
                }
                if (!(entries.getRaw(key) instanceof Boolean)) {
                    throw new IllegalArgumentException(path + ": " + section + "." + key + " must be true or false");
                }
            }
        }
    }

    /**
     * Builds the first-run text from the same enum values and in the same order that read checks,
     * so loading it adds nothing and causes no save.
     */
    private static String defaults() {
        StringBuilder text = new StringBuilder();
        text.append("# Startup additions to automatically detected mod requirements. Restart after editing.\n");
        text.append("# False leaves automatic detection unchanged; it does not disable a mod requirement.\n");
        text.append("# Common modules and combat policies must match on the server and its clients.\n");
        text.append("# Developer tools do not select combat policies; enable those deliberately below.\n\n");
        text.append("[common]\n");
        for (CoreModule module : CoreModule.values()) text.append(module.getId()).append(" = false\n");
        text.append("\n[client]\n");
        for (CoreModule module : CoreModule.values()) {
            if (!module.isCommonOnly()) text.append(module.getId()).append(" = false\n");
        }
        text.append("\n[combat_policies]\n");
        for (CombatPolicy policy : CombatPolicy.values()) {
            text.append(policy.getId()).append(" = false\n");
        }
        return text.toString();
    }
}
