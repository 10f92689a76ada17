package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.canhub.cropper.CropImageActivity;

import kotlin.jvm.functions.Function1;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

/**
 * target is a SettingsPreferenceFragment for cases 0 to 2 and a Function1 callback otherwise.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                SettingsPreferenceFragment fragment = (SettingsPreferenceFragment) target;
                Context context = fragment.getContext();
                // Nothing happens if the fragment is no longer attached. A missing browser only
                // shows a toast.
                if (context != null) {
                    try {
                        fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://developer.example/pillsos-reminder/privacy-policy.html")));
                    } catch (Exception unused) {
                        Toast.makeText(context, R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1:
                ((SettingsPreferenceFragment) target).stopPreviewSound();
                return;
            case 2: {
                SettingsPreferenceFragment fragment = (SettingsPreferenceFragment) target;
                // Open the TTS settings, falling back to the general settings screen
                try {
                    Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                    // If both settings screens fail to open, the tap is silently ignored.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragment.startActivity(intent);
                } catch (Exception ttsSettingsError) {
                    try {
                        Intent settingsIntent = new Intent("android.settings.SETTINGS");
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(settingsIntent);
                    } catch (Exception settingsError) {
                    }
                }
                return;
            }
            default: {
                // Image source choice: first item is the camera, otherwise the gallery
                Function1<CropImageActivity.Source, ?> sourceCallback = (Function1<CropImageActivity.Source, ?>) target;
                // which is the chosen list index. Index 0 maps to CAMERA and every other index to
                // GALLERY.
                sourceCallback.invoke(which == 0 ? CropImageActivity.Source.CAMERA : CropImageActivity.Source.GALLERY);
                return;
            }
        }
    }
}
