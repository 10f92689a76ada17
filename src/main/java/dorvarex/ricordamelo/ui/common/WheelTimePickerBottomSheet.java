/*
 * Bottom sheet with two NumberPicker wheels, hours 0–23 and minutes 0–59, seeded from the
 * arguments "arg_hour" and "arg_minute" or from 8:00. Each wheel gets a shared two-digit
 * formatter, wrap-around scrolling, the same styling and a PickerValueListener built from this
 * fragment and a tag, 0 for hours and 1 for minutes. The cancel and confirm buttons get
 * ButtonClickListener with tags 0 and 1 in the same way. The pickers and callback are public
 * fields, and this class itself never assigns callback.
 */
package dorvarex.ricordamelo.ui.common;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import app.alarms.listeners.WindowInsetsHelper;

import timepicker.TwoDigitFormatter;
import timepicker.PickerValueListener;
import timepicker.ButtonClickListener;
import app.picker.PickerListener;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.BaseBottomSheetDialogFragment;

public class WheelTimePickerBottomSheet extends BaseBottomSheetDialogFragment {

    /**
     * Assigned in onViewCreated; null before that, or when the layout lacks the id.
     */
    public NumberPicker hoursPicker;
    public NumberPicker minutesPicker;
    public PickerListener callback;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wheel_time_picker, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        int initHour = 8;
        int initMinute = 0;
        // The defaults apply both when there is no arguments bundle and when a key is absent from
        // it.
        if (getArguments() != null) {
            initHour = getArguments().getInt("arg_hour", 8);
            initMinute = getArguments().getInt("arg_minute", 0);
        }

        hoursPicker = view.findViewById(R.id.np_hours);
        minutesPicker = view.findViewById(R.id.np_minutes);
        View btnCancel = view.findViewById(R.id.btn_time_cancel);
        View btnConfirm = view.findViewById(R.id.btn_time_confirm);

        // Formatter a due cifre condiviso da ore e minuti
        NumberPicker.Formatter twoDigit = new TwoDigitFormatter();

        // Hours: 00 – 23
        if (hoursPicker != null) {
            hoursPicker.setMinValue(0);
            hoursPicker.setMaxValue(23);
            hoursPicker.setFormatter(twoDigit);
            // Called after the range is set, so the initial value is checked against 0–23 and not
            // against the picker's default range.
            hoursPicker.setValue(initHour);
            hoursPicker.setWrapSelectorWheel(true);
            styleNumberPicker(hoursPicker);
            hoursPicker.setOnValueChangedListener(new PickerValueListener(this, 0));
        }

        // Minutes: 00 – 59
        if (minutesPicker != null) {
            minutesPicker.setMinValue(0);
            minutesPicker.setMaxValue(59);
            minutesPicker.setFormatter(twoDigit);
            minutesPicker.setValue(initMinute);
            minutesPicker.setWrapSelectorWheel(true);
            styleNumberPicker(minutesPicker);
            minutesPicker.setOnValueChangedListener(new PickerValueListener(this, 1));
        }

        if (btnCancel != null) btnCancel.setOnClickListener(new ButtonClickListener(this, 0));

        if (btnConfirm != null) btnConfirm.setOnClickListener(new ButtonClickListener(this, 1));
    }

    public final void styleNumberPicker(NumberPicker picker) {
        // Returns early when the fragment is not attached, because requireContext would throw.
        if (picker == null || getContext() == null) return;
        int textColor = requireContext().getColor(R.color.defaultColorDark);
        float textSizeSp = 34f;
        // NumberPicker.setTextSize takes pixels, so 34 sp is converted with the display metrics.
        float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());

        // API 29 added public setters for the wheel's text size and color, and the helper handles
        // the divider there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextSize(textSizePx);
            picker.setTextColor(textColor);
            WindowInsetsHelper.removeDividerHeight(picker);
        } else {
            // Nascondi le linee divisorie tramite riflessione (solo pre-API 29)
            try {
                // Reads a private framework field; any failure, such as the field being absent, is
                // swallowed and the dividers stay visible.
                Field selectionDividerField = NumberPicker.class.getDeclaredField("mSelectionDivider");
                selectionDividerField.setAccessible(true);
                selectionDividerField.set(picker, new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ignored) {
            }
        }

        // The EditText child shows the selected value; it gets the same size and color as the
        // wheel, and turning off focus stops taps from starting keyboard editing.
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                editText.setTextColor(textColor);
                editText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                editText.setFocusable(false);
            }
        }
    }
}
