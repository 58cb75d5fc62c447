/*
 * Lists the capability modules a manifest can request, each with its lowercase text ID.
 * getDependencies gives the direct modules each one needs, isCommonOnly separates LIGHTING,
 * VISUAL_EFFECTS and ANIMATION from the rest, and fromId turns manifest text back into a constant.
 */
package net.albevia.turtlecore.module;

import java.util.Set;

/**
 * Public TurtleCore capability identities requested through module manifests.
 */
public enum CoreModule {
    LIGHTING("lighting"),
    VISUAL_EFFECTS("visual_effects"),
    ANIMATION("animation"),
    COMBAT("combat"),
    STATUS_EFFECTS("status_effects"),
    SOCIAL("social"),
    TARGETING("targeting"),
    SPELLS("spells"),
    PASSIVES("passives"),
    ATTRIBUTES("attributes"),
    RESOURCES("resources"),
    WEAPONS("weapons"),
    ENCHANTMENTS("enchantments"),
    DEVELOPER_TOOLS("developer_tools");

    private final String id;

    CoreModule(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /// Requesting a module includes the runtime systems it needs to function.
    public Set<CoreModule> getDependencies() {
        // Only direct dependencies are listed; callers follow the chain, e.g. PASSIVES leads to
        // SPELLS, then STATUS_EFFECTS, RESOURCES and ANIMATION, then COMBAT and VISUAL_EFFECTS,
        // then ATTRIBUTES.
        return switch (this) {
            case ANIMATION, TARGETING -> Set.of(VISUAL_EFFECTS);
            case COMBAT -> Set.of(ATTRIBUTES);
            case STATUS_EFFECTS -> Set.of(COMBAT, VISUAL_EFFECTS);
            case SPELLS -> Set.of(STATUS_EFFECTS, RESOURCES, ANIMATION);
            case PASSIVES -> Set.of(SPELLS);
            case WEAPONS, ENCHANTMENTS -> Set.of(STATUS_EFFECTS);
            case DEVELOPER_TOOLS -> Set.of(SPELLS, WEAPONS, LIGHTING);
            default -> Set.of();
        };
    }

    /**
     * True for every module except LIGHTING, VISUAL_EFFECTS and ANIMATION; a common-only module
     * may not be listed in a client request.
     */
    public boolean isCommonOnly() {
        return switch (this) {
            case LIGHTING, VISUAL_EFFECTS, ANIMATION -> false;
            default -> true;
        };
    }

    /**
     * Exact, case-sensitive match; an unknown or null ID throws IllegalArgumentException.
     */
    public static CoreModule fromId(String id) {
        for (CoreModule coreModule : values()) {
            if (coreModule.id.equals(id)) {
                return coreModule;
            }
        }
        throw new IllegalArgumentException("Unknown TurtleCore module: " + id);
    }
}
