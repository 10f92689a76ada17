/*
 * Shows a three-choice dialog when the sound preference is tapped and hands the pick to
 * RingtoneChoiceListener.
 */
package app.settings;

import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;


import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

/** Opens the alarm sound choice: the app's sound, the system alarm, or a ringtone picker. */
public final class SoundPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsPreferenceFragment fragment;
    public final Preference preference;

    public SoundPreferenceClickListener(SettingsPreferenceFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // Without a context the fragment is detached, and returning false leaves the click
        // unhandled with no dialog shown.
        if (fragment.getContext() == null) return false;
        // The array order is the position the item listener receives: 0 app sound, 1 system alarm,
        // 2 ringtone picker.
        CharSequence[] items = {
                fragment.getString(R.string.default_sound_title, fragment.getString(R.string.app_name)),
                fragment.getString(R.string.system_alarm_sound),
                fragment.getString(R.string.selectTone)};
        new MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle(R.string.selectTone)
                .setItems(items, new RingtoneChoiceListener(fragment, preference))
                .setNegativeButton(R.string.dialog_cancel, new DialogActionListener(fragment, 1))
                .show();
        // Returning true marks the click as handled.
        return true;
    }
}
