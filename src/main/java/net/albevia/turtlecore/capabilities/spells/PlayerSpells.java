/*
 * Keeps one player's spell state: which spell ids are learned, which are equipped in nine slots,
 * and per-source records of grants, replacement aliases, augments and numeric overrides. Spells
 * learned directly go under a fixed direct source. replaceGrantedSpells and replaceContributions
 * swap in what a source contributes from a separately built PlayerSpells, checking for conflicts
 * and cycles before changing this instance. A spell leaves the learned list once no source grants
 * it, and slots only take learned ids. Merged augment and override lookups are cached per spell,
 * and each method that edits the per-source maps invalidates them.
 */
package net.albevia.turtlecore.capabilities.spells;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.augment.SpellAugment;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Stores learned spell ids and equipped slots.
 */
@AutoRegisterCapability
public class PlayerSpells {

    //Number of spell slots.
    public static final int SLOT_COUNT = 9;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Source key for spells handled without a named source. learnSpell, replaceSpell and the
     * two-argument augment and override setters use it, and replaceGrantedSpells refuses it.
     */
    private static final ResourceLocation DIRECT_SOURCE = new ResourceLocation("turtlecore", "direct");
    private static final String TAG_LEARNED = "learned";

    //NBT keys.
    private static final String TAG_SLOT_PREFIX = "slot";
    /**
     * Source ids that replaceContributions replaces outright and copyPassiveSourceMetadata copies;
     * they are saved sorted.
     */
    private final Set<ResourceLocation> passiveSources = new HashSet<>();
    //All known spell ids in learn order.
    private final List<ResourceLocation> learnedSpells = new ArrayList<>();
    /**
     * Which spell ids each source granted, in source insertion order. replaceSpell,
     * replaceGrantedSpells and deserializeNBT keep a learned id only while at least one of these
     * sets contains it.
     */
    private final Map<ResourceLocation, Set<ResourceLocation>> grantsBySource = new LinkedHashMap<>();
    /**
     * Per source, each old spell id mapped to the id that replaced it. Entries can chain, so
     * lookups go through resolveReplacement, which rejects cycles.
     */
    private final Map<ResourceLocation, Map<ResourceLocation, ResourceLocation>> replacementsBySource = new LinkedHashMap<>();
    //Equipped spell ids by slot index.
    private final ResourceLocation[] slots = new ResourceLocation[SLOT_COUNT];
    /**
     * Per source and spell, augments in the order they were added.
     */
    private final Map<ResourceLocation, Map<ResourceLocation, List<SpellAugment>>> augmentsBySource = new LinkedHashMap<>();
    /**
     * Per source and spell, named float overrides. putSpellOverrides ensures two sources never
     * give the same field of the same spell different values.
     */
    private final Map<ResourceLocation, Map<ResourceLocation, Map<String, Float>>> overridesBySource = new LinkedHashMap<>();
    /**
     * Merged results of getAugments and getSpellOverrides per spell. They must be invalidated
     * whenever the per-source maps change, or stale merged values are returned.
     */
    private final Map<ResourceLocation, List<SpellAugment>> augmentCache = new HashMap<>();
    private final Map<ResourceLocation, Map<String, Float>> overrideCache = new HashMap<>();

    public Set<ResourceLocation> getPassiveSources() {
        // Returns an immutable snapshot, so the caller does not see later changes.
        return Set.copyOf(this.passiveSources);
    }

    //Copies the passive source set from another spell state.
    public void copyPassiveSourceMetadata(PlayerSpells sourcePlayerSpells) {
        Objects.requireNonNull(sourcePlayerSpells);
        // Copying from itself would clear the set before reading it and leave it empty, so that
        // case does nothing.
        if (sourcePlayerSpells == this) {
            return;
        }
        this.passiveSources.clear();
        this.passiveSources.addAll(sourcePlayerSpells.passiveSources);
    }

    //Returns an unmodifiable view of all learned spell ids.
    public List<ResourceLocation> getLearnedSpells() {
        // The view follows later learn and replace calls, but callers cannot modify it.
        return Collections.unmodifiableList(learnedSpells);
    }

    //Learns a spell and auto-assigns it to the first empty slot.
    public void learnSpell(ResourceLocation spellId) {
        if (spellId == null) {
            return;
        }
        // Recording the grant under the direct source keeps the spell from being pruned when
        // another source stops granting it. A spell already known is still recorded as directly
        // granted and keeps its current slot.
        grantsBySource.computeIfAbsent(DIRECT_SOURCE, ignored -> new LinkedHashSet<>()).add(spellId);
        learnInternal(spellId);
    }

    //Returns true if the player already knows this spell.
    public boolean knowsSpell(ResourceLocation spellId) {
        return this.learnedSpells.contains(spellId);
    }

    //Returns the spell id assigned to a slot, or null when empty/invalid index.
    @Nullable
    public ResourceLocation getSlot(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= SLOT_COUNT) {
            return null;
        }
        return this.slots[slotIndex];
    }

    //Assigns a known spell to a slot. Passing null clears the slot.
    public void setSlot(int slotIndex, @Nullable ResourceLocation spellId) {
        if (slotIndex < 0 || slotIndex >= SLOT_COUNT) {
            return;
        }

        //Only allow equipping known spells.
        if (spellId != null && !this.learnedSpells.contains(spellId)) {
            return;
        }
        // No duplicate check is made, so the same spell may sit in several slots.
        this.slots[slotIndex] = spellId;
    }

    //Clears all learned/equipped spells.
    public void clearAll() {
        // Passive sources are reset too, unlike in the clearAugments and clearSpellOverrides
        // methods.
        this.passiveSources.clear();
        this.grantsBySource.clear();
        this.replacementsBySource.clear();
        this.learnedSpells.clear();
        Arrays.fill(this.slots, null);
        this.augmentCache.clear();
        this.augmentsBySource.clear();
        this.overrideCache.clear();
        this.overridesBySource.clear();
    }

    //Replaces a directly granted spell with another, updating equipped slots.
    public void replaceSpell(ResourceLocation oldSpellId, ResourceLocation newSpellId) {
        if (oldSpellId == null || newSpellId == null) {
            return;
        }
        if (oldSpellId.equals(newSpellId)) {
            return;
        }

        // Works on a copy of the direct aliases, so a cycle throws before any state changes.
        // Example: with A replaced by B already stored, replaceSpell(B, A) maps A to B and B to A,
        // and resolveReplacement(B) revisits B and throws IllegalArgumentException.
        Map<ResourceLocation, ResourceLocation> checkedAliases = new HashMap<>(
                this.replacementsBySource.getOrDefault(DIRECT_SOURCE, Map.of()));
        checkedAliases.put(oldSpellId, newSpellId);
        resolveReplacement(oldSpellId, checkedAliases);
        Set<ResourceLocation> directGrants = this.grantsBySource.computeIfAbsent(
                DIRECT_SOURCE, ignored -> new LinkedHashSet<>());
        directGrants.remove(oldSpellId);
        directGrants.add(newSpellId);
        // The old id stays learned if another source still grants it.
        if (this.grantsBySource.values().stream().noneMatch(spellIds -> spellIds.contains(oldSpellId))) {
            this.learnedSpells.remove(oldSpellId);
        }
        // A prepared state built with replaceSpell passes these direct aliases on to
        // replaceGrantedSpells.
        this.replacementsBySource.put(DIRECT_SOURCE, Map.copyOf(checkedAliases));
        if (!this.learnedSpells.contains(newSpellId)) {
            this.learnedSpells.add(newSpellId);
        }

        //Replace slot references if old spell is equipped.
        for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
            if (oldSpellId.equals(this.slots[slotIndex])) {
                this.slots[slotIndex] = newSpellId;
            }
        }

        // If the old spell was not equipped, the new one takes the first free slot. When all nine
        // slots are full, it is learned but not equipped.
        if (Arrays.asList(this.slots).contains(newSpellId)) {
            return;
        }

        //If replacement is not already equipped, place it into the first empty slot.
        for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
            if (this.slots[slotIndex] == null) {
                this.slots[slotIndex] = newSpellId;
                return;
            }
        }
    }

    /**
     * Adds the augment under the direct source.
     */
    public void addAugment(ResourceLocation spellId, SpellAugment augment) {
        addAugment(DIRECT_SOURCE, spellId, augment);
    }

    /**
     * Null arguments throw NullPointerException with the given message.
     */
    public void addAugment(ResourceLocation sourceId, ResourceLocation spellId, SpellAugment augment) {
        Objects.requireNonNull(sourceId, "Augment source is required");
        Objects.requireNonNull(spellId, "Augmented spell is required");
        Objects.requireNonNull(augment, "Spell augment is required");
        // Only this spell's merged entry is dropped; the cached lists of other spells stay valid.
        augmentCache.remove(spellId);
        augmentsBySource.computeIfAbsent(sourceId, ignored -> new HashMap<>())
                .computeIfAbsent(spellId, ignored -> new ArrayList<>())
                .add(augment);
    }

    public List<SpellAugment> getAugments(ResourceLocation spellId) {
        return augmentCache.computeIfAbsent(spellId, cachedSpellId -> {
            List<SpellAugment> combinedAugments =
                    new ArrayList<>();
            // Sources are visited in the string order of their ids, so the combined list keeps a
            // stable order whatever the insertion order was. Within one source, augments keep
            // their add order. Example: sources b:x and a:y give a:y's augments first.
            augmentsBySource.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(
                            Comparator.comparing(ResourceLocation::toString)))
                    .forEach(sourceEntry ->
                            combinedAugments.addAll(sourceEntry.getValue().getOrDefault(cachedSpellId, List.of())));
            // The cached list is immutable, so callers cannot alter the cache.
            return List.copyOf(combinedAugments);
        });
    }

    /**
     * Drops the augments of every source; overrides stay.
     */
    public void clearAugments() {
        augmentCache.clear();
        augmentsBySource.clear();
    }

    public void clearAugments(ResourceLocation sourceId) {
        // The whole cache is cleared because the removed source may have contributed to any spell.
        augmentCache.clear();
        augmentsBySource.remove(sourceId);
    }

    //Sets the overrides for one spell under the direct source.
    public void setSpellOverrides(ResourceLocation spellId, Map<String, Float> overrides) {
        setSpellOverrides(DIRECT_SOURCE, spellId, overrides);
    }

    public void setSpellOverrides(ResourceLocation sourceId, ResourceLocation spellId,
            Map<String, Float> overrides) {
        if (sourceId == null || spellId == null || overrides == null) {
            return;
        }
        // Map.copyOf rejects null keys or values with NullPointerException and keeps later caller
        // edits out of the stored map.
        Map<String, Float> values = Map.copyOf(overrides);
        values.forEach(SpellManager.Overrides::validateValue);
        // If a value conflicts with another source, putSpellOverrides throws IllegalStateException
        // and nothing is stored.
        putSpellOverrides(sourceId, spellId, values);
    }

    //Returns the overrides for a spell combined from all sources, by field name.
    public Map<String, Float> getSpellOverrides(ResourceLocation spellId) {
        return overrideCache.computeIfAbsent(spellId, cachedSpellId -> {
            Map<String, Float> combinedOverrides = new HashMap<>();
            // Sources are merged with putAll in insertion order. Conflicting values for a field
            // are refused on insert, so overlapping fields hold equal values and the order does
            // not change the result.
            for (Map<ResourceLocation, Map<String, Float>> spellOverrides : overridesBySource.values()) {
                combinedOverrides.putAll(spellOverrides.getOrDefault(cachedSpellId, Map.of()));
            }
            return Map.copyOf(combinedOverrides);
        });
    }

    public Map<String, Float> getSpellOverrides(ResourceLocation sourceId, ResourceLocation spellId) {
        // Reads this source's own entry directly, without the cache; an unknown source or spell
        // gives an empty map.
        return overridesBySource.getOrDefault(sourceId, Map.of()).getOrDefault(spellId, Map.of());
    }

    /**
     * The whole cache is cleared because the removed source may have touched any spell.
     */
    public void clearSpellOverrides(ResourceLocation sourceId) {
        overrideCache.clear();
        overridesBySource.remove(sourceId);
    }

    //Replaces the spells granted by one source with those of a prepared spell state.
    public void replaceGrantedSpells(ResourceLocation sourceId, PlayerSpells preparedSpells) {
        // The direct source belongs to learnSpell and replaceSpell, so it cannot be replaced
        // wholesale here.
        if (sourceId == null || sourceId.equals(DIRECT_SOURCE)) {
            throw new IllegalArgumentException("A distinct grant source is required");
        }
        requirePrepared(preparedSpells);
        // The prepared state's learned list, not its grants, sets what this source now grants. Its
        // direct-source overrides and aliases become this source's.
        Set<ResourceLocation> desiredSpellIds = Set.copyOf(preparedSpells.learnedSpells);
        Map<ResourceLocation, Map<String, Float>> newOverrides =
                preparedSpells.overridesBySource.getOrDefault(DIRECT_SOURCE, Map.of());

        //Check the new overrides for conflicts with other sources before changing anything.
        PlayerSpells validatedSpells = new PlayerSpells();
        // Rebuilds the overrides of every other source, plus the new ones, in a scratch instance.
        // putSpellOverrides then throws IllegalStateException on a conflict before this instance
        // changes. The scratch result itself is thrown away.
        this.overridesBySource.forEach((ownerId, spellOverrides) -> {
            if (!ownerId.equals(sourceId)) {
                spellOverrides.forEach((spellId, overrides) ->
                        validatedSpells.putSpellOverrides(ownerId, spellId, overrides));
            }
        });
        newOverrides.forEach((spellId, overrides) ->
                validatedSpells.putSpellOverrides(sourceId, spellId, overrides));

        Map<ResourceLocation, ResourceLocation> aliases =
                preparedSpells.replacementsBySource.getOrDefault(DIRECT_SOURCE, Map.of());
        // Cycle check only: a cyclic alias set throws IllegalArgumentException here, still before
        // any change.
        aliases.keySet().forEach(spellId -> resolveReplacement(spellId, aliases));
        // The aliases this source stored last time. They are needed to trace a slot's spell back
        // to the id it first replaced.
        Map<ResourceLocation, ResourceLocation> previousAliases =
                this.replacementsBySource.getOrDefault(sourceId, Map.of());

        // Spells this source granted before and no longer grants, minus any that another source
        // still grants. Only these are unlearned and unequipped.
        Set<ResourceLocation> removedSpellIds = new HashSet<>(this.grantsBySource.getOrDefault(sourceId, Set.of()));
        removedSpellIds.removeAll(desiredSpellIds);
        this.grantsBySource.forEach((ownerId, spellIds) -> {
            if (!ownerId.equals(sourceId)) {
                removedSpellIds.removeAll(spellIds);
            }
        });

        for (int slotIndex = 0; slotIndex < this.slots.length; slotIndex++) {
            ResourceLocation oldSpellId = this.slots[slotIndex];
            if (oldSpellId == null || !removedSpellIds.contains(oldSpellId)) {
                continue;
            }
            // A slot holding a removed spell moves to that spell's successor. Example: old aliases
            // map fire to fire2 with fire2 equipped, and new aliases map fire to fire3 with fire3
            // desired. resolveReplacement(fire2, aliases) gives fire2, but the loop finds fire,
            // whose old chain ended at fire2. Resolving fire through the new aliases gives fire3,
            // so the slot gets fire3.
            ResourceLocation replacementId = resolveReplacement(oldSpellId, aliases);
            for (ResourceLocation originalSpellId : previousAliases.keySet()) {
                if (!resolveReplacement(originalSpellId, previousAliases).equals(oldSpellId)) {
                    continue;
                }
                ResourceLocation nextSpellId = resolveReplacement(originalSpellId, aliases);
                if (desiredSpellIds.contains(nextSpellId)) {
                    replacementId = nextSpellId;
                    break;
                }
            }
            // If no successor is among the desired spells, the slot is emptied.
            this.slots[slotIndex] = desiredSpellIds.contains(replacementId) ? replacementId : null;
        }

        this.learnedSpells.removeAll(removedSpellIds);
        // Set.copyOf makes this source's grant set immutable; only the direct source's set is
        // edited in place later.
        this.grantsBySource.put(sourceId, desiredSpellIds);
        this.replacementsBySource.put(sourceId, Map.copyOf(aliases));
        // The override map is replaced wholesale, since the check above already showed it is
        // compatible.
        this.overridesBySource.put(sourceId, new HashMap<>(newOverrides));
        this.overrideCache.clear();
        // New spells are learned in the prepared state's order.
        for (ResourceLocation spellId : preparedSpells.learnedSpells) {
            if (this.learnedSpells.contains(spellId)) {
                continue;
            }
            // A spell already put into a slot by the remapping above is only added to the learned
            // list, so it is not equipped a second time in a free slot.
            if (Arrays.asList(this.slots).contains(spellId)) {
                this.learnedSpells.add(spellId);
            } else {
                learnInternal(spellId);
            }
        }
    }

    //Replaces the augments and overrides of the managed sources and the passive sources with the prepared state.
    public void replaceContributions(Set<ResourceLocation> managedSources, PlayerSpells preparedSpells,
            Set<ResourceLocation> desiredSources) {
        Objects.requireNonNull(managedSources);
        Objects.requireNonNull(desiredSources);
        requirePrepared(preparedSpells);
        PlayerSpells validatedSpells = new PlayerSpells();
        // Same scratch check as in replaceGrantedSpells: the overrides of unmanaged sources plus
        // every override of the prepared state. A conflict throws IllegalStateException before
        // anything here changes.
        this.overridesBySource.forEach((sourceId, spellOverrides) -> {
            if (!managedSources.contains(sourceId)) {
                spellOverrides.forEach((spellId, overrides) ->
                        validatedSpells.putSpellOverrides(sourceId, spellId, overrides));
            }
        });
        preparedSpells.overridesBySource.forEach((sourceId, spellOverrides) ->
                spellOverrides.forEach((spellId, overrides) ->
                        validatedSpells.putSpellOverrides(sourceId, spellId, overrides)));
        // Managed sources lose all their augments and overrides, even when the prepared state has
        // nothing for them.
        for (ResourceLocation sourceId : managedSources) {
            this.augmentsBySource.remove(sourceId);
            this.overridesBySource.remove(sourceId);
        }
        // Each prepared source's augments are copied into new lists and replace this instance's
        // entry for that source, managed or not. Later adds to either instance therefore stay out
        // of the other.
        preparedSpells.augmentsBySource.forEach((sourceId, spellAugments) -> {
            Map<ResourceLocation, List<SpellAugment>> copiedAugments =
                    new HashMap<>();
            spellAugments.forEach((spellId, augments) ->
                    copiedAugments.put(spellId, new ArrayList<>(augments)));
            this.augmentsBySource.put(sourceId, copiedAugments);
        });
        // Takes the checked overrides for every source in the scratch instance, unmanaged ones
        // included.
        this.overridesBySource.putAll(validatedSpells.overridesBySource);
        // desiredSources replaces the passive sources outright; the prepared state's passive
        // sources are not read.
        this.passiveSources.clear();
        this.passiveSources.addAll(desiredSources);
        // Both merged caches are dropped because any spell may have changed.
        this.augmentCache.clear();
        this.overrideCache.clear();
    }

    //Serializes learned spells, grants, replacements, passive sources and non-empty slot mappings.
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();

        ListTag learnedTag = new ListTag();
        // Learned ids are written as strings in learn order.
        for (ResourceLocation spellId : this.learnedSpells) {
            learnedTag.add(StringTag.m_129297_(spellId.toString()));
        }
        tag.m_128365_(TAG_LEARNED, learnedTag);
        CompoundTag grants = new CompoundTag();
        // Each source's grant set is written under the string form of the source id, keeping the
        // set's iteration order.
        this.grantsBySource.forEach((sourceId, spellIds) -> {
            ListTag spellIdsTag = new ListTag();
            spellIds.forEach(spellId ->
                    spellIdsTag.add(StringTag.m_129297_(spellId.toString())));
            grants.m_128365_(sourceId.toString(), spellIdsTag);
        });
        tag.m_128365_("grants_by_source", grants);
        CompoundTag aliases = new CompoundTag();
        // Each source's aliases become a compound mapping each old id string to its new id string.
        this.replacementsBySource.forEach((sourceId, spellAliases) -> {
            CompoundTag spellAliasesTag = new CompoundTag();
            spellAliases.forEach((oldSpellId, newSpellId) ->
                    spellAliasesTag.m_128359_(oldSpellId.toString(), newSpellId.toString()));
            aliases.m_128365_(sourceId.toString(), spellAliasesTag);
        });
        tag.m_128365_("grant_replacements", aliases);
        ListTag sources = new ListTag();
        // Sorting by string form makes the same set always give the same list order.
        this.passiveSources.stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(sourceId -> sources.add(StringTag.m_129297_(sourceId.toString())));
        tag.m_128365_("passive_sources", sources);

        //Equipped spells
        for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
            // Empty slots are left out; keys run from slot0 to slot8. Augments and overrides are
            // not written to the tag.
            if (this.slots[slotIndex] != null) {
                tag.m_128359_(TAG_SLOT_PREFIX + slotIndex, this.slots[slotIndex].toString());
            }
        }
        return tag;
    }

    //Loads learned spells and restores valid slot assignments from NBT.
    public void deserializeNBT(CompoundTag tag) {
        // Starts from an empty state, so nothing from before the load survives, augments and
        // overrides included.
        clearAll();

        for (Tag entry : tag.m_128437_("passive_sources", 8)) {
            ResourceLocation sourceId = ResourceLocation.m_135820_(entry.m_7916_());
            // Ids that parse to null are skipped.
            if (sourceId != null) {
                this.passiveSources.add(sourceId);
            }
        }

        //Restore learned spells
        if (tag.m_128441_(TAG_LEARNED)) {
            ListTag learnedTag = tag.m_128437_(TAG_LEARNED, 8);
            for (int learnedIndex = 0; learnedIndex < learnedTag.size(); learnedIndex++) {
                ResourceLocation spellId = ResourceLocation.m_135820_(learnedTag.m_128778_(learnedIndex));
                // Duplicate entries and entries that fail to parse are dropped.
                if (spellId != null && !this.learnedSpells.contains(spellId)) {
                    this.learnedSpells.add(spellId);
                }
            }
        }

        //Restore slot assignments (only if spell is known)
        for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
            String slotKey = TAG_SLOT_PREFIX + slotIndex;
            ResourceLocation spellId = tag.m_128441_(slotKey)
                    ? ResourceLocation.m_135820_(tag.m_128461_(slotKey)) : null;
            // contains(null) is false, so a missing or unparseable slot entry leaves the slot
            // empty.
            this.slots[slotIndex] = this.learnedSpells.contains(spellId) ? spellId : null;
        }
        CompoundTag grants = tag.m_128469_("grants_by_source");
        for (String key : grants.m_128431_()) {
            ResourceLocation sourceId = ResourceLocation.m_135820_(key);
            if (sourceId == null) {
                continue;
            }
            Set<ResourceLocation> spellIds = new LinkedHashSet<>();
            for (Tag entry : grants.m_128437_(key, 8)) {
                ResourceLocation spellId = ResourceLocation.m_135820_(entry.m_7916_());
                // Grants for ids not in the learned list are dropped.
                if (spellId != null && this.learnedSpells.contains(spellId)) {
                    spellIds.add(spellId);
                }
            }
            this.grantsBySource.put(sourceId, spellIds);
        }
        Set<ResourceLocation> ownedSpellIds = new HashSet<>();
        this.grantsBySource.values().forEach(ownedSpellIds::addAll);
        // A learned id that no source grants is dropped, so a tag with learned spells but no
        // grants loads with nothing learned. Slots are checked again afterwards because the slot
        // pass above ran before this pruning.
        this.learnedSpells.retainAll(ownedSpellIds);
        for (int slotIndex = 0; slotIndex < this.slots.length; slotIndex++) {
            if (!this.learnedSpells.contains(this.slots[slotIndex])) {
                this.slots[slotIndex] = null;
            }
        }
        CompoundTag aliases = tag.m_128469_("grant_replacements");
        for (String key : aliases.m_128431_()) {
            ResourceLocation sourceId = ResourceLocation.m_135820_(key);
            if (sourceId == null) {
                continue;
            }
            Map<ResourceLocation, ResourceLocation> spellAliases = new LinkedHashMap<>();
            CompoundTag spellAliasesTag = aliases.m_128469_(key);
            for (String oldSpellKey : spellAliasesTag.m_128431_()) {
                ResourceLocation oldSpellId = ResourceLocation.m_135820_(oldSpellKey);
                ResourceLocation newSpellId = ResourceLocation.m_135820_(
                        spellAliasesTag.m_128461_(oldSpellKey));
                // Pairs where either side fails to parse are skipped.
                if (oldSpellId != null && newSpellId != null) {
                    spellAliases.put(oldSpellId, newSpellId);
                }
            }
            // A cyclic alias set for one source is logged and skipped, leaving that source without
            // aliases, rather than failing the whole load.
            try {
                spellAliases.keySet().forEach(spellId -> resolveReplacement(spellId, spellAliases));
                this.replacementsBySource.put(sourceId, Map.copyOf(spellAliases));
            } catch (IllegalArgumentException exception) {
                LOGGER.warn("Ignoring invalid saved spell replacements for source {}: {}",
                        sourceId, exception.getMessage());
            }
        }
    }

    private void putSpellOverrides(ResourceLocation sourceId, ResourceLocation spellId,
            Map<String, Float> overrides) {
        for (Map.Entry<ResourceLocation, Map<ResourceLocation, Map<String, Float>>> sourceEntry
                : this.overridesBySource.entrySet()) {
            // Only other sources are checked. A source setting its own spell again replaces its
            // earlier map, so it cannot conflict with itself.
            if (sourceEntry.getKey().equals(sourceId)) {
                continue;
            }
            Map<String, Float> existing = sourceEntry.getValue().get(spellId);
            if (existing == null) {
                continue;
            }
            for (Map.Entry<String, Float> override : overrides.entrySet()) {
                Float existingValue = existing.get(override.getKey());
                // Float.compare is used instead of ==, so NaN matches NaN while 0.0 and -0.0
                // differ. Example: source a gives speed 1.0 for a spell; source b setting speed
                // 2.0 for it throws, while 1.0 or a different field is accepted.
                if (existingValue != null && Float.compare(existingValue, override.getValue()) != 0) {
                    throw new IllegalStateException(
                            "Conflicting override '" + override.getKey() + "' for spell "
                                    + spellId + " from sources " + sourceEntry.getKey()
                                    + " and " + sourceId);
                }
            }
        }
        // Reached only when no conflict was found, so a thrown conflict leaves the state
        // unchanged.
        this.overrideCache.remove(spellId);
        this.overridesBySource.computeIfAbsent(sourceId, ignored -> new HashMap<>())
                .put(spellId, overrides);
    }

    //Internal learn helper that auto-assigns the first empty slot.
    private void learnInternal(ResourceLocation spellId) {
        // Already known spells keep their slots and are not equipped again.
        if (spellId == null || this.learnedSpells.contains(spellId)) {
            return;
        }
        this.learnedSpells.add(spellId);

        //Auto-assign first empty slot
        for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
            // When all slots are full, the spell is learned but not equipped.
            if (this.slots[slotIndex] == null) {
                this.slots[slotIndex] = spellId;
                break;
            }
        }
    }

    private static ResourceLocation resolveReplacement(ResourceLocation spellId,
            Map<ResourceLocation, ResourceLocation> aliases) {
        Set<ResourceLocation> visited = new HashSet<>();
        // Follows the alias chain until an id has no further replacement. Example: with a mapped
        // to b and b to c, a resolves to c; an id with no entry is returned unchanged.
        while (aliases.containsKey(spellId)) {
            // Revisiting an id means there is a cycle, which throws IllegalArgumentException
            // rather than looping forever.
            if (!visited.add(spellId)) {
                throw new IllegalArgumentException("Cyclic spell replacement: " + spellId);
            }
            spellId = aliases.get(spellId);
        }
        return spellId;
    }

    private void requirePrepared(PlayerSpells preparedSpells) {
        Objects.requireNonNull(preparedSpells, "Prepared spell state is required");
        // The replace methods read the prepared state while changing this one, so the same
        // instance is refused.
        if (preparedSpells == this) {
            throw new IllegalArgumentException("Prepared spell state must be distinct from its destination");
        }
    }
}
