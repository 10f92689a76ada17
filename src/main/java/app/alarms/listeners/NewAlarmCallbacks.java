/*
 * Gathers three NewAlarmFragment callbacks in one object. A picked time is appended to the
 * fragment's parallel hour and minute lists. A photo picker result stores and previews the
 * returned image path. The confirm click leaves the screen past the back guard. Edits set the
 * fragment's dirty flag, and leaving clears it.
 */
package app.alarms.listeners;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.alarm.BitmapUtils;
import app.picker.PickerListener;
import app.sos.util.SosUtils;
import app.text.TextPadding;
import app.util.callbacks.ClickAction;

import java.io.File;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;

public final class NewAlarmCallbacks implements PickerListener, ClickAction, ActivityResultCallback {
    public final NewAlarmFragment fragment;

    public NewAlarmCallbacks(NewAlarmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        // Values under 10 go through TextPadding.padLeft with "0", while 10 and above become plain
        // strings, so 14 gives "14".
        String hourText = hour < 10 ? TextPadding.padLeft(hour, "0") : String.valueOf(hour);
        String minuteText = minute < 10 ? TextPadding.padLeft(minute, "0") : String.valueOf(minute);
        // Both lists grow together so one index names one time. AlarmClickHandler reads times and
        // minutes at the same index.
        fragment.times.add(hourText);
        fragment.minutes.add(minuteText);
        fragment.updateTimesText();
        fragment.refreshChips();
        fragment.dirty = true;
    }
    @Override
public void onActivityResult(Object output) {
    ActivityResult result = (ActivityResult) output;
        // Only result code 21 is handled. Any other code, including a cancelled picker, leaves the
        // photo as it was.
        if (result.getResultCode() == 21) {
            try {
                Intent data = result.getData();
                if (data != null) {
                    String imagePath = data.getStringExtra("imagePath");
                    if (imagePath != null) {
                        // The path is stored and dirty is set even when decoding returns null. In
                        // that case only the preview stays unchanged.
                        fragment.alarmData.photoPath = imagePath;
                        Bitmap bitmap = BitmapUtils.loadSampledBitmap(new File(imagePath), 600);
                        if (bitmap != null) {
                            fragment.photoView.setImageBitmap(bitmap);
                        }
                        fragment.dirty = true;
                        Log.i("NuovoRicordamelo", "Image loaded from " + imagePath);
                    }
                }
            } catch (Exception e) {
                SosUtils.showError(fragment.requireContext(), NewAlarmFragment.class, null, e);
            }
        }
    }

    @Override
    public void onClick() {
        fragment.dirty = false;
        // Disable the unsaved-changes guard before leaving the screen
        if (fragment.backCallback != null) {
            fragment.backCallback.setEnabled(false);
        }
        // The press is dispatched after the guard is disabled, so the dispatcher hands it to the
        // next enabled handler.
        fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }
}
