// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.effect;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.api.IMobEffectInstanceAccessor;

/** Carries the accessor that MixinMobEffectInstance adds in the game. */
public class MobEffectInstance implements Comparable<MobEffectInstance>, IMobEffectInstanceAccessor {
    private static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private List<ItemStack> curativeItems;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
        this.curativeItems = other.curativeItems == null ? null : new java.util.ArrayList<>(other.curativeItems);
    }

    public MobEffect m_19544_() { return effect; }

    public MobEffect getEffect() { return m_19544_(); }

    public int m_19557_() { return duration; }

    public int getDuration() { return m_19557_(); }

    @Override
    public void setDurationTicks(int duration) { this.duration = duration; }

    public int m_19564_() { return amplifier; }

    public int getAmplifier() { return m_19564_(); }

    public boolean m_19571_() { return ambient; }

    public boolean isAmbient() { return m_19571_(); }

    public boolean m_19572_() { return visible; }

    public boolean isVisible() { return m_19572_(); }

    public boolean m_19575_() { return showIcon; }

    public boolean showIcon() { return m_19575_(); }

    public boolean m_267577_() { return duration == INFINITE_DURATION; }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !m_267577_() && (duration < other.duration || other.m_267577_());
    }

    /**
     * When the incoming amplifier is lower but its duration longer, this stub drops it; the game
     * keeps it as a hidden effect that resumes when the stronger one ends.
     */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other) && other.amplifier == amplifier) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    public boolean update(MobEffectInstance other) { return m_19558_(other); }

    /**
     * onUpdate is never run here; the game runs it when a hidden effect takes over at expiry.
     */
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) {
        if (duration > 0 || m_267577_()) {
            int cadence = m_267577_() ? entity.f_19797_ : duration;
            if (effect.m_6584_(cadence, amplifier)) effect.m_6742_(entity, amplifier);
            if (!m_267577_()) duration--;
        }
        return duration > 0 || m_267577_();
    }

    public List<ItemStack> getCurativeItems() {
        if (curativeItems == null) curativeItems = effect.getCurativeItems();
        return curativeItems;
    }

    public void setCurativeItems(List<ItemStack> curativeItems) { this.curativeItems = curativeItems; }

    public boolean isCurativeItem(ItemStack stack) {
        for (ItemStack curative : getCurativeItems()) {
            if (curative.m_150930_(stack.m_41720_())) return true;
        }
        return false;
    }

    /**
     * The game also writes the numeric Id, any hidden effect and, under Forge, the curative items;
     * this stub writes only these keys.
     */
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128359_("forge:id", String.valueOf(BuiltInRegistries.f_256974_.m_7981_(effect)));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    @Nullable
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
        MobEffect effect = id == null ? null : BuiltInRegistries.f_256974_.m_7745_(id);
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"),
                tag.m_128471_("Ambient"), !tag.m_128441_("ShowParticles") || tag.m_128471_("ShowParticles"),
                !tag.m_128441_("ShowIcon") || tag.m_128471_("ShowIcon"));
    }

    /**
     * Simpler than the game, which also orders infinite durations and breaks ties by effect
     * colour.
     */
    @Override
    public int compareTo(MobEffectInstance other) {
        if (ambient != other.ambient) return ambient ? 1 : -1;
        return Integer.compare(duration, other.duration);
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
