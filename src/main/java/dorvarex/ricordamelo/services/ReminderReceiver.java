/*
 * Keeps one exact alarm per reminder and turns each firing into a ring. schedule and rescheduleAll
 * arm alarms through ringIntent. When an alarm fires, onReceive calls ring to start the sound, the
 * read-aloud and the notification, then calls schedule to arm the next occurrence. The IDs armed
 * last time are kept in the reminder_schedule preferences, so rescheduleAll can cancel the alarms
 * of reminders that no longer exist.
 */
package dorvarex.ricordamelo.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.alarm.AlarmRinger;
import app.alarm.AppRepository;
import app.data.alarm.AlarmRepository;
import app.data.database.SettingsStore;
import app.data.entity.AlarmEntity;
import app.notify.AppNotificationManager;
import app.sos.AppCompatHelper;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;

/**
 * Rings the reminders. Every stored reminder has one exact AlarmManager alarm at its next ring
 * (request code = its ID); a ring shows the alarm notification with FullAlarmActivity as its
 * full-screen intent and sets the reminder's following ring. The snooze re-ring and a swiped SOS
 * notification arrive here too.
 */
public class ReminderReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_TRIGGER = "dorvarex.ricordamelo.ACTION_ALARM_TRIGGER";
    public static final String ACTION_SNOOZE_TRIGGER = "dorvarex.ricordamelo.ACTION_SNOOZE_TRIGGER";
    public static final String ACTION_SOS_NOTIFICATION_SWIPED = "dorvarex.ricordamelo.ACTION_SOS_NOTIFICATION_SWIPED";
    /**
     * Preference file holding the string set "ids": the reminder IDs armed by the last
     * rescheduleAll.
     */
    private static final String PREFS = "reminder_schedule";

    /**
     * The intent's component, action and request code identify the alarm, and extras take no part
     * in PendingIntent matching. So a call with time null still matches the alarm armed with a
     * time, and can cancel it.
     */
    private static PendingIntent ringIntent(Context context, int id, String time) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_ALARM_TRIGGER);
        intent.putExtra("ID", id);
        if (time != null) intent.putExtra("Orario", time);
        return AppCompatHelper.getBroadcastPendingIntent(context, id, intent, true);
    }

    /** Sets the reminder's next ring, or cancels it when the reminder has none left. */
    public static void schedule(Context context, AlarmEntity alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // 0 means the reminder has no ring left, so its armed alarm is cancelled.
        long next = alarm.nextAlarmTime();
        if (next == 0L) {
            am.cancel(ringIntent(context, alarm.id, null));
            return;
        }
        // The ring time travels as HH:mm text in the default locale, e.g. 08:30, for display.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(next));
        // Arming with the same PendingIntent replaces any earlier alarm for this reminder.
        // Allow-while-idle lets it fire during Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, ringIntent(context, alarm.id, time));
    }

    /** Schedules every stored reminder and cancels the rings of those deleted since the last call. */
    public static synchronized void rescheduleAll(Context context) {
        // The method is synchronized so two passes cannot interleave their read and write of the
        // ids set.
        ArrayList<AlarmEntity> alarms = AlarmRepository.getInstance(context).getAllAlarms();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>();
        for (AlarmEntity alarm : alarms) {
            schedule(context, alarm);
            ids.add(String.valueOf(alarm.id));
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Example: stored ids {1, 2, 3} with reminders 1 and 3 now present cancels 2 and saves {1,
        // 3}.
        for (String old : prefs.getStringSet("ids", new HashSet<>())) {
            if (!ids.contains(old) && am != null) {
                am.cancel(ringIntent(context, Integer.parseInt(old), null));
            }
        }
        prefs.edit().putStringSet("ids", ids).apply();
    }

    /**
     * Starts the ringer and posts the alarm notification whose full-screen intent opens
     * FullAlarmActivity; with read-aloud on (ttsMode), the reminder's name is read until the
     * ringing stops.
     */
    public static void ring(Context context, int id, String time) {
        AlarmEntity alarm = AlarmRepository.getInstance(context).getAlarm(id);
        String title = alarm != null && alarm.title != null ? alarm.title : context.getString(R.string.app_name);
        Intent screen = new Intent(context, FullAlarmActivity.class);
        screen.putExtra("ID", id);
        screen.putExtra("Orario", time);
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request code id with UPDATE_CURRENT keeps one screen intent per reminder, whose extras
        // the latest ring refreshes.
        PendingIntent screenPi = PendingIntent.getActivity(context, id, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent dismiss = new Intent(context, NotificationDismissReceiver.class);
        // Distinct data URIs per action and reminder keep the dismiss and snooze intents from
        // matching each other or another reminder's.
        dismiss.setData(Uri.parse("pillsos://alarm/ring/" + id));
        dismiss.putExtra("ID", id);
        Intent snooze = new Intent(context, SnoozeReceiver.class);
        snooze.setData(Uri.parse("pillsos://alarm/snooze/" + id));
        snooze.putExtra("ID", id);
        snooze.putExtra("Orario", time);
        // Their request codes are id*10+1 and id*10+2, e.g. reminder 7 uses 71 and 72.
        RemoteViews popup = AppNotificationManager.buildAlarmPopup(context, title, time,
                AppCompatHelper.getBroadcastPendingIntent(context, id * 10 + 1, dismiss, false),
                AppCompatHelper.getBroadcastPendingIntent(context, id * 10 + 2, snooze, false));
        // The sound starts before read-aloud and the notification. Read-aloud is on unless ttsMode
        // is stored false.
        AlarmRinger.getInstance().startRinging(context, id);
        if (SettingsStore.getInstance(context).databasePrefs.getBoolean("ttsMode", true)) {
            AppRepository voice = PillSOS.getInstance(context);
            voice.active = true;
            voice.speak(title);
        }
        AppNotificationManager.showAlarmNotification(context, id, "pillsos_alarms_channel_v3", title, time,
                popup, screenPi, screenPi, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Swipe broadcasts carry no reminder ID, so they are handled before the ID check.
        if (ACTION_SOS_NOTIFICATION_SWIPED.equals(action)) {
            // A swiped SOS alarm comes back until it is dismissed.
            AppNotificationManager.getInstance().showSosNotification(context,
                    intent.getStringExtra("username"), intent.getStringExtra("topic"), intent.getStringExtra("message"));
            return;
        }
        int id = intent.getIntExtra("ID", -1);
        // Without an ID nothing can ring or be rescheduled.
        if (id == -1) return;
        ring(context, id, intent.getStringExtra("Orario"));
        // A snooze re-ring leaves the regular schedule alone. Other rings arm the next occurrence
        // after ringing, from freshly read reminder data.
        if (!ACTION_SNOOZE_TRIGGER.equals(action)) {
            AlarmEntity alarm = AlarmRepository.getInstance(context).getAlarm(id);
            if (alarm != null) schedule(context, alarm);
        }
    }
}
