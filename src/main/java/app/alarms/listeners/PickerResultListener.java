/*
 * Every result is first checked for its success flag and a path, and any failure goes to
 * SosUtils.showError with the error text it carried. Kinds 0 and 1 forward the path to the crop
 * screen. Kind 2 copies the crop into the fragment's destination file and closes the picker's
 * activity.
 */
package app.alarms.listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;
import androidx.navigation.fragment.NavHostFragment;

import app.sos.util.SosUtils;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.images.PhotoPickerFragment;

/**
 * Results reaching the photo picker: 0 the camera's picture and 1 the gallery's go to the crop
 * screen; 2 the crop is saved into the destination file and returned to the caller with result
 * code 21 and its path as "imagePath".
 */
public final class PickerResultListener implements FragmentResultListener {
    /**
     * Callers must look for 21 here, not RESULT_OK (-1).
     */
    public static final int RESULT_PHOTO_SAVED = 21;
    public final PhotoPickerFragment fragment;
    public final int kind;

    public PickerResultListener(PhotoPickerFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        String path = result.getString("file_path");
        // A missing path counts as failure even when success is true. String.valueOf turns a
        // missing message into the text "null".
        if (!result.getBoolean("success", false) || path == null) {
            SosUtils.showError(fragment.requireContext(), PhotoPickerFragment.class, null,
                    new IllegalStateException(String.valueOf(result.getString("error_message"))));
            return;
        }
        // Any kind other than 2 opens the crop screen, with the path passed as "imagePath".
        if (kind != 2) {
            Bundle args = new Bundle();
            args.putString("imagePath", path);
            NavHostFragment.findNavController(fragment).navigate(R.id.nav_photo_crop, args);
            return;
        }
        fragment.copyToDestination(path);
        Activity activity = fragment.requireActivity();
        // Returns the destination file's path, not the cache path of the crop.
        activity.setResult(RESULT_PHOTO_SAVED, new Intent().putExtra("imagePath", fragment.destinationFile.getAbsolutePath()));
        activity.finish();
    }
}
