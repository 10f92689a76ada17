/*
 * Runs once, on the main thread where startRinging posts it, when an alarm has rung for its full
 * duration. It stops the ringer and clears the alarm's notifications and any MissedAlarmReceiver
 * broadcast already scheduled for it. For ordinary ids it then sends that receiver a broadcast at
 * once, and it finishes the alarm activity if a holder is set.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.common.TargetCallback;

import app.notify.AppNotificationManager;
import app.sos.AppCompatHelper;

import dorvarex.ricordamelo.services.MissedAlarmReceiver;
import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;

// A Runnable implementation for alarm ringing timeout logic
public final class AlarmTimeoutRunnable implements Runnable {
    public final AlarmRinger ringer;
    public final long durationMs;
    public final int alarmId;
    public final Context context;

    public AlarmTimeoutRunnable(AlarmRinger ringer, long durationMs, int alarmId, Context context) {
        this.ringer = ringer;
        this.durationMs = durationMs;
        this.alarmId = alarmId;
        this.context = context;
    }

    @Override
    public void run() {
        Log.i("AlarmRinger", "Alarm duration reached (" + durationMs + " ms). Auto-stopping alarm " + alarmId);
        // Stopping first sets ringing to false, so a late sound completion cannot schedule a new
        // stop task.
        ringer.stopRinging(context);

        // Cancella la notifica di mancata risposta precedentemente programmata per il re-trigger
        AppNotificationManager.getInstance().cancelAllNotifications(context, alarmId);
        try {
            Intent rescheduleIntent = new Intent(context, MissedAlarmReceiver.class);
            // For cancel to find the scheduled broadcast, the PendingIntent must match it: the
            // same receiver and request code alarmId. Failures are ignored.
            PendingIntent rescheduleBr = AppCompatHelper.getBroadcastPendingIntent(context, alarmId, rescheduleIntent, true);
            AlarmManager rescheduleAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (rescheduleAm != null) {
                rescheduleAm.cancel(rescheduleBr);
            }
        } catch (Exception ignored) {}

        // Se l'allarme scade, il MissedAlarmReceiver riceverà il prossimo intent
        if (alarmId != -1 && alarmId != 9999 && alarmId != 1001) {
            Intent re = new Intent(context, MissedAlarmReceiver.class);
            re.putExtra("ID", alarmId);
            context.sendBroadcast(re);
        }

        // Read after stopRinging, which leaves this field set; its target must be a
        // FullAlarmActivity, or the cast throws.
        TargetCallback holder = ringer.fullAlarmHolder;
        if (holder != null) {
            ((FullAlarmActivity) holder.target).finishTask();
        }
    }
}
