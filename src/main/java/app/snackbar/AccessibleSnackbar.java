/*
 * Bottom bar subclass of Material's BaseTransientBottomBar. It passes its parent, content and
 * content callback straight to the base constructor, then looks up the AccessibilityManager once
 * from the parent's context. It also holds a static array of the two theme attributes for the
 * snackbar button and text view styles.
 */
package app.snackbar;

import android.content.Context;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import dorvarex.ricordamelo.R;

/**
 * Snackbar that keeps a reference to the system AccessibilityManager.
 */
public final class AccessibleSnackbar extends BaseTransientBottomBar<AccessibleSnackbar> {

    public final AccessibilityManager accessibilityManager;

    /**
     * Button style is at index 0 and text view style at index 1, so code indexing this array
     * depends on that order.
     */
    public static final int[] styleAttributes;

    static {
        styleAttributes =
                new int[] {
                        R.attr.snackbarButtonStyle,
                        R.attr.snackbarTextViewStyle
                };
    }

    public AccessibleSnackbar(
            Context context,
            ViewGroup parent,
            SnackbarContentLayout content,
            SnackbarContentLayout contentViewCallback) {
        super(context, parent, content, contentViewCallback);
        // Read from the parent's context, not from the context argument; parent must be non-null
        // or this line throws.
        this.accessibilityManager =
                (AccessibilityManager) parent.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }
}
