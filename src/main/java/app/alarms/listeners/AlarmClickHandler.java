package app.alarms.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.timepicker.WheelTimeListener;

import java.util.ArrayList;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.common.WheelTimePickerBottomSheet;
import dorvarex.ricordamelo.ui.rateme.RateMeDialogFragment;

/**
 * actionType 0 removes the time at index, 1 edits it, and anything else passes index to a
 * RateMeDialogFragment as a rating. target must be of the matching type.
 */
public final class AlarmClickHandler implements View.OnClickListener {
    public final int index;
    public final Fragment target;
    public final int actionType;

    /**
     * Argument order is index, action type, target.
     */
    public AlarmClickHandler(int i, int i2, Fragment obj) {
        this.actionType = i2;
        this.target = obj;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0:
                ((NewAlarmFragment) target).removeTime(this.index);
                break;
            case 1:
                NewAlarmFragment newAlarmFragment = (NewAlarmFragment) target;
                ArrayList arrayList = newAlarmFragment.times;
                int i = this.index;
                // Out-of-range indexes are ignored.
                if (i >= 0 && i < arrayList.size()) {
                    // Fall back to 08:00 if the stored time cannot be parsed
                    int i2 = 8;
                    int i3 = 0;
                    try {
                        // If the hour fails to parse, both values stay at 08:00. If only the
                        // minute fails, the parsed hour is kept with minute 0, so "07" with "xx"
                        // opens at 07:00.
                        i2 = Integer.parseInt((String) arrayList.get(i));
                        i3 = Integer.parseInt(newAlarmFragment.minutes.get(i));
                    } catch (NumberFormatException unused) {
                    }
                    WheelTimePickerBottomSheet bottomSheet = new WheelTimePickerBottomSheet();
                    Bundle bundle = new Bundle();
                    bundle.putInt("arg_hour", i2);
                    bundle.putInt("arg_minute", i3);
                    bottomSheet.setArguments(bundle);
                    // The listener receives the index of the time being edited.
                    bottomSheet.callback = new WheelTimeListener(newAlarmFragment, i);
                    bottomSheet.show(newAlarmFragment.getParentFragmentManager(), "wheel_time_picker_edit");
                }
                break;
            default:
                RateMeDialogFragment rateMeDialogFragment = (RateMeDialogFragment) target;
                rateMeDialogFragment.setRating(this.index, true);
                break;
        }
    }
}
