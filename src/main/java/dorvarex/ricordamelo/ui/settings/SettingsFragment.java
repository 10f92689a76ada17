package dorvarex.ricordamelo.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import b4.FileUtils;

import d1.a_2;
import d1.d1_2;
import d1.h0_2;
import d1.o0_2;
import d1.p_2;
import d1.v_2;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.images.PhotoPickerActivity;

import app.settings.SettingsClickListener;

/**
 * Settings screen with a tappable profile photo above the preference list, which is loaded into
 * settings_container.
 */
public class SettingsFragment extends v_2 {

    public final p_2 photoPickerLauncher;
    public ImageView photoView;

    public SettingsFragment() {
        // Inizializza il launcher che avvierà la PhotoPickerActivity.
        h0_2 startActivityContract = new h0_2(3);
        // The launcher is built once in the constructor and reused for every photo pick.
        photoPickerLauncher = (p_2) N(new d1_2(this, 10), startActivityContract);
    }

    @Override
    public final void G() {
        J = true;
        refreshPhoto();
    }

    public final void launchPhotoPicker() {
        Intent pickerIntent = new Intent(g(), PhotoPickerActivity.class);
        // Every launch passes the same destination, "me.jpg", as the destinationFile extra.
        String destinationPath = FileUtils.getFile(P(), "me.jpg").getAbsolutePath();
        pickerIntent.putExtra("destinationFile", destinationPath);
        photoPickerLauncher.a(pickerIntent);
    }

    /**
     * Metodo pubblico per aggiornare l'immagine del profilo.
     */
    public final void refreshPhoto() {
        // Does nothing until the photo view is bound and i() is non-null.
        if (photoView != null && i() != null) {
            photoView.setImageDrawable(SettingsStore.getInstance(P()).getAvatarDrawable());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Carica il fragment delle preferenze.
        o0_2 fm = h();
        a_2 transaction = new a_2(fm);
        transaction.i(R.id.settings_container, new SettingsPreferenceFragment(), null);
        transaction.e(false);

        photoView = rootView.findViewById(R.id.mFoto);
        // This must come after photoView is assigned, otherwise refreshPhoto does nothing.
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
