package app.alarms.listeners;

import java.util.Calendar;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;

/**
 * Writes the picked end date into the fragment and marks the form as changed.
 */
public final class DateSetHandler implements DatePickerDialog.OnDateSetListener {
    public final NewAlarmFragment fragment;

    public DateSetHandler(NewAlarmFragment newAlarmFragment) {
        this.fragment = newAlarmFragment;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
        NewAlarmFragment newAlarmFragment = fragment;
        // The DatePicker month arrives zero-based, like Calendar field 2 (MONTH), so it is set
        // unchanged; fields 1 and 5 are YEAR and DAY_OF_MONTH.
        newAlarmFragment.endCalendar.set(Calendar.YEAR, i);
        newAlarmFragment.endCalendar.set(Calendar.MONTH, i2);
        newAlarmFragment.endCalendar.set(Calendar.DAY_OF_MONTH, i3);
        // The end date includes the whole selected day
        newAlarmFragment.endCalendar.set(11, 23);
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, giving 23:59:59.999.
        newAlarmFragment.endCalendar.set(12, 59);
        newAlarmFragment.endCalendar.set(13, 59);
        newAlarmFragment.endCalendar.set(14, 999);
        newAlarmFragment.updateDurationText();
        newAlarmFragment.dirty = true;
    }
}
