/*
 * Handles a missed-alarm broadcast. It removes the alarm's notification and calls
 * MessageCrypto.resetState. When the intent carried an alarm ID, it also builds a localized SOS
 * text from the user's name and the alarm title and passes it to AppCompatHelper.sendSosAlarm.
 * Without an ID, only notification 9999 is cancelled and no SOS is sent.
 */
package dorvarex.ricordamelo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.data.alarm.AlarmRepository;

import app.data.entity.AlarmEntity;

import androidx.core.app.NotificationManagerCompat;

import app.data.database.SettingsStore;

import app.sos.AppCompatHelper;

import dorvarex.ricordamelo.R;

import app.alarm.MessageCrypto;

public class MissedAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "MissedAlarmReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A value of -1 marks a missing ID extra. It decides both which notification is cancelled
        // and whether an SOS is sent at all.
        int alarmId = intent.getIntExtra("ID", -1);
        Log.i(TAG, "Missed alarm triggered for ID: " + alarmId);

        // Dismiss the alarm notification
        try {
            // Notifications are cancelled by the alarm ID itself. Any cancellation error is
            // swallowed, so the SOS step below still runs.
            if (alarmId != -1) {
                NotificationManagerCompat.from(context).cancel(alarmId);
            } else {
                // Test alarm (9999 is the test alarm ID)
                NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(context);
                notificationHelper.cancel(9999);
            }
        } catch (Exception ignored) {}
        
        MessageCrypto.resetState(context);

        if (alarmId != -1) {
            AlarmRepository alarmRepository = AlarmRepository.getInstance(context);
            AlarmEntity alarm = alarmRepository.getAlarm(alarmId);
            
            // The title falls back in this order: the trimmed stored title, then the test alarm
            // title when the ID is 9999, then the app name. A title such as "   " counts as
            // missing.
            String title = (alarm != null && alarm.title != null && !alarm.title.trim().isEmpty()) 
                    ? alarm.title.trim() 
                    : (alarmId == 9999 ? context.getString(R.string.test_alarm_title) : context.getString(R.string.app_name));
            
            String userName = SettingsStore.getInstance(context).getUserName();
            // A null or blank stored name is replaced by the R.string.mario resource, so the name
            // slot in the message is never empty.
            if (userName == null || userName.trim().isEmpty()) {
                userName = context.getString(R.string.mario);
            }
            
            // The format resource receives the user name first and the alarm title second.
            String message = context.getString(R.string.sos_missed_alarm_format, userName, title);
            Log.i(TAG, "Sending missed alarm SOS: " + message);
            
            // Send SOS
            AppCompatHelper.sendSosAlarm(context, message);
        }
    }
}
