/*
 * Handles the alarm sound choice dialog, where the selected index decides what happens. Index 0
 * and index 1 each store a sound through SettingsStore, refresh the preference summary and play a
 * preview. Index 2 stops any preview and launches the system ringtone picker with the current
 * sound preselected.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.preference.Preference;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

public final class RingtoneChoiceListener implements DialogInterface.OnClickListener {
    public final SettingsPreferenceFragment fragment;
    /**
     * Preference whose summary is refreshed after a choice.
     */
    public final Preference what;

    public RingtoneChoiceListener(SettingsPreferenceFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.what = preference;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Index 0 skips to the end, which stores the Default marker and previews with a null URI.
        if (which != 0) {
            String defaultMarker = "Default";
            if (which != 1) {
                if (which == 2) {
                    fragment.stopPreviewSound();
                    Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    // The default entry is offered and
                    // silent is not.
                    intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALARM);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                    intent.putExtra("android.intent.extra.ringtone.TITLE", fragment.getString(R.string.selectTone));
                    String currentSound = SettingsStore.getInstance(fragment.getContext()).getSound();
                    // The comparison ignores case, so any spelling of the Default marker opens the
                    // picker with no tone preselected. Any other stored string is passed as the
                    // existing URI.
                    if (!"Default".equalsIgnoreCase(currentSound)) {
                        try {
                            // A string that fails to parse is ignored, and the picker opens
                            // without a preselection.
                            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(currentSound));
                        } catch (Exception unused) {
                        }
                    }
                    // The result arrives in SettingsPreferenceListener.onActivityResult.
                    fragment.ringtonePickerLauncher.launch(intent);
                    return;
                }
                // Indexes above 2 do nothing.
                return;
            }
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // When the system reports no default alarm URI, the Default marker is stored instead,
            // while the preview still receives the null URI.
            String uri = defaultUri != null ? defaultUri.toString() : defaultMarker;
            // pendingKey is set before storing, so the fragment state and the saved sound hold the
            // same value.
            fragment.pendingKey = uri;
            SettingsStore settingsStore = SettingsStore.getInstance(fragment.getContext());
            settingsStore.setSound(uri);
            fragment.updateSoundSummary(what);
            fragment.playPreviewSound(defaultUri);
            return;
        }
        fragment.pendingKey = "Default";
        SettingsStore settingsStore = SettingsStore.getInstance(fragment.getContext());
        settingsStore.setSound(fragment.pendingKey);
        fragment.updateSoundSummary(what);
        fragment.playPreviewSound(null);
    }
}
