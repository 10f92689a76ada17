/*
 * Restores a fixed bottom margin on a view each time its layout changes.
 */
package app.layout;

import android.view.View;
import android.view.ViewGroup;

/** Puts a snackbar's bottom margin back after the snackbar lays itself out, so it stays above the bottom bar. */
public final class BottomOffsetListener implements View.OnLayoutChangeListener {
    public final int bottomMargin;

    public BottomOffsetListener(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The inequality check matters: setLayoutParams asks for a new layout, which calls this
        // listener again, and without the check that would repeat forever.
        if (params instanceof ViewGroup.MarginLayoutParams && ((ViewGroup.MarginLayoutParams) params).bottomMargin != bottomMargin) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottomMargin;
            view.setLayoutParams(params);
        }
    }
}
