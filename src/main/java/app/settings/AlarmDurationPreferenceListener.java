/*
 * Opens a dialog for choosing the alarm duration in minutes when the preference is clicked. It
 * reads the stored duration and converts it to whole minutes. It then builds a NumberPicker
 * limited to 1–20 beside a bold unit label and shows both in a Material dialog. OK hands the
 * picker to AlarmDurationListener, which saves the pick. Cancel closes the dialog without saving.
 */
package app.settings;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.Preference;

import app.data.database.SettingsStore;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

public final class AlarmDurationPreferenceListener implements Preference.OnPreferenceClickListener {
    /**
     * Text passed on as the unit appended to the summary after a pick.
     */
    public final String key;
    public final SettingsPreferenceFragment fragment;
    /**
     * Preference whose summary AlarmDurationListener rewrites after a pick.
     */
    public final Preference separatorPref;

    public AlarmDurationPreferenceListener(SettingsPreferenceFragment fragment, Preference separatorPref, String key) {
        this.fragment = fragment;
        this.separatorPref = separatorPref;
        this.key = key;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        Context context = fragment.getContext();
        if (context != null) {
            // Integer division drops partial minutes: 900000 ms gives 15, and 90000 ms gives 1.
            long alarmDuration = SettingsStore.getInstance(context).getAlarmDuration() / 60000L;
            // Out-of-range stored values fall back to 10 minutes
            long minutes = alarmDuration < 1 || alarmDuration > 20 ? 10L : alarmDuration;
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(1);
            picker.setMaxValue(20);
            // The range is set before the value, so the initial value is placed within 1–20.
            picker.setValue((int) minutes);
            // Stops scrolling from wrapping past 20 back to 1, or below 1 up to 20.
            picker.setWrapSelectorWheel(false);
            LinearLayout layout = new LinearLayout(context);
            // Horizontal row with centred gravity, full width and wrapped height.
            layout.setOrientation(0);
            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(picker);
            TextView label = new TextView(context);
            label.setText(fragment.getString(R.string.minutes_unit));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
            label.setTextColor(context.getColor(R.color.defaultColor));
            label.setTypeface(null, Typeface.BOLD);
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This margin and the container padding below are raw pixels, not density-scaled
            // values.
            layoutParams.setMarginStart(32);
            label.setLayoutParams(layoutParams);
            layout.addView(label);
            FrameLayout container = new FrameLayout(context);
            container.addView(layout);
            container.setPadding(32, 24, 32, 8);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(R.string.alarmDuration);
            builder.setIcon(R.drawable.baseline_history_24);
            builder.setMessage(R.string.alarm_duration_dialog_desc);
            builder.setView(container);
            // The separator preference receives the summary, and key is used as the unit text.
            AlarmDurationListener alarmDurationListener = new AlarmDurationListener(picker, context, separatorPref, key);
            builder.setPositiveButton(android.R.string.ok, alarmDurationListener);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
            // True marks the click as handled. False is returned only when the fragment has no
            // context, and in that case no dialog opens.
            return true;
        }
        return false;
    }
}
