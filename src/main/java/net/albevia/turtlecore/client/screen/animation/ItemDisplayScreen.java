/*
 * Edits a clip's item display mode and its two whitelists, item ids and item tags, each shown as a
 * scrolling column of remove buttons. Every add, remove or scroll changes the clip or a scroll
 * offset and then rebuilds all widgets. The setup reads back the typed text, clamps both offsets
 * to the current list sizes and creates one button per visible entry. The visible row count is
 * derived from the screen height on each setup and is shared by the layout, the scrolling and the
 * clamping.
 */
package net.albevia.turtlecore.client.screen.animation;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.animation.AnimationClip;
import org.lwjgl.glfw.GLFW;

/**
 * Compact filter editor reachable from an item's Grips page.
 */
public final class ItemDisplayScreen extends Screen {
    private final Screen parentScreen;
    private final AnimationClip animationClip;

    private EditBox itemEditBox;
    private EditBox tagEditBox;
    private Button modeButton;
    private int itemScroll;
    private int tagScroll;
    /**
     * The number of 22-pixel rows that fit between the list top at 108 and a 42-pixel bottom
     * margin, at least one. It is set during setup and used by every scroll clamp.
     */
    private int visibleRows;
    private String statusMessage = "";

    public ItemDisplayScreen(Screen parentScreen, AnimationClip animationClip) {
        super(Component.m_237113_("Displayed Items"));
        this.parentScreen = parentScreen;
        this.animationClip = animationClip;
    }

    @Override
    protected void m_7856_() {
        // Read from the previous boxes before they are replaced, so typed text survives a rebuild.
        // Both are empty on the first setup.
        String itemText = itemEditBox == null ? "" : itemEditBox.m_94155_();
        String tagText = tagEditBox == null ? "" : tagEditBox.m_94155_();
        int centerX = f_96543_ / 2;
        int fieldY = 74;
        int listTop = 108;
        // For example, height 240 gives (240 - 108 - 42) / 22 = 4 rows.
        visibleRows = Math.max((f_96544_ - listTop - 42) / 22, 1);

        // Created with an empty label, which updateModeButton fills in at the end of setup.
        modeButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> cycleMode())
                .m_252987_(centerX - 110, 38, 220, 20).m_253136_());

        itemEditBox = m_142416_(new EditBox(f_96547_, centerX - 228, fieldY, 172, 20,
                Component.m_237113_("Item ID")));
        itemEditBox.m_94199_(128);
        itemEditBox.m_94144_(itemText);
        m_142416_(Button.m_253074_(Component.m_237113_("Add"), button -> addItem())
                .m_252987_(centerX - 52, fieldY, 48, 20).m_253136_());

        tagEditBox = m_142416_(new EditBox(f_96547_, centerX + 4, fieldY, 172, 20,
                Component.m_237113_("Item tag")));
        tagEditBox.m_94199_(128);
        tagEditBox.m_94144_(tagText);
        // Lists may have shrunk, or the screen may fit more rows, since the offsets were set, so
        // each offset is capped at size - visibleRows. The offsets never go negative, because
        // every other assignment goes through clampScroll.
        itemScroll = Math.min(itemScroll, Math.max(0, animationClip.getItemWhitelist().size() - visibleRows));
        tagScroll = Math.min(tagScroll, Math.max(0, animationClip.getItemTagWhitelist().size() - visibleRows));
        m_142416_(Button.m_253074_(Component.m_237113_("Add"), button -> addTag())
                .m_252987_(centerX + 180, fieldY, 48, 20).m_253136_());

        addEntries(animationClip.getItemWhitelist(), itemScroll, centerX - 228, listTop, false);
        addEntries(animationClip.getItemTagWhitelist(), tagScroll, centerX + 4, listTop, true);

        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
                .m_252987_(centerX - 50, f_96544_ - 28, 100, 20).m_253136_());
        updateModeButton();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = f_96543_ / 2;
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, 12, 0xFFF2B84B);
        guiGraphics.m_280137_(f_96547_, "Show all, hide all, or filter by item ID and #tag",
                centerX, 24, 0xFFB7E1FF);
        guiGraphics.m_280488_(f_96547_, "Items", centerX - 228, 64, 0xFFE0E0E0);
        guiGraphics.m_280488_(f_96547_, "Tags", centerX + 4, 64, 0xFFE0E0E0);
        if (!statusMessage.isEmpty()) {
            guiGraphics.m_280137_(f_96547_, statusMessage, centerX, f_96544_ - 40, 0xFFFFB45A);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter in either field adds its text, just as that field's Add button does. Other keys,
        // and Enter with neither field focused, go to the default handling.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (itemEditBox.m_93696_()) {
                addItem();
                return true;
            }
            if (tagEditBox.m_93696_()) {
                addTag();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Only the band around the lists scrolls them. Above y 100, or in the bottom 34 pixels,
        // the default handling applies.
        if (mouseY < 100.0 || mouseY > f_96544_ - 34) {
            return super.m_6050_(mouseX, mouseY, scrollDelta);
        }

        // A positive wheel delta moves up one row. A zero or negative delta moves down one row.
        int delta = scrollDelta > 0.0 ? -1 : 1;
        // The left half of the screen scrolls the item list and the right half scrolls the tag
        // list. The rebuild then shows the new window of entries.
        if (mouseX < f_96543_ / 2.0) {
            itemScroll = clampScroll(itemScroll + delta, animationClip.getItemWhitelist().size());
        } else {
            tagScroll = clampScroll(tagScroll + delta, animationClip.getItemTagWhitelist().size());
        }
        m_232761_();
        return true;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Relabels the button in place rather than rebuilding, since only that button shows the mode.
     */
    private void cycleMode() {
        animationClip.setItemDisplayMode(animationClip.getItemDisplayMode().next());
        updateModeButton();
    }

    private void addItem() {
        String value = itemEditBox.m_94155_().trim();
        ResourceLocation id = ResourceLocation.m_135820_(value);
        // Unparsable text and ids missing from the registry are rejected with a status message,
        // and the field keeps its text.
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) {
            statusMessage = "Unknown item: " + value;
            return;
        }
        // The parsed id's string form is stored, not the raw text.
        animationClip.addWhitelistedItem(id.toString());
        // Jumps to the end so the new entry is visible. With 6 items and 4 rows, the offset
        // becomes 2, showing entries 2 to 5.
        itemScroll = clampScroll(animationClip.getItemWhitelist().size() - visibleRows,
                animationClip.getItemWhitelist().size());
        statusMessage = "Added " + id;
        m_232761_();
    }

    private void addTag() {
        String value = tagEditBox.m_94155_().trim();
        // One leading # is dropped, so "#a:b" and "a:b" add the same tag. Unlike items, tags are
        // only checked for syntax, not for existence.
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            statusMessage = "Invalid tag: " + value;
            return;
        }
        animationClip.addWhitelistedItemTag(id.toString());
        tagScroll = clampScroll(animationClip.getItemTagWhitelist().size() - visibleRows,
                animationClip.getItemTagWhitelist().size());
        statusMessage = "Added #" + id;
        m_232761_();
    }

    private void addEntries(List<String> entries, int offset, int x, int top, boolean tags) {
        // Buttons are built only for the window from offset up to offset + visibleRows, each row
        // 22 pixels below the last. Each button captures its own entry for removal.
        int end = Math.min(offset + visibleRows, entries.size());
        for (int index = offset; index < end; index++) {
            String entry = entries.get(index);
            String label = "× " + (tags ? "#" : "") + entry;
            m_142416_(Button.m_253074_(Component.m_237113_(label), button -> removeEntry(entry, tags))
                    .m_252987_(x, top + (index - offset) * 22, 224, 20).m_253136_());
        }
    }

    private void removeEntry(String entry, boolean tag) {
        if (tag) {
            animationClip.removeWhitelistedItemTag(entry);
            // Reclamped so a removal near the end does not leave an empty row. With 5 entries, 4
            // rows and offset 1, removing one leaves 4 entries and offset 0.
            tagScroll = clampScroll(tagScroll, animationClip.getItemTagWhitelist().size());
        } else {
            animationClip.removeWhitelistedItem(entry);
            itemScroll = clampScroll(itemScroll, animationClip.getItemWhitelist().size());
        }
        statusMessage = "Removed " + (tag ? "#" : "") + entry;
        m_232761_();
    }

    /**
     * Limits an offset to the range 0..max(size - visibleRows, 0). For example, size 3 with 4 rows
     * allows only 0.
     */
    private int clampScroll(int offset, int size) {
        return Math.max(Math.min(offset, Math.max(size - visibleRows, 0)), 0);
    }

    private void updateModeButton() {
        modeButton.m_93666_(Component.m_237113_("Display Items: " +
                animationClip.getItemDisplayMode().getDisplayName()));
    }
}
