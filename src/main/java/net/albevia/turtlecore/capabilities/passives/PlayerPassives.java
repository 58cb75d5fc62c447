/*
 * Per-player set of passive ids held as a capability. The set keeps insertion order without
 * duplicates and is read-only to outside callers. It is copied wholesale between instances and
 * stored as an NBT list of id strings under "passives".
 */
package net.albevia.turtlecore.capabilities.passives;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;

@AutoRegisterCapability
public class PlayerPassives {
    private static final String TAG_PASSIVES = "passives";

    private final Set<ResourceLocation> passiveIds = new LinkedHashSet<>();

    public Set<ResourceLocation> getPassiveIds() {
        // Returns a read-only view rather than a copy, so it reflects later adds and removes.
        return Collections.unmodifiableSet(this.passiveIds);
    }

    public boolean hasPassive(ResourceLocation passiveId) {
        return this.passiveIds.contains(passiveId);
    }

    public void addPassive(ResourceLocation passiveId) {
        // Null ids are dropped silently, and a duplicate id leaves the set and its order
        // unchanged.
        if (passiveId != null) {
            this.passiveIds.add(passiveId);
        }
    }

    public void removePassive(ResourceLocation passiveId) {
        this.passiveIds.remove(passiveId);
    }

    public void clearPassives() {
        this.passiveIds.clear();
    }

    public void copyFrom(PlayerPassives other) {
        Objects.requireNonNull(other, "Source passives are required");
        // Copying from itself would clear the set before reading it and lose every id, so that
        // case returns early.
        if (other == this) return;

        this.passiveIds.clear();
        this.passiveIds.addAll(other.passiveIds);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ResourceLocation passiveId : this.passiveIds) {
            // The list follows the LinkedHashSet's insertion order, so saving and loading keep the
            // same order.
            list.add(StringTag.m_129297_(passiveId.toString()));
        }
        tag.m_128365_(TAG_PASSIVES, list);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        // Clearing first means a tag without the key yields an empty set instead of keeping old
        // ids.
        this.passiveIds.clear();
        if (!tag.m_128441_(TAG_PASSIVES)) return;

        // 8 is the NBT string tag type
        ListTag list = tag.m_128437_(TAG_PASSIVES, 8);
        for (int i = 0; i < list.size(); i++) {
            // Entries for which m_135820_ returns null are skipped, so one bad string does not
            // drop the others.
            ResourceLocation passiveId = ResourceLocation.m_135820_(list.m_128778_(i));
            if (passiveId != null) {
                this.passiveIds.add(passiveId);
            }
        }
    }
}
