/*
 * Takes the current crop from the view and writes it to a new cache file. It then posts a result
 * bundle with a success flag and either the file path or an error text, and leaves the crop
 * screen.
 */
package app.alarms.listeners;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.canhub.cropper.CropImageView;

import java.io.File;

import app.alarm.BitmapUtils;

import dorvarex.ricordamelo.ui.images.PhotoCropFragment;

/** The crop screen's OK: saves the cropped square and hands it back as the "crop_request" result. */
public final class CropOkListener implements View.OnClickListener {
    public final int kind;
    public final PhotoCropFragment fragment;
    public final CropImageView cropImageView;

    public CropOkListener(int kind, PhotoCropFragment fragment, CropImageView cropImageView) {
        this.kind = kind;
        this.fragment = fragment;
        this.cropImageView = cropImageView;
    }

    @Override
    public void onClick(View view) {
        // Null when the view has no image to crop; an error result is sent instead of a file.
        Bitmap cropped = cropImageView.getCroppedImage();
        Bundle result = new Bundle();
        if (cropped == null) {
            result.putBoolean("success", false);
            result.putString("error_message", "Nothing to crop");
        } else {
            // The time in the name gives each crop its own cache file, so an earlier crop is not
            // overwritten.
            File out = new File(fragment.requireContext().getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            BitmapUtils.saveBitmap(fragment.requireContext(), cropped, out);
            result.putBoolean("success", true);
            result.putString("file_path", out.getAbsolutePath());
        }
        // Set before the back stack is popped, so the result is already waiting for whichever
        // listener is registered under "crop_request".
        fragment.getParentFragmentManager().setFragmentResult("crop_request", result);
        NavHostFragment.findNavController(fragment).popBackStack();
    }
}
