package dorvarex.ricordamelo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.notify.AppNotificationManager;

public class SnoozeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int alarmId = -1;
        // Read the ID from the extra, falling back to the data Uri
        if (intent != null) {
            alarmId = intent.getIntExtra("ID", -1);
            // The ID comes from the extra first, then from a numeric last path segment, otherwise
            // it stays -1.
            if (alarmId == -1 && intent.getData() != null) {
                // If ID is in the data string from a Uri
                try {
                    String lastSegment = intent.getData().getLastPathSegment();
                    if (lastSegment != null) {
                        alarmId = Integer.parseInt(lastSegment);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        
        String orarioStr = intent != null ? intent.getStringExtra("Orario") : null;
        // The snooze defaults to 15 minutes when the extra or the whole intent is missing.
        // orarioStr may be null.
        int snoozeMins = intent != null ? intent.getIntExtra("snooze_minutes", 15) : 15;

        Log.i("SnoozeReceiver", "Snooze received for ID: " + alarmId + ", mins: " + snoozeMins);
        
        // Use the centralized AppNotificationManager logic
        AppNotificationManager.getInstance().snoozeAlarm(context, alarmId, orarioStr, snoozeMins);
        
    }
}
