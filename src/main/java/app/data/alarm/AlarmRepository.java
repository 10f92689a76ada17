/*
 * Built from a Context, it reads and converts rows, usually through getInstance. Built from a
 * pairing controller, it has no database and only the pairing outcome methods may be used, since
 * the database methods cast dbHelper. Rows become AlarmEntity through fromCursor, and
 * toContentValues builds rows for writing. The outcome methods change the sheet only while it is
 * attached; otherwise they post a notification.
 */
package app.data.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.alarm.PickerResultHandler;
import app.data.database.SosDatabaseHelper;
import app.data.entity.AlarmEntity;
import app.sos.AppCompatHelper;
import app.sos.ui.EnterPinCallback;
import app.sos.util.ConnectionRequestManager;
import app.sos.util.SosUtils;
import app.util.callbacks.AppDialogBuilder;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

import dorvarex.ricordamelo.services.ReminderReceiver;

/**
 * The reminders stored in AvvertimiTable. The hour, minute and day lists are kept in their TEXT
 * columns as comma-separated values, e.g. Ore "08,20", Minuti "00,30", Days "1,1,1,1,1,1,1".
 * Built with a PIN pairing controller instead, it receives the outcome of that pairing: dbHelper
 * then holds the controller and defaultName the other phone's avatar from its card.
 */
public class AlarmRepository {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile AlarmRepository instance;
    public Object dbHelper;
    public Context context;
    public Object defaultName;

    public AlarmRepository(PickerResultHandler pairing, String cardAvatar) {
        this.dbHelper = pairing;
        // The controller's target is the application context passed to the pairing controller.
        this.context = (Context) pairing.target;
        this.defaultName = cardAvatar;
    }

    public AlarmRepository(Context context) {
        // The application context is kept, since the shared instance lives as long as the process.
        this.context = context.getApplicationContext();
        this.dbHelper = new SosDatabaseHelper(this.context);
    }

    public static AlarmRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmRepository.class) {
                if (instance == null) {
                    // The first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new AlarmRepository(context);
                }
            }
        }
        return instance;
    }

    public static ContentValues toContentValues(AlarmEntity alarm, boolean includeId) {
        ContentValues values = new ContentValues();
        // The ID is included only on request, so the caller decides whether the row carries its
        // own ID.
        if (includeId) {
            values.put("ID", alarm.id);
        }
        values.put("Nome", alarm.title);
        // For example, times ["08", "20"] are stored as "08,20".
        values.put("Ore", String.join(",", alarm.times));
        values.put("Minuti", String.join(",", alarm.minutes));
        ArrayList<String> days = new ArrayList<>();
        // Day flags become text, e.g. [1, 1, 1, 1, 1, 1, 1] is stored as "1,1,1,1,1,1,1".
        for (Integer d : alarm.dayFlags) days.add(String.valueOf(d));
        values.put("Days", String.join(",", days));
        values.put("ImagePath", alarm.photoPath);
        values.put("WhenToFinish", alarm.endDateMillis);
        values.put("Forever", alarm.forever);
        return values;
    }

    private static ArrayList<String> split(String text) {
        ArrayList<String> list = new ArrayList<>();
        // Null or blank text gives an empty list rather than one empty item. Each part is trimmed,
        // so "08, 20" reads as "08" and "20".
        if (text != null && !text.trim().isEmpty()) {
            for (String part : text.split(",")) list.add(part.trim());
        }
        return list;
    }

    private static AlarmEntity fromCursor(Cursor c) {
        ArrayList<Integer> days = new ArrayList<>();
        // A non-numeric day entry makes Integer.valueOf throw NumberFormatException, which fails
        // the whole query.
        for (String d : split(c.getString(c.getColumnIndexOrThrow("Days")))) days.add(Integer.valueOf(d));
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // result.
        return new AlarmEntity(c.getInt(c.getColumnIndexOrThrow("ID")), c.getString(c.getColumnIndexOrThrow("Nome")),
                split(c.getString(c.getColumnIndexOrThrow("Ore"))), split(c.getString(c.getColumnIndexOrThrow("Minuti"))),
                c.getString(c.getColumnIndexOrThrow("ImagePath")), days,
                c.getLong(c.getColumnIndexOrThrow("WhenToFinish")), c.getInt(c.getColumnIndexOrThrow("Forever")));
    }

    private ArrayList<AlarmEntity> query(String selection, String[] args) {
        ArrayList<AlarmEntity> alarms = new ArrayList<>();
        SQLiteDatabase db = ((SosDatabaseHelper) dbHelper).getReadableDatabase();
        // Try-with-resources closes the cursor even when a row fails to convert; rows come back
        // ordered by ID.
        try (Cursor c = db.query("AvvertimiTable", null, selection, args, null, null, "ID")) {
            while (c.moveToNext()) alarms.add(fromCursor(c));
        }
        return alarms;
    }

    public ArrayList<AlarmEntity> getAllAlarms() {
        return query(null, null);
    }

    /** The reminder with this ID, or null when there is none. */
    public AlarmEntity getAlarm(int id) {
        ArrayList<AlarmEntity> found = query("ID=?", new String[]{String.valueOf(id)});
        // Only the first match is returned, or null when the list is empty.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Called after the table changed: every reminder's next ring is set again. */
    public void notifyChanged() {
        ReminderReceiver.rescheduleAll(context);
    }

    public void close() {
        ((SosDatabaseHelper) dbHelper).close();
    }

    private EnterPinBottomSheetDialogFragment pinSheet() {
        return (EnterPinBottomSheetDialogFragment) ((PickerResultHandler) dbHelper).extra;
    }

    /** The other phone approved: it becomes a contact of this phone, and the sheet says so. */
    public void onApproved(String name, String topic, String key, String avatar) {
        ConnectionRequestManager.cancelActionNotification(context);
        // A null or blank avatar in the answer falls back to the one read from the card.
        String contactAvatar = avatar == null || avatar.trim().isEmpty() ? (String) defaultName : avatar;
        SosUtils.addMutualContact(context, topic, name, key, contactAvatar);
        AppCompatHelper.startProtection(context);
        EnterPinBottomSheetDialogFragment sheet = pinSheet();
        // A detached sheet cannot show a dialog, so the outcome goes to a notification instead.
        if (sheet.isAdded() && sheet.getView() != null) {
            AppDialogBuilder dialog = new AppDialogBuilder(sheet.requireActivity(), 1);
            dialog.setTitle(sheet.getString(R.string.sos_connected_title));
            dialog.setMessage(sheet.getString(R.string.sos_connected_msg, name));
            dialog.positiveText = sheet.getString(android.R.string.ok);
            // The OK button's action gets this object and code 0.
            dialog.positiveListener = new EnterPinCallback(this, 0);
            dialog.show();
        } else {
            ConnectionRequestManager.postResultNotification(context, context.getString(R.string.sos_connected_title), context.getString(R.string.sos_connected_msg, name));
        }
    }

    /** The review demo: its caregiver is connected as an approved contact. */
    public void addDemoCaregiver(String name, String topic, String key, String avatar) {
        // Uses the same path as a real approval, so the demo caregiver ends up a contact in the
        // same way.
        onApproved(name, topic, key, avatar);
    }

    /** The pairing ended without an answer: back to the PIN input with the message. */
    public void postStatusMessage(String message) {
        // The action notification is removed first, in both branches.
        ConnectionRequestManager.cancelActionNotification(context);
        EnterPinBottomSheetDialogFragment sheet = pinSheet();
        if (sheet.isAdded() && sheet.getView() != null) {
            EnterPinBottomSheetDialogFragment.showInputState(sheet);
            EnterPinBottomSheetDialogFragment.showMessage(sheet, 2, sheet.getString(R.string.sos_waiting_title), message, null);
        } else {
            ConnectionRequestManager.postResultNotification(context, context.getString(R.string.sos_waiting_title), message);
        }
    }
}
