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
    public final Preference what;

    public RingtoneChoiceListener(SettingsPreferenceFragment settingsPreferenceFragment, Preference preference) {
        this.fragment = settingsPreferenceFragment;
        this.what = preference;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
        Preference what = this.what;
        // which: 0 selects the "Default" marker, 1 the system default alarm URI, and 2 opens the
        // system picker. Other indexes do nothing.
        if (which != 0) {
            String str = "Default";
            if (which != 1) {
                if (which == 2) {
                    settingsPreferenceFragment.stopPreviewSound();
                    Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    // The default entry is offered and
                    // silent is not.
                    intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALARM);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                    intent.putExtra("android.intent.extra.ringtone.TITLE", settingsPreferenceFragment.getString(R.string.selectTone));
                    String string = SettingsStore.getInstance(settingsPreferenceFragment.getContext()).getSound();
                    // The current tone is preselected unless it is the "Default" marker. A URI
                    // that fails to parse is simply left out.
                    if (!"Default".equalsIgnoreCase(string)) {
                        try {
                            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(string));
                        } catch (Exception unused) {
                        }
                    }
                    // The result arrives in SettingsPreferenceListener.onActivityResult.
                    settingsPreferenceFragment.ringtonePickerLauncher.launch(intent);
                    return;
                }
                return;
            }
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // With no system default alarm, the "Default" marker is stored instead.
            String uri = defaultUri != null ? defaultUri.toString() : str;
            settingsPreferenceFragment.pendingKey = uri;
            SettingsStore settingsStore2 = SettingsStore.getInstance(settingsPreferenceFragment.getContext());
            settingsStore2.setSound(uri);
            settingsPreferenceFragment.updateSoundSummary(what);
            settingsPreferenceFragment.playPreviewSound(defaultUri);
            return;
        }
        settingsPreferenceFragment.pendingKey = "Default";
        SettingsStore settingsStore3 = SettingsStore.getInstance(settingsPreferenceFragment.getContext());
        settingsStore3.setSound(settingsPreferenceFragment.pendingKey);
        settingsPreferenceFragment.updateSoundSummary(what);
        settingsPreferenceFragment.playPreviewSound(null);
    }
}
