/*
 * Drives step one of onboarding. Kind 0 launches the photo picker with the profile photo path as
 * its destination and signals the fragment when it returns. Every other kind checks the typed
 * name, saves it and navigates to step two. The photo flow uses a one-shot result launcher on the
 * activity's registry.
 */
package onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.navigation.fragment.NavHostFragment;

import app.data.database.SettingsStore;
import app.util.files.FileUtils;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.images.PhotoPickerActivity;
import dorvarex.ricordamelo.ui.onboarding.OnboardingStepOneFragment;

/**
 * Step one of the onboarding: kind 0 opens the photo picker for the profile photo (me.jpg) and
 * reports its return as the "photo_picker_result" fragment result; kind 1 saves the typed name
 * and goes on to step two, or shows an error when the name is empty.
 */
public final class StepOneClickListener implements View.OnClickListener {
    public final OnboardingStepOneFragment fragment;
    public final int kind;

    public StepOneClickListener(OnboardingStepOneFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            Intent intent = new Intent(fragment.requireContext(), PhotoPickerActivity.class);
            // These extras tell the picker where to save, which placeholder to show and what title
            // to display.
            intent.putExtra("destinationFile", FileUtils.getAppFile(fragment.requireContext(), "me.jpg").getAbsolutePath());
            intent.putExtra("placeholderRes", R.drawable.avatar);
            intent.putExtra("title", fragment.getString(R.string.change_photo));
            // The one-element array lets the callback reach its own launcher, which is only
            // assigned after register returns.
            ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
            // A launcher registered directly on the activity's registry is not tied to a
            // lifecycle, so the callback unregisters it on the first result.
            launcher[0] = fragment.requireActivity().getActivityResultRegistry().register("onboarding_photo",
                    new ActivityResultContracts.StartActivityForResult(), result -> {
                        launcher[0].unregister();
                        if (fragment.isAdded()) {
                            // Any result, cancel included, sends an empty photo_picker_result. The
                            // fragment must still be attached for its manager to be used.
                            fragment.getParentFragmentManager().setFragmentResult("photo_picker_result", new Bundle());
                        }
                    });
            launcher[0].launch(intent);
            return;
        }
        // A missing text field counts as an empty name.
        String name = fragment.nameEdit != null ? fragment.nameEdit.getText().toString().trim() : "";
        if (name.isEmpty()) {
            if (fragment.nameLayout != null) {
                fragment.nameLayout.setError(fragment.getString(R.string.onboarding_name_required));
            }
            return;
        }
        // Whitespace-only input was trimmed to empty and stopped above, so only a non-blank name
        // is saved.
        SettingsStore.getInstance(fragment.requireContext()).personalPrefs.edit().putString("name", name).apply();
        NavHostFragment.findNavController(fragment).navigate(R.id.nav_onboarding_step_2);
    }
}
