package app.alarms.listeners;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import app.alarm.PickerResultHandler;
import app.sos.util.SosUtils;
import app.util.files.FileUtils;
import app.util.callbacks.AppDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.images.PhotoPickerActivity;

/**
 * One listener type serves several controls of NewAlarmFragment; actionType picks the behaviour,
 * and for 0 the clicked view's id does.
 */
public final class NewAlarmClickListener implements View.OnClickListener {
    public final int actionType;
    public final NewAlarmFragment fragment;

    public NewAlarmClickListener(NewAlarmFragment newAlarmFragment, int i) {
        this.actionType = i;
        this.fragment = newAlarmFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0: {
                ArrayList arrayList = fragment.times;
                if (view.getId() == R.id.button_save) {
                    ArrayList arrayList2 = fragment.dayFlags;
                    String strTrim = fragment.nameText.getText().toString().trim();
                    // Checks run in the order name, times, days; the first failure shows a dialog
                    // and stops the save.
                    if (strTrim.isEmpty()) {
                        AppDialogBuilder.create(fragment.requireContext(), fragment.getString(R.string.attenzione), fragment.getString(R.string.message14));
                        return;
                    }
                    if (fragment.timesText.getText().toString().isEmpty()) {
                        AppDialogBuilder.create(fragment.requireContext(), fragment.getString(R.string.attenzione), fragment.getString(R.string.message16));
                        return;
                    }
                    // A day counts as selected when its flag is 1, so at least one entry must
                    // equal 1.
                    if (!arrayList2.contains(1)) {
                        AppDialogBuilder.create(fragment.requireContext(), fragment.getString(R.string.attenzione), fragment.getString(R.string.no_day_selected));
                        return;
                    }
                    Context applicationContext = fragment.requireContext().getApplicationContext();
                    // The forever checkbox is passed on as 1 or 0.
                    int i = fragment.foreverCheckBox.isChecked() ? 1 : 0;
                    long timeInMillis = fragment.endCalendar.getTimeInMillis();
                    String str = fragment.alarmData != null ? fragment.alarmData.photoPath : null;
                    // The lists are copied so the background save works on a snapshot that later
                    // edits on screen cannot change.
                    ArrayList arrayList3 = new ArrayList(arrayList);
                    ArrayList arrayList4 = new ArrayList(fragment.minutes);
                    ArrayList arrayList5 = new ArrayList(arrayList2);
                    // Saving touches the database, so it runs off the main thread
                    ((Executor) PickerResultHandler.getInstance().target).execute(new SaveAlarmTask(fragment, applicationContext, strTrim, arrayList3, arrayList4, str, arrayList5, timeInMillis, i));
                    return;
                }
                if (view.getId() == R.id.button_cancella) {
                    // Removes the most recently added time; with no times it does nothing.
                    if (arrayList.isEmpty()) {
                        return;
                    }
                    fragment.removeTime(arrayList.size() - 1);
                    return;
                }
                if (view.getId() == R.id.button_orario) {
                    fragment.showTimePicker();
                    return;
                }
                if (view.getId() == R.id.row_date_picker) {
                    // The end date can be picked from tomorrow up to one year from now; Calendar
                    // field 6 is DAY_OF_YEAR and 1 is YEAR.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(6, 1);
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(1, 1);
                    // The dialog opens on the current end date, read from fields 1, 2 and 5 (YEAR,
                    // MONTH, DAY_OF_MONTH).
                    DatePickerDialog datePickerDialog = new DatePickerDialog(fragment.requireContext(), R.style.GreenTimePickerTheme, new DateSetHandler(fragment), fragment.endCalendar.get(1), fragment.endCalendar.get(2), fragment.endCalendar.get(5));
                    datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    datePickerDialog.getDatePicker().setMaxDate(calendar2.getTimeInMillis());
                    datePickerDialog.show();
                    return;
                }
                if (view.getId() == R.id.mFoto || view.getId() == R.id.editPhotoText || view.getId() == R.id.photo_container) {
                    try {
                        // A path that is null, empty, the text "null" or a missing file all count
                        // as no photo. New names carry milliseconds, so two picks in the same
                        // second still get distinct files.
                        String str2 = fragment.alarmData != null ? fragment.alarmData.photoPath : null;
                        // Reuse the existing photo file if there is one, otherwise create a new timestamped one
                        File file = (str2 == null || str2.isEmpty() || "null".equalsIgnoreCase(str2) || !new File(str2).exists())
                                ? FileUtils.createPhotoFile(fragment.requireContext(),
                                        "photos//" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg")
                                : new File(str2);
                        Intent intent = new Intent(fragment.requireContext(), PhotoPickerActivity.class);
                        intent.putExtra("destinationFile", file.getAbsolutePath());
                        intent.putExtra("placeholderRes", R.drawable.default_pill);
                        intent.putExtra("title", fragment.getString(R.string.medication_photo_title));
                        fragment.pickerLauncher.launch(intent);
                        return;
                    } catch (Exception e) {
                        // Any failure while creating the file or launching the picker is reported
                        // and ends the click.
                        SosUtils.showError(fragment.requireContext(), NewAlarmFragment.class, null, e);
                        return;
                    }
                }
                // Day indexes run from Monday 1 to Saturday 6, with Sunday 0.
                if (view.getId() == R.id.mLunedi) {
                    fragment.toggleDay(1);
                    return;
                }
                if (view.getId() == R.id.mMartedi) {
                    fragment.toggleDay(2);
                    return;
                }
                if (view.getId() == R.id.mMercoledi) {
                    fragment.toggleDay(3);
                    return;
                }
                if (view.getId() == R.id.mGiovedi) {
                    fragment.toggleDay(4);
                    return;
                }
                if (view.getId() == R.id.mVenerdi) {
                    fragment.toggleDay(5);
                    return;
                } else if (view.getId() == R.id.mSabato) {
                    fragment.toggleDay(6);
                    return;
                } else {
                    if (view.getId() == R.id.mDomenica) {
                        fragment.toggleDay(0);
                        return;
                    }
                    return;
                }
            }
            // Case 1 and any unknown actionType both open the time picker.
            case 1:
                fragment.showTimePicker();
                return;
            case 2:
                NewAlarmFragment newAlarmFragment = fragment;
                CompoundButton compoundButton = newAlarmFragment.foreverCheckBox;
                if (compoundButton != null) {
                    compoundButton.setChecked(true);
                }
                // Cases 2 and 3 keep the checkbox and the duration mode in step; if the checkbox
                // is null, the mode still changes.
                newAlarmFragment.setDurationMode(true);
                newAlarmFragment.dirty = true;
                return;
            case 3:
                NewAlarmFragment newAlarmFragment2 = fragment;
                CompoundButton compoundButton2 = newAlarmFragment2.foreverCheckBox;
                if (compoundButton2 != null) {
                    compoundButton2.setChecked(false);
                }
                newAlarmFragment2.setDurationMode(false);
                newAlarmFragment2.dirty = true;
                return;
            case 4:
                fragment.setDaysMode(true, true);
                fragment.dirty = true;
                return;
            case 5: {
                // If no flag was 0 before the mode change, all seven flags are reset to 0 and
                // their buttons redrawn; otherwise they are kept. For example, seven 1s become
                // seven 0s, while 1,0,1,0,0,0,0 stays.
                ArrayList arrayList6 = fragment.dayFlags;
                boolean zContains = arrayList6.contains(0);
                fragment.setDaysMode(false, true);
                if (!zContains) {
                    // Assumes dayFlags holds at least seven entries.
                    for (int i2 = 0; i2 < 7; i2++) {
                        arrayList6.set(i2, 0);
                        fragment.updateDayButton(i2);
                    }
                }
                fragment.dirty = true;
                return;
            }
            default:
                fragment.showTimePicker();
                return;
        }
    }
}
