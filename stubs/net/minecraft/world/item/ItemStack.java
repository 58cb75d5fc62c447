// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * An item stack with a count and an optional tag. It can be copied, saved and read back, and it
 * hands use, release and finish calls to its item.
 */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    public static final ItemStack EMPTY = f_41583_;
    public static final DecimalFormat ATTRIBUTE_MODIFIER_FORMAT = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public boolean isEmpty() { return m_41619_(); }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public Item getItem() { return m_41720_(); }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public void m_41769_(int amount) { count += amount; }
    public int m_41741_() { return m_41720_().m_41459_(); }
    public void m_41774_(int amount) { count -= amount; }
    public boolean m_150930_(Item other) { return m_41720_() == other; }
    public boolean m_204117_(TagKey<Item> tagKey) { return BuiltInRegistries.f_257033_.isInTag(tagKey, m_41720_()); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }
    public ItemStack m_255036_(int newCount) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) copy.m_41764_(newCount);
        return copy;
    }

    public CompoundTag m_41783_() { return tag; }
    public CompoundTag getTag() { return m_41783_(); }
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; }

    public boolean hasCustomHoverName() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /**
     * Stores the name's plain text; vanilla stores it as component JSON and removes it when given
     * null.
     */
    public ItemStack m_41714_(net.minecraft.network.chat.Component name) {
        CompoundTag display = m_41737_("display");
        if (display == null) m_41784_().m_128365_("display", display = new CompoundTag());
        display.m_128359_("Name", name.getString());
        return this;
    }

    /**
     * Reads Name as literal text and otherwise shows the registry key; vanilla parses the JSON and
     * otherwise uses the item's translated name.
     */
    public net.minecraft.network.chat.Component m_41786_() {
        return hasCustomHoverName() ? net.minecraft.network.chat.Component.m_237113_(m_41737_("display").m_128461_("Name"))
                : net.minecraft.network.chat.Component.m_237113_(String.valueOf(m_41720_()));
    }

    /**
     * The tooltip as a screen shows it: the name, the item's own lines, a sword's main-hand
     * modifiers (unless HideFlags hides them), then ItemTooltipEvent lets mods change the lines.
     */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        // Much shorter than vanilla, which also lists enchantments, dye, unbreakable, each slot's
        // modifiers and, for advanced tooltips, the id and durability.
        List<Component> lines = new ArrayList<>(List.of(m_41786_()));
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        if (m_41720_() instanceof SwordItem sword && (tag == null || (tag.m_128451_("HideFlags") & TooltipPart.MODIFIERS.getMask()) == 0)) {
            lines.add(Component.m_237119_());
            lines.add(Component.m_237115_("item.modifiers.mainhand"));
            lines.add(Component.translatable("attribute.modifier.equals.0", ATTRIBUTE_MODIFIER_FORMAT.format(sword.m_43299_() + 1.0F),
                    Component.m_237115_("attribute.name.generic.attack_damage")));
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    public int getEnchantmentLevel(Enchantment enchantment) { return EnchantmentHelper.getTagEnchantmentLevel(enchantment, this); }
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ENCHANTMENT.m_7981_(enchantment)));
        entry.m_128376_("lvl", (short) level);
        if (!m_41784_().m_128425_("Enchantments", 9)) m_41784_().m_128365_("Enchantments", new net.minecraft.nbt.ListTag());
        m_41784_().m_128437_("Enchantments", 10).add(entry);
    }

    /** The item's modifiers in that slot, as Forge's ItemAttributeModifierEvent leaves them. */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // Forge uses a tag's AttributeModifiers list instead of the item's defaults when the tag
        // has one; this stub always starts from the item's defaults.
        ItemAttributeModifierEvent event = new ItemAttributeModifierEvent(this, slot, m_41720_().m_7167_(slot));
        MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
    public int m_41779_() { return m_41720_().m_8105_(this); }
    public void m_41674_(Level level, LivingEntity entity, int timeLeft) { m_41720_().m_5551_(this, level, entity, timeLeft); }
    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_41682_(Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); }

    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(m_41720_())));
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(in.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return m_41656_(a, b) && Objects.equals(a.tag, b.tag); }
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41619_() == b.m_41619_() && (a.m_41619_() || a.count == b.count && m_150942_(a, b));
    }

    public enum TooltipPart {
        ENCHANTMENTS, MODIFIERS, UNBREAKABLE, CAN_DESTROY, CAN_PLACE, ADDITIONAL, DYE, UPGRADES;

        public int getMask() { return 1 << ordinal(); }
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
