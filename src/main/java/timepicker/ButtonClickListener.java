/*
 * One listener class serves both sheet buttons, and its kind decides whether the wheels' current
 * values reach the callback before the sheet closes.
 */
package timepicker;

import android.view.View;

import dorvarex.ricordamelo.ui.common.WheelTimePickerBottomSheet;

/** The time sheet's buttons: kind 0 cancels, kind 1 hands the chosen time to the callback. */
public final class ButtonClickListener implements View.OnClickListener {
    public final WheelTimePickerBottomSheet sheet;
    public final int kind;

    public ButtonClickListener(WheelTimePickerBottomSheet sheet, int kind) {
        this.sheet = sheet;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // The callback fires only for kind 1 with a callback and both wheels set, and every kind
        // still dismisses the sheet, even when a part is missing.
        if (kind == 1 && sheet.callback != null && sheet.hoursPicker != null && sheet.minutesPicker != null) {
            sheet.callback.onTimeSelected(sheet.hoursPicker.getValue(), sheet.minutesPicker.getValue());
        }
        sheet.dismiss();
    }
}
