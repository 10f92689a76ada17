/*
 * Saves the alarm duration chosen in a NumberPicker dialog when its positive button is pressed.
 * The value is stored in milliseconds under alarmDuration in personalPrefs, and the preference
 * summary is updated.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.NumberPicker;

import androidx.preference.Preference;

import app.data.database.SettingsStore;

public final class AlarmDurationListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final NumberPicker picker;
    public final Preference preference;
    public final String unit;

    public AlarmDurationListener(NumberPicker picker, Context context, Preference preference, String unit) {
        this.picker = picker;
        this.context = context;
        this.preference = preference;
        this.unit = unit;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int value = picker.getValue();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        long minutes = value;
        // Values below 1 become 10 and values above 20 become 20. A pick of 5 is stored as 5 ×
        // 60000 = 300000 ms.
        if (minutes < 1) {
            minutes = 10;
        }
        if (minutes > 20) {
            minutes = 20;
        }
        long durationMillis = minutes * 60000;
        SharedPreferences.Editor editor = settingsStore.personalPrefs.edit();
        editor.putLong("alarmDuration", durationMillis);
        editor.apply();
        // The summary shows the raw picker value followed by unit, not the clamped minutes.
        preference.setSummary(value + " " + unit);
    }
}
