package dorvarex.ricordamelo.ui.sos;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import r2.e_2;

import dorvarex.ricordamelo.R;

/**
 * Base BottomSheetDialogFragment that configures the behavior to start fully expanded.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Only an e_2 dialog gets the sheet setup; any other dialog still gets the adjustResize
     * soft-input mode below.
     */
    @Override
    public final void I() {
        super.I();
        Dialog dialog = this.n0;
        if (dialog instanceof e_2) {
            setupBottomSheet((e_2) dialog);
        }
        
        // Force adjustResize while the sheet is visible
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public final Dialog X(Bundle savedInstanceState) {
        e_2 dialog = (e_2) super.X(savedInstanceState);
        // Setup runs again on show; setupBottomSheet does nothing while the sheet container cannot
        // be found.
        dialog.setOnShowListener(dialogInterface -> setupBottomSheet((e_2) dialogInterface));
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        
        return dialog;
    }

    public final void setupBottomSheet(e_2 dialog) {
        // Without the design_bottom_sheet container the dialog keeps its default background and
        // width.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Transparent background on the container
            bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.B(bottomSheet);
            behavior.J(BottomSheetBehavior.STATE_EXPANDED);
            behavior.J = true;
            behavior.G(true);

            // Restrict sheet width on wide screens
            float dp = 600;
            float density = l().getDisplayMetrics().density;
            // Width cap is 600 dp in pixels, e.g. density 2.75 gives 1650 px. It is applied only
            // when the screen is wider than the cap.
            int maxWidth = (int)(dp * density);
            int screenWidth = l().getDisplayMetrics().widthPixels;
            if (screenWidth > maxWidth) {
                behavior.k = maxWidth;
            }
        }
    }
}
