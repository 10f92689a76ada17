/*
 * Drives a reminder's ring from start to finish under Robolectric. A reminder row is written
 * straight into the database and the repository is told of it. The scheduled AlarmManager trigger
 * is then found by its intent action and fired by sending its PendingIntent, as the platform
 * would. Each test then follows one path: the full-screen activity, the notification's snooze and
 * dismiss receivers, the main activity's dialog, the ring timing out, or a boot. Along the way it
 * checks AlarmRinger's shared ringing flag, the shadow AlarmManager and the posted notification.
 * The last test calls nextAlarmTime with a fixed clock and needs no app.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.alarm.AlarmRinger;
import app.data.alarm.AlarmRepository;
import app.data.database.SosDatabaseHelper;
import app.data.entity.AlarmEntity;
import dorvarex.ricordamelo.services.BootReceiver;
import dorvarex.ricordamelo.services.MissedAlarmReceiver;
import dorvarex.ricordamelo.services.NotificationDismissReceiver;
import dorvarex.ricordamelo.services.ReminderReceiver;
import dorvarex.ricordamelo.services.SnoozeReceiver;
import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;
import dorvarex.ricordamelo.ui.alarms.MainActivity;

/** Ringing, snooze and dismiss, after reboot, a missed reminder on the phone, and the next-ring rules. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    /**
     * Set by saveReminderIn from the freshly launched app, and read by every lookup helper below,
     * so each test that uses them saves a reminder first.
     */
    private Context context;

    /** Stores a reminder ringing every day at the given time from now, as a save does. */
    private AlarmEntity saveReminderIn(int minutesAhead) {
        // Launching clears the app's singletons first, so the reminder goes into this test's own
        // database.
        context = TestSupport.launch().getApplicationContext();
        // Granted so the ring can post its notification, which the tests read back under the
        // reminder's id.
        shadowOf((Application) context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesAhead);
        // Hours and minutes are parallel string lists, one entry per daily time. Dropping the
        // seconds still leaves the ring one to two minutes ahead, so it is in the future when it
        // is scheduled.
        AlarmEntity alarm = new AlarmEntity(0, "Aspirin", new ArrayList<>(Arrays.asList(String.valueOf(at.get(Calendar.HOUR_OF_DAY)))),
                new ArrayList<>(Arrays.asList(String.valueOf(at.get(Calendar.MINUTE)))), null,
                new ArrayList<>(Arrays.asList(1, 1, 1, 1, 1, 1, 1)), 0L, 1);
        alarm.normalize();
        AlarmRepository repository = AlarmRepository.getInstance(context);
        // The row id returned by the insert becomes the alarm's id, which is also the id the
        // ring's notification is posted under.
        alarm.id = (int) ((SosDatabaseHelper) repository.dbHelper).getWritableDatabase().insert("AvvertimiTable", null, AlarmRepository.toContentValues(alarm, false));
        // The row went around the repository, so the repository is told of the change here; the
        // callers look for the scheduled ring straight after.
        repository.notifyChanged();
        return alarm;
    }

    /** Saves a reminder two minutes ahead and fires its scheduled ring, as AlarmManager would. */
    private AlarmEntity ringSavedReminder() throws Exception {
        AlarmEntity alarm = saveReminderIn(2);
        // Sending the PendingIntent delivers the trigger broadcast, and idling the main looper
        // runs the receiver and whatever it posts, so the ring has started when this returns.
        scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER).operation.send();
        ShadowLooper.idleMainLooper();
        return alarm;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the given action, or null; the
     * tests use null to check that a trigger was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private Notification notification(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void aSavedReminderRingsAndIsDismissed() throws Exception {
        AlarmEntity alarm = saveReminderIn(2);
        ShadowAlarmManager.ScheduledAlarm ring = scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER);
        // The trigger time must equal the entity's own next-ring computation exactly.
        assertEquals(alarm.nextAlarmTime(), ring.triggerAtTime);

        ring.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(AlarmRinger.getInstance().ringing);
        Notification shown = notification(alarm.id);
        assertNotNull(shown);
        // The activity is built from the very intent the notification would open, so it gets the
        // same extras it would get on a phone.
        Intent screen = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(FullAlarmActivity.class.getName(), screen.getComponent().getClassName());
        // The following ring is set again.
        assertNotNull(scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER));

        ActivityController<FullAlarmActivity> controller = Robolectric.buildActivity(FullAlarmActivity.class, screen).setup();
        FullAlarmActivity full = controller.get();
        assertEquals("Aspirin", ((TextView) full.findViewById(R.id.tv_alarm_title)).getText().toString());
        full.findViewById(R.id.btn_alarm_dismiss).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AlarmRinger.getInstance().ringing);
        assertTrue(full.isFinishing());
        // Dismissing also removes the notification posted under the reminder's id.
        assertNull(notification(alarm.id));
    }

    @Test
    public void snoozeRingsAgainAfterFifteenMinutesAndTheNotificationActionsWork() throws Exception {
        AlarmEntity alarm = ringSavedReminder();
        Intent screen = shadowOf(notification(alarm.id).fullScreenIntent).getSavedIntent();
        FullAlarmActivity full = Robolectric.buildActivity(FullAlarmActivity.class, screen).setup().get();
        // Taken before the click, so the snooze is checked as fifteen minutes from here, with five
        // seconds of slack for the test's own run time.
        long before = System.currentTimeMillis();
        full.findViewById(R.id.btn_alarm_snooze).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AlarmRinger.getInstance().ringing);
        ShadowAlarmManager.ScheduledAlarm snooze = scheduled(ReminderReceiver.ACTION_SNOOZE_TRIGGER);
        assertTrue(Math.abs(snooze.triggerAtTime - before - 15 * 60_000L) < 5_000L);
        snooze.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(AlarmRinger.getInstance().ringing);

        // The notification's buttons: snooze, then dismiss.
        new SnoozeReceiver().onReceive(context, new Intent(context, SnoozeReceiver.class).putExtra("ID", alarm.id));
        assertFalse(AlarmRinger.getInstance().ringing);
        assertNotNull(scheduled(ReminderReceiver.ACTION_SNOOZE_TRIGGER));
        // Dismissing cancels the pending snooze trigger too.
        new NotificationDismissReceiver().onReceive(context, new Intent(context, NotificationDismissReceiver.class).putExtra("ID", alarm.id));
        assertNull(scheduled(ReminderReceiver.ACTION_SNOOZE_TRIGGER));
    }

    @Test
    public void mainActivityOpenedFromTheAlarmOffersDismissAndSnooze() throws Exception {
        AlarmEntity alarm = ringSavedReminder();
        // The "notification_id" extra names the ringing reminder the main activity offers in its
        // dialog; the negative button snoozes it.
        Intent open = new Intent(context, MainActivity.class).putExtra("notification_id", alarm.id);
        Robolectric.buildActivity(MainActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Aspirin", TestSupport.dialogText(R.id.tvDialogTitle));
        TestSupport.latestDialog().findViewById(R.id.btnDialogNegative).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AlarmRinger.getInstance().ringing);
        assertNotNull(scheduled(ReminderReceiver.ACTION_SNOOZE_TRIGGER));
    }

    @Test
    public void anUnansweredAlarmStopsAndReportsTheMissedReminder() throws Exception {
        AlarmEntity alarm = ringSavedReminder();
        assertTrue(AlarmRinger.getInstance().ringing);
        // Moves the looper clock ten minutes ahead, long enough for the unanswered ring to stop on
        // its own.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(AlarmRinger.getInstance().ringing);
        boolean missedSent = false;
        // Only broadcasts addressed to MissedAlarmReceiver count, and the flag keeps the result of
        // the last such broadcast.
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(MissedAlarmReceiver.class.getName())) {
                missedSent = sent.getIntExtra("ID", -1) == alarm.id;
            }
        }
        assertTrue(missedSent);
    }

    @Test
    public void afterABootEveryReminderIsScheduledAgain() {
        AlarmEntity alarm = saveReminderIn(30);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        // Cancelling the trigger by hand leaves the alarm manager as empty as after a reboot,
        // while the reminder row stays stored.
        manager.cancel(scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER).operation);
        assertNull(scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER));
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver reschedules off the main thread, so the test polls instead of
        // asserting at once.
        TestSupport.waitFor(() -> scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER) != null);
        assertEquals(alarm.nextAlarmTime(), scheduled(ReminderReceiver.ACTION_ALARM_TRIGGER).triggerAtTime);
    }

    @Test
    public void nextRingFollowsTheDaysAndTheEndDate() {
        Calendar monday = Calendar.getInstance();
        monday.set(2026, Calendar.DECEMBER, 14, 9, 0, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // Monday 09:00 to Wednesday 08:00 is 15 + 24 + 8 = 47 hours, the offset checked below.
        long now = monday.getTimeInMillis();
        // Hours and minutes pair up by index into 08:00 and 20:30. The seven flags run Sunday
        // first, so index 3 is Wednesday.
        AlarmEntity alarm = new AlarmEntity(1, "Iron", new ArrayList<>(Arrays.asList("8", "20")), new ArrayList<>(Arrays.asList("0", "30")), null,
                new ArrayList<>(Arrays.asList(0, 0, 0, 1, 0, 0, 0)), 0L, 1);
        // Only Wednesdays: from Monday 09:00 the next ring is Wednesday 08:00.
        assertEquals(now + 47 * 3600_000L, alarm.nextAlarmTime(now));
        // Today still has 20:30 when every day is on.
        alarm.dayFlags = new ArrayList<>(Arrays.asList(1, 1, 1, 1, 1, 1, 1));
        // From 09:00, a ring at 20:30 today is 11 h 30 min ahead.
        assertEquals(now + 11 * 3600_000L + 30 * 60_000L, alarm.nextAlarmTime(now));
        // An end date before the next ring ends the reminder.
        alarm.forever = 0;
        alarm.endDateMillis = now + 3600_000L;
        // Zero is the result whenever no ring remains.
        assertEquals(0L, alarm.nextAlarmTime(now));
        // No day chosen: no ring.
        alarm.forever = 1;
        alarm.dayFlags = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0));
        assertEquals(0L, alarm.nextAlarmTime(now));
    }
}
