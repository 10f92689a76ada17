/*
 * Exercises the reminder list and form through the UI and checks both the screen and
 * AlarmRepository. openForm taps the add button and returns the new primary navigation fragment.
 * addTime picks a time through the form's wheel bottom sheet. stored reads the repository
 * directly, so each test can check what was really saved. waitFor is used wherever saving or
 * refreshing the grid finishes later than the click that started it.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dorvarex.ricordamelo.TestSupport.click;
import static dorvarex.ricordamelo.TestSupport.dialogText;
import static dorvarex.ricordamelo.TestSupport.latestDialog;
import static dorvarex.ricordamelo.TestSupport.waitFor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.alarm.AlarmRepository;
import app.data.entity.AlarmEntity;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.common.WheelTimePickerBottomSheet;

/** The reminder list, create and edit, details and delete, and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private static Fragment current(MainActivity activity) {
        // The screen on show is the primary navigation fragment of the nav host's child fragment
        // manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static NewAlarmFragment openForm(MainActivity activity) {
        click(activity.findViewById(android.R.id.content), R.id.fab_add_reminder);
        return (NewAlarmFragment) current(activity);
    }

    private static void addTime(NewAlarmFragment form, int id, int hour, int minute) {
        click(form.requireView(), id);
        // The sheet is found by its tag in the form's parent fragment manager. Its pickers are set
        // directly before the confirm button is tapped.
        WheelTimePickerBottomSheet sheet = (WheelTimePickerBottomSheet) form.getParentFragmentManager().findFragmentByTag("wheel_time_picker");
        sheet.hoursPicker.setValue(hour);
        sheet.minutesPicker.setValue(minute);
        click(sheet.requireView(), R.id.btn_time_confirm);
    }

    private static ArrayList<AlarmEntity> stored(MainActivity activity) {
        // Reads straight from the repository, independent of what the grid shows.
        return AlarmRepository.getInstance(activity).getAllAlarms();
    }

    private static GridView grid(MainActivity activity) {
        return activity.findViewById(R.id.griglia);
    }

    @Test
    public void createShowEditAndDeleteAReminder() {
        MainActivity activity = TestSupport.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());

        NewAlarmFragment form = openForm(activity);
        ((TextView) form.requireView().findViewById(R.id.mNome)).setText("Aspirin");
        // Times are added with 20:30 first and 08:00 second, and the card later lists them in the
        // order 08:00, 20:30.
        addTime(form, R.id.button_empty_add_time, 20, 30);
        addTime(form, R.id.button_orario, 8, 0);
        click(form.requireView(), R.id.toggle_days_custom);
        click(form.requireView(), R.id.mLunedi);
        click(form.requireView(), R.id.mMercoledi);
        // Choosing an end date 20 days ahead makes the reminder end on that date, which is why
        // forever is saved as 0.
        click(form.requireView(), R.id.toggle_duration_until);
        click(form.requireView(), R.id.row_date_picker);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 20);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(form.requireView(), R.id.button_save);

        // Waits for the adapter count and also for the laid-out child, because the card's views
        // are read from getChildAt(0).
        waitFor(() -> grid(activity) != null && grid(activity).getAdapter() != null && grid(activity).getAdapter().getCount() == 1 && grid(activity).getChildCount() == 1);
        AlarmEntity saved = stored(activity).get(0);
        assertEquals("Aspirin", saved.title);
        assertEquals(0, saved.forever);
        // The end date is compared by day of the year, so the saved time of day does not matter.
        assertEquals(end.get(Calendar.DAY_OF_YEAR), dayOf(saved.endDateMillis));
        View card = grid(activity).getChildAt(0);
        assertEquals("Aspirin", ((TextView) card.findViewById(R.id.textnome)).getText().toString());
        assertEquals("08:00 • 20:30", ((TextView) card.findViewById(R.id.textView5)).getText().toString());
        assertFalse(((TextView) card.findViewById(R.id.mTextNextAlarm)).getText().toString().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyMessage).getVisibility());

        // The countdown dialog, then edit.
        grid(activity).performItemClick(card, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog countdown = latestDialog();
        assertEquals("Aspirin", ((TextView) countdown.findViewById(R.id.tvDrugName)).getText().toString());
        countdown.findViewById(R.id.mEditButton).performClick();
        ShadowLooper.idleMainLooper();
        NewAlarmFragment edit = (NewAlarmFragment) current(activity);
        assertTrue(edit.editing);
        assertEquals(2, edit.times.size());
        ((TextView) edit.requireView().findViewById(R.id.mNome)).setText("Aspirin 100");
        click(edit.requireView(), R.id.button_save);
        waitFor(() -> grid(activity) != null && grid(activity).getChildCount() == 1
                && "Aspirin 100".equals(((TextView) grid(activity).getChildAt(0).findViewById(R.id.textnome)).getText().toString()));
        // Saving an edit replaces the reminder instead of adding a second one.
        assertEquals(1, stored(activity).size());

        // Delete after confirming.
        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // Delete asks for confirmation first, and the reminder is removed only when that dialog's
        // positive button is tapped.
        latestDialog().findViewById(R.id.mDeleteButton).performClick();
        ShadowLooper.idleMainLooper();
        latestDialog().findViewById(R.id.btnDialogPositive).performClick();
        waitFor(() -> activity.findViewById(R.id.emptyMessage) != null && activity.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);
        assertTrue(stored(activity).isEmpty());
    }

    private static int dayOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void theFormRefusesMissingFieldsAndATakenName() {
        MainActivity activity = TestSupport.launch();
        NewAlarmFragment form = openForm(activity);
        click(form.requireView(), R.id.button_save);
        // The checks run in order. An empty name gives message14, a name without a time gives
        // message16, and custom days with none chosen gives no_day_selected. Nothing is stored
        // until everyday is chosen.
        assertEquals(activity.getString(R.string.message14), dialogText(R.id.tvDialogMessage));

        ((TextView) form.requireView().findViewById(R.id.mNome)).setText("Vitamin D");
        click(form.requireView(), R.id.button_save);
        assertEquals(activity.getString(R.string.message16), dialogText(R.id.tvDialogMessage));

        addTime(form, R.id.button_empty_add_time, 9, 15);
        click(form.requireView(), R.id.toggle_days_custom);
        click(form.requireView(), R.id.button_save);
        assertEquals(activity.getString(R.string.no_day_selected), dialogText(R.id.tvDialogMessage));
        assertTrue(stored(activity).isEmpty());

        click(form.requireView(), R.id.toggle_days_everyday);
        click(form.requireView(), R.id.button_save);
        // The save has gone through once the form is no longer the screen on show.
        waitFor(() -> current(activity) != form);
        assertEquals(1, stored(activity).size());

        NewAlarmFragment second = openForm(activity);
        ((TextView) second.requireView().findViewById(R.id.mNome)).setText("Vitamin D");
        addTime(second, R.id.button_empty_add_time, 21, 0);
        click(second.requireView(), R.id.button_save);
        // A second reminder with a taken name gets a dialog titled with that name and dialog_t_3,
        // and storage keeps just the first one.
        waitFor(() -> ("Vitamin D " + activity.getString(R.string.dialog_t_3)).equals(dialogText(R.id.tvDialogTitle)));
        assertEquals(1, stored(activity).size());
    }
}
