/*
 * Mirrors the local player's spell slots, cooldowns and armed toggles on the client. Slots are
 * three parallel arrays indexed by slot number and replaced wholesale by updateSlots. Cooldowns
 * are stored as a start tick and a length measured against the client level's tick, so remaining
 * time is computed on each read and expired entries are dropped at that point. A cooldown
 * cancelled while still running leaves a one-shot flag that consumeJustCleared reports once.
 */
package net.albevia.turtlecore.data.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.albevia.turtlecore.capabilities.spells.PlayerSpells;
import net.albevia.turtlecore.spell.SpellType;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class SpellClientData {
    private static final ResourceLocation[] SLOT_SPELL_IDS = new ResourceLocation[PlayerSpells.SLOT_COUNT];
    private static final ResourceLocation[] SLOT_ICONS = new ResourceLocation[PlayerSpells.SLOT_COUNT];
    private static final SpellType[] SLOT_SPELL_TYPES = new SpellType[PlayerSpells.SLOT_COUNT];
    private static final Map<ResourceLocation, CooldownEntry> COOLDOWNS = new HashMap<>();
    /**
     * Spell ids whose cooldown was removed while time was still left on it.
     */
    private static final Set<ResourceLocation> JUST_CLEARED = new HashSet<>();
    private static final Set<ResourceLocation> ARMED_TOGGLES = new HashSet<>();

    /**
     * Clearing first leaves every slot not covered by the shortest input array null; for example,
     * with 3 ids, 5 icons and 5 types only slots 0 to 2 are filled.
     */
    public static void updateSlots(ResourceLocation[] spellIds, ResourceLocation[] icons, SpellType[] spellTypes) {
        clearSlots();
        int slotCount = Math.min(PlayerSpells.SLOT_COUNT, Math.min(spellIds.length, Math.min(icons.length, spellTypes.length)));
        for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            SLOT_SPELL_IDS[slotIndex] = spellIds[slotIndex];
            SLOT_ICONS[slotIndex] = icons[slotIndex];
            SLOT_SPELL_TYPES[slotIndex] = spellTypes[slotIndex];
        }
    }

    @Nullable
    public static ResourceLocation getSlotSpellId(int slotIndex) {
        // An out-of-range index reads as an empty slot.
        if (slotIndex < 0 || slotIndex >= PlayerSpells.SLOT_COUNT) return null;
        return SLOT_SPELL_IDS[slotIndex];
    }

    @Nullable
    public static ResourceLocation getSlotIcon(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= PlayerSpells.SLOT_COUNT) return null;
        return SLOT_ICONS[slotIndex];
    }

    @Nullable
    public static SpellType getSlotSpellType(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= PlayerSpells.SLOT_COUNT) return null;
        return SLOT_SPELL_TYPES[slotIndex];
    }

    /**
     * A non-positive length cancels the cooldown, flagging it only if it was still running: for a
     * cooldown started at tick 100 for 40 ticks, a cancel at tick 120 is flagged but one at tick
     * 150 is not. A positive length restarts from the current tick and drops any pending flag.
     */
    public static void setCooldown(ResourceLocation spellId, int totalTicks) {
        long currentClientTick = getCurrentTick();
        if (totalTicks <= 0) {
            CooldownEntry existing = COOLDOWNS.remove(spellId);
            if (existing != null && currentClientTick < existing.startTick() + existing.totalTicks()) {
                JUST_CLEARED.add(spellId);
            }
        } else {
            JUST_CLEARED.remove(spellId);
            COOLDOWNS.put(spellId, new CooldownEntry(currentClientTick, totalTicks));
        }
    }

    public static boolean consumeJustCleared(ResourceLocation spellId) {
        // Returns true once per flag, since removing the flag makes later calls return false.
        return JUST_CLEARED.remove(spellId);
    }

    public static boolean isOnCooldown(ResourceLocation spellId) {
        return getRemainingTicks(spellId) > 0;
    }

    public static float getRemainingFraction(ResourceLocation spellId) {
        CooldownEntry cooldownEntry = COOLDOWNS.get(spellId);
        if (cooldownEntry == null) return 0f;

        long remainingTicks = getRemainingTicks(spellId, cooldownEntry);
        // For a 40-tick cooldown started at tick 100, tick 130 gives 10 / 40 = 0.25; the cap at 1
        // covers a current tick earlier than the start.
        return Math.min(1f, (float) remainingTicks / cooldownEntry.totalTicks());
    }

    public static int getRemainingTicks(ResourceLocation spellId) {
        CooldownEntry cooldownEntry = COOLDOWNS.get(spellId);
        // Clamped so a very large remaining count does not wrap when narrowed to int.
        return cooldownEntry == null ? 0 : (int) Math.min(Integer.MAX_VALUE, getRemainingTicks(spellId, cooldownEntry));
    }

    public static void setArmed(ResourceLocation spellId, boolean armed) {
        if (armed) ARMED_TOGGLES.add(spellId);
        else ARMED_TOGGLES.remove(spellId);
    }

    public static boolean isArmed(ResourceLocation spellId) {
        return ARMED_TOGGLES.contains(spellId);
    }

    public static Set<ResourceLocation> getArmedToggles() {
        return Collections.unmodifiableSet(ARMED_TOGGLES);
    }

    public static void clearAll() {
        clearSlots();
        COOLDOWNS.clear();
        JUST_CLEARED.clear();
        ARMED_TOGGLES.clear();
    }

    private static void clearSlots() {
        Arrays.fill(SLOT_SPELL_IDS, null);
        Arrays.fill(SLOT_ICONS, null);
        Arrays.fill(SLOT_SPELL_TYPES, null);
    }

    private static long getCurrentTick() {
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        // Without a level the tick is 0, so cooldowns set then are recorded as starting at 0.
        return clientLevel == null ? 0L : clientLevel.m_46467_();
    }

    // Expired cooldowns are dropped from the map as a side effect
    private static long getRemainingTicks(ResourceLocation spellId, CooldownEntry cooldownEntry) {
        long remainingTicks = cooldownEntry.startTick() + cooldownEntry.totalTicks() - getCurrentTick();
        if (remainingTicks <= 0) {
            COOLDOWNS.remove(spellId);
            return 0L;
        }
        return remainingTicks;
    }

    /**
     * startTick is a client level tick; totalTicks is always positive, since setCooldown only
     * stores positive lengths.
     */
    private record CooldownEntry(long startTick, int totalTicks) {}
}
