/*
 * Holds the one spell-and-passive snapshot that other code reads, and replaces it only after the
 * new maps pass validation. publish, updateSpells and updatePassives each build a candidate with
 * the next generation number, run validateChanges against the current snapshot, and only then
 * assign it. On reload, the grouped JSON listener calls publishReload, which goes through
 * publishLoaded and then resets per-server spell state. Writers synchronize on the class, while
 * readers take current from the volatile field without locking.
 */
package net.albevia.turtlecore.data;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.passive.PassiveDefinitions;
import net.albevia.turtlecore.passive.PassiveEffects;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;
import net.albevia.turtlecore.spell.SpellChannels;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellScheduler;

/** Validating publication facade for one complete gameplay-definition generation. */
public final class GameplayDefinitions {
    /**
     * Generation starts at 0 and rises by one with each successful publication. Map.copyOf copies
     * both maps, so later changes to the caller's maps are not seen, and null keys or values are
     * rejected.
     */
    public record Snapshot(long generation,
                           Map<ResourceLocation, SpellManager.SpellDefinition> spells,
                           Map<ResourceLocation, PassiveDefinitions.Definition> passives) {
        public Snapshot {
            spells = Map.copyOf(spells);
            passives = Map.copyOf(passives);
        }
    }

    private static volatile Snapshot current = new Snapshot(0, Map.of(), Map.of());
    private static final JsonDefinitions<SpellManager.SpellDefinition> SPELLS =
            SpellManager.createDefinitions();
    /**
     * Must stay declared after SPELLS. Static fields initialise in order, and createReloadListener
     * reads SPELLS, which would still be null if this came first.
     */
    private static final JsonDefinitions.Group<JsonDefinitions.Sets> LOADER =
            createReloadListener();

    public static Snapshot getCurrent() {
        return current;
    }

    /** Combined validation of spells, passives and their references. */
    public static void validate(Map<ResourceLocation, SpellManager.SpellDefinition> spells,
                                Map<ResourceLocation, PassiveDefinitions.Definition> passives) {
        // Empty admitted maps mean no definition matches an admitted instance, so every spell goes
        // through validateLocal and every passive through validateSyntax.
        validateSpells(spells, Map.of());
        validatePassives(passives, Map.of());
        validateReferences(spells, passives);
    }

    private static void validateReferences(Map<ResourceLocation, SpellManager.SpellDefinition> spells,
                                        Map<ResourceLocation, PassiveDefinitions.Definition> passives) {
        // Spell-to-spell reference errors are gathered into one map and reported together in one
        // exception. Passives are then checked one at a time, looking up spells in the candidate
        // map through spells::get.
        Map<ResourceLocation, String> errors = SpellManager.validateReferences(spells);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid spell references: " + errors);
        }
        passives.values().forEach(passiveDefinition ->
                PassiveDefinitions.validateSpellReferences(passiveDefinition, spells::get));
    }

    /** Publishes both halves only after one complete-set validation. */
    public static synchronized void publish(Map<ResourceLocation, SpellManager.SpellDefinition> spells,
                                         Map<ResourceLocation, PassiveDefinitions.Definition> passives) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // The passives module is required only when passives are supplied. A spells-only publish
        // with an empty passive map therefore still works while passives are disabled.
        if (!passives.isEmpty()) {
            CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        }
        // If validateChanges throws, current is left untouched and no generation is used up. For
        // example, a failed call at generation 4 leaves it at 4, and the next success publishes 5.
        Snapshot candidate = new Snapshot(current.generation() + 1, spells, passives);
        validateChanges(candidate);
        current = candidate;
    }

    /**
     * Publishes one spell map while retaining the already-validated passive set.
     * Passives therefore cannot remain admitted alongside stale spell references.
     */
    public static synchronized void updateSpells(Map<ResourceLocation, SpellManager.SpellDefinition> spells) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // The current passives are carried into the candidate, so each one has its spell
        // references checked again against the new spell map before publication.
        Snapshot candidate = new Snapshot(current.generation() + 1, spells, current.passives());
        validateChanges(candidate);
        current = candidate;
    }

    /**
     * Publishes one passive map while retaining the already-validated spell set.
     * Every passive reference is checked against the admitted spell definitions.
     */
    public static synchronized void updatePassives(
            Map<ResourceLocation, PassiveDefinitions.Definition> passives) {
        CoreModules.requireCommonEnabled(CoreModule.PASSIVES);
        Snapshot candidate = new Snapshot(current.generation() + 1, current.spells(), passives);
        validateChanges(candidate);
        current = candidate;
    }

    /** Publishes one fully parsed reload generation. */
    static synchronized void publishLoaded(JsonDefinitions.Sets sets) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // Unlike validateChanges, this path checks neither map keys nor each spell locally. It
        // runs validateHandlers on every passive and then the reference checks.
        Snapshot candidate = createSnapshot(sets, current.generation() + 1);
        candidate.passives().values().forEach(PassiveDefinitions::validateHandlers);
        validateReferences(candidate.spells(), candidate.passives());
        current = candidate;
    }

    /**
     * Entries carried over by identity from the current snapshot are treated differently from new
     * ones. References are still checked across the whole candidate.
     */
    private static void validateChanges(Snapshot candidate) {
        validateSpells(candidate.spells(), current.spells());
        validatePassives(candidate.passives(), current.passives());
        validateReferences(candidate.spells(), candidate.passives());
    }

    private static void validateSpells(Map<ResourceLocation, SpellManager.SpellDefinition> spells,
                                       Map<ResourceLocation, SpellManager.SpellDefinition> admitted) {
        spells.forEach((id, definition) -> {
            if (!id.equals(definition.spellId())) {
                throw new IllegalArgumentException("Spell map key does not match " + id);
            }
            // Uses identity, not equals: a spell skips validateLocal only when the very same
            // object is already admitted under that id. A rebuilt but equal definition is still
            // validated.
            if (admitted.get(id) != definition) {
                SpellManager.validateLocal(id, definition.spellSpec());
            }
        });
    }

    private static void validatePassives(Map<ResourceLocation, PassiveDefinitions.Definition> passives,
                                         Map<ResourceLocation, PassiveDefinitions.Definition> admitted) {
        passives.forEach((id, definition) -> {
            if (!id.equals(definition.passiveId())) {
                throw new IllegalArgumentException("Passive map key does not match " + id);
            }
            // An already-admitted instance only has its handlers checked again. A new or replaced
            // instance gets validateSyntax instead.
            if (admitted.get(id) == definition) {
                PassiveDefinitions.validateHandlers(definition);
            } else {
                PassiveDefinitions.validateSyntax(definition);
            }
        });
    }

    public static JsonDefinitions.Group<JsonDefinitions.Sets> getReloadListener() {
        return LOADER;
    }

    private static JsonDefinitions.Group<JsonDefinitions.Sets> createReloadListener() {
        ResourceLocation id = new ResourceLocation("turtlecore", "gameplay");
        // The passive source joins the group only if the passives module is enabled when this
        // class initialises. Otherwise PassiveSource is not touched here.
        if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)) {
            return JsonDefinitions.group(id, sets -> sets,
                    GameplayDefinitions::publishReload, SPELLS,
                    PassiveSource.DEFINITIONS);
        }
        return JsonDefinitions.group(id, sets -> sets,
                GameplayDefinitions::publishReload, SPELLS);
    }

    static Snapshot createSnapshot(JsonDefinitions.Sets sets, long generation) {
        // With passives disabled, the passive map is empty and the passive source is never read.
        // sets.get throws if the source it reads reported any diagnostics.
        Map<ResourceLocation, PassiveDefinitions.Definition> passives =
                CoreModules.isCommonEnabled(CoreModule.PASSIVES)
                        ? sets.get(PassiveSource.DEFINITIONS) : Map.of();
        return new Snapshot(generation, sets.get(SPELLS), passives);
    }

    private static void publishReload(JsonDefinitions.Sets sets) {
        // Publication comes first, so if it throws, the runtime state below is left as it was and
        // no generation is logged.
        publishLoaded(sets);
        Snapshot snapshot = getCurrent();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Clear runtime spell state so queued work and active channels do not
            // carry over into the new definition generation.
            SpellChannels.clearAll();
            SpellScheduler.clearServer(server);
            // For each online player, passive toggles are cleared before passives are reapplied.
            // The player's spell data is synced after both.
            server.m_6846_().m_11314_().forEach(player -> {
                PassiveTriggerRegistry.clearToggles(player);
                if (CoreModules.isCommonEnabled(CoreModule.PASSIVES)) {
                    PassiveEffects.reapplyAll(player);
                }
                PlayerSpellsProvider.syncToPlayer(player);
            });
        }
        LogUtils.getLogger().info(
                "[TurtleCore] Published definition generation {}: {} spells, {} passives",
                getCurrent().generation(), snapshot.spells().size(),
                snapshot.passives().size());
    }

    /** Holder so passive definitions are only created when first referenced. */
    private static final class PassiveSource {
        /**
         * Created on first access to DEFINITIONS. createReloadListener and createSnapshot make
         * that access only when the passives module is enabled.
         */
        private static final JsonDefinitions<PassiveDefinitions.Definition> DEFINITIONS =
                PassiveDefinitions.createDefinitions();
    }
}
