/*
 * Edits keyframed animation clips for one of three runtime perspectives: first person, third
 * person or camera. Toolbar buttons, transform sliders and a timeline all change the shared
 * AnimationClip draft. After each edit the draft is pushed to the matching animator's preview, so
 * the live player model shows the result. Every toolbar action first passes through applyMetadata,
 * which copies the name, duration and FPS fields into the draft and blocks the action if a field
 * is invalid. Held-item editors for first and third person share one EnumMap, which lets the user
 * switch between them and save both clips together. While a held-item editor is open, a static
 * perspective flag hides the unused arm.
 */
package net.albevia.turtlecore.client.screen.animation;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.animation.AnimationPlayer;
import net.albevia.turtlecore.client.animation.CameraAnimator;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.animation.ItemVisuals;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;
import net.albevia.turtlecore.client.screen.animation.widgets.TransformSlider;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.client.screen.widgets.SelectionDropdown;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.data.animation.AnimationTime;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public class AnimatorScreen extends Screen {
    /**
     * How long a message from setStatus stays on screen, stored in nanoseconds so it can be
     * compared directly with System.nanoTime in the render pass.
     */
    private static final long STATUS_DURATION_NANOS = AnimationTime.secondsToNanos(3.0);
    /**
     * The virtual layout is designed for at least this width and MINIMUM_EDITOR_HEIGHT.
     * updateEditorScale shrinks the drawing when the window is smaller, so the widgets keep their
     * fixed virtual positions.
     */
    private static final int MINIMUM_EDITOR_WIDTH = 720;
    private static final int MINIMUM_EDITOR_HEIGHT = 320;
    /**
     * Height of the dark toolbar band. The three rows of buttons sit at virtual y 0, 18, 41 and 64
     * inside it.
     */
    private static final int TOOLBAR_HEIGHT = 86;
    private static final String NEW_ANIMATION_OPTION = "+ New Animation";
    /**
     * A target id is either this prefix plus a part's serialized name or EMITTER_TARGET plus an
     * emitter name. Sliders and the left and right targets store ids in this form, and
     * getTargetPart strips the prefix again.
     */
    private static final String PART_TARGET = "part:";
    private static final String EMITTER_TARGET = "emitter:";
    /**
     * Static, so it is shared by every editor instance and read by the static preview checks. It
     * is non-null only while a held-item editor is open, and then holds that editor's perspective.
     * It is cleared when an editor is removed or closed.
     */
    private static AnimationClip.AnimationPerspective heldPreviewPerspective;

    private final AnimationClip.AnimationPerspective animationPerspective;
    /**
     * Cloned in the constructor, so the caller's varargs array cannot change the target list
     * afterwards. It is never empty, and its first two entries are the default left and right
     * targets.
     */
    private final AnimationClip.AnimationPart[] editableParts;
    private final List<TransformSlider> transformSliders = new ArrayList<>();
    private AnimationClip animationClip;
    private CameraType previousCameraType;
    /**
     * Shared by the linked first- and third-person editors of one held item, keyed by perspective.
     * It is null for editors opened without forHeldItem, and that null is what switches off
     * perspective switching, linked saving and arm hiding.
     */
    private EnumMap<AnimationClip.AnimationPerspective, AnimatorScreen> heldEditors;
    private Item heldEditorItem;
    /**
     * Target id edited by the left slider column. It is the only column when rightTarget is null.
     */
    private String leftTarget;
    /**
     * Null when the editor has a single editable part, as the camera editor does. The slider
     * column, the panel and the header label are then centered, and target clicks anywhere in the
     * header band cycle the left target.
     */
    @Nullable private String rightTarget;
    private boolean breathingEnabled = true;
    private boolean movingBobEnabled = true;

    private EditBox nameEditBox;
    private EditBox durationEditBox;
    private EditBox framesPerSecondEditBox;
    private Button easingInButton;
    private Button easingOutButton;
    private Button loopButton;
    private Button poseButton;
    private Button breathingButton;
    private Button movingBobButton;
    private Button damageFrameButton;
    private Button effectsButton;
    private Button emittersButton;
    private Button itemDisplayButton;
    private Button copyKeyframeButton;
    private Button pasteKeyframeButton;
    private SelectionDropdown animationSelectionDropdown;
    private SelectionDropdown animationLayerDropdown;
    /**
     * Clipboard for Copy KF and Paste KF. It also carries the damage flag, the impact particles
     * and the rumble of the copied frame, so pasting reproduces the frame's effects as well as its
     * transforms.
     */
    private AnimationClip.AnimationKeyframe copiedKeyframe;
    private boolean copiedDamageFrame;
    private final List<AnimationClip.ImpactParticle> copiedImpactParticles = new ArrayList<>();
    private AnimationClip.Rumble copiedRumble;

    /**
     * Frame of the keyframe the sliders edit, or -1 when the playhead is not on a keyframe.
     * getSelectedKeyframe also returns null if the keyframe at this frame was removed.
     */
    private int selectedFrame = 0;
    /**
     * Playhead position. It is a float so the playhead can follow fractional frames from the
     * animation player during playback, while edits round it to a whole frame.
     */
    private float timelineFrame;
    private boolean draggingKeyframe;

    private int timelineX;
    private int timelineY;
    private int timelineWidth;
    private int editorWidth;
    private int editorHeight;
    private int sliderWidth;
    /**
     * Factor from virtual editor units to screen units, never above 1. editorOffsetX and
     * editorOffsetY center the scaled layout in the window.
     */
    private float editorScale;
    private float editorOffsetX;
    private float editorOffsetY;
    private String selectedAnimationName;
    private String statusMessage = "";
    /**
     * System.nanoTime value after which the status message stops being drawn. The message text
     * itself is kept.
     */
    private long statusEndTimeNanos;

    /**
     * Creates an empty shared animation editor.
     *
     * @param title Window title
     * @param animationPerspective Target runtime context
     * @param editableParts Model parts with timeline transform tracks
     */
    protected AnimatorScreen(String title,
                             AnimationClip.AnimationPerspective animationPerspective,
                             AnimationClip.AnimationPart... editableParts) {
        // CoreModules.requireEnabled runs in the constructor, so no editor of any perspective can
        // be built while the animation module is disabled.
        super(Component.m_237113_(title));
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        this.animationPerspective = animationPerspective;
        // The check comes before the clone and the target setup, which index editableParts[0]. An
        // empty varargs call therefore fails with this message rather than an index error.
        if (editableParts.length == 0) {
            throw new IllegalArgumentException("An editor needs at least one editable part");
        }
        this.editableParts = editableParts.clone();
        leftTarget = getPartTarget(editableParts[0]);
        // With two or more parts, the second part becomes the right column. In the first-person
        // editor, for example, that gives LEFT_ARM on the left and RIGHT_ARM on the right.
        rightTarget = editableParts.length > 1 ? getPartTarget(editableParts[1]) : null;
        animationClip = createAnimationClip();
    }

    /**
     * Clears the first-/third-person edit isolation after an editor closes.
     */
    public static void clearHeldPreview() {
        heldPreviewPerspective = null;
    }

    /**
     * Hides the off-hand arm while a one-handed held-item draft is previewed.
     *
     * @param clip Current editor draft
     * @param arm Candidate local-player arm
     * @return Whether the arm should remain visible
     */
    public static boolean shouldPreviewArm(@Nullable AnimationClip clip, HumanoidArm arm) {
        // A clip for another perspective, a two-handed clip, no player, or no held-item session
        // all keep the arm visible. Otherwise only the arm equal to the local player's m_5737_()
        // stays visible.
        return heldPreviewPerspective == null || clip == null
                || clip.getPerspective() != heldPreviewPerspective || clip.isTwoHanded()
                || Minecraft.m_91087_().f_91074_ == null
                || Minecraft.m_91087_().f_91074_.m_5737_() == arm;
    }

    /**
     * Keeps both legs visible and limits other sided parts to the previewed arm.
     *
     * @param clip Current editor draft
     * @param part Candidate model part
     * @return Whether the part should remain visible
     */
    public static boolean shouldPreviewPart(@Nullable AnimationClip clip, AnimationClip.AnimationPart part) {
        // Legs are checked before the prefix tests, because LEFT_LEG and RIGHT_LEG would otherwise
        // match the LEFT_ and RIGHT_ rules and be hidden together with an arm.
        if (part == AnimationClip.AnimationPart.LEFT_LEG || part == AnimationClip.AnimationPart.RIGHT_LEG) {
            return true;
        }
        // The side is read from the enum constant's name. A part such as LEFT_ITEM therefore
        // follows the visibility of the left arm.
        if (part.name().startsWith("LEFT_")) {
            return shouldPreviewArm(clip, HumanoidArm.LEFT);
        }
        if (part.name().startsWith("RIGHT_")) {
            return shouldPreviewArm(clip, HumanoidArm.RIGHT);
        }
        return true;
    }

    /** Returns an editor initialized to first-person arm defaults. */
    public static AnimatorScreen createFirstPersonEditor() {
        // The part order matters: LEFT_ARM and RIGHT_ARM come first, so they become the default
        // left and right slider targets.
        return new AnimatorScreen("First Person Animation Editor",
                AnimationClip.AnimationPerspective.FIRST_PERSON,
                AnimationClip.AnimationPart.LEFT_ARM,
                AnimationClip.AnimationPart.RIGHT_ARM,
                AnimationClip.AnimationPart.LEFT_ITEM,
                AnimationClip.AnimationPart.RIGHT_ITEM,
                AnimationClip.AnimationPart.LEFT_GRIP,
                AnimationClip.AnimationPart.RIGHT_GRIP,
                AnimationClip.AnimationPart.LEFT_MODEL,
                AnimationClip.AnimationPart.RIGHT_MODEL,
                AnimationClip.AnimationPart.LEFT_DISPLAY,
                AnimationClip.AnimationPart.RIGHT_DISPLAY);
    }

    /** Returns an editor initialized to third-person body defaults. */
    public static AnimatorScreen createThirdPersonEditor() {
        // BODY and HEAD are listed first, so a new third-person editor opens with body and head as
        // its two slider targets, not with the arms.
        return new AnimatorScreen("Third Person Animation Editor",
                AnimationClip.AnimationPerspective.THIRD_PERSON,
                AnimationClip.AnimationPart.BODY,
                AnimationClip.AnimationPart.HEAD,
                AnimationClip.AnimationPart.LEFT_ARM,
                AnimationClip.AnimationPart.RIGHT_ARM,
                AnimationClip.AnimationPart.LEFT_ITEM,
                AnimationClip.AnimationPart.RIGHT_ITEM,
                AnimationClip.AnimationPart.LEFT_LEG,
                AnimationClip.AnimationPart.RIGHT_LEG,
                AnimationClip.AnimationPart.LEFT_GRIP,
                AnimationClip.AnimationPart.RIGHT_GRIP,
                AnimationClip.AnimationPart.LEFT_MODEL,
                AnimationClip.AnimationPart.RIGHT_MODEL,
                AnimationClip.AnimationPart.LEFT_DISPLAY,
                AnimationClip.AnimationPart.RIGHT_DISPLAY);
    }

    /** Returns an editor initialized to the camera channels. */
    public static AnimatorScreen createCameraEditor() {
        // A single part leaves rightTarget null, so the camera editor shows one centered slider
        // column with the five channels from getTransformChannels.
        return new AnimatorScreen("Camera Animation Editor",
                AnimationClip.AnimationPerspective.CAMERA,
                AnimationClip.AnimationPart.CAMERA);
    }

    /**
     * Rebuilds all controls for the current screen size while retaining unsaved
     * metadata and selected targets.
     */
    @Override
    protected void m_7856_() {
        // The typed texts are read before initToolbar creates new EditBox instances. A resize
        // rebuild therefore keeps unsaved typing instead of resetting it to the clip's stored
        // values. On the first call there are no boxes yet, and the clip values are used.
        String nameDraft = nameEditBox == null ? animationClip.getName() : nameEditBox.m_94155_();
        String durationDraft = durationEditBox == null
                ? Integer.toString(animationClip.getDurationFrames()) : durationEditBox.m_94155_();
        String framesPerSecondDraft = framesPerSecondEditBox == null
                ? NumericInput.format(animationClip.getFramesPerSecond()) : framesPerSecondEditBox.m_94155_();
        // The camera type is recorded only once. Later rebuilds, and linked held-item editors that
        // receive a copy of this field, do not overwrite it with the forced editing camera, so
        // closing the editor restores the camera the player actually had.
        if (previousCameraType == null) {
            previousCameraType = f_96541_.f_91066_.m_92176_();
        }
        f_96541_.f_91066_.m_92157_(animationPerspective ==
                AnimationClip.AnimationPerspective.THIRD_PERSON ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);

        // Every rebuild creates new slider widgets, so the old references are dropped here.
        // Otherwise synchronizeControls and cycleTarget would keep updating widgets that are no
        // longer on screen.
        transformSliders.clear();
        // ensureTargets runs before the sliders are built, so targets that no longer exist, such
        // as a deleted emitter, are replaced before any slider is bound to them.
        ensureTargets();
        updateEditorScale();
        timelineX = 20;
        // The timeline is anchored to the bottom of the virtual area, 38 units above its lower
        // edge. The slider spacing below is derived from this y value.
        timelineY = editorHeight - 38;
        timelineWidth = editorWidth - 40;
        initToolbar();

        nameEditBox.m_94144_(nameDraft);
        durationEditBox.m_94144_(durationDraft);
        framesPerSecondEditBox.m_94144_(framesPerSecondDraft);
        sliderWidth = Mth.m_14045_(editorWidth / 5, 150, 190);
        int leftSliderX = rightTarget == null ? (editorWidth - sliderWidth) / 2 : 10;
        int rightSliderX = editorWidth - sliderWidth - 10;
        int sliderStartY = 101;
        // The vertical space between the slider start at 101 and the timeline is divided among the
        // channels and then bounded by 14 and 20. For example, with editorHeight 320, timelineY is
        // 282, and the five camera channels get (282 - 101 - 14) / 5 = 33 before the bounds are
        // applied.
        int sliderSpacing = Mth.m_14045_((timelineY - sliderStartY - 14) /
                getTransformChannels().length, 14, 20);
        for (int channelIndex = 0; channelIndex < getTransformChannels().length; channelIndex++) {
            AnimationClip.TransformChannel channel = getTransformChannels()[channelIndex];
            int sliderY = sliderStartY + (channelIndex * sliderSpacing);
            addTransformSlider(leftSliderX, sliderY, sliderWidth, leftTarget, channel);
            if (rightTarget != null) {
                addTransformSlider(rightSliderX, sliderY, sliderWidth, rightTarget, channel);
            }
        }
        refreshAnimationOptions();
        refreshLayerOptions();
        // The static preview flag is set only for held-item editors. The arm-hiding checks
        // therefore do nothing for editors opened without a held item.
        heldPreviewPerspective = heldEditors == null ? null : animationPerspective;
        preview(animationClip, timelineFrame);
        // The stored flags are pushed to the animators again, because a rebuild can follow a
        // screen that changed the animator state. Held-item editors start with both flags false.
        setBreathingEnabled(breathingEnabled);
        setMovingBobEnabled(movingBobEnabled);
        synchronizeControls();
    }

    /** Mirrors playback progress to the timeline. */
    @Override
    public void m_86600_() {
        AnimationPlayer player = getAnimationPlayer();
        if (player.isPlaying()) {
            timelineFrame = player.getCurrentFrame();
        }
    }

    /** Renders the editor inside a fixed virtual coordinate space. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Vanilla widgets receive these virtual coordinates in place of the raw pointer position,
        // so their hover checks match the scaled drawing.
        int virtualMouseX = Mth.m_14107_(getEditorMouseX(mouseX));
        int virtualMouseY = Mth.m_14107_(getEditorMouseY(mouseY));
        // The pose stack is pushed before the translation and scale and popped in finally. An
        // exception while drawing therefore cannot leave the stack unbalanced and distort later
        // rendering.
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(editorOffsetX, editorOffsetY, 0.0F);
            graphics.m_280168_().m_85841_(editorScale, editorScale, 1.0F);
            graphics.m_280509_(0, 0, editorWidth, TOOLBAR_HEIGHT, 0xB0101010);
            // The panel behind the left sliders follows the same centering rule as leftSliderX in
            // the rebuild, 6 units wider on each side.
            int leftPanelX = rightTarget == null ? (editorWidth - sliderWidth) / 2 - 6 : 4;
            graphics.m_280509_(leftPanelX, 88, leftPanelX + sliderWidth + 12, timelineY - 5, 0x68101010);
            if (rightTarget != null) {
                graphics.m_280509_(editorWidth - sliderWidth - 16, 88, editorWidth - 4, timelineY - 5, 0x68101010);
            }
            // The first toolbar row is 700 units wide and centered. The labels below use offsets
            // into that row that line up with the duration and FPS boxes.
            int firstRowX = (editorWidth - 700) / 2;
            graphics.m_280653_(f_96547_, f_96539_, editorWidth / 2, 5, 0xFFF2B84B);
            graphics.m_280488_(f_96547_, "Frames", firstRowX + 350, 23, 0xFFE0E0E0);
            graphics.m_280488_(f_96547_, "FPS", firstRowX + 438, 23, 0xFFE0E0E0);
            graphics.m_280137_(f_96547_, getTargetDisplayName(leftTarget) +
                            (getTargetIds().size() > 1 ? " (click to change)" : ""),
                    rightTarget == null ? editorWidth / 2 : 10 + sliderWidth / 2, 90, 0xFFE0E0E0);
            if (rightTarget != null) {
                graphics.m_280137_(f_96547_, getTargetDisplayName(rightTarget) +
                                (getTargetIds().size() > 1 ? " (click to change)" : ""),
                        editorWidth - 10 - sliderWidth / 2, 90, 0xFFE0E0E0);
            }
            if (!animationClip.getResolvedAnimationLayers().isEmpty()) {
                // The layer list is cut to fit between the two slider panels, but it is never
                // given less than 100 units, even when the panels overlap the center.
                String layerSummary = f_96547_.m_92834_("Layers: " + String.join(", ",
                        animationClip.getResolvedAnimationLayers().stream()
                                .map(AnimationClip::getName).toList()),
                        Math.max(editorWidth - (sliderWidth * 2) - 60, 100));
                graphics.m_280137_(f_96547_, layerSummary, editorWidth / 2, 88, 0xFFB7E1FF);
            }
            renderTimeline(graphics);
            // The message is hidden by time alone. A new setStatus call replaces the text and
            // restarts the three-second window.
            if (!statusMessage.isEmpty() && System.nanoTime() < statusEndTimeNanos) {
                graphics.m_280137_(f_96547_, statusMessage, editorWidth / 2,
                        timelineY - 12, 0xFFFFFFFF);
            }
            // Widgets are drawn after the panels and the timeline so they appear on top. The
            // expanded dropdown menus are drawn last so they overlay the other widgets.
            super.m_88315_(graphics, virtualMouseX, virtualMouseY, partialTick);
            animationSelectionDropdown.renderExpandedMenu(graphics, virtualMouseX, virtualMouseY, partialTick);
            animationLayerDropdown.renderExpandedMenu(graphics, virtualMouseX, virtualMouseY, partialTick);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /** Converts pointer coordinates into the fixed editor coordinate space. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double virtualMouseX = getEditorMouseX(mouseX);
        double virtualMouseY = getEditorMouseY(mouseY);
        // The header band between virtual y 87 and 101 holds the target labels. It only responds
        // when there is more than one target to cycle through.
        if (button == 0 && getTargetIds().size() > 1 &&
                virtualMouseY >= 87.0D && virtualMouseY <= 101.0D) {
            // A single column owns the whole band. With two columns, only the outer 20 units past
            // each slider width react, and a click in the middle falls through to the checks
            // below.
            if (rightTarget == null || virtualMouseX <= sliderWidth + 20.0D) {
                cycleTarget(true);
                return true;
            }
            if (virtualMouseX >= editorWidth - sliderWidth - 20.0D) {
                cycleTarget(false);
                return true;
            }
        }
        if (button == 0 && isOverTimeline(virtualMouseX, virtualMouseY)) {
            // The timeline takes focus away from any widget. Keyboard shortcuts such as Space and
            // the arrow keys then drive the timeline instead of a text box or slider.
            m_7522_(null);
            int mouseFrame = getTimelineFrame(virtualMouseX);
            Integer keyframeFrame = findKeyframeNear(virtualMouseX);
            // A click within 5 units of a keyframe selects it and starts a drag. A click elsewhere
            // only moves the playhead, and the sliders are disabled until a keyframe is selected.
            if (keyframeFrame != null) {
                selectedFrame = keyframeFrame;
                timelineFrame = keyframeFrame;
                draggingKeyframe = true;
            } else {
                selectedFrame = -1;
                timelineFrame = mouseFrame;
            }
            preview(animationClip, timelineFrame);
            synchronizeControls();
            return true;
        }
        // Dropdowns are tried before the other widgets. Opening one collapses the other, so at
        // most one expanded menu overlaps the screen.
        if (animationSelectionDropdown.m_6375_(virtualMouseX, virtualMouseY, button)) {
            animationLayerDropdown.collapse();
            return true;
        }
        if (animationLayerDropdown.m_6375_(virtualMouseX, virtualMouseY, button)) {
            animationSelectionDropdown.collapse();
            return true;
        }
        return super.m_6375_(virtualMouseX, virtualMouseY, button);
    }

    /** Passes scrolling to the dropdowns before the other widgets. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDeltaY) {
        double virtualMouseX = getEditorMouseX(mouseX);
        double virtualMouseY = getEditorMouseY(mouseY);
        return animationSelectionDropdown.m_6050_(virtualMouseX, virtualMouseY, scrollDeltaY) ||
                animationLayerDropdown.m_6050_(virtualMouseX, virtualMouseY, scrollDeltaY) ||
                super.m_6050_(virtualMouseX, virtualMouseY, scrollDeltaY);
    }

    /**
     * Retimes a dragged keyframe with integer grid snapping.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double virtualMouseX = getEditorMouseX(mouseX);
        double virtualMouseY = getEditorMouseY(mouseY);
        if (draggingKeyframe && button == 0) {
            int targetFrame = getTimelineFrame(virtualMouseX);
            // Only crossing into a new whole frame triggers a move. The keyframe then takes the
            // frame returned by moveKeyframe, which becomes the new selection, so the drag keeps
            // following the moved keyframe.
            if (targetFrame != selectedFrame) {
                selectedFrame = animationClip.moveKeyframe(selectedFrame, targetFrame);
                timelineFrame = selectedFrame;
                preview(animationClip, timelineFrame);
                synchronizeControls();
            }
            return true;
        }
        // The drag deltas are divided by the scale as well, so sliders dragged inside the scaled
        // layout move by virtual units, in step with the virtual pointer position.
        return super.m_7979_(virtualMouseX, virtualMouseY, button,
                dragX / editorScale, dragY / editorScale);
    }

    /** Ends a keyframe drag gesture. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The drag flag is cleared on any button release, before the event is delegated, so a
        // later click-drag does not move a keyframe unless it starts on one.
        draggingKeyframe = false;
        return super.m_6348_(getEditorMouseX(mouseX), getEditorMouseY(mouseY), button);
    }

    /**
     * Delegates typing to focused widgets and maps timeline shortcuts when no
     * text field owns the keyboard.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused text box receives every key, so typing letters such as H or pressing Delete
        // edits the text instead of triggering timeline shortcuts.
        if (m_7222_() instanceof EditBox) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Arrow keys: left/down nudge down, right/up nudge up
        if (m_7222_() instanceof TransformSlider slider) {
            if (keyCode == 263 || keyCode == 264) {
                slider.nudge(-1);
                return true;
            }
            if (keyCode == 262 || keyCode == 265) {
                slider.nudge(1);
                return true;
            }
        }
        // Space
        if (keyCode == 32) {
            AnimationPlayer player = getAnimationPlayer();
            if (player.isPlaying()) {
                stopAnimation();
            } else {
                playAnimation();
            }
            return true;
        }
        // Delete
        if (keyCode == 261) {
            deleteKeyframe();
            return true;
        }
        // Ctrl+C
        if (Screen.m_96637_() && keyCode == 67) {
            copySelectedKeyframe();
            return true;
        }
        // Ctrl+V
        if (Screen.m_96637_() && keyCode == 86) {
            pasteKeyframe();
            return true;
        }
        // H
        if (keyCode == 72) {
            toggleDamageFrame();
            return true;
        }
        // Left arrow
        if (keyCode == 263) {
            movePlayhead(-1);
            return true;
        }
        // Right arrow
        if (keyCode == 262) {
            movePlayhead(1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Returns the player to the camera selected before editing began. */
    @Override
    public void m_7379_() {
        // The static held-preview flag and the animator preview are both cleared, and the original
        // camera type is restored, before the screen's own handling runs.
        clearHeldPreview();
        clearPreview();
        if (previousCameraType != null) {
            f_96541_.f_91066_.m_92157_(previousCameraType);
        }
        super.m_7379_();
    }

    /** Returns the player to the camera selected before editing began. */
    @Override
    public void m_7861_() {
        // The same cleanup as the method above is repeated here, so the preview state and the
        // camera are restored on this exit path as well.
        clearHeldPreview();
        clearPreview();
        if (previousCameraType != null) {
            f_96541_.f_91066_.m_92157_(previousCameraType);
        }
        super.m_7861_();
    }

    /** Keeps the game running while the editor is open. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Adds or moves a particle-emitter timeline target to the playhead. */
    void selectEmitter(String name) {
        // The playhead is rounded and kept from going below zero. If no keyframe exists there, one
        // is created from the tracks that are already keyed. The new emitter becomes the left
        // target so its transform can be edited at once.
        int frame = Math.max(Math.round(timelineFrame), 0);
        if (animationClip.getKeyframe(frame) == null) {
            animationClip.keyExistingTracks(frame);
        }
        selectedFrame = frame;
        timelineFrame = frame;
        leftTarget = EMITTER_TARGET + name;
    }

    /**
     * Returns an editor for the held item's animation in the given perspective,
     * linked to an editor for its other perspective.
     *
     * @param perspective Initially edited held-item perspective
     */
    public static AnimatorScreen forHeldItem(AnimationClip.AnimationPerspective perspective) {
        // Any perspective other than first person gets the third-person part set. The clip comes
        // from AnimationBindings and is only used if its perspective matches, as withAnimation
        // requires.
        AnimatorScreen screen = perspective == AnimationClip.AnimationPerspective.FIRST_PERSON ?
                createFirstPersonEditor() : createThirdPersonEditor();
        screen.withAnimation(AnimationBindings.getOrCreateHeldClip(perspective));
        // The held item is recorded so switchHeldPerspective can refuse to switch after the player
        // changes items. This reads the local player without a null check, so it must be called
        // while a player exists.
        screen.heldEditorItem = Minecraft.m_91087_().f_91074_.m_21205_().m_41720_();
        screen.breathingEnabled = false;
        screen.movingBobEnabled = false;
        // The map starts with only this editor in it. The editor for the other perspective is
        // created the first time the user switches.
        screen.heldEditors = new EnumMap<>(AnimationClip.AnimationPerspective.class);
        screen.heldEditors.put(perspective, screen);
        return screen;
    }

    /** Opens the linked editor for the held item's other perspective. */
    public void switchHeldPerspective() {
        if (heldEditors == null || f_96541_.f_91074_ == null) {
            return;
        }
        // The items are compared by identity, so the other perspective can only be edited while
        // the same item type is still held.
        if (f_96541_.f_91074_.m_21205_().m_41720_() != heldEditorItem) {
            setStatus("Hold the same item to edit its other perspective");
            return;
        }
        // The current name, duration and FPS are applied first. A new linked editor can then copy
        // the validated name, and an invalid field stops the switch.
        if (!applyMetadata()) {
            return;
        }
        var nextPerspective = animationPerspective ==
                AnimationClip.AnimationPerspective.FIRST_PERSON ?
                AnimationClip.AnimationPerspective.THIRD_PERSON :
                AnimationClip.AnimationPerspective.FIRST_PERSON;
        AnimatorScreen next = heldEditors.get(nextPerspective);
        if (next == null) {
            next = nextPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON ?
                    createFirstPersonEditor() : createThirdPersonEditor();
            try {
                if (selectedAnimationName != null) {
                    // A saved animation is loaded by name for every perspective at once, and only
                    // this perspective's clip is used. Without a saved clip, the new editor keeps
                    // its default clip but takes this clip's name, so a later save writes both
                    // under one id.
                    AnimationClip loadedClip = AnimationProcessor.load(selectedAnimationName).get(nextPerspective);
                    if (loadedClip != null) {
                        next.withAnimation(loadedClip);
                    } else {
                        next.animationClip.setName(animationClip.getName());
                    }
                } else {
                    next.animationClip.setName(animationClip.getName());
                }
            } catch (IOException | RuntimeException exception) {
                LogUtils.getLogger().warn("Cannot open the other animation view", exception);
                setStatus("Could not open the other view: " + exception.getMessage());
                return;
            }
            next.breathingEnabled = false;
            next.movingBobEnabled = false;
            next.heldEditors = heldEditors;
            next.heldEditorItem = heldEditorItem;
            // Passing on the camera type recorded by this editor means the final close, from
            // either linked editor, restores the camera that was in use before editing began.
            next.previousCameraType = previousCameraType;
            heldEditors.put(nextPerspective, next);
        }
        // This editor's animator preview is cleared before the switch. Otherwise both the first-
        // and third-person previews would stay active at the same time.
        clearPreview();
        f_96541_.m_91152_(next);
    }

    /** Initializes the editor from an already loaded draft. */
    public AnimatorScreen withAnimation(@Nullable AnimationClip clip) {
        // A null clip or a clip for another perspective is ignored, and the current draft is kept.
        // A matching clip also moves the slider targets onto whatever item, model or display parts
        // it uses.
        if (clip != null && clip.getPerspective() == animationPerspective) {
            animationClip = clip;
            selectedAnimationName = animationClip.getName();
            selectItemTargets();
        }
        return this;
    }

    /**
     * Toggles whether the selected parts are enabled at the playhead.
     */
    public void toggleSelectedTracks() {
        // For each selected part, the enabled map of the keyframe at the rounded playhead gets the
        // opposite of the part's current enabled state at that frame. A keyframe is created there
        // first if none exists.
        int frame = Math.round(timelineFrame);
        AnimationClip.AnimationKeyframe keyframe = animationClip.getKeyframe(frame);
        if (keyframe == null) {
            keyframe = animationClip.createKeyframe(frame);
        }
        for (AnimationClip.AnimationPart part : AnimationClip.AnimationPart.values()) {
            if (isPartSelected(part)) {
                keyframe.getEnabled().put(part, !animationClip.isPartEnabled(part, frame));
            }
        }
    }

    /** Returns the editable draft. */
    public AnimationClip getAnimationClip() {
        return animationClip;
    }

    /** Returns this editor's runtime perspective. */
    public AnimationClip.AnimationPerspective getPerspective() {
        return animationPerspective;
    }

    /** Returns the current playhead position. */
    public float getTimelineFrame() {
        return timelineFrame;
    }

    /** Returns true when a particle emitter is a track target. */
    public boolean isEmitterSelected(String name) {
        // Both checks compare prefixed ids, so an emitter and a part with the same name never
        // match each other.
        String target = EMITTER_TARGET + name;
        return target.equals(leftTarget) || target.equals(rightTarget);
    }

    /** Returns true when a model part is a track target. */
    public boolean isPartSelected(AnimationClip.AnimationPart part) {
        String target = getPartTarget(part);
        return target.equals(leftTarget) || target.equals(rightTarget);
    }

    /**
     * Validates and saves the current draft, together with any linked held-item
     * perspectives, without replacing the editor.
     */
    Path saveTracks() throws IOException {
        // An invalid field is reported as IllegalArgumentException. saveAnimation catches it
        // together with IOException and shows its message.
        if (!applyMetadata()) {
            throw new IllegalArgumentException("Correct the animation ID, duration or FPS field");
        }
        Map<AnimationClip.AnimationPerspective, AnimationClip> saveClips = new EnumMap<>(AnimationClip.AnimationPerspective.class);
        // In a held-item session, each linked clip is renamed to this clip's name and all of them
        // are saved in one call. First- and third-person clips therefore always share one
        // animation id.
        if (heldEditors != null) {
            for (AnimatorScreen screen : heldEditors.values()) {
                screen.animationClip.setName(animationClip.getName());
                saveClips.put(screen.animationPerspective, screen.animationClip);
            }
        } else {
            saveClips.put(animationPerspective, animationClip);
        }
        Path path = AnimationProcessor.save(saveClips);
        // Saved clips are handed back to AnimationBindings after writing, and the name of each
        // linked editor is updated. A later switch or refresh then selects the saved entry.
        AnimationBindings.refreshSavedClips(saveClips.values());
        selectedAnimationName = animationClip.getName();
        if (heldEditors != null) {
            for (AnimatorScreen screen : heldEditors.values()) {
                screen.selectedAnimationName = selectedAnimationName;
                if (screen.nameEditBox != null) {
                    screen.nameEditBox.m_94144_(animationClip.getName());
                }
            }
        }
        return path;
    }

    private void initToolbar() {
        // The Motion button opens a child screen that receives this editor and the clip's motion
        // values, so the child can reopen this editor.
        addToolbarButton(10, 0, 70, "Motion", () -> f_96541_.m_91152_(
                new AnimationValuesScreen(this, "Procedural Motion", animationClip.getMotion())));
        if (heldEditors != null) {
            addToolbarButton(editorWidth - 104, 0, 100,
                    animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                            ? "Third person" : "First person",
                    this::switchHeldPerspective);
        }
        int firstRowX = (editorWidth - 700) / 2;
        nameEditBox = m_142416_(new EditBox(f_96547_, firstRowX, 18, 122, 18,
                Component.m_237113_("Animation ID")));
        nameEditBox.m_94199_(256);
        nameEditBox.m_94144_(animationClip.getName());
        animationSelectionDropdown = m_142416_(new SelectionDropdown(firstRowX + 122, 18, 18, 18,
                180, false, this::selectAnimation));
        // The dropdown is given a way to check whether the name box has focus, so the two can act
        // as one combined field.
        animationSelectionDropdown.setIntegratedFieldFocusSupplier(nameEditBox::m_93696_);
        addToolbarButton(firstRowX + 144, 18, 44, "Save", this::saveAnimation);
        itemDisplayButton = addToolbarButton(firstRowX + 192, 18, 44, "Grips", () -> {
            // Shift-clicking Grips opens the item display screen. A plain click opens the grip
            // binding screen.
            if (m_96638_()) {
                openItemDisplay();
            } else {
                f_96541_.m_91152_(new GripBindingScreen(this));
            }
        });
        poseButton = addToolbarButton(firstRowX + 240, 18, 104, "", this::togglePose);

        durationEditBox = m_142416_(new EditBox(f_96547_, firstRowX + 390, 18, 44, 18,
                Component.m_237113_("Duration")));
        // These filters only control which characters can be typed. A box that is empty or out of
        // range is still caught later by applyMetadata.
        durationEditBox.m_94153_(value -> value.matches("[0-9]*"));
        durationEditBox.m_94144_(Integer.toString(animationClip.getDurationFrames()));
        framesPerSecondEditBox = m_142416_(new EditBox(f_96547_, firstRowX + 464, 18, 44, 18,
                Component.m_237113_("FPS")));
        framesPerSecondEditBox.m_94153_(value -> value.matches("[0-9]*\\.?[0-9]*"));
        framesPerSecondEditBox.m_94144_(NumericInput.format(animationClip.getFramesPerSecond()));
        breathingButton = addToolbarButton(firstRowX + 512, 18, 90, "", this::toggleBreathing);
        movingBobButton = addToolbarButton(firstRowX + 606, 18, 90, "", this::toggleMovingBob);

        addToolbarButton(firstRowX, 41, 58, "Add KF", this::addKeyframe);
        addToolbarButton(firstRowX + 62, 41, 58, "Delete", this::deleteKeyframe);
        addToolbarButton(firstRowX + 124, 41, 22, "<", () -> moveSelectedKeyframe(-1));
        addToolbarButton(firstRowX + 150, 41, 22, ">", () -> moveSelectedKeyframe(1));
        addToolbarButton(firstRowX + 180, 41, 48, "Play", this::playAnimation);
        addToolbarButton(firstRowX + 232, 41, 48, "Stop", this::stopAnimation);
        loopButton = addToolbarButton(firstRowX + 284, 41, 58, "", this::toggleLooping);
        easingInButton = addToolbarButton(firstRowX + 346, 41, 82, "", this::cycleEasingIn);
        easingOutButton = addToolbarButton(firstRowX + 432, 41, 82, "", this::cycleEasingOut);
        damageFrameButton = addToolbarButton(firstRowX + 518, 41, 110, "", this::toggleDamageFrame);
        effectsButton = addToolbarButton(firstRowX + 632, 41, 68, "Effects", this::openEffects);

        // Choosing a layer only refreshes the button labels. The layer is added or removed only
        // when Add Layer or Remove Layer is pressed.
        animationLayerDropdown = m_142416_(new SelectionDropdown(firstRowX,
                64, 220, 18, animationName -> updateButtonMessages()));
        addToolbarButton(firstRowX + 224, 64, 70, "Add Layer", this::addSelectedLayer);
        addToolbarButton(firstRowX + 298, 64, 84, "Remove Layer", this::removeSelectedLayer);
        String resetLabel = animationPerspective == AnimationClip.AnimationPerspective.CAMERA ?
                "Reset Camera" : "Default Breath";
        addToolbarButton(firstRowX + 386, 64, 104, resetLabel, this::loadDefaultBreathing);
        copyKeyframeButton = addToolbarButton(firstRowX + 498, 64, 58, "Copy KF", this::copySelectedKeyframe);
        pasteKeyframeButton = addToolbarButton(firstRowX + 560, 64, 58, "Paste KF", this::pasteKeyframe);
        emittersButton = addToolbarButton(firstRowX + 622, 64, 78, "Emitters", this::openEmitters);
    }

    private Button addToolbarButton(int x, int y, int width, String label, Runnable action) {
        // Each toolbar action is wrapped so it runs only after applyMetadata succeeds. A bad
        // duration or FPS value therefore blocks every toolbar button, Save included, until it is
        // corrected.
        return m_142416_(Button.m_253074_(Component.m_237113_(label), button -> {
            if (applyMetadata()) {
                action.run();
            }
        }).m_252987_(x, y, width, 18).m_253136_());
    }

    private void updateEditorScale() {
        // The scale is the smaller of the width and height ratios, never above 1 and never below
        // 0.10. For a 360 by 320 window, the scale is min(0.5, 1) = 0.5, which gives a virtual
        // area of 720 by 640 with zero offsets.
        editorScale = Math.min(1.0F, Math.min(
                (float) f_96543_ / MINIMUM_EDITOR_WIDTH,
                (float) f_96544_ / MINIMUM_EDITOR_HEIGHT));
        editorScale = Math.max(editorScale, 0.10F);
        editorWidth = Mth.m_14143_(f_96543_ / editorScale);
        editorHeight = Mth.m_14143_(f_96544_ / editorScale);
        // The offsets take up the difference between the window size and the scaled virtual size,
        // splitting any leftover evenly. getEditorMouseX and getEditorMouseY undo this offset and
        // the scale.
        editorOffsetX = (f_96543_ - editorWidth * editorScale) * 0.5F;
        editorOffsetY = (f_96544_ - editorHeight * editorScale) * 0.5F;
    }

    private double getEditorMouseX(double mouseX) {
        return (mouseX - editorOffsetX) / editorScale;
    }

    private double getEditorMouseY(double mouseY) {
        return (mouseY - editorOffsetY) / editorScale;
    }

    private void addTransformSlider(int x, int y, int width, String target,
                                    AnimationClip.TransformChannel channel) {
        // The slider reports back which target it currently holds. A slider moved to another
        // column target by cycleTarget therefore edits that target without being rebuilt.
        TransformSlider slider = new TransformSlider(x, y, width, 14, target, channel,
                (selectedTarget, value) -> setTransformValue(selectedTarget, channel, value));
        transformSliders.add(m_142416_(slider));
    }

    private void addKeyframe() {
        if (!applyMetadata()) {
            return;
        }
        // An existing keyframe at the rounded playhead is kept and only selected. Only an empty
        // frame gets a new keyframe keyed from the existing tracks.
        int frame = Mth.m_14045_(Math.round(timelineFrame), 0, animationClip.getDurationFrames());
        if (animationClip.getKeyframe(frame) == null) {
            animationClip.keyExistingTracks(frame);
        }
        selectedFrame = frame;
        timelineFrame = frame;
        preview(animationClip, timelineFrame);
        synchronizeControls();
        setStatus("Added keyframe at " + frame);
    }

    private void deleteKeyframe() {
        // Nothing happens when no keyframe is selected. After the delete, the playhead stays where
        // it was and the preview is redrawn from the remaining keyframes.
        if (selectedFrame < 0 || animationClip.getKeyframe(selectedFrame) == null) {
            return;
        }
        int deletedFrame = selectedFrame;
        animationClip.deleteKeyframe(selectedFrame);
        selectedFrame = -1;
        preview(animationClip, timelineFrame);
        synchronizeControls();
        setStatus("Deleted keyframe at " + deletedFrame);
    }

    private void moveSelectedKeyframe(int offset) {
        if (selectedFrame < 0 || animationClip.getKeyframe(selectedFrame) == null) {
            return;
        }
        // The keyframe moves one frame per press. The frame returned by moveKeyframe becomes the
        // new selection and playhead position.
        selectedFrame = animationClip.moveKeyframe(selectedFrame, selectedFrame + offset);
        timelineFrame = selectedFrame;
        preview(animationClip, timelineFrame);
        synchronizeControls();
    }

    private void copySelectedKeyframe() {
        AnimationClip.AnimationKeyframe selected = getSelectedKeyframe();
        if (selected == null) {
            return;
        }
        // Deep copies are taken at the source frame, so later edits to that frame do not change
        // the clipboard.
        copiedKeyframe = selected.copy(selected.getFrame());
        copiedDamageFrame = animationClip.isDamageFrame(selected.getFrame());
        copiedImpactParticles.clear();
        for (AnimationClip.ImpactParticle particle : animationClip.getImpactParticles(selected.getFrame())) {
            copiedImpactParticles.add(particle.copy(selected.getFrame()));
        }
        AnimationClip.Rumble rumble = animationClip.getRumble(selected.getFrame());
        copiedRumble = rumble == null ? null : rumble.copy(selected.getFrame());
        updateButtonMessages();
        setStatus("Copied keyframe " + selected.getFrame());
    }

    private void pasteKeyframe() {
        if (copiedKeyframe == null) {
            return;
        }
        int frame = Mth.m_14045_(Math.round(timelineFrame), 0, animationClip.getDurationFrames());
        // The pasted keyframe is a copy placed at the playhead. The effects already at that frame
        // are removed first, and the copied effects are added only when the clip is neither a pose
        // nor looping, the same cases in which damage frames are allowed.
        animationClip.putKeyframe(copiedKeyframe.copy(frame));
        animationClip.removeEffects(frame);
        if (!animationClip.isPose() && !animationClip.isLooping()) {
            animationClip.setDamageFrame(frame, copiedDamageFrame);
            for (AnimationClip.ImpactParticle particle : copiedImpactParticles) {
                animationClip.addImpactParticle(particle.copy(frame));
            }
            if (copiedRumble != null) {
                animationClip.setRumble(copiedRumble.copy(frame));
            }
        }
        selectedFrame = frame;
        timelineFrame = frame;
        preview(animationClip, timelineFrame);
        synchronizeControls();
        setStatus("Pasted keyframe at " + frame);
    }

    private void movePlayhead(int offset) {
        // The playhead moves by whole frames, with the bounds 0 and the duration. It selects a
        // keyframe only if one already exists at the new frame.
        int frame = Mth.m_14045_(Math.round(timelineFrame) + offset, 0, animationClip.getDurationFrames());
        timelineFrame = frame;
        selectedFrame = animationClip.getKeyframe(frame) == null ? -1 : frame;
        preview(animationClip, timelineFrame);
        synchronizeControls();
    }

    private void playAnimation() {
        if (!applyMetadata()) {
            return;
        }
        // The preview is set to the current playhead before play is called, and looping follows
        // the clip's loop setting.
        preview(animationClip, timelineFrame);
        getAnimationPlayer().play(animationClip.isLooping());
    }

    private void stopAnimation() {
        AnimationPlayer player = getAnimationPlayer();
        player.stop();
        // After stopping, the playhead takes the player's last frame, so it stays where playback
        // halted.
        timelineFrame = player.getCurrentFrame();
    }

    private void toggleLooping() {
        if (m_96638_()) {
            // Shift-click sets the loop start to the rounded playhead, with the bounds 0 and
            // duration minus 1. Math.max keeps that upper bound at 0 for a zero-frame clip.
            animationClip.setLoopStartFrame(Mth.m_14045_(Math.round(timelineFrame), 0,
                    Math.max(0, animationClip.getDurationFrames() - 1)));
            setStatus("Loop starts at frame " + animationClip.getLoopStartFrame());
        } else {
            animationClip.setLooping(!animationClip.isLooping());
        }
        updateButtonMessages();
    }

    private void togglePose() {
        getAnimationPlayer().stop();
        // A pose clip is given 40 frames and any other clip 0. The duration box is rewritten as
        // well, because the next applyMetadata reads the duration back from it and would otherwise
        // undo the toggle.
        animationClip.setDurationFrames(animationClip.isPose() ? 40 : 0);
        timelineFrame = 0;
        selectedFrame = animationClip.getKeyframe(0) == null ? -1 : 0;
        durationEditBox.m_94144_(Integer.toString(animationClip.getDurationFrames()));
        preview(animationClip, timelineFrame);
        synchronizeControls();
    }

    private void loadDefaultBreathing() {
        // Linked editors for other perspectives are dropped, so a later switch builds a fresh one
        // instead of pairing this new clip with an unrelated draft.
        clearOtherHeldEditors();
        animationClip = createDefaultBreathingAnimation();
        // Procedural breathing is switched off when the default clip loads. For the camera
        // perspective, this is a plain new clip and the breathing setters do nothing.
        setBreathingEnabled(false);
        selectedAnimationName = null;
        timelineFrame = 0;
        selectedFrame = 0;
        nameEditBox.m_94144_(animationClip.getName());
        durationEditBox.m_94144_(Integer.toString(animationClip.getDurationFrames()));
        framesPerSecondEditBox.m_94144_(NumericInput.format(animationClip.getFramesPerSecond()));
        animationSelectionDropdown.setSelectedOption(NEW_ANIMATION_OPTION);
        preview(animationClip, timelineFrame);
        synchronizeControls();
        setStatus(animationPerspective == AnimationClip.AnimationPerspective.CAMERA ?
                "Default camera animation loaded" : "Default breathing loaded");
    }

    private void refreshAnimationOptions() {
        try {
            List<String> options = new ArrayList<>();
            // The first option is always NEW_ANIMATION_OPTION. A previously selected name that is
            // no longer saved falls back to it.
            options.add(NEW_ANIMATION_OPTION);
            options.addAll(AnimationProcessor.list(animationPerspective));
            animationSelectionDropdown.setOptions(options);
            animationSelectionDropdown.setSelectedOption(selectedAnimationName != null
                    && options.contains(selectedAnimationName) ? selectedAnimationName : NEW_ANIMATION_OPTION);
        } catch (IOException exception) {
            animationSelectionDropdown.setOptions(List.of(NEW_ANIMATION_OPTION));
            LogUtils.getLogger().warn("Cannot list saved animations", exception);
            animationSelectionDropdown.setSelectedOption(NEW_ANIMATION_OPTION);
            setStatus("Could not list saved animations");
        }
    }

    private void refreshLayerOptions() {
        try {
            // Saved animations are merged with the layer names already on the clip, without
            // duplicates, so a layer whose file is missing can still be selected and removed.
            List<String> options = new ArrayList<>(AnimationProcessor.list(animationPerspective));
            for (String layer : animationClip.getAnimationLayers()) {
                if (!options.contains(layer)) {
                    options.add(layer);
                }
            }
            animationLayerDropdown.setOptions(options);
        } catch (IOException exception) {
            animationLayerDropdown.setOptions(animationClip.getAnimationLayers());
            LogUtils.getLogger().warn("Cannot list animation layers", exception);
            setStatus("Could not list animation layers");
        }
    }

    private void addSelectedLayer() {
        String layerName = animationLayerDropdown.getSelectedOption();
        if (layerName == null) {
            setStatus("Select a saved animation first");
            return;
        }
        try {
            AnimationClip layer = AnimationProcessor.load(layerName, animationPerspective);
            // The names are compared after loading, so a clip cannot add itself as a layer.
            if (layer.getName().equals(animationClip.getName())) {
                setStatus("An animation cannot layer itself");
                return;
            }
            // Any resolved layer with the same name is removed before the new copy is added.
            // Adding a layer twice replaces it rather than stacking it.
            animationClip.getResolvedAnimationLayers().removeIf(existing -> existing.getName().equals(layerName));
            animationClip.getResolvedAnimationLayers().add(layer);
            animationClip.addAnimationLayer(layerName);
            setStatus("Added layer " + layerName);
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("Cannot load animation layer {}", layerName, exception);
            setStatus("Layer failed: " + exception.getMessage());
        }
    }

    private void removeSelectedLayer() {
        String layerName = animationLayerDropdown.getSelectedOption();
        if (layerName == null) {
            setStatus("Select a saved animation first");
            return;
        }
        // Removing a name that is not in the clip's layer list only shows a message, and the draft
        // stays unchanged.
        if (!animationClip.getAnimationLayers().contains(layerName)) {
            setStatus(layerName + " is not layered");
            return;
        }
        animationClip.removeAnimationLayer(layerName);
        animationClip.getResolvedAnimationLayers().removeIf(existing -> existing.getName().equals(layerName));
        setStatus("Removed layer " + layerName);
    }

    private void toggleBreathing() {
        setBreathingEnabled(!isBreathingEnabled());
        updateButtonMessages();
    }

    private void toggleMovingBob() {
        setMovingBobEnabled(!isMovingBobEnabled());
        updateButtonMessages();
    }

    private void toggleDamageFrame() {
        // Damage frames are refused on pose and looping clips and when no keyframe is selected,
        // matching when damageFrameButton is enabled in updateButtonMessages.
        if (animationClip.isPose() || animationClip.isLooping() ||
                selectedFrame < 0 || animationClip.getKeyframe(selectedFrame) == null) {
            return;
        }
        boolean damageFrame = !animationClip.isDamageFrame(selectedFrame);
        animationClip.setDamageFrame(selectedFrame, damageFrame);
        // Setting a damage frame adds default impact effects there. Clearing it removes every
        // effect at that frame, including particles and rumble added by hand.
        if (damageFrame) {
            animationClip.addDefaultImpactEffects(selectedFrame);
        } else {
            animationClip.removeEffects(selectedFrame);
        }
        updateButtonMessages();
        setStatus(damageFrame ? "Damage occurs at frame " + selectedFrame
                : "Damage removed from frame " + selectedFrame);
    }

    private void cycleEasingIn() {
        AnimationClip.AnimationKeyframe keyframe = getSelectedKeyframe();
        if (keyframe != null) {
            keyframe.setEasingIn(keyframe.getEasingIn().next());
            updateButtonMessages();
        }
    }

    private void cycleEasingOut() {
        AnimationClip.AnimationKeyframe keyframe = getSelectedKeyframe();
        if (keyframe != null) {
            keyframe.setEasingOut(keyframe.getEasingOut().next());
            updateButtonMessages();
        }
    }

    private void setTransformValue(String target, AnimationClip.TransformChannel channel, float value) {
        // Without a selected keyframe the slider change is dropped, because synchronizeControls
        // disables the sliders in that state anyway.
        AnimationClip.AnimationKeyframe keyframe = getSelectedKeyframe();
        if (keyframe == null) {
            return;
        }
        // The preview uses selectedFrame, the frame of the edited keyframe, so the model shows the
        // keyed pose even if the playhead has been rounded onto it.
        getOrCreateTargetTransform(keyframe, target).set(channel, value);
        preview(animationClip, selectedFrame);
    }

    private void synchronizeControls() {
        AnimationClip.AnimationKeyframe keyframe = getSelectedKeyframe();
        for (TransformSlider slider : transformSliders) {
            // The sliders show values sampled at the playhead. Between keyframes they show
            // interpolated values but stay disabled, because no keyframe is selected there.
            AnimationClip.PartTransform transform = sampleTarget(slider.getTargetName(), timelineFrame);
            slider.setTransformValue(transform.get(slider.getTransformChannel()));
            slider.f_93623_ = keyframe != null;
        }
        updateButtonMessages();
    }

    private void updateButtonMessages() {
        AnimationClip.AnimationKeyframe keyframe = getSelectedKeyframe();
        AnimationClip.AnimationEasing easingIn = keyframe == null
                ? AnimationClip.AnimationEasing.NONE
                : keyframe.getEasingIn();
        AnimationClip.AnimationEasing easingOut = keyframe == null
                ? AnimationClip.AnimationEasing.NONE
                : keyframe.getEasingOut();
        easingInButton.m_93666_(Component.m_237113_("In: " + easingIn.getDisplayName()));
        easingOutButton.m_93666_(Component.m_237113_("Out: " + easingOut.getDisplayName()));
        easingInButton.f_93623_ = keyframe != null;
        easingOutButton.f_93623_ = keyframe != null;
        loopButton.m_93666_(Component.m_237113_(animationClip.isLooping() ? "[x] Loop" : "[ ] Loop"));
        loopButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Loop starts at frame " +
                animationClip.getLoopStartFrame() + ". Shift-click to use the current frame.")));
        poseButton.m_93666_(Component.m_237113_(animationClip.isPose() ? "[x] Pose" : "[ ] Pose"));
        poseButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("A pose holds frame 0. Selecting Pose removes later frames.")));
        loopButton.f_93623_ = !animationClip.isPose();
        poseButton.f_93623_ = true;
        breathingButton.m_93666_(Component.m_237113_(isBreathingEnabled() ? "[x] Breath" : "[ ] Breath"));
        movingBobButton.m_93666_(Component.m_237113_(isMovingBobEnabled() ? "[x] Bob" : "[ ] Bob"));
        breathingButton.f_93623_ = animationPerspective != AnimationClip.AnimationPerspective.CAMERA;
        movingBobButton.f_93623_ = animationPerspective != AnimationClip.AnimationPerspective.CAMERA;
        // With no selection, selectedFrame is -1, and the check stops isDamageFrame from being
        // asked about a negative frame.
        boolean damageFrame = selectedFrame >= 0 && animationClip.isDamageFrame(selectedFrame);
        damageFrameButton.m_93666_(Component.m_237113_(damageFrame ? "[x] Damage Frame" : "[ ] Damage Frame"));
        damageFrameButton.f_93623_ = animationPerspective != AnimationClip.AnimationPerspective.CAMERA &&
                !animationClip.isPose() && !animationClip.isLooping() && keyframe != null;
        // Effects can only be opened when the damage button is usable and the selected frame is
        // already a damage frame.
        effectsButton.f_93623_ = damageFrameButton.f_93623_ && damageFrame;
        emittersButton.f_93623_ = animationPerspective != AnimationClip.AnimationPerspective.CAMERA;
        itemDisplayButton.f_93623_ = animationPerspective != AnimationClip.AnimationPerspective.CAMERA;
        copyKeyframeButton.f_93623_ = keyframe != null;
        pasteKeyframeButton.f_93623_ = copiedKeyframe != null;
    }

    private void saveAnimation() {
        try {
            saveTracks();
            refreshAnimationOptions();
            refreshLayerOptions();
            setStatus("Saved " + animationClip.getName());
        } catch (IOException | IllegalArgumentException exception) {
            LogUtils.getLogger().warn("Animation save failed", exception);
            setStatus("Save failed: " + exception.getMessage());
        }
    }

    private void selectAnimation(String animationName) {
        // A null selection is ignored. The new-animation entry is checked by value before any name
        // is loaded.
        if (NEW_ANIMATION_OPTION.equals(animationName)) {
            createNewAnimation();
        } else if (animationName != null) {
            loadAnimation(animationName);
        }
    }

    private void createNewAnimation() {
        clearOtherHeldEditors();
        animationClip = createAnimationClip();
        selectedAnimationName = null;
        timelineFrame = 0;
        selectedFrame = 0;
        nameEditBox.m_94144_(animationClip.getName());
        durationEditBox.m_94144_(Integer.toString(animationClip.getDurationFrames()));
        framesPerSecondEditBox.m_94144_(NumericInput.format(animationClip.getFramesPerSecond()));
        animationSelectionDropdown.setSelectedOption(NEW_ANIMATION_OPTION);
        preview(animationClip, timelineFrame);
        synchronizeControls();
        setStatus("New animation");
    }

    private void loadAnimation(String animationName) {
        try {
            // The load comes first. If it throws, the current draft, the linked editors and the
            // fields all stay as they were.
            animationClip = AnimationProcessor.load(animationName, animationPerspective);
            clearOtherHeldEditors();
            selectedAnimationName = animationName;
            timelineFrame = 0;
            // The playhead goes back to 0, and frame 0 is selected only if the loaded clip has a
            // keyframe there.
            selectedFrame = animationClip.getKeyframe(0) == null ? -1 : 0;
            nameEditBox.m_94144_(animationClip.getName());
            durationEditBox.m_94144_(Integer.toString(animationClip.getDurationFrames()));
            framesPerSecondEditBox.m_94144_(NumericInput.format(animationClip.getFramesPerSecond()));
            animationSelectionDropdown.setSelectedOption(animationName);
            preview(animationClip, timelineFrame);
            synchronizeControls();
            setStatus("Loaded " + animationClip.getName());
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("Animation load failed", exception);
            setStatus("Load failed: " + exception.getMessage());
        }
    }

    private boolean applyMetadata() {
        try {
            // The typed name is trimmed and passed through getAnimationId. The result is written
            // back to the box, so the user sees the stored form. A rejected name shows the
            // exception's message and stops the caller.
            animationClip.setName(AnimationProcessor.getAnimationId(nameEditBox.m_94155_().trim()));
            nameEditBox.m_94144_(animationClip.getName());
        } catch (IllegalArgumentException exception) {
            setStatus(exception.getMessage());
            return false;
        }
        // The fallback of -1 lies outside the allowed ranges, 0 to 1,000,000 frames and 1 to
        // 10,000 FPS. A result below zero therefore means the field could not be read as a valid
        // value.
        int duration = NumericInput.readInteger(durationEditBox, -1, 0, 1_000_000);
        float framesPerSecond = NumericInput.readFloat(framesPerSecondEditBox, -1.0F, 1.0F, 10_000.0F);
        if (duration < 0 || framesPerSecond < 0.0F) {
            setStatus("Correct the highlighted duration or FPS field");
            return false;
        }
        animationClip.setDurationFrames(duration);
        animationClip.setFramesPerSecond(framesPerSecond);
        // A shorter duration brings the playhead back inside the clip, and a selection past the
        // new end is dropped.
        timelineFrame = Mth.m_14036_(timelineFrame, 0.0F, duration);
        if (selectedFrame > duration) {
            selectedFrame = -1;
        }
        updateButtonMessages();
        return true;
    }

    private void clearOtherHeldEditors() {
        if (heldEditors != null) {
            // Only this editor's own perspective stays linked. switchHeldPerspective then creates
            // a new editor for the other perspective that matches the current clip.
            heldEditors.keySet().removeIf(perspective -> perspective != animationPerspective);
        }
    }

    private void renderTimeline(GuiGraphics graphics) {
        graphics.m_280509_(timelineX - 5, timelineY - 5, timelineX + timelineWidth + 5, timelineY + 38, 0xC0101010);
        int trackY = timelineY + 10;
        graphics.m_280509_(timelineX, trackY, timelineX + timelineWidth, trackY + 2, 0xFF777777);

        // At most 10 tick intervals are drawn. A 40-frame clip gets ticks at 0, 4, ..., 40, a
        // 5-frame clip gets one per frame, and a 0-frame pose gets two ticks, both at frame 0.
        int tickCount = Math.max(1, Math.min(animationClip.getDurationFrames(), 10));
        for (int tick = 0; tick <= tickCount; tick++) {
            // The product is computed in long before dividing by the tick count.
            int frame = (int) ((long) tick * animationClip.getDurationFrames() / tickCount);
            int x = getTimelineX(frame);
            graphics.m_280509_(x, trackY - 3, x + 1, trackY + 5, 0xFF999999);
        }
        for (Integer frame : animationClip.getKeyframes().keySet()) {
            int x = getTimelineX(frame);
            int color = frame == selectedFrame ? 0xFFFFC247 : 0xFF55B8FF;
            graphics.m_280509_(x - 3, trackY - 6, x + 4, trackY + 7, color);
            // The damage marker sits above the keyframe. Below it, a green mark shows impact
            // particles and an orange-yellow mark shows rumble, side by side.
            if (animationClip.isDamageFrame(frame)) {
                graphics.m_280509_(x - 4, trackY - 11, x + 5, trackY - 8, 0xFFFF3838);
            }
            if (!animationClip.getImpactParticles(frame).isEmpty()) {
                graphics.m_280509_(x - 4, trackY + 9, x, trackY + 13, 0xFF75E26B);
            }
            if (animationClip.getRumble(frame) != null) {
                graphics.m_280509_(x + 1, trackY + 9, x + 5, trackY + 13, 0xFFF2B84B);
            }
        }
        int playheadX = getTimelineX(timelineFrame);
        graphics.m_280509_(playheadX, timelineY - 2, playheadX + 1, timelineY + 20, 0xFFFF5555);
        // Locale.ROOT keeps the decimal point the same in every client language.
        graphics.m_280488_(f_96547_, String.format(Locale.ROOT, "Frame %.1f / %d",
                        timelineFrame, animationClip.getDurationFrames()),
                timelineX, timelineY + 28, 0xFFE0E0E0);
    }

    private boolean isOverTimeline(double mouseX, double mouseY) {
        // The hit box is 5 units wider than the track on each side, so keyframes at the ends of
        // the timeline can still be grabbed.
        return mouseX >= timelineX - 5 && mouseX <= timelineX + timelineWidth + 5 &&
                mouseY >= timelineY - 6 && mouseY <= timelineY + 32;
    }

    private int getTimelineFrame(double mouseX) {
        // The pointer is converted to a fraction of the track width and scaled to the duration.
        // With timelineX 20, width 680 and 40 frames, a pointer at x 190 gives 170 / 680 = 0.25,
        // which is frame 10.
        float ratio = Mth.m_14036_((float) (mouseX - timelineX) / timelineWidth, 0.0F, 1.0F);
        return Math.round(ratio * animationClip.getDurationFrames());
    }

    private int getTimelineX(float frame) {
        // Math.max keeps a zero-frame pose from dividing by zero, so every frame is drawn at
        // timelineX. For the example above, frame 10 maps back to 20 + round(0.25 * 680) = 190.
        float ratio = frame / Math.max(1, animationClip.getDurationFrames());
        return timelineX + Math.round(ratio * timelineWidth);
    }

    @Nullable
    private Integer findKeyframeNear(double mouseX) {
        // The first keyframe in key order within 5 units is returned. When keyframes are crowded
        // closer than that, the lower-ordered one wins.
        for (Integer frame : animationClip.getKeyframes().keySet()) {
            if (Math.abs(mouseX - getTimelineX(frame)) <= 5.0D) {
                return frame;
            }
        }
        return null;
    }

    @Nullable
    private AnimationClip.AnimationKeyframe getSelectedKeyframe() {
        return selectedFrame < 0 ? null : animationClip.getKeyframe(selectedFrame);
    }

    private void setStatus(String message) {
        statusMessage = message;
        statusEndTimeNanos = System.nanoTime() + STATUS_DURATION_NANOS;
    }

    private void cycleTarget(boolean left) {
        List<String> targets = getTargetIds();
        String selected = left ? leftTarget : rightTarget;
        // indexOf returns -1 for a target that is not in the list, which gives index 0, the first
        // target. For the last target the modulo wraps back to 0. With three targets, index 2 goes
        // to (2 + 1) % 3 = 0.
        int nextIndex = (targets.indexOf(selected) + 1) % targets.size();
        String nextTarget = targets.get(nextIndex);
        if (left) {
            leftTarget = nextTarget;
        } else {
            rightTarget = nextTarget;
        }
        for (TransformSlider slider : transformSliders) {
            // Columns are told apart by each slider's x against the editor's midpoint. With a
            // single column, every slider counts as left.
            boolean sliderIsLeft = rightTarget == null || slider.m_252754_() < editorWidth / 2;
            if (sliderIsLeft == left) {
                slider.setTargetName(nextTarget);
            }
        }
        synchronizeControls();
    }

    private void openEffects() {
        // The effects screen opens only for a frame that is already a damage frame. Toggling
        // damage with H or the button comes first.
        if (selectedFrame < 0 || !animationClip.isDamageFrame(selectedFrame)) {
            return;
        }
        f_96541_.m_91152_(new AttackEffectsScreen(this, animationClip, selectedFrame));
    }

    private void openEmitters() {
        if (animationPerspective == AnimationClip.AnimationPerspective.CAMERA) {
            return;
        }
        f_96541_.m_91152_(new ParticleEmittersScreen(this, animationClip));
    }

    private void openItemDisplay() {
        if (animationPerspective != AnimationClip.AnimationPerspective.CAMERA) {
            f_96541_.m_91152_(new ItemDisplayScreen(this, animationClip));
        }
    }

    private void selectItemTargets() {
        // Item parts are preferred, then model parts, then display parts, based on which of them
        // the clip already keys. The right target is always the RIGHT_ counterpart of the chosen
        // left part.
        AnimationClip.AnimationPart left = animationClip.hasPart(AnimationClip.AnimationPart.LEFT_ITEM) ||
                animationClip.hasPart(AnimationClip.AnimationPart.RIGHT_ITEM)
                ? AnimationClip.AnimationPart.LEFT_ITEM
                : animationClip.hasPart(AnimationClip.AnimationPart.LEFT_MODEL) ||
                animationClip.hasPart(AnimationClip.AnimationPart.RIGHT_MODEL)
                ? AnimationClip.AnimationPart.LEFT_MODEL : AnimationClip.AnimationPart.LEFT_DISPLAY;
        AnimationClip.AnimationPart right = left == AnimationClip.AnimationPart.LEFT_ITEM
                ? AnimationClip.AnimationPart.RIGHT_ITEM
                : left == AnimationClip.AnimationPart.LEFT_MODEL
                ? AnimationClip.AnimationPart.RIGHT_MODEL
                : AnimationClip.AnimationPart.RIGHT_DISPLAY;
        // The camera editor keeps its single camera target. Otherwise a loaded clip would set left
        // and right targets that are not among its editable parts.
        if (animationPerspective != AnimationClip.AnimationPerspective.CAMERA) {
            leftTarget = getPartTarget(left);
            rightTarget = getPartTarget(right);
        }
    }

    private List<String> getTargetIds() {
        List<String> targets = new ArrayList<>();
        for (AnimationClip.AnimationPart part : editableParts) {
            targets.add(getPartTarget(part));
        }
        // Emitters are listed after the editable parts, so target cycling goes through every part
        // before any emitter.
        for (AnimationClip.ParticleEmitter emitter : animationClip.getParticleEmitters()) {
            targets.add(EMITTER_TARGET + emitter.getName());
        }
        return targets;
    }

    private void ensureTargets() {
        List<String> targets = getTargetIds();
        if (!targets.contains(leftTarget)) {
            leftTarget = targets.get(0);
        }
        if (rightTarget != null && !targets.contains(rightTarget)) {
            // A missing right target goes to the second target in the list when there is one, so
            // the two columns start on different targets.
            rightTarget = targets.size() > 1 ? targets.get(1) : targets.get(0);
        }
    }

    private AnimationClip.PartTransform sampleTarget(String target, float frame) {
        if (target.startsWith(EMITTER_TARGET)) {
            return animationClip.sampleEmitter(target.substring(EMITTER_TARGET.length()), frame);
        }
        AnimationClip.AnimationPart part = getTargetPart(target);
        // Unkeyed item models fall back to the held item's own model defaults
        if ((part == AnimationClip.AnimationPart.LEFT_MODEL ||
                part == AnimationClip.AnimationPart.RIGHT_MODEL) &&
                !animationClip.hasPart(part) &&
                f_96541_ != null && f_96541_.f_91074_ != null) {
            HumanoidArm arm = part == AnimationClip.AnimationPart.LEFT_MODEL
                    ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            ItemStack displayedStack = arm == f_96541_.f_91074_.m_5737_()
                    ? f_96541_.f_91074_.m_21205_()
                    : f_96541_.f_91074_.m_21206_();
            return ItemVisuals.getModelDefaults(displayedStack, animationClip, arm);
        }
        return animationClip.sample(part, frame);
    }

    private AnimationClip.PartTransform getOrCreateTargetTransform(
            AnimationClip.AnimationKeyframe keyframe, String target) {
        if (target.startsWith(EMITTER_TARGET)) {
            return keyframe.getOrCreateEmitterTransform(target.substring(EMITTER_TARGET.length()));
        }
        AnimationClip.AnimationPart part = getTargetPart(target);
        // A transform is created only for a part missing from the keyframe, and it starts as a
        // copy of the sampled value at that keyframe. Setting one channel therefore keeps the
        // other channels at their current values instead of resetting them.
        if (keyframe.getTransform(part) == null) {
            keyframe.setTransform(part, sampleTarget(target, keyframe.getFrame()).copy());
        }
        return keyframe.getTransform(part);
    }

    private AnimationClip.AnimationPart getTargetPart(String target) {
        // The prefix is removed by length, so the input must be a part target. Callers check for
        // emitter targets before calling this.
        return AnimationClip.AnimationPart.fromSerializedName(target.substring(PART_TARGET.length()));
    }

    private String getTargetDisplayName(String target) {
        if (target.startsWith(EMITTER_TARGET)) {
            return target.substring(EMITTER_TARGET.length());
        }
        return getTargetPart(target).getDisplayName();
    }

    private String getPartTarget(AnimationClip.AnimationPart part) {
        return PART_TARGET + part.getSerializedName();
    }

    private AnimationClip.TransformChannel[] getTransformChannels() {
        // The camera editor shows only three translations plus pitch and yaw. Every other
        // perspective shows all transform channels.
        return animationPerspective == AnimationClip.AnimationPerspective.CAMERA ?
                new AnimationClip.TransformChannel[] {
                        AnimationClip.TransformChannel.TRANSLATION_X,
                        AnimationClip.TransformChannel.TRANSLATION_Y,
                        AnimationClip.TransformChannel.TRANSLATION_Z,
                        AnimationClip.TransformChannel.PITCH,
                        AnimationClip.TransformChannel.YAW } :
                AnimationClip.TransformChannel.values();
    }

    private AnimationPlayer getAnimationPlayer() {
        // The switch covers every perspective, so every editor works against the player for its
        // own view.
        return switch (animationPerspective) {
            case FIRST_PERSON -> FirstPersonAnimator.getAnimationPlayer();
            case THIRD_PERSON -> ThirdPersonAnimator.getAnimationPlayer();
            case CAMERA -> CameraAnimator.getAnimationPlayer();
        };
    }

    private void preview(AnimationClip animationClip, float frame) {
        switch (animationPerspective) {
            case FIRST_PERSON -> FirstPersonAnimator.preview(animationClip, frame);
            case THIRD_PERSON -> ThirdPersonAnimator.preview(animationClip, frame);
            case CAMERA -> CameraAnimator.preview(animationClip, frame);
        }
    }

    private void clearPreview() {
        switch (animationPerspective) {
            case FIRST_PERSON -> FirstPersonAnimator.clear();
            case THIRD_PERSON -> ThirdPersonAnimator.clear();
            case CAMERA -> CameraAnimator.clear();
        }
    }

    private AnimationClip createDefaultBreathingAnimation() {
        return switch (animationPerspective) {
            case FIRST_PERSON -> FirstPersonAnimator.createDefaultBreathingAnimation();
            case THIRD_PERSON -> ThirdPersonAnimator.createDefaultBreathingAnimation();
            case CAMERA -> createAnimationClip();
        };
    }

    private boolean isBreathingEnabled() {
        return breathingEnabled;
    }

    private void setBreathingEnabled(boolean enabled) {
        breathingEnabled = enabled;
        switch (animationPerspective) {
            case FIRST_PERSON -> FirstPersonAnimator.setBreathingEnabled(enabled);
            case THIRD_PERSON -> ThirdPersonAnimator.setBreathingEnabled(enabled);
            case CAMERA -> {
            }
        }
    }

    private boolean isMovingBobEnabled() {
        return movingBobEnabled;
    }

    private void setMovingBobEnabled(boolean enabled) {
        movingBobEnabled = enabled;
        switch (animationPerspective) {
            case FIRST_PERSON -> FirstPersonAnimator.setMovingBobEnabled(enabled);
            case THIRD_PERSON -> ThirdPersonAnimator.setMovingBobEnabled(enabled);
            case CAMERA -> {
            }
        }
    }

    private AnimationClip createAnimationClip() {
        // A new clip has 40 frames at 20 FPS, which is two seconds. Frame 0 is keyed for the arm,
        // body, item and similar parts, while model, display and grip parts stay unkeyed so they
        // use their fallback values.
        AnimationClip clip = new AnimationClip("turtlecore:new_animation", animationPerspective, 40, 20.0F);
        clip.createKeyframe(0, Arrays.stream(editableParts)
                .filter(part -> part != AnimationClip.AnimationPart.LEFT_MODEL &&
                        part != AnimationClip.AnimationPart.RIGHT_MODEL &&
                        part != AnimationClip.AnimationPart.LEFT_DISPLAY &&
                        part != AnimationClip.AnimationPart.RIGHT_DISPLAY &&
                        part != AnimationClip.AnimationPart.LEFT_GRIP &&
                        part != AnimationClip.AnimationPart.RIGHT_GRIP)
                .toArray(AnimationClip.AnimationPart[]::new));
        return clip;
    }
}
