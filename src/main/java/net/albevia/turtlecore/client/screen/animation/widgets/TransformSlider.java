/*
 * Slider that edits one transform channel value for a named target, mapping the 0 to 1 position
 * held in f_93577_ onto a minimum to maximum range taken from the channel. The range starts at the
 * channel's limits and widens whenever setTransformValue receives a value outside it;
 * setTargetName resets it. Values applied through m_5697_ and nudge are snapped to an increment
 * picked by Screen checks, written back through setTransformValue, then reported to the value
 * consumer with the target name. Every change refreshes the label, which shows the target, the
 * channel and the value to two decimals.
 */
package net.albevia.turtlecore.client.screen.animation.widgets;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.albevia.turtlecore.data.animation.AnimationClip;

import org.jetbrains.annotations.NotNull;

/**
 * Slider for editing a single transform channel value of a named target.
 */
public final class TransformSlider extends AbstractSliderButton {

    private String targetName;
    private final AnimationClip.TransformChannel transformChannel;
    private final BiConsumer<String, Float> valueConsumer;
    private float minimum;
    private float maximum;

    public TransformSlider(int x, int y, int width, int height, String targetName,
            AnimationClip.TransformChannel transformChannel,
            BiConsumer<String, Float> valueConsumer) {
        // The starting position 0.5 puts the value at the midpoint of the channel range until
        // setTransformValue is called; the label is refreshed last, once the name and channel it
        // reads are set.
        super(x, y, width, height, Component.m_237119_(), 0.5D);
        this.targetName = Objects.requireNonNull(targetName);
        this.transformChannel = Objects.requireNonNull(transformChannel);
        this.minimum = transformChannel.getMinimum();
        this.maximum = transformChannel.getMaximum();
        this.valueConsumer = Objects.requireNonNull(valueConsumer);
        m_5695_();
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        // Resets the range to the channel limits, dropping any widening from the previous target;
        // the position fraction is kept, so the value is reinterpreted within the reset range.
        this.minimum = transformChannel.getMinimum();
        this.maximum = transformChannel.getMaximum();
        this.targetName = Objects.requireNonNull(targetName);
        m_5695_();
    }

    public AnimationClip.TransformChannel getTransformChannel() {
        return transformChannel;
    }

    public void setTransformValue(float transformValue) {
        // Non-finite input is ignored so NaN or infinity never enters the range bounds.
        if (!Float.isFinite(transformValue)) {
            return;
        }
        // Out-of-range values widen the range instead of being clamped: with a range of -10 to 10,
        // setting 15 makes the maximum 15 and the position 1.0.
        this.minimum = Math.min(this.minimum, transformValue);
        this.maximum = Math.max(this.maximum, transformValue);
        this.f_93577_ = Mth.m_14008_(((double) transformValue - this.minimum) / ((double) this.maximum - this.minimum),
                0.0D, 1.0D);
        m_5695_();
    }

    public float getTransformValue() {
        // Inverse of the mapping above: a range of -10 to 10 at position 0.25 gives -5.
        return (float) (this.minimum + this.f_93577_ * ((double) this.maximum - this.minimum));
    }

    public void nudge(int nudgeDirection) {
        // Inactive sliders ignore nudges and report nothing.
        if (!this.f_93623_) {
            return;
        }

        // Moves one snap increment per unit of direction, so 5.0 with increment 1 and direction -1
        // becomes 4.0; the consumer is then given the resulting value.
        setSnappedTransformValue(getTransformValue() + getSnapIncrement() * nudgeDirection);
        this.valueConsumer.accept(this.targetName, getTransformValue());
    }

    @Override
    public void m_87963_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int border;

        // Border colour priority is inactive grey first, then the m_93696_ state, then m_198029_,
        // then a default grey.
        if (!this.f_93623_) {
            border = 0xFF444444;
        } else if (m_93696_()) {
            border = 0xFFFFC247;
        } else if (m_198029_()) {
            border = 0xFF8CCBFF;
        } else {
            border = 0xFF777777;
        }

        guiGraphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
        // The inner fill is inset by one pixel so the border shows as a one-pixel frame.
        guiGraphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1,
                this.f_93623_ ? 0xD0202020 : 0xD0181818);

        int handleWidth = 5;
        // The handle travels the width minus its own width, so at position 1 it ends flush with
        // the right edge; width 100 at 0.5 puts it 47 pixels in.
        int handleX = m_252754_() + Mth.m_14107_(this.f_93577_ * (f_93618_ - handleWidth));
        guiGraphics.m_280509_(handleX, m_252907_(), handleX + handleWidth, m_252907_() + f_93619_,
                this.f_93623_ ? 0xFFE0E0E0 : 0xFF666666);

        // Text is centred horizontally and placed (height - 8) / 2 down from the top, for example
        // 6 pixels for height 20.
        guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2,
                this.f_93623_ ? 0xFFFFFFFF : 0xFF888888);
    }

    @Override
    protected void m_5695_() {
        m_93666_(Component.m_237113_(String.format(Locale.ROOT, "%s %s: %.2f",
                getTargetDisplayName(), transformChannel.getDisplayName(), getTransformValue())));
    }

    @Override
    protected void m_5697_() {
        // Snaps whatever position the base slider set, then reports the snapped value.
        setSnappedTransformValue(getTransformValue());
        this.valueConsumer.accept(this.targetName, getTransformValue());
    }

    private void setSnappedTransformValue(float transformValue) {
        double snapIncrement = getSnapIncrement();
        // Rounds half up to the increment: 2.37 with increment 0.1 gives floor(24.2) × 0.1 = 2.4.
        double snappedValue = Math.floor(transformValue / snapIncrement + 0.5D) * snapIncrement;
        // Bounds are pulled inward to the nearest multiples so the clamp never leaves the range: a
        // minimum of -3.05 with increment 0.1 becomes -3.0.
        double minimumSnappedValue = Math.ceil(this.minimum / snapIncrement) * snapIncrement;
        double maximumSnappedValue = Math.floor(this.maximum / snapIncrement) * snapIncrement;
        setTransformValue((float) Mth.m_14008_(snappedValue, minimumSnappedValue, maximumSnappedValue));
    }

    private float getSnapIncrement() {
        // The first Screen check that passes wins, giving 0.01, 0.1 or 10; otherwise the step is
        // 1.
        if (Screen.m_96639_()) {
            return 0.01F;
        }
        if (Screen.m_96637_()) {
            return 0.1F;
        }
        if (Screen.m_96638_()) {
            return 10F;
        }
        return 1F;
    }

    private String getTargetDisplayName() {
        // Keeps the text after the first colon, turns underscores into spaces and capitalises the
        // first letter, so "bone:left_arm" shows as "Left arm" and "head:" falls back to "Target".
        int separatorIndex = this.targetName.indexOf(':');
        String displayName = separatorIndex < 0
                ? this.targetName
                : this.targetName.substring(separatorIndex + 1);
        displayName = displayName.replace('_', ' ');
        if (displayName.isEmpty()) {
            return "Target";
        }
        return Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1);
    }
}
