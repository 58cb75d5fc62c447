/*
 * Edits the text rules of one EmitterRules object in place. Each of six labelled text boxes checks
 * its trimmed text on every change and, when the text is valid, writes it straight into the
 * matching rule field, so there is no separate apply step. The raw text, valid or not, is kept in
 * a per-key draft map that outlives widget rebuilds, so repeating the setup restores what was
 * typed instead of the stored value. A button opens AnimationValuesScreen on the rules' values,
 * with this screen as the one to return to.
 */
package net.albevia.turtlecore.client.screen.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.data.animation.EmitterRules;

/**
 * Controls for the rules of a particle emitter.
 */
public final class EmitterRulesScreen extends Screen {
    private final Screen parentScreen;
    private final EmitterRules emitterRules;
    /**
     * Keyed by display label, not by rule key. The render pass draws these labels beside their
     * boxes in insertion order.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Keyed by rule key and never cleared, so typed text survives a rebuild of the widgets,
     * including invalid text that never reached the rules.
     */
    private final Map<String, String> drafts = new LinkedHashMap<>();

    public EmitterRulesScreen(Screen parentScreen, EmitterRules emitterRules) {
        super(Component.m_237113_("Emitter Rules"));
        this.parentScreen = parentScreen;
        this.emitterRules = emitterRules;
    }

    @Override
    protected void m_7856_() {
        // Row positions come from fields.size(). Without clearing, a repeated setup would place
        // every box as if six rows already existed.
        fields.clear();
        addTextField("signal", "Intensity signal", emitterRules.signal, value -> true,
                value -> emitterRules.signal = value);
        addTextField("require", "Required state (! = off)", emitterRules.require, value -> true,
                value -> emitterRules.require = value);
        addTextField("event", "Event signal", emitterRules.event, value -> true,
                value -> emitterRules.event = value);
        addTextField("alternate", "Alternate particle ID", emitterRules.alternate,
                EmitterRulesScreen::isValidParticle, value -> emitterRules.alternate = value);
        addTextField("budget", "Shared particle budget", emitterRules.budget, value -> true,
                value -> emitterRules.budget = value);
        // Only the exact lowercase strings "main" and "off", or blank, pass after trimming.
        // Anything else keeps the previous hand value.
        addTextField("hand", "Hand (main / off / blank)", emitterRules.hand,
                value -> value.isEmpty() || value.equals("main") || value.equals("off"),
                value -> emitterRules.hand = value);

        // This screen is passed as the parent, so closing the values editor comes back here.
        m_142416_(Button.m_253074_(Component.m_237113_("Counts, chances & motion"),
                        button -> f_96541_.m_91152_(new AnimationValuesScreen(this, "Emitter Rules: Values", emitterRules.values)))
                .m_252987_(f_96543_ / 2 - 185, f_96544_ - 28, 230, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 + 55, f_96544_ - 28, 130, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFF2B84B);
        guiGraphics.m_280137_(f_96547_,
                "Signal names come from the item driver. Blank = unrestricted.",
                f_96543_ / 2, 22, 0xFFB7E1FF);
        // Each label sits in the left column, 6 pixels below its box's top, so it lines up with
        // the box text.
        fields.forEach((label, box) -> guiGraphics.m_280488_(f_96547_, label,
                f_96543_ / 2 - 185, box.m_252907_() + 6, 0xFFE0E0E0));
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void addTextField(String key, String label, String value,
                              Predicate<String> validator, Consumer<String> accept) {
        // Rows are spaced by (height - 70) / 6, clamped to 12..24 pixels, where 6 is the field
        // count. For example, height 240 gives 170 / 6 = 28, clamped to 24, so rows sit at 35, 59,
        // 83 and so on. Height 130 gives 10, which is raised to 12.
        int y = 35 + fields.size() * Math.max(12, Math.min(24, (f_96544_ - 70) / 6));
        EditBox box = m_142416_(new EditBox(f_96547_, f_96543_ / 2 - 20, y, 205, 20,
                Component.m_237113_(label)));
        box.m_94199_(128);
        // On every edit the raw text becomes the draft, the trimmed text is checked, and the box
        // is marked with an error message or none. Only valid text reaches the rules, so invalid
        // input leaves the previous value in place.
        box.m_94151_(text -> {
            drafts.put(key, text);
            String trimmed = text.trim();
            boolean valid = validator.test(trimmed);
            NumericInput.showValidity(box, valid ? null : "Enter a valid " + label);
            if (valid) {
                accept.accept(trimmed);
            }
        });
        // This is set after the responder is attached, so the restored draft or current value goes
        // through the same validation and marking as typed text.
        box.m_94144_(drafts.getOrDefault(key, value));
        fields.put(label, box);
    }

    /**
     * Blank means no alternate and is accepted. Otherwise the text must parse to a non-null
     * resource location that the registry contains, so both malformed text and unknown ids fail.
     */
    private static boolean isValidParticle(String value) {
        if (value.isEmpty()) {
            return true;
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id != null && BuiltInRegistries.f_257034_.m_7804_(id);
    }
}
