/*
 * First onboarding step, where the user enters a name and picks a profile photo. onViewCreated
 * looks up its views, prefills the name and avatar from SettingsStore, listens for a
 * photo_picker_result fragment result, and wires the click and text listeners. Each view it uses
 * is null-checked first, so a layout missing one of them just skips that wiring.
 */
package dorvarex.ricordamelo.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.alarms.listeners.AlarmTextWatcher;

import app.data.database.SettingsStore;

import com.google.android.material.textfield.TextInputLayout;

import androidx.fragment.app.Fragment;
import app.common.TargetCallback;

import onboarding.StepOneClickListener;

import dorvarex.ricordamelo.R;

/**
 * Primo passo dell'onboarding: nome e foto del profilo.
 */
public class OnboardingStepOneFragment extends Fragment {

    public final String tag = "OnboardingStepOneFragment";
    public ImageView photoView;
    public EditText nameEdit;
    public TextInputLayout nameLayout;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onboarding_1, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        photoView = rootView.findViewById(R.id.mFoto);
        nameEdit = rootView.findViewById(R.id.editNome);
        nameLayout = rootView.findViewById(R.id.inputLayoutNome);

        /* Prefill saved name if available */
        if (nameEdit != null) {
            SettingsStore settingsStore = SettingsStore.getInstance(requireContext());
            String savedName = settingsStore.getUserName();
            // An empty saved name is treated like a missing one and leaves the field as the layout
            // defines it.
            if (savedName != null && !savedName.isEmpty()) {
                nameEdit.setText(savedName);
            }
        }

        /* Loads saved avatar */
        if (photoView != null) {
            // The avatar drawable is read from SettingsStore each time the view is created, so
            // coming back to this step shows the stored avatar.
            photoView.setImageDrawable(
                    SettingsStore
                            .getInstance(requireContext())
                            .getAvatarDrawable()
            );
        }

        /* Photo setter */
        getParentFragmentManager().setFragmentResultListener(
                "photo_picker_result",
                getViewLifecycleOwner(),
                new TargetCallback(this, 9)
        );
        /* Fine photo setter */

        /* Listeners for change photo button */
        StepOneClickListener listener = new StepOneClickListener(this, 0);

        // One listener instance with code 0 serves the photo, the change-photo button and the
        // hint, so all three trigger the same action; the save button gets a separate instance
        // with code 1.
        if (photoView != null) {
            photoView.setOnClickListener(listener);
        }
        View changePhotoButton = rootView.findViewById(R.id.changePhoto);
        if (changePhotoButton != null) {
            changePhotoButton.setOnClickListener(listener);
        }
        View changePhotoHint = rootView.findViewById(R.id.tvChangePhotoHint);
        if (changePhotoHint != null) {
            changePhotoHint.setOnClickListener(listener);
        }

        /* Pulsante di salvataggio */
        View saveNameButton = rootView.findViewById(R.id.button_save_1);
        if (saveNameButton != null) {
            saveNameButton.setOnClickListener(new StepOneClickListener(this, 1));
        }

        /* Watcher sul campo del nome */
        if (nameEdit != null) {
            // The watcher is added after the prefill above, so setting the saved name does not
            // reach it.
            nameEdit.addTextChangedListener(new AlarmTextWatcher(1, this));
        }
    }
}
