/*
 * Static one-line wrappers around platform calls. Some build a WindowInsets.Builder, either empty
 * or copied from existing insets. Others set the builder's system-window, stable, system-gesture,
 * mandatory-gesture and tappable-element insets. The rest turn off contrast enforcement for the
 * status and navigation bars, or hide a NumberPicker's selection divider.
 */
package app.alarms.listeners;

import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.NumberPicker;

/** Costruisce WindowInsets e configura le barre di sistema e il NumberPicker. */
public abstract class WindowInsetsHelper {

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void disableNavigationBarContrast(Window window) {
        // With enforcement off, the system adds no contrast scrim of its own behind the navigation
        // bar.
        window.setNavigationBarContrastEnforced(false);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void removeDividerHeight(NumberPicker picker) {
        // A divider height of 0 hides the lines around the selected value in the picker.
        picker.setSelectionDividerHeight(0);
    }

    public static void disableStatusBarContrast(Window window) {
        // Same as the navigation bar call, but for the status bar.
        window.setStatusBarContrastEnforced(false);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void setMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void setTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }
}
