/*
 * Routes a view click to one of three actions chosen by actionType, with index used as either a
 * time slot or a rating. Zero removes the time at index from a NewAlarmFragment. One opens a wheel
 * time picker preset to that slot's hour and minute. Any other value sets a rating on a
 * RateMeDialogFragment. target must be of the type the chosen case casts to, or the click throws
 * ClassCastException.
 */
package app.alarms.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.timepicker.WheelTimeListener;

import java.util.ArrayList;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.common.WheelTimePickerBottomSheet;
import dorvarex.ricordamelo.ui.rateme.RateMeDialogFragment;

public final class AlarmClickHandler implements View.OnClickListener {
    public final int index;
    public final Fragment target;
    public final int actionType;

    public AlarmClickHandler(int index, int actionType, Fragment target) {
        this.actionType = actionType;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0:
                ((NewAlarmFragment) target).removeTime(this.index);
                break;
            case 1:
                NewAlarmFragment fragment = (NewAlarmFragment) target;
                ArrayList times = fragment.times;
                // An index outside the list, such as -1 or times.size(), opens no picker.
                if (index >= 0 && index < times.size()) {
                    // Fall back to 08:00 if the stored time cannot be parsed
                    int hour = 8;
                    int minute = 0;
                    try {
                        // times holds hour strings and minutes holds minute strings at the same
                        // index. If the hour parses but the minute fails, the parsed hour is kept
                        // and the minute stays 0, so "09" with "x" gives 9:00.
                        hour = Integer.parseInt((String) times.get(index));
                        minute = Integer.parseInt(fragment.minutes.get(index));
                    } catch (NumberFormatException unused) {
                    }
                    WheelTimePickerBottomSheet bottomSheet = new WheelTimePickerBottomSheet();
                    Bundle arguments = new Bundle();
                    arguments.putInt("arg_hour", hour);
                    arguments.putInt("arg_minute", minute);
                    bottomSheet.setArguments(arguments);
                    // The callback gets the fragment and this index, so the picked time can be
                    // tied back to the same slot.
                    bottomSheet.callback = new WheelTimeListener(fragment, index);
                    bottomSheet.show(fragment.getParentFragmentManager(), "wheel_time_picker_edit");
                }
                break;
            default:
                RateMeDialogFragment rateMeFragment = (RateMeDialogFragment) target;
                rateMeFragment.setRating(this.index, true);
                break;
        }
    }
}
