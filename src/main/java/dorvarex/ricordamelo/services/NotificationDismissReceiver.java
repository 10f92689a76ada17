package dorvarex.ricordamelo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.notify.AppNotificationManager;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int alarmId = -1;
        // Read the ID from the extra, falling back to the data Uri
        if (intent != null) {
            // A non-numeric last segment makes parseInt throw, which is swallowed and leaves -1.
            // For example, data ending in "/42" gives 42.
            alarmId = intent.getIntExtra("ID", -1);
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
        
        Log.i("NotificationDismissReceiver", "Dismiss received for ID: " + alarmId);
        
        // Use the centralized AppNotificationManager logic
        AppNotificationManager.getInstance().cancelAlarms(context, alarmId);
    }
}
