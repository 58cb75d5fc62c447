/*
 * Edits the particle emitters of one AnimationClip: a dropdown picks an emitter by name, and the
 * controls below show and edit its particle, anchor, count, size, spread and speed. Text in the
 * numeric fields reaches the emitter only through applyEmitterValues. That runs on each m_86600_
 * call and before selecting, adding, opening the rules or transform screens, and closing.
 * loadEmitterValues goes the other way, filling the controls from the emitter. selectedEmitterName
 * is the state both share, and refreshEmitterOptions keeps it on an existing emitter or null.
 * Particle and anchor choices are written at once through the dropdown callbacks.
 */
package net.albevia.turtlecore.client.screen.animation;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.client.screen.widgets.SelectionDropdown;
import net.albevia.turtlecore.data.animation.AnimationClip;

public final class ParticleEmittersScreen extends Screen {
    private final AnimatorScreen parentScreen;
    private final AnimationClip animationClip;

    private SelectionDropdown emitterDropdown;
    private SelectionDropdown anchorDropdown;
    private SelectionDropdown particleDropdown;
    private EditBox nameEditBox;
    private EditBox countEditBox;
    private EditBox sizeEditBox;
    private EditBox spreadXEditBox;
    private EditBox spreadYEditBox;
    private EditBox spreadZEditBox;
    private EditBox speedXEditBox;
    private EditBox speedYEditBox;
    private EditBox speedZEditBox;
    private Button removeButton;
    private Button rulesButton;
    private Button editTransformButton;
    /**
     * Null means no emitter is selected. Every lookup goes through getSelectedEmitter, so a name
     * the clip no longer returns also reads as no selection.
     */
    private String selectedEmitterName;

    public ParticleEmittersScreen(AnimatorScreen parentScreen, AnimationClip animationClip) {
        super(Component.m_237113_("Particle Emitters"));
        this.parentScreen = parentScreen;
        this.animationClip = animationClip;
    }

    @Override
    protected void m_7856_() {
        // On the first call nameEditBox is null, so drafts stays null. On any later call the texts
        // of the nine draft fields are captured before the widgets are rebuilt, so unsaved typing
        // is not lost.
        List<String> drafts = nameEditBox == null ? null : getDraftFields().stream().map(EditBox::m_94155_).toList();
        int centerX = this.f_96543_ / 2;
        int bottomY = this.f_96544_ - 28;
        // When compactLayout holds, every row moves up. For example, the emitter row goes from 40
        // to 28 and the speed row from 174 to 150.
        boolean compactLayout = this.f_96544_ < 240;
        int emitterY = compactLayout ? 28 : 40;
        int particleY = compactLayout ? 56 : 72;
        int anchorY = compactLayout ? 88 : 104;
        int spreadY = compactLayout ? 120 : 140;
        int speedY = compactLayout ? 150 : 174;

        this.emitterDropdown = this.m_142416_(new SelectionDropdown(centerX - 225, emitterY, 220, 20, this::selectEmitter));
        this.nameEditBox = this.m_142416_(new EditBox(this.f_96547_, centerX - 1, emitterY, 100, 20, Component.m_237113_("Emitter name")));
        this.nameEditBox.m_94199_(40);
        // The name is capped at 40 characters. addEmitter hands this text to addParticleEmitter
        // and then selects whatever name the returned emitter reports.
        this.nameEditBox.m_94144_("Emitter");
        this.m_142416_(Button.m_253074_(Component.m_237113_("Add"), button -> addEmitter())
                .m_252987_(centerX + 103, emitterY, 50, 20).m_253136_());
        this.removeButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Remove"), button -> removeEmitter())
                .m_252987_(centerX + 157, emitterY, 68, 20).m_253136_());

        this.particleDropdown = this.m_142416_(SelectionDropdown.createParticleDropdown(centerX - 225, particleY, 450, 20, this::setParticle));
        this.anchorDropdown = this.m_142416_(new SelectionDropdown(centerX - 110, anchorY, 220, 20, this::setAnchor));
        // The options are the EmitterAnchor display names in declaration order. setAnchor maps a
        // chosen name back by string equality.
        this.anchorDropdown.setOptions(List.of(AnimationClip.EmitterAnchor.values()).stream()
                .map(AnimationClip.EmitterAnchor::getDisplayName)
                .toList());
        this.rulesButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Rules"), button -> {
            // Pending field edits are committed first, so the emitter is current before its rules
            // are handed to EmitterRulesScreen with this screen as parent.
            applyEmitterValues();
            AnimationClip.ParticleEmitter emitter = getSelectedEmitter();
            if (emitter != null) {
                this.f_96541_.m_91152_(new EmitterRulesScreen(this, emitter.rules));
            }
        }).m_252987_(centerX + 120, anchorY, 105, 20).m_253136_());

        // Count, size and spread boxes reject a minus sign. The speed boxes below accept one
        // leading minus.
        this.countEditBox = addNumberBox(centerX - 176, spreadY, 64, false);
        this.sizeEditBox = addNumberBox(centerX - 104, spreadY, 64, false);
        this.spreadXEditBox = addNumberBox(centerX - 32, spreadY, 64, false);
        this.spreadYEditBox = addNumberBox(centerX + 40, spreadY, 64, false);
        this.spreadZEditBox = addNumberBox(centerX + 112, spreadY, 64, false);
        this.speedXEditBox = addNumberBox(centerX - 116, speedY, 72, true);
        this.speedYEditBox = addNumberBox(centerX - 36, speedY, 72, true);
        this.speedZEditBox = addNumberBox(centerX + 44, speedY, 72, true);

        this.editTransformButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Edit Transform"), button -> editTransform())
                .m_252987_(centerX - 130, bottomY, 120, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> this.m_7379_())
                .m_252987_(centerX + 10, bottomY, 120, 20).m_253136_());
        // refreshEmitterOptions ends in loadEmitterValues, which overwrites the fields from the
        // emitter. The draft restore therefore has to come after it, so typed text wins over
        // stored values.
        refreshEmitterOptions();
        if (drafts != null) {
            List<EditBox> fields = getDraftFields();
            // The capture and this restore both take their list from getDraftFields, so index i
            // names the same box in both.
            for (int index = 0; index < fields.size(); index++) {
                fields.get(index).m_94144_(drafts.get(index));
            }
        }
    }

    @Override
    public void m_86600_() {
        // Commits the field text to the selected emitter on each call, so edits reach the clip
        // without any button press.
        applyEmitterValues();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        boolean compactLayout = this.f_96544_ < 240;
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, compactLayout ? 4 : 12, 0xFFF2B84B);
        guiGraphics.m_280137_(this.f_96547_, "Native emitters: appearance, conditions and motion", centerX,
                compactLayout ? 16 : 24, 0xFFB7E1FF);
        guiGraphics.m_280488_(this.f_96547_, "Particle", this.particleDropdown.m_252754_(), this.particleDropdown.m_252907_() - 10, 0xFFE0E0E0);
        guiGraphics.m_280488_(this.f_96547_, "Anchor", this.anchorDropdown.m_252754_(), this.anchorDropdown.m_252907_() - 10, 0xFFE0E0E0);
        drawLabel(guiGraphics, "Count/Tick", this.countEditBox);
        drawLabel(guiGraphics, "Size", this.sizeEditBox);
        drawLabel(guiGraphics, "Spread X", this.spreadXEditBox);
        drawLabel(guiGraphics, "Spread Y", this.spreadYEditBox);
        drawLabel(guiGraphics, "Spread Z", this.spreadZEditBox);
        drawLabel(guiGraphics, "Speed X", this.speedXEditBox);
        drawLabel(guiGraphics, "Speed Y", this.speedYEditBox);
        drawLabel(guiGraphics, "Speed Z", this.speedZEditBox);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Expanded menus are drawn after super so they cover the other widgets. The emitter list
        // comes last and ends up on top.
        this.emitterDropdown.renderExpandedMenu(guiGraphics, mouseX, mouseY, partialTick);
        this.particleDropdown.renderExpandedMenu(guiGraphics, mouseX, mouseY, partialTick);
        this.anchorDropdown.renderExpandedMenu(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        // The dropdowns get the click before super so that an open menu captures clicks over the
        // widgets beneath it, an open emitter list first, since it is drawn over the other two.
        // Opening one collapses the other two, so only one list is open at a time.
        if (this.emitterDropdown.isExpanded() && this.emitterDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            this.particleDropdown.collapse();
            this.anchorDropdown.collapse();
            return true;
        }
        if (this.particleDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            this.emitterDropdown.collapse();
            this.anchorDropdown.collapse();
            return true;
        }
        if (this.anchorDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            this.emitterDropdown.collapse();
            this.particleDropdown.collapse();
            return true;
        }
        if (this.emitterDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            this.particleDropdown.collapse();
            this.anchorDropdown.collapse();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        // The scroll goes to the first dropdown that accepts it, in the order particle, anchor,
        // emitter.
        if (this.particleDropdown.m_6050_(mouseX, mouseY, scrollAmount)
                || this.anchorDropdown.m_6050_(mouseX, mouseY, scrollAmount)
                || this.emitterDropdown.m_6050_(mouseX, mouseY, scrollAmount)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollAmount);
    }

    @Override
    public void m_7379_() {
        // Field edits are committed before control returns to the parent screen.
        applyEmitterValues();
        this.f_96541_.m_91152_(this.parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Both the draft capture and the draft restore call this, so adding or reordering a box here
     * keeps the two in step.
     */
    private List<EditBox> getDraftFields() {
        return List.of(
                this.nameEditBox, this.countEditBox, this.sizeEditBox,
                this.spreadXEditBox, this.spreadYEditBox, this.spreadZEditBox,
                this.speedXEditBox, this.speedYEditBox, this.speedZEditBox
        );
    }

    private EditBox addNumberBox(int xPosition, int yPosition, int width, boolean signed) {
        EditBox editBox = this.m_142416_(new EditBox(this.f_96547_, xPosition, yPosition, width, 20, Component.m_237119_()));
        // Signed boxes accept "-1.5", "-" or ".5", while unsigned boxes reject "-1". Both accept
        // "" and ".", so text can pass through partial states while being typed. Range limits are
        // left to the NumericInput commits in applyEmitterValues.
        editBox.m_94153_(value -> value.matches(signed ? "-?[0-9]*\\.?[0-9]*" : "[0-9]*\\.?[0-9]*"));
        return editBox;
    }

    private void addEmitter() {
        // The current emitter's fields are committed before the selection moves to the new
        // emitter, so its edits are not lost.
        applyEmitterValues();
        AnimationClip.ParticleEmitter emitter = this.animationClip.addParticleEmitter(this.nameEditBox.m_94155_());
        this.selectedEmitterName = emitter.getName();
        refreshEmitterOptions();
    }

    private void removeEmitter() {
        // With nothing selected, Remove does nothing.
        if (this.selectedEmitterName == null) {
            return;
        }
        this.animationClip.removeParticleEmitter(this.selectedEmitterName);
        // Clearing the name lets refreshEmitterOptions fall back to the first remaining emitter,
        // or to null when none remain.
        this.selectedEmitterName = null;
        refreshEmitterOptions();
    }

    private void selectEmitter(String emitterName) {
        // Commits the old emitter first, because loadEmitterValues would otherwise overwrite its
        // unsaved field text with the new emitter's values.
        applyEmitterValues();
        this.selectedEmitterName = emitterName;
        loadEmitterValues();
    }

    private void setParticle(String particle) {
        // The particle is set directly, without a commit. With no selection the choice is dropped.
        AnimationClip.ParticleEmitter emitter = getSelectedEmitter();
        if (emitter != null) {
            emitter.setParticle(particle);
        }
    }

    private void setAnchor(String displayName) {
        AnimationClip.ParticleEmitter emitter = getSelectedEmitter();
        if (emitter == null) {
            return;
        }
        // A linear scan over the anchors. A display name that matches none of them leaves the
        // emitter's anchor unchanged.
        for (AnimationClip.EmitterAnchor anchor : AnimationClip.EmitterAnchor.values()) {
            if (anchor.getDisplayName().equals(displayName)) {
                emitter.setAnchor(anchor);
                return;
            }
        }
    }

    private void refreshEmitterOptions() {
        List<String> names = this.animationClip.getParticleEmitters().stream()
                .map(AnimationClip.ParticleEmitter::getName)
                .toList();
        this.emitterDropdown.setOptions(names);
        // For example, with names [a, b] and a stale selection "c", the selection becomes "a".
        // With an empty list it becomes null.
        if (this.selectedEmitterName == null || !names.contains(this.selectedEmitterName)) {
            this.selectedEmitterName = names.isEmpty() ? null : names.get(0);
        }
        this.emitterDropdown.setSelectedOption(this.selectedEmitterName);
        loadEmitterValues();
    }

    private void loadEmitterValues() {
        AnimationClip.ParticleEmitter emitter = getSelectedEmitter();
        boolean enabled = emitter != null;
        // Without an emitter, every control that acts on one is disabled. The emitter dropdown,
        // name box, Add and Done stay usable.
        this.removeButton.f_93623_ = enabled;
        this.rulesButton.f_93623_ = enabled;
        this.particleDropdown.f_93623_ = enabled;
        this.anchorDropdown.f_93623_ = enabled;
        this.countEditBox.f_93623_ = enabled;
        this.sizeEditBox.f_93623_ = enabled;
        this.spreadXEditBox.f_93623_ = enabled;
        this.spreadYEditBox.f_93623_ = enabled;
        this.spreadZEditBox.f_93623_ = enabled;
        this.speedXEditBox.f_93623_ = enabled;
        this.speedYEditBox.f_93623_ = enabled;
        this.speedZEditBox.f_93623_ = enabled;
        this.editTransformButton.f_93623_ = enabled;
        if (!enabled) {
            // With no emitter, the particle dropdown is cleared with an empty string and the
            // anchor with null, and all numeric fields are blanked.
            this.particleDropdown.setSelectedOption("");
            this.anchorDropdown.setSelectedOption(null);
            this.countEditBox.m_94144_("");
            this.sizeEditBox.m_94144_("");
            this.spreadXEditBox.m_94144_("");
            this.spreadYEditBox.m_94144_("");
            this.spreadZEditBox.m_94144_("");
            this.speedXEditBox.m_94144_("");
            this.speedYEditBox.m_94144_("");
            this.speedZEditBox.m_94144_("");
            return;
        }
        this.particleDropdown.setSelectedOption(emitter.getParticle());
        this.anchorDropdown.setSelectedOption(emitter.getAnchor().getDisplayName());
        // Count is shown as a plain integer. The float values are shown through
        // NumericInput.format.
        this.countEditBox.m_94144_(Integer.toString(emitter.getCount()));
        this.sizeEditBox.m_94144_(NumericInput.format(emitter.getSize()));
        this.spreadXEditBox.m_94144_(NumericInput.format(emitter.getSpreadX()));
        this.spreadYEditBox.m_94144_(NumericInput.format(emitter.getSpreadY()));
        this.spreadZEditBox.m_94144_(NumericInput.format(emitter.getSpreadZ()));
        this.speedXEditBox.m_94144_(NumericInput.format(emitter.getSpeedX()));
        this.speedYEditBox.m_94144_(NumericInput.format(emitter.getSpeedY()));
        this.speedZEditBox.m_94144_(NumericInput.format(emitter.getSpeedZ()));
    }

    private void applyEmitterValues() {
        AnimationClip.ParticleEmitter emitter = getSelectedEmitter();
        if (emitter == null) {
            return;
        }
        // Each commit gets the box, the emitter's current value, a range and a setter. The ranges
        // are: count 0 to 256, size 0.01 to 10, each spread 0 to 8, each speed -4 to 4.
        NumericInput.commitInteger(this.countEditBox, emitter.getCount(), 0, 256, emitter::setCount);
        NumericInput.commitFloat(this.sizeEditBox, emitter.getSize(), 0.01F, 10F, value -> emitter.setSize((float) value));
        NumericInput.commitFloat(this.spreadXEditBox, emitter.getSpreadX(), 0F, 8F, value -> emitter.setSpreadX((float) value));
        NumericInput.commitFloat(this.spreadYEditBox, emitter.getSpreadY(), 0F, 8F, value -> emitter.setSpreadY((float) value));
        NumericInput.commitFloat(this.spreadZEditBox, emitter.getSpreadZ(), 0F, 8F, value -> emitter.setSpreadZ((float) value));
        NumericInput.commitFloat(this.speedXEditBox, emitter.getSpeedX(), -4F, 4F, value -> emitter.setSpeedX((float) value));
        NumericInput.commitFloat(this.speedYEditBox, emitter.getSpeedY(), -4F, 4F, value -> emitter.setSpeedY((float) value));
        NumericInput.commitFloat(this.speedZEditBox, emitter.getSpeedZ(), -4F, 4F, value -> emitter.setSpeedZ((float) value));
    }

    private void editTransform() {
        applyEmitterValues();
        // After the commit, a missing selection leaves this screen open.
        if (this.selectedEmitterName == null) {
            return;
        }
        // The parent is told which emitter to select and is then shown directly; this screen is
        // not reopened afterward.
        this.parentScreen.selectEmitter(this.selectedEmitterName);
        this.f_96541_.m_91152_(this.parentScreen);
    }

    @Nullable
    private AnimationClip.ParticleEmitter getSelectedEmitter() {
        // Resolved by name on each call, so the result follows the clip's current emitters. It is
        // null when nothing is selected or the clip finds no emitter of that name.
        return this.selectedEmitterName == null ? null : this.animationClip.getParticleEmitter(this.selectedEmitterName);
    }

    private void drawLabel(GuiGraphics guiGraphics, String label, EditBox editBox) {
        // Places the label 10 pixels above the box's top-left corner, the same offset the render
        // method uses for the Particle and Anchor labels.
        guiGraphics.m_280488_(this.f_96547_, label, editBox.m_252754_(), editBox.m_252907_() - 10, 0xFFE0E0E0);
    }

}
