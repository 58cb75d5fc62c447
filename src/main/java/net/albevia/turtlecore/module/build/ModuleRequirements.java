/*
 * Collects CoreModule requirements in two sets, common and client, that can be merged and printed
 * as sorted comma-separated ids, and read parses those id strings back into the sets. A module
 * needed in common is left out of the client list.
 */
package net.albevia.turtlecore.module.build;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.albevia.turtlecore.module.CoreModule;

final class ModuleRequirements {
    private final Set<CoreModule> common = EnumSet.noneOf(CoreModule.class);
    private final Set<CoreModule> client = EnumSet.noneOf(CoreModule.class);

    /**
     * Returns whether the module was newly added; asking for a common-only module as a client
     * requirement throws.
     */
    boolean add(CoreModule coreModule, boolean clientOnly) {
        if (clientOnly && coreModule.isCommonOnly()) {
            throw new IllegalArgumentException(
                    "Common-only module cannot be a client requirement: " + coreModule.getId());
        }
        return (clientOnly ? client : common).add(coreModule);
    }

    boolean addAll(ModuleRequirements other) {
        boolean changed = common.addAll(other.common);
        // client.addAll is on the left of || so it runs even when common already changed;
        // reversed, short-circuiting would skip the client merge.
        return client.addAll(other.client) || changed;
    }

    boolean isEmpty() {
        return common.isEmpty() && client.isEmpty();
    }

    String commonIds() {
        return ids(common);
    }

    /**
     * With client {X, Y} and X also common, only Y's id is listed.
     */
    String clientIds() {
        return client.stream()
                .filter(coreModule -> !common.contains(coreModule))
                .map(CoreModule::getId)
                .sorted()
                .collect(Collectors.joining(","));
    }

    /**
     * Empty strings are checked first because "".split(",") yields one empty id, not none.
     */
    static ModuleRequirements read(String commonIds, String clientIds) {
        ModuleRequirements requirements = new ModuleRequirements();
        if (!commonIds.isEmpty()) {
            for (String id : commonIds.split(","))
                requirements.add(CoreModule.fromId(id), false);
        }
        if (!clientIds.isEmpty()) {
            for (String id : clientIds.split(","))
                requirements.add(CoreModule.fromId(id), true);
        }
        return requirements;
    }

    private static String ids(Set<CoreModule> modules) {
        return modules.stream().map(CoreModule::getId).sorted().collect(Collectors.joining(","));
    }
}
