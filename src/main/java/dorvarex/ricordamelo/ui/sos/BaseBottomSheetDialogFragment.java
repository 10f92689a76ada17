/*
 * Gives the SOS bottom sheets a shared dialog setup: the sheet container is made transparent,
 * opened fully expanded, allowed to hide instead of collapse, and capped at 600 dp wide when the
 * screen is wider. onCreateDialog registers setupBottomSheet as the show listener and onStart
 * calls it again, so the setup runs on first show and again on each start. Both paths also set the
 * window to adjustResize, so the soft keyboard resizes the window instead of covering the sheet.
 * Subclasses only supply their own views, because these lifecycle methods are final.
 */
package dorvarex.ricordamelo.ui.sos;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import dorvarex.ricordamelo.R;

/**
 * Base BottomSheetDialogFragment that configures the behavior to start fully expanded.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Only an BottomSheetDialog dialog gets the sheet setup; any other dialog still gets the adjustResize
     * soft-input mode below.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            setupBottomSheet((BottomSheetDialog) dialog);
        }
        
        // Force adjustResize while the sheet is visible
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The show listener runs once the dialog is on screen, when the design_bottom_sheet
        // container can be found; onStart repeats the same setup later.
        dialog.setOnShowListener(dialogInterface -> setupBottomSheet((BottomSheetDialog) dialogInterface));
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        
        return dialog;
    }

    public final void setupBottomSheet(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Transparent background on the container
            bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // With collapsed skipped and hideable on, a downward drag from the expanded state goes
            // straight to hidden, which dismisses the sheet instead of stopping at a peek height.
            behavior.setSkipCollapsed(true);
            behavior.setHideable(true);

            // Restrict sheet width on wide screens
            float dp = 600;
            float density = getResources().getDisplayMetrics().density;
            // Example: at density 2.75 the cap is 1650 px, so a 1080 px wide phone keeps full
            // width while a sheet on a 2560 px wide tablet is limited to 1650 px.
            int maxWidth = (int)(dp * density);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            if (screenWidth > maxWidth) {
                behavior.setMaxWidth(maxWidth);
            }
        }
    }
}
