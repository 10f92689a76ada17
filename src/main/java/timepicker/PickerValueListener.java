/*
 * Attached to a wheel of the time sheet, it plays a clock-tick haptic on the wheel that changed.
 */
package timepicker;

import android.view.HapticFeedbackConstants;
import android.widget.NumberPicker;

import dorvarex.ricordamelo.ui.common.WheelTimePickerBottomSheet;

/** Gives a haptic tick as the hours (kind 0) or minutes (kind 1) wheel turns. */
public final class PickerValueListener implements NumberPicker.OnValueChangeListener {
    public final WheelTimePickerBottomSheet sheet;
    public final int kind;

    public PickerValueListener(WheelTimePickerBottomSheet sheet, int kind) {
        this.sheet = sheet;
        this.kind = kind;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // The tick plays on the picker passed in for every change, whatever the old or new value.
        picker.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
}
