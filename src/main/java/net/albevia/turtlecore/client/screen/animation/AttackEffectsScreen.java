/*
 * Edits the per-frame attack effects of an animation clip: a list of impact particles and an
 * optional camera rumble for one damage frame. Rebuilding the widgets reads the clip, loads the
 * selected impact into the numeric boxes, and restores any text the boxes held before the rebuild.
 * Edits reach the clip through NumericInput commits, which run on each call of the periodic
 * override, before the selection changes and on close. Both dropdowns share the click and scroll
 * handling so that only one list is open at a time. The selected impact is tracked by its index in
 * the frame's list, with -1 meaning none.
 */
package net.albevia.turtlecore.client.screen.animation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.client.screen.widgets.SelectionDropdown;
import net.albevia.turtlecore.data.animation.AnimationClip;

public final class AttackEffectsScreen extends Screen {
    private final AnimatorScreen parentScreen;
    private final AnimationClip animationClip;
    private final int animationFrame;
    private SelectionDropdown impactDropdown;
    private SelectionDropdown particleDropdown;
    private EditBox countEditBox;
    private EditBox xOffsetEditBox;
    private EditBox yOffsetEditBox;
    private EditBox zOffsetEditBox;
    private EditBox spreadEditBox;
    private EditBox sizeEditBox;
    private EditBox speedXEditBox;
    private EditBox speedYEditBox;
    private EditBox speedZEditBox;
    private EditBox rumbleStrengthEditBox;
    private EditBox rumbleDurationTicksEditBox;
    private Button removeImpactButton;
    private Button rumbleButton;
    /**
     * Index into the frame's impact list, not into the whole clip; -1 means nothing is selected.
     */
    private int selectedImpactIndex = -1;

    public AttackEffectsScreen(AnimatorScreen parentScreen, AnimationClip animationClip, int animationFrame) {
        super(Component.m_237113_("Attack Effects"));
        this.parentScreen = parentScreen;
        this.animationClip = animationClip;
        this.animationFrame = animationFrame;
    }

    /**
     * Can run again on an existing screen: a non-null countEditBox marks a rebuild, so the text of
     * all eleven boxes is captured before new widgets replace them.
     */
    @Override
    protected void m_7856_() {
        List<String> drafts = countEditBox == null ? null : getDraftFields().stream().map(EditBox::m_94155_).toList();
        int centerX = f_96543_ / 2;
        int doneY = f_96544_ - 28;
        // Screens shorter than 240 px use tighter row positions so every row still fits above the
        // bottom buttons.
        int impactY = f_96544_ < 240 ? 34 : 38;
        int particleY = f_96544_ < 240 ? 64 : 72;
        int valueY = f_96544_ < 240 ? 98 : 112;
        int velocityY = f_96544_ < 240 ? 130 : 148;

        // Choosing an entry calls selectImpactParticle with the entry's label text.
        impactDropdown = m_142416_(new SelectionDropdown(centerX - 210, impactY, 250, 20,
                this::selectImpactParticle));
        m_142416_(Button.m_253074_(Component.m_237113_("Add Particle"), button -> addImpactParticle())
                .m_252987_(centerX + 44, impactY, 92, 20).m_253136_());
        removeImpactButton = m_142416_(Button.m_253074_(Component.m_237113_("Remove"),
                button -> removeImpactParticle()).m_252987_(centerX + 140, impactY, 70, 20).m_253136_());
        // Changes the particle type of the selected impact only; with no selection, setParticle
        // does nothing.
        particleDropdown = m_142416_(SelectionDropdown.createParticleDropdown(centerX - 210,
                particleY, 420, 20, this::setParticle));

        // Offsets and speeds accept a leading minus, while count, spread and size do not.
        countEditBox = addNumberBox(centerX - 176, valueY, 64, false);
        xOffsetEditBox = addNumberBox(centerX - 104, valueY, 64, true);
        yOffsetEditBox = addNumberBox(centerX - 32, valueY, 64, true);
        zOffsetEditBox = addNumberBox(centerX + 40, valueY, 64, true);
        spreadEditBox = addNumberBox(centerX + 112, valueY, 64, false);
        sizeEditBox = addNumberBox(centerX - 156, velocityY, 72, false);
        speedXEditBox = addNumberBox(centerX - 76, velocityY, 72, true);
        speedYEditBox = addNumberBox(centerX + 4, velocityY, 72, true);
        speedZEditBox = addNumberBox(centerX + 84, velocityY, 72, true);

        // The rumble boxes share the bottom row with the toggle and Done buttons.
        rumbleStrengthEditBox = addNumberBox(centerX - 205, doneY, 70, false);
        rumbleDurationTicksEditBox = addNumberBox(centerX - 127, doneY, 70, false);
        // Its label is set by updateRumbleButton just below, once the clip has been read.
        rumbleButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> toggleRumble())
                .m_252987_(centerX - 49, doneY, 112, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
                .m_252987_(centerX + 71, doneY, 100, 20).m_253136_());

        // Must run before the draft restore below, because loading the selected impact overwrites
        // the impact boxes.
        refreshImpactOptions();
        AnimationClip.Rumble rumble = animationClip.getRumble(animationFrame);
        // With no rumble on this frame the boxes show 0.65 and 5, the same defaults toggleRumble
        // falls back to.
        rumbleStrengthEditBox.m_94144_(NumericInput.format(rumble == null ? 0.65F : rumble.getStrength()));
        rumbleDurationTicksEditBox.m_94144_(Integer.toString(rumble == null ? 5 : rumble.getDurationTicks()));
        updateRumbleButton();
        // Puts the captured text back by position, so unfinished input survives the rebuild. This
        // relies on getDraftFields returning boxes in the same order each time.
        if (drafts != null) {
            List<EditBox> draftFields = getDraftFields();
            for (int fieldIndex = 0; fieldIndex < draftFields.size(); fieldIndex++) {
                draftFields.get(fieldIndex).m_94144_(drafts.get(fieldIndex));
            }
        }
    }

    /**
     * Commits both groups on every call, so valid edits reach the clip without pressing Done.
     */
    @Override
    public void m_86600_() {
        applyImpactValues();
        applyRumbleValues();
    }

    /**
     * Most labels are drawn 10 px above their box by drawLabel.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = f_96543_ / 2;
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, 14, 0xFFF2B84B);
        guiGraphics.m_280137_(f_96547_, "Damage frame " + animationFrame, centerX, 25, 0xFFB7E1FF);
        guiGraphics.m_280488_(f_96547_, "Particle", particleDropdown.m_252754_(), particleDropdown.m_252907_() - 10,
                0xFFE0E0E0);
        drawLabel(guiGraphics, "Count", countEditBox);
        drawLabel(guiGraphics, "X / Right", xOffsetEditBox);
        drawLabel(guiGraphics, "Y / Up", yOffsetEditBox);
        drawLabel(guiGraphics, "Z / Forward", zOffsetEditBox);
        drawLabel(guiGraphics, "Spread", spreadEditBox);
        drawLabel(guiGraphics, "Size", sizeEditBox);
        drawLabel(guiGraphics, "Speed X", speedXEditBox);
        drawLabel(guiGraphics, "Speed Y", speedYEditBox);
        drawLabel(guiGraphics, "Speed Z", speedZEditBox);
        // Drawn 22 px above the strength box, so it sits above that box's own label.
        guiGraphics.m_280488_(f_96547_, "Camera Rumble", rumbleStrengthEditBox.m_252754_(),
                rumbleStrengthEditBox.m_252907_() - 22, 0xFFF2B84B);
        drawLabel(guiGraphics, "Strength", rumbleStrengthEditBox);
        drawLabel(guiGraphics, "Ticks", rumbleDurationTicksEditBox);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after the other widgets so an open list covers them.
        impactDropdown.renderExpandedMenu(guiGraphics, mouseX, mouseY, partialTick);
        particleDropdown.renderExpandedMenu(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        // An open impact list gets the first chance at a click, since it is drawn over the particle
        // dropdown; otherwise the particle dropdown does. Whichever dropdown takes the click
        // collapses the other, so at most one list is open.
        if (impactDropdown.isExpanded() && impactDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            particleDropdown.collapse();
            return true;
        }
        if (particleDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            impactDropdown.collapse();
            return true;
        }
        if (impactDropdown.m_6375_(mouseX, mouseY, mouseButton)) {
            particleDropdown.collapse();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, mouseButton);
    }

    /**
     * The particle dropdown gets the first chance at a scroll, then the impact dropdown, then the
     * normal handling.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        if (particleDropdown.m_6050_(mouseX, mouseY, scrollAmount) ||
                impactDropdown.m_6050_(mouseX, mouseY, scrollAmount)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollAmount);
    }

    /**
     * Commits pending edits before returning, so the parent sees the final values.
     */
    @Override
    public void m_7379_() {
        applyImpactValues();
        applyRumbleValues();
        f_96541_.m_91152_(parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The order must stay fixed: the draft capture and restore in the rebuild match boxes by list
     * position.
     */
    private List<EditBox> getDraftFields() {
        return List.of(countEditBox, xOffsetEditBox, yOffsetEditBox, zOffsetEditBox, spreadEditBox,
                sizeEditBox, speedXEditBox, speedYEditBox, speedZEditBox, rumbleStrengthEditBox,
                rumbleDurationTicksEditBox);
    }

    /**
     * Creates a 20 px high box with a text filter.
     */
    private EditBox addNumberBox(int xPosition, int yPosition, int width, boolean signed) {
        EditBox editBox = m_142416_(new EditBox(f_96547_, xPosition, yPosition, width, 20, Component.m_237119_()));
        // Allows only digits with at most one dot, plus a leading minus when signed. "-1.5"
        // passes, "1-2" is refused, and an empty box or a lone "-" or "." is allowed while typing.
        editBox.m_94153_(value -> value.matches(signed ? "-?[0-9]*\\.?[0-9]*" : "[0-9]*\\.?[0-9]*"));
        return editBox;
    }

    /**
     * Commits the current impact before the selection moves, so its edits are not lost.
     */
    private void addImpactParticle() {
        applyImpactValues();
        AnimationClip.ImpactParticle impactParticle =
                new AnimationClip.ImpactParticle(animationFrame, new ResourceLocation("turtlecore", "impact_ring").toString());
        animationClip.addImpactParticle(impactParticle);
        // Selects the last entry of the frame's list after the add, and refreshImpactOptions then
        // reloads the boxes from it.
        selectedImpactIndex = getFrameImpactParticles().size() - 1;
        refreshImpactOptions();
    }

    /**
     * Does nothing when no impact is selected.
     */
    private void removeImpactParticle() {
        AnimationClip.ImpactParticle impactParticle = getSelectedImpactParticle();
        if (impactParticle == null) {
            return;
        }
        animationClip.removeImpactParticle(impactParticle);
        // Keeps the same position unless it was the last one; removing the only impact gives -1,
        // which the refresh turns into cleared, inactive boxes.
        selectedImpactIndex = Math.min(selectedImpactIndex, getFrameImpactParticles().size() - 1);
        refreshImpactOptions();
    }

    /**
     * Commits the outgoing impact first, then switches and loads the new one.
     */
    private void selectImpactParticle(String impactName) {
        applyImpactValues();
        List<String> impactOptions = getImpactOptions();
        // Labels carry their number, as in "Impact 2: …", so two impacts using the same particle
        // still resolve to different indexes.
        selectedImpactIndex = impactOptions.indexOf(impactName);
        loadImpactValues();
    }

    private void setParticle(String particleName) {
        AnimationClip.ImpactParticle impactParticle = getSelectedImpactParticle();
        if (impactParticle == null) {
            return;
        }
        impactParticle.setParticle(particleName);
        // Labels include the particle name, so the impact list is rebuilt to show the change.
        refreshImpactOptions();
    }

    /**
     * Keeps the dropdown, the selection and the boxes consistent with the clip's current list for
     * this frame.
     */
    private void refreshImpactOptions() {
        List<String> impactOptions = getImpactOptions();
        impactDropdown.setOptions(impactOptions);
        if (impactOptions.isEmpty()) {
            selectedImpactIndex = -1;
            clearImpactValues();
        } else {
            // Clamps into range. With 3 entries, an index of 5 becomes 2 and -1 becomes 0, so a
            // non-empty list always has a selection.
            selectedImpactIndex = Math.max(Math.min(selectedImpactIndex, impactOptions.size() - 1), 0);
            impactDropdown.setSelectedOption(impactOptions.get(selectedImpactIndex));
            loadImpactValues();
        }
        // Remove and the particle picker are enabled only while an impact is selected.
        removeImpactButton.f_93623_ = selectedImpactIndex >= 0;
        particleDropdown.f_93623_ = selectedImpactIndex >= 0;
    }

    /**
     * Builds a label for each impact of this frame, numbered from 1.
     */
    private List<String> getImpactOptions() {
        List<String> impactOptions = new ArrayList<>();
        List<AnimationClip.ImpactParticle> impactParticles = getFrameImpactParticles();
        for (int impactIndex = 0; impactIndex < impactParticles.size(); impactIndex++) {
            impactOptions.add("Impact " + (impactIndex + 1) + ": " + impactParticles.get(impactIndex).getParticle());
        }
        return impactOptions;
    }

    private List<AnimationClip.ImpactParticle> getFrameImpactParticles() {
        return animationClip.getImpactParticles(animationFrame);
    }

    /**
     * Returns null for -1 or for an index left stale by a change to the list.
     */
    @Nullable
    private AnimationClip.ImpactParticle getSelectedImpactParticle() {
        List<AnimationClip.ImpactParticle> impactParticles = getFrameImpactParticles();
        return selectedImpactIndex >= 0 && selectedImpactIndex < impactParticles.size()
                ? impactParticles.get(selectedImpactIndex) : null;
    }

    /**
     * Fills every impact box from the selected particle and enables them; with no selection it
     * clears them instead.
     */
    private void loadImpactValues() {
        AnimationClip.ImpactParticle impactParticle = getSelectedImpactParticle();
        if (impactParticle == null) {
            clearImpactValues();
            return;
        }
        particleDropdown.setSelectedOption(impactParticle.getParticle());
        countEditBox.m_94144_(Integer.toString(impactParticle.getCount()));
        xOffsetEditBox.m_94144_(NumericInput.format(impactParticle.getXOffset()));
        yOffsetEditBox.m_94144_(NumericInput.format(impactParticle.getYOffset()));
        zOffsetEditBox.m_94144_(NumericInput.format(impactParticle.getZOffset()));
        spreadEditBox.m_94144_(NumericInput.format(impactParticle.getSpread()));
        sizeEditBox.m_94144_(NumericInput.format(impactParticle.getSize()));
        speedXEditBox.m_94144_(NumericInput.format(impactParticle.getSpeedX()));
        speedYEditBox.m_94144_(NumericInput.format(impactParticle.getSpeedY()));
        speedZEditBox.m_94144_(NumericInput.format(impactParticle.getSpeedZ()));
        setImpactFieldsActive(true);
    }

    /**
     * Empties the impact boxes and disables them; the rumble boxes are left alone.
     */
    private void clearImpactValues() {
        particleDropdown.setSelectedOption("");
        countEditBox.m_94144_("");
        xOffsetEditBox.m_94144_("");
        yOffsetEditBox.m_94144_("");
        zOffsetEditBox.m_94144_("");
        spreadEditBox.m_94144_("");
        sizeEditBox.m_94144_("");
        speedXEditBox.m_94144_("");
        speedYEditBox.m_94144_("");
        speedZEditBox.m_94144_("");
        setImpactFieldsActive(false);
    }

    private void setImpactFieldsActive(boolean active) {
        countEditBox.f_93623_ = active;
        xOffsetEditBox.f_93623_ = active;
        yOffsetEditBox.f_93623_ = active;
        zOffsetEditBox.f_93623_ = active;
        spreadEditBox.f_93623_ = active;
        sizeEditBox.f_93623_ = active;
        speedXEditBox.f_93623_ = active;
        speedYEditBox.f_93623_ = active;
        speedZEditBox.f_93623_ = active;
    }

    /**
     * Each box is committed against the particle's current value and a fixed range. Count is
     * 0–256, offsets are ±8, spread is 0–8, size is 0.01–10 and speeds are ±4.
     */
    private void applyImpactValues() {
        AnimationClip.ImpactParticle impactParticle = getSelectedImpactParticle();
        if (impactParticle == null) {
            return;
        }
        NumericInput.commitInteger(countEditBox, impactParticle.getCount(), 0, 256, impactParticle::setCount);
        NumericInput.commitFloat(xOffsetEditBox, impactParticle.getXOffset(), -8.0F, 8.0F,
                value -> impactParticle.setXOffset((float) value));
        NumericInput.commitFloat(yOffsetEditBox, impactParticle.getYOffset(), -8.0F, 8.0F,
                value -> impactParticle.setYOffset((float) value));
        NumericInput.commitFloat(zOffsetEditBox, impactParticle.getZOffset(), -8.0F, 8.0F,
                value -> impactParticle.setZOffset((float) value));
        NumericInput.commitFloat(spreadEditBox, impactParticle.getSpread(), 0.0F, 8.0F,
                value -> impactParticle.setSpread((float) value));
        NumericInput.commitFloat(sizeEditBox, impactParticle.getSize(), 0.01F, 10.0F,
                value -> impactParticle.setSize((float) value));
        NumericInput.commitFloat(speedXEditBox, impactParticle.getSpeedX(), -4.0F, 4.0F,
                value -> impactParticle.setSpeedX((float) value));
        NumericInput.commitFloat(speedYEditBox, impactParticle.getSpeedY(), -4.0F, 4.0F,
                value -> impactParticle.setSpeedY((float) value));
        NumericInput.commitFloat(speedZEditBox, impactParticle.getSpeedZ(), -4.0F, 4.0F,
                value -> impactParticle.setSpeedZ((float) value));
    }

    /**
     * Adding reads the rumble boxes with the same defaults and ranges used on commit; removing
     * deletes the frame's rumble.
     */
    private void toggleRumble() {
        AnimationClip.Rumble rumble = animationClip.getRumble(animationFrame);
        if (rumble == null) {
            animationClip.setRumble(new AnimationClip.Rumble(animationFrame,
                    NumericInput.readFloat(rumbleStrengthEditBox, 0.65F, 0.0F, 10.0F),
                    NumericInput.readInteger(rumbleDurationTicksEditBox, 5, 1, 200)));
        } else {
            animationClip.removeRumble(animationFrame);
        }
        updateRumbleButton();
    }

    /**
     * Skips when the frame has no rumble, so text typed in the rumble boxes waits until Add Rumble
     * uses it.
     */
    private void applyRumbleValues() {
        AnimationClip.Rumble rumble = animationClip.getRumble(animationFrame);
        if (rumble == null) {
            return;
        }
        NumericInput.commitFloat(rumbleStrengthEditBox, rumble.getStrength(), 0.0F, 10.0F,
                value -> rumble.setStrength((float) value));
        NumericInput.commitInteger(rumbleDurationTicksEditBox, rumble.getDurationTicks(), 1, 200,
                rumble::setDurationTicks);
    }

    /**
     * The label reflects whether this frame currently has a rumble.
     */
    private void updateRumbleButton() {
        rumbleButton.m_93666_(Component.m_237113_(animationClip.getRumble(animationFrame) == null
                ? "Add Rumble" : "Remove Rumble"));
    }

    private void drawLabel(GuiGraphics guiGraphics, String label, EditBox editBox) {
        guiGraphics.m_280488_(f_96547_, label, editBox.m_252754_(), editBox.m_252907_() - 10, 0xFFE0E0E0);
    }
}
