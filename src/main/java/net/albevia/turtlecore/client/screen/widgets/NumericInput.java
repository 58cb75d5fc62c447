/*
 * Static helpers that read bounded integers and floats from EditBox fields and mark each field
 * valid or invalid as they go. readInteger and readFloat parse the text and return the caller's
 * fallback on any parse or range failure. Either way they call showValidity, which sets the text
 * color and sets or clears an error tooltip. The commit methods wrap those reads and call their
 * callback only when the value differs from the current one. format prints floats without trailing
 * zeros.
 */
package net.albevia.turtlecore.client.screen.widgets;

import java.math.BigDecimal;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class NumericInput {
    private static final int VALID_RGB = 14737632;

    private static final int INVALID_RGB = 16737894;

    /**
     * Converting through Float.toString avoids the float's full binary expansion: 0.1F gives 0.1
     * and 2.0F gives 2.
     */
    public static String format(final float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    public static int readInteger(
            final EditBox editBox,
            final int fallback,
            final int minimum,
            final int maximum
    ) {
        try {
            final int value = Integer.parseInt(editBox.m_94155_());

            // An out-of-range value is sent into the same catch as bad text, so both end with the
            // error tint and the fallback. For example, 16 against 0 to 15 returns the fallback.
            if (value < minimum || value > maximum) {
                throw new NumberFormatException();
            }

            showValidity(editBox, null);

            return value;
        } catch (final NumberFormatException ignored) {
            showValidity(editBox, "Enter a whole number from " + minimum + " to " + maximum);

            return fallback;
        }
    }

    public static float readFloat(
            final EditBox editBox,
            final float fallback,
            final float minimum,
            final float maximum
    ) {
        try {
            final float value = Float.parseFloat(editBox.m_94155_());

            // NaN and the infinities parse without error, and NaN also fails every comparison, so
            // they are rejected explicitly.
            if (!Float.isFinite(value) || value < minimum || value > maximum) {
                throw new NumberFormatException();
            }

            showValidity(editBox, null);

            return value;
        } catch (final NumberFormatException ignored) {
            showValidity(editBox, "Enter a finite number from " + minimum + " to " + maximum);

            return fallback;
        }
    }

    public static void commitInteger(
            final EditBox editBox,
            final int currentValue,
            final int minimum,
            final int maximum,
            final IntConsumer onChange
    ) {
        final int value = readInteger(editBox, currentValue, minimum, maximum);

        // Because currentValue is also the fallback, bad input yields currentValue and the
        // callback is not called.
        if (value != currentValue) {
            onChange.accept(value);
        }
    }

    public static void commitFloat(
            final EditBox editBox,
            final float currentValue,
            final float minimum,
            final float maximum,
            final DoubleConsumer onChange
    ) {
        final float value = readFloat(editBox, currentValue, minimum, maximum);

        if (Float.compare(value, currentValue) != 0) {
            onChange.accept(value);
        }
    }

    public static void showValidity(final EditBox editBox, @Nullable final String error) {
        editBox.m_94202_(error == null ? VALID_RGB : INVALID_RGB);
        editBox.m_257544_(error == null
                ? null
                : Tooltip.m_257550_(Component.m_237113_(error)));
    }
}
