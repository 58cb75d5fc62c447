/*
 * Shows one page of editable float settings from a name-to-value map and writes valid edits
 * straight into that map. The constructor keeps the caller's map by reference, so changes are
 * visible to whoever passed it in. Each rebuild of the widgets works out how many rows fit, clamps
 * the page index, and creates one text box per key on the current page. Raw text is kept per key,
 * so unfinished input survives a rebuild.
 */
package net.albevia.turtlecore.client.screen.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;

public final class AnimationValuesScreen extends Screen {
    private final Screen parentScreen;
    /**
     * Shared with the caller, not copied; key order here sets row order and paging.
     */
    private final Map<String, Float> values;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Last raw text typed for each key; it outlives the boxes, which are rebuilt on every page
     * change.
     */
    private final Map<String, String> drafts = new LinkedHashMap<>();
    private int pageIndex;
    private int entriesPerPage;

    public AnimationValuesScreen(Screen parentScreen, String title, Map<String, Float> values) {
        super(Component.m_237113_(title));
        this.parentScreen = parentScreen;
        this.values = values;
    }

    /**
     * Rebuilds the page from scratch, so fields is cleared first to drop boxes from the previous
     * build.
     */
    @Override
    protected void m_7856_() {
        fields.clear();
        // Rows are 25 px apart, starting below the title and leaving room for the bottom buttons.
        // For example, a height of 240 gives (240 - 85) / 25 = 6 rows; it never drops below 1.
        entriesPerPage = Math.max(1, (f_96544_ - 85) / 25);
        ArrayList<String> keys = new ArrayList<>(values.keySet());
        // Clamps to the last valid page. With 13 keys and 6 rows per page that is (13 - 1) / 6 =
        // 2; with no keys it is 0.
        pageIndex = Math.max(0, Math.min(pageIndex, Math.max(0, (keys.size() - 1) / entriesPerPage)));
        for (int i = pageIndex * entriesPerPage; i < Math.min(keys.size(), (pageIndex + 1) * entriesPerPage); i++) {
            String key = keys.get(i);
            // The row offset uses i modulo the page size, so on page 2 key 12 lands in the first
            // row at y = 35.
            EditBox editBox = m_142416_(new EditBox(f_96547_, f_96543_ / 2 + 95, 35 + i % entriesPerPage * 25,
                    100, 20, Component.m_237113_(key)));
            editBox.m_94199_(32);
            // Stores the raw text first, then commits it as a float across the full float range
            // into the shared map.
            editBox.m_94151_(text -> {
                drafts.put(key, text);
                NumericInput.commitFloat(editBox, values.get(key), -Float.MAX_VALUE, Float.MAX_VALUE,
                        value -> values.put(key, (float) value));
            });
            // Shows the saved draft if there is one, otherwise the stored value.
            editBox.m_94144_(drafts.getOrDefault(key, Float.toString(values.get(key))));
            fields.put(key, editBox);
        }
        Button previousButton = m_142416_(Button.m_253074_(Component.m_237113_("Previous"), button -> {
            pageIndex--;
            m_232761_();
        }).m_252987_(f_96543_ / 2 - 155, f_96544_ - 28, 95, 20).m_253136_());
        // True only when an earlier page exists; the Next flag is true only when keys remain
        // beyond this page.
        previousButton.f_93623_ = pageIndex > 0;
        Button nextButton = m_142416_(Button.m_253074_(Component.m_237113_("Next"), button -> {
            pageIndex++;
            m_232761_();
        }).m_252987_(f_96543_ / 2 - 50, f_96544_ - 28, 95, 20).m_253136_());
        nextButton.f_93623_ = (pageIndex + 1) * entriesPerPage < keys.size();
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 + 55, f_96544_ - 28, 95, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFF2B84B);
        // Labels sit left of each box, with underscores shown as spaces.
        fields.forEach((key, editBox) -> guiGraphics.m_280488_(f_96547_, key.replace('_', ' '), f_96543_ / 2 - 195,
                editBox.m_252907_() + 6, 0xFFE0E0E0));
        if (values.isEmpty()) {
            guiGraphics.m_280137_(f_96547_, "This clip has no procedural motion settings.", f_96543_ / 2, 40, 0xFFE0E0E0);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
