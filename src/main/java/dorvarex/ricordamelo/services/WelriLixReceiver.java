package dorvarex.ricordamelo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.sos.util.SosUtils;

import app.welrilix.WelriLixController;

import app.notify.AppNotificationManager;

/**
 * BroadcastReceiver handling actions triggered from the fall countdown heads-up notification:
 * - CANCEL_FALL_ALERT: The user cancelled the alert.
 * - TRIGGER_SOS_NOW: The user explicitly requested to send the SOS immediately
 *   (opens the emergency dialer when no contacts are configured).
 * - FALL_NOTIFICATION_SWIPED: The user swiped the notification away; re-show it while the alert is active.
 */
public class WelriLixReceiver extends BroadcastReceiver {
    private static final String TAG = "WelriLixReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        if (intent == null || intent.getAction() == null) return;
        
        String action = intent.getAction();
        Log.i(TAG, "Received action: " + action);
        
        // These action strings must match the ones set on the notification's PendingIntents. An
        // unknown action does nothing.
        if ("dorvarex.ricordamelo.action.CANCEL_FALL_ALERT".equals(action)) {
            WelriLixController.getInstance().cancelAlert(context);
        } else if ("dorvarex.ricordamelo.action.TRIGGER_SOS_NOW".equals(action)) {
            // With no contacts there is nobody to notify, so the countdown is cancelled first and
            // the dialer opens instead.
            if (!
            SosUtils.hasStoredContacts(context)) {
                Log.i(TAG, "No contacts configured, opening emergency dialer (112)");
                WelriLixController.getInstance().cancelAlert(context);
                
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
                    // NEW_TASK is required because a receiver's context is not an Activity.
                    // ACTION_DIAL only fills in the number; the user still places the call.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch dialer from notification: " + e.getMessage());
                }
                return;
            }
            // Confirm alert directly from notification
            WelriLixController.getInstance().confirmAlert(context);
        } else if ("dorvarex.ricordamelo.action.FALL_NOTIFICATION_SWIPED".equals(action)) {
            // The banner is re-shown only while the alert is active. A swipe after the alert has
            // ended leaves it dismissed.
            if (WelriLixController.getInstance().isFallActive()) {
                Log.i(TAG, "Fall notification was swiped while alerting, refreshing heads-up banner");
                AppNotificationManager.getInstance();
                WelriLixController.getInstance().getSecondsLeft();
                AppNotificationManager.showWelriLixIfNeeded(context);
            }
        }
    }
}
