/*
 * Edits a clip's per-arm grip settings and its item binding from one screen reached from
 * AnimatorScreen. The left column shows either the grip page or the motion page for the arm being
 * edited. Each of its buttons changes the clip's GripSettings directly and then rebuilds the
 * widgets, so the labels show the new value. The right column holds the binding selector, the
 * condition and hand cycles, the save actions and a preset dropdown. Binding state starts from the
 * clip's current editor binding and is written out only by saveBinding, while clip data is saved
 * through the parent's saveTracks.
 */
package net.albevia.turtlecore.client.screen.animation;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.screen.widgets.SelectionDropdown;
import net.albevia.turtlecore.data.animation.AnimationBinding;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.data.animation.GripSettings;

/**
 * Compact controls for grip settings and bindings.
 */
public final class GripBindingScreen extends Screen {
    /**
     * Typed as AnimatorScreen because this screen calls its track saving, track toggling and part
     * selection methods.
     */
    private final AnimatorScreen parentScreen;
    private final AnimationClip animationClip;
    /**
     * Not reset by rebuilds, so the left column keeps showing the arm last chosen. It starts at
     * the right arm.
     */
    private HumanoidArm arm = HumanoidArm.RIGHT;
    private AnimationBinding.Condition condition = AnimationBinding.Condition.HELD;
    private AnimationBinding.Hands hands = AnimationBinding.Hands.EITHER;
    private String selector;
    private EditBox selectorEditBox;
    /**
     * Snapshot of the binding as it was when the screen opened, or after the last full save.
     * saveBinding compares against it to decide whether to reassign.
     */
    private AnimationBindings.EditorBinding initialBinding;
    /**
     * Set when the condition or hand is cycled, and cleared after a full save. Selector text
     * changes are detected separately, by comparing the box text with the snapshot.
     */
    private boolean bindingChanged;
    /**
     * Chooses the left-column page: false shows grip settings, true shows the motion page.
     */
    private boolean motionSettings;
    private SelectionDropdown presetDropdown;
    /**
     * Stays null until a preset is picked from the dropdown. While it is set, saving binds this
     * preset instead of the edited clip.
     */
    private String selectedPreset;
    private String statusMessage = "";

    public GripBindingScreen(AnimatorScreen parentScreen) {
        super(Component.m_237113_("Grips and activation"));
        this.parentScreen = parentScreen;
        this.animationClip = parentScreen.getAnimationClip();
        // Loaded once here. The selector, condition and hands below start from it and are then
        // edited only in this screen's fields.
        this.initialBinding = AnimationBindings.getEditorBinding(animationClip);
        this.selector = initialBinding.selector();
        this.condition = initialBinding.condition();
        this.hands = initialBinding.hands();
    }

    @Override
    protected void m_7856_() {
        int left = f_96543_ / 2 - 188;
        int right = f_96543_ / 2 + 4;
        int top = 32;
        // Fetched on every setup, so the left-column buttons act on the grip of the arm currently
        // selected.
        GripSettings grip = animationClip.getGrip(arm);

        // Flips to the other arm, and the rebuild then fetches that arm's grip.
        addButton(left, top, "Editing: " + arm,
                () -> { arm = arm.m_20828_(); rebuild(); });
        if (motionSettings) {
            initMotionSettings(left, top, grip);
        } else {
            initGripSettings(left, top, grip);
        }

        selectorEditBox = m_142416_(new EditBox(f_96547_, right, 32, 184, 20,
                Component.m_237113_("Item ID, #tag or empty")));
        selectorEditBox.m_94199_(256);
        // Restores the selector text that rebuild() copied out of the previous box.
        selectorEditBox.m_94144_(selector);
        selectorEditBox.m_94151_(text -> selector = text);

        addButton(right, 55, "When: " + condition,
                () -> { condition = nextValue(condition, AnimationBinding.Condition.values());
                    bindingChanged = true; rebuild(); });
        addButton(right, 78, "Hand: " + hands,
                () -> { hands = nextValue(hands, AnimationBinding.Hands.values());
                    bindingChanged = true; rebuild(); });
        addButton(right, 101, "Save and bind", this::saveBinding);
        addButton(right, 124, "Item visibility filters",
                () -> f_96541_.m_91152_(new ItemDisplayScreen(this, animationClip)));
        // When m_96638_ is true, the click resets the attachment reference pose. Otherwise it
        // cycles the rig space. Either way the rebuild refreshes the label.
        addButton(right, 147, "Coordinates: " + animationClip.getRigSpace(),
                () -> {
                    if (m_96638_()) {
                        animationClip.resetReferencePose();
                        statusMessage = "Attachment reference reset to frame zero";
                    } else {
                        animationClip.setRigSpace(nextValue(animationClip.getRigSpace(),
                                AnimationClip.RigSpace.values()));
                    }
                    rebuild();
                });
        addButton(right, 170, "Save clip", this::saveClip);

        m_142416_(Button.m_253074_(Component.m_237113_("Tracks on/off"), button -> {
            parentScreen.toggleSelectedTracks();
            statusMessage = "Toggled tracks on incoming segment";
        }).m_252987_(right, 193, 90, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                .m_252987_(right + 94, 193, 90, 20).m_253136_());
        presetDropdown = m_142416_(new SelectionDropdown(right, 216, 184, 20,
                value -> selectedPreset = value));
        presetDropdown.m_257544_(Tooltip.m_257550_(
                Component.m_237113_("Choose a saved animation to assign to this item. " +
                        "Both views come from that JSON.")));
        // The preset list is read again on every setup. If it throws an IOException, no options
        // are set and the error is shown in the status line. Until a preset is picked, the
        // dropdown shows the clip's own name as its selection.
        try {
            List<String> names = AnimationProcessor.list(
                    AnimationClip.AnimationPerspective.FIRST_PERSON,
                    AnimationClip.AnimationPerspective.THIRD_PERSON);
            presetDropdown.setOptions(names);
            presetDropdown.setSelectedOption(selectedPreset == null ? animationClip.getName() : selectedPreset);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Cannot list animation presets", exception);
            statusMessage = "Could not list presets: " + exception.getMessage();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFF2B84B);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280137_(f_96547_, "Animate left/right grip points on the timeline.",
                f_96543_ / 2, f_96544_ - 23, 0xFFB7E1FF);
        guiGraphics.m_280137_(f_96547_, statusMessage, f_96543_ / 2, f_96544_ - 12, 0xFFFFFF88);
        // Drawn after the other widgets and the status text, so the open menu covers them.
        presetDropdown.renderExpandedMenu(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The dropdown gets the click first, so clicks on its open menu do not reach widgets
        // beneath it. Any other click closes the menu before the normal handling runs.
        if (presetDropdown.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        presetDropdown.collapse();
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes to the dropdown first and falls back to the default handling only when
        // the dropdown does not use it.
        return presetDropdown.m_6050_(mouseX, mouseY, delta)
                || super.m_6050_(mouseX, mouseY, delta);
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
     * Three paths are tried in order. With a preset chosen, the selector is bound to that preset
     * and the parent's tracks are not saved. When a binding exists and neither the condition, the
     * hand nor the trimmed selector changed, only the tracks are saved, so the existing activation
     * stays. Otherwise the tracks are saved, the selector is bound to this clip, and the snapshot
     * is reloaded for the next comparison.
     */
    private void saveBinding() {
        try {
            if (selectedPreset != null) {
                AnimationBindings.assign(selectorEditBox.m_94155_().trim(), condition, hands,
                        selectedPreset);
                statusMessage = "Assigned " + selectedPreset;
                return;
            }
            // The trimmed box text is compared with the snapshot, so adding only spaces counts as
            // unchanged.
            if (initialBinding.existing() && !bindingChanged
                    && selectorEditBox.m_94155_().trim().equals(initialBinding.selector())) {
                parentScreen.saveTracks();
                statusMessage = "Saved; activation preserved";
                return;
            }
            // Tracks are saved first, so a failed save throws before the binding is touched.
            parentScreen.saveTracks();
            AnimationBindings.assign(selectorEditBox.m_94155_().trim(), condition,
                    hands, animationClip.getName());
            initialBinding = AnimationBindings.getEditorBinding(animationClip);
            bindingChanged = false;
            statusMessage = "Saved and activated";
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().error("Cannot save animation binding for {}",
                    selector, exception);
            statusMessage = "Could not save: " + exception.getMessage();
        }
    }

    private void saveClip() {
        try {
            parentScreen.saveTracks();
            statusMessage = "Clip saved";
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().error("Cannot save animation clip {}",
                    animationClip.getName(), exception);
            statusMessage = exception.getMessage();
        }
    }

    private void rebuild() {
        // Captures the typed selector before the widgets are recreated, because the new box is
        // filled from this field.
        if (selectorEditBox != null) selector = selectorEditBox.m_94155_();
        m_232761_();
    }

    private void initGripSettings(int left, int top, GripSettings grip) {
        int y = top + 23;
        addButton(left, y, "Mode: " + grip.mode,
                () -> { grip.mode = nextValue(grip.mode, GripSettings.Mode.values()); rebuild(); });
        y += 23;
        addButton(left, y, "Driver: " + (grip.driver == null ? "own item" : grip.driver),
                () -> { grip.driver = grip.driver == null ? HumanoidArm.RIGHT
                        : grip.driver == HumanoidArm.RIGHT ? HumanoidArm.LEFT : null; rebuild(); });
        y += 23;
        addButton(left, y, "Show arm: " + grip.showArm,
                () -> { grip.showArm = !grip.showArm; rebuild(); });
        y += 23;
        addButton(left, y, "Show item: " + grip.showItem,
                () -> { grip.showItem = !grip.showItem; rebuild(); });
        y += 23;
        addButton(left, y, "Model and vanilla motion",
                () -> { motionSettings = true; rebuild(); });
        y += 23;
        addButton(left, y, "Claim both hands: " + animationClip.isTwoHanded(),
                () -> { animationClip.setTwoHanded(!animationClip.isTwoHanded()); rebuild(); });
        // Flips add/replace only for the parts selected in the parent screen. No rebuild follows,
        // because this button's label does not depend on those values.
        addButton(left, y + 23, "Toggle blend of selected parts", () -> {
            for (AnimationClip.AnimationPart part : AnimationClip.AnimationPart.values())
                if (parentScreen.isPartSelected(part))
                    animationClip.setReplaces(part, !animationClip.replaces(part));
            statusMessage = "Selected parts switched between add and replace";
        });
    }

    private void initMotionSettings(int left, int top, GripSettings grip) {
        int y = top + 23;
        addButton(left, y, "Vanilla equip: " + grip.vanillaEquip,
                () -> { grip.vanillaEquip = !grip.vanillaEquip; rebuild(); });
        y += 23;
        addButton(left, y, "Vanilla swing: " + grip.vanillaSwing,
                () -> { grip.vanillaSwing = !grip.vanillaSwing; rebuild(); });
        y += 23;
        addButton(left, y, "Vanilla use: " + grip.vanillaUse,
                () -> { grip.vanillaUse = !grip.vanillaUse; rebuild(); });
        y += 23;
        addButton(left, y, "Model display: " + grip.display, () -> {
            // Cycles third-person right hand, then first-person right hand, then fixed, then back
            // to third-person. Any other stored context also goes to third-person right hand.
            grip.display = grip.display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                    ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : grip.display == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    ? ItemDisplayContext.FIXED : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            rebuild();
        });
        addButton(left, y + 23, "Back to grip settings",
                () -> { motionSettings = false; rebuild(); });
    }

    /**
     * Every button made here is 184 by 20 pixels, matching the width of both columns.
     */
    private void addButton(int x, int y, String label, Runnable action) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), button -> action.run())
                .m_252987_(x, y, 184, 20).m_253136_());
    }

    /**
     * Finds the value by identity and returns the next constant, wrapping at the end. For example,
     * with [A, B, C], C gives A. A value not in the array, including null, gives the first
     * constant.
     */
    private static <T> T nextValue(T value, T[] values) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return values[(i + 1) % values.length];
        return values[0];
    }
}
