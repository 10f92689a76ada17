/*
 * Every kind other than 1 acts as back. The nav controller is looked up from the clicked view, so
 * the button must sit inside a navigation host.
 */
package app.alarms.listeners;

import android.view.View;

import androidx.navigation.Navigation;

import com.canhub.cropper.CropImageView;

/** The crop screen's bar: kind 0 goes back to the picker without cropping, kind 1 turns the picture 90°. */
public final class CropActionListener implements View.OnClickListener {
    public final CropImageView cropImageView;
    public final int kind;

    public CropActionListener(CropImageView cropImageView, int kind) {
        this.cropImageView = cropImageView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            // Each click adds another 90°, so four clicks bring the picture back to where it
            // started.
            cropImageView.rotateImage(90);
        } else {
            Navigation.findNavController(view).popBackStack();
        }
    }
}
