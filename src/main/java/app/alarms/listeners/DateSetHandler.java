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

    public DateSetHandler(NewAlarmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // The DatePicker month arrives zero-based, like Calendar.MONTH, so it is set unchanged.
        fragment.endCalendar.set(Calendar.YEAR, year);
        fragment.endCalendar.set(Calendar.MONTH, month);
        fragment.endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The end date includes the whole selected day, up to 23:59:59.999.
        fragment.endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        fragment.endCalendar.set(Calendar.MINUTE, 59);
        fragment.endCalendar.set(Calendar.SECOND, 59);
        fragment.endCalendar.set(Calendar.MILLISECOND, 999);
        fragment.updateDurationText();
        fragment.dirty = true;
    }
}
