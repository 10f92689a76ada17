/*
 * Handles clicks on the new-alarm screen, with actionType choosing the role. 0 dispatches on the
 * clicked view's id, and 1 to 5 serve single controls. Case 0 validates and saves the form,
 * removes the last time, opens the time, date and photo pickers, and toggles days. Cases 2 and 3
 * set the forever checkbox and duration mode, and 4 and 5 switch the day mode. Saving copies the
 * form's values and hands them to SaveAlarmTask through PickerResultHandler's executor.
 */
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

public final class NewAlarmClickListener implements View.OnClickListener {
    public final int actionType;
    public final NewAlarmFragment fragment;

    public NewAlarmClickListener(NewAlarmFragment fragment, int actionType) {
        this.actionType = actionType;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0: {
                ArrayList times = fragment.times;
                // Checks run in order and stop at the first failure with a warning dialog: an
                // empty trimmed name, then empty times text, then no day flagged 1.
                if (view.getId() == R.id.button_save) {
                    ArrayList dayFlags = fragment.dayFlags;
                    String name = fragment.nameText.getText().toString().trim();
                    if (name.isEmpty()) {
                        AppDialogBuilder.create(fragment.requireContext(), fragment.getString(R.string.attenzione), fragment.getString(R.string.message14));
                        return;
                    }
                    // The shown times text is checked, not the times list, so this check follows
                    // whatever updateTimesText last wrote.
                    if (fragment.timesText.getText().toString().isEmpty()) {
                        AppDialogBuilder.create(fragment.requireContext(), fragment.getString(R.string.attenzione), fragment.getString(R.string.message16));
                        return;
                    }
                    // contains(1) compares against Integer 1, so at least one entry must hold
                    // exactly 1.
                    if (!dayFlags.contains(1)) {
                        AppDialogBuilder.create(fragment.requireContext(), fragment.getString(R.string.attenzione), fragment.getString(R.string.no_day_selected));
                        return;
                    }
                    // The task gets the application context rather than the fragment's, so the
                    // context stays valid if the fragment goes away during the save.
                    Context applicationContext = fragment.requireContext().getApplicationContext();
                    // The forever flag travels as an int, 1 when checked and 0 otherwise.
                    int forever = fragment.foreverCheckBox.isChecked() ? 1 : 0;
                    long endTime = fragment.endCalendar.getTimeInMillis();
                    String photoPath = fragment.alarmData != null ? fragment.alarmData.photoPath : null;
                    // The task gets new lists, so later UI edits to the fragment's lists do not
                    // change what it saves.
                    ArrayList timesCopy = new ArrayList(times);
                    ArrayList minutesCopy = new ArrayList(fragment.minutes);
                    ArrayList dayFlagsCopy = new ArrayList(dayFlags);
                    // Saving touches the database, so it runs off the main thread
                    ((Executor) PickerResultHandler.getInstance().target).execute(new SaveAlarmTask(fragment, applicationContext, name, timesCopy, minutesCopy, photoPath, dayFlagsCopy, endTime, forever));
                    return;
                }
                if (view.getId() == R.id.button_cancella) {
                    // Removes the most recent time. With an empty list it returns rather than
                    // calling removeTime(-1).
                    if (times.isEmpty()) {
                        return;
                    }
                    fragment.removeTime(times.size() - 1);
                    return;
                }
                if (view.getId() == R.id.button_orario) {
                    fragment.showTimePicker();
                    return;
                }
                if (view.getId() == R.id.row_date_picker) {
                    // The end date can be picked from tomorrow up to one year from now.
                    Calendar minDate = Calendar.getInstance();
                    // Opened on some day D, the earliest pickable day is D plus one and the latest
                    // is D one year later.
                    minDate.add(Calendar.DAY_OF_YEAR, 1);
                    Calendar maxDate = Calendar.getInstance();
                    maxDate.add(Calendar.YEAR, 1);
                    // The dialog opens on the current end date.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(fragment.requireContext(), R.style.GreenTimePickerTheme, new DateSetHandler(fragment), fragment.endCalendar.get(Calendar.YEAR), fragment.endCalendar.get(Calendar.MONTH), fragment.endCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                    datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                    datePickerDialog.show();
                    return;
                }
                if (view.getId() == R.id.mFoto || view.getId() == R.id.editPhotoText || view.getId() == R.id.photo_container) {
                    try {
                        // A stored path is reused only when it is non-empty, is not the text
                        // "null" in any letter case, and names an existing file. A path whose file
                        // was deleted, or a stored "NULL", gets a new file named with a
                        // millisecond timestamp.
                        String photoPath = fragment.alarmData != null ? fragment.alarmData.photoPath : null;
                        // Reuse the existing photo file if there is one, otherwise create a new timestamped one
                        File file = (photoPath == null || photoPath.isEmpty() || "null".equalsIgnoreCase(photoPath) || !new File(photoPath).exists())
                                ? FileUtils.createPhotoFile(fragment.requireContext(),
                                        "photos//" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg")
                                : new File(photoPath);
                        // The picker receives the target file's absolute path, a placeholder
                        // drawable and a title as extras, and its result goes to pickerLauncher's
                        // callback.
                        Intent intent = new Intent(fragment.requireContext(), PhotoPickerActivity.class);
                        intent.putExtra("destinationFile", file.getAbsolutePath());
                        intent.putExtra("placeholderRes", R.drawable.default_pill);
                        intent.putExtra("title", fragment.getString(R.string.medication_photo_title));
                        fragment.pickerLauncher.launch(intent);
                        return;
                    } catch (Exception e) {
                        SosUtils.showError(fragment.requireContext(), NewAlarmFragment.class, null, e);
                        return;
                    }
                }
                // The day buttons pass 1 to 6 in order from mLunedi to mSabato and 0 for
                // mDomenica. An id matching none of them is ignored.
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
            // Case 1 and the default case both just open the time picker.
            case 1:
                fragment.showTimePicker();
                return;
            case 2:
                // The checkbox is null-checked, but the duration mode and dirty flag are set even
                // without it. Case 3 mirrors this with false.
                CompoundButton checkedBox = fragment.foreverCheckBox;
                if (checkedBox != null) {
                    checkedBox.setChecked(true);
                }
                fragment.setDurationMode(true);
                fragment.dirty = true;
                return;
            case 3:
                CompoundButton uncheckedBox = fragment.foreverCheckBox;
                if (uncheckedBox != null) {
                    uncheckedBox.setChecked(false);
                }
                fragment.setDurationMode(false);
                fragment.dirty = true;
                return;
            case 4:
                // Case 4 passes true as the first argument to setDaysMode, and case 5 passes
                // false.
                fragment.setDaysMode(true, true);
                fragment.dirty = true;
                return;
            case 5: {
                ArrayList dayFlags = fragment.dayFlags;
                // The check is taken before setDaysMode runs, so it reflects the flags as they
                // were. If every day was 1, all seven are reset to 0 and their buttons redrawn:
                // 1111111 becomes 0000000, while a set such as 1010000 is left as setDaysMode
                // leaves it. dayFlags needs at least seven entries, or set throws
                // IndexOutOfBoundsException.
                boolean hadUnselectedDay = dayFlags.contains(0);
                fragment.setDaysMode(false, true);
                if (!hadUnselectedDay) {
                    for (int day = 0; day < 7; day++) {
                        dayFlags.set(day, 0);
                        fragment.updateDayButton(day);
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
