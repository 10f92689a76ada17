/*
 * Opens the system picker for images in external storage, allowing a single selection, and hands
 * the result to an ImagePicker built from default builder options. The picker is created and reset
 * in onCreate before the launch, so the field is already set when onActivityResult runs.
 */
package dorvarex.ricordamelo.ui.images;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import app.data.alarm.DebugLog;

import androidx.fragment.app.Fragment;

import launcher.ActivityLauncher;

import media.FileResolver;

import picker.ImagePicker;

/**
 * Frammento senza interfaccia che apre la galleria per scegliere una sola immagine.
 */
public class GalleryProxyFragment extends Fragment {

    public ImagePicker picker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        ImagePicker.Builder options = new ImagePicker.Builder(context);
        (picker = new ImagePicker(context, (String) options.title, (FileResolver) options.resolver)).reset();

        ActivityLauncher launcher = ImagePicker.createLauncher(this);

        /* Selezione singola dalla galleria */
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Multiple selection is switched off explicitly, so the picker offers one image only.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        launcher.startActivityForResult(intent, 34962);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded unchanged, together with the host activity and a DebugLog built
        // around this fragment.
        picker.onActivityResult(requestCode, resultCode, data, requireActivity(), new DebugLog(this, 29));
    }
}
