/*
 * Receives a picked hour and minute and writes them as two-digit strings into the reminder form's
 * parallel times and minutes lists at this listener's fixed index, then refreshes the form.
 */
package app.timepicker;

import java.util.Locale;

import app.picker.PickerListener;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;

/** Replaces the time at one position of the reminder form with the time picked for it. */
public final class WheelTimeListener implements PickerListener {
    public final NewAlarmFragment fragment;
    public final int index;

    public WheelTimeListener(NewAlarmFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        // A position no longer in the times list is ignored instead of throwing
        // IndexOutOfBoundsException.
        if (index < 0 || index >= fragment.times.size()) return;
        // Locale.ROOT keeps ASCII digits, e.g. hour 7 becomes "07".
        fragment.times.set(index, String.format(Locale.ROOT, "%02d", hour));
        fragment.minutes.set(index, String.format(Locale.ROOT, "%02d", minute));
        // The lists are updated first because the text and chips are rebuilt from them.
        fragment.updateTimesText();
        fragment.refreshChips();
        fragment.dirty = true;
    }
}
