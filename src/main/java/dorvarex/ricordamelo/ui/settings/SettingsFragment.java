/*
 * Hosts the settings screen: it inflates the layout, puts a SettingsPreferenceFragment into the
 * settings container and shows the profile avatar taken from SettingsStore. The avatar is loaded
 * when the view is built and again on every resume. Clicks on the photo, the edit text and the
 * photo container go to SettingsClickListener with codes 0, 1 and 2. launchPhotoPicker starts
 * PhotoPickerActivity with a target path for me.jpg in the app's files, and the result comes back
 * through the TargetCallback registered in the constructor.
 */
package dorvarex.ricordamelo.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.files.FileUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.TargetCallback;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.images.PhotoPickerActivity;

import app.settings.SettingsClickListener;

public class SettingsFragment extends Fragment {

    public final ActivityResultLauncher<Intent> photoPickerLauncher;
    public ImageView photoView;

    public SettingsFragment() {
        // Inizializza il launcher che avvierà la PhotoPickerActivity.
        ActivityResultContracts.StartActivityForResult startActivityContract = new ActivityResultContracts.StartActivityForResult();
        // Result launchers must be registered before the fragment reaches the created state, which
        // is why this is done in the constructor.
        photoPickerLauncher = registerForActivityResult(startActivityContract, new TargetCallback(this, 10));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloading here makes a photo changed on another screen appear when the user comes back.
        refreshPhoto();
    }

    public final void launchPhotoPicker() {
        Intent pickerIntent = new Intent(getActivity(), PhotoPickerActivity.class);
        // The picker gets the absolute path of me.jpg in the extra "destinationFile".
        String destinationPath = FileUtils.getAppFile(requireContext(), "me.jpg").getAbsolutePath();
        pickerIntent.putExtra("destinationFile", destinationPath);
        photoPickerLauncher.launch(pickerIntent);
    }

    /**
     * Metodo pubblico per aggiornare l'immagine del profilo.
     */
    public final void refreshPhoto() {
        // Does nothing until the photo view is bound and getContext() is non-null.
        if (photoView != null && getContext() != null) {
            photoView.setImageDrawable(SettingsStore.getInstance(requireContext()).getAvatarDrawable());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Carica il fragment delle preferenze.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.settings_container, new SettingsPreferenceFragment(), null);
        // Using replace keeps a single preference fragment in the container each time the view is
        // built.
        transaction.commit();

        photoView = rootView.findViewById(R.id.mFoto);
        // photoView has only just been bound, so this is the first call that can actually load the
        // avatar.
        refreshPhoto();

        // Imposta i listener dei click.
        photoView.setOnClickListener(new SettingsClickListener(this, 0));

        View editPhotoText = rootView.findViewById(R.id.editPhotoText);
        editPhotoText.setOnClickListener(new SettingsClickListener(this, 1));

        View photoContainer = rootView.findViewById(R.id.photo_container);
        if (photoContainer != null) {
            photoContainer.setOnClickListener(new SettingsClickListener(this, 2));
        }

        return rootView;
    }
}
