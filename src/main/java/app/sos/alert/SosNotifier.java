/*
 * Keeps process-wide state for PIN pairing and the rate prompt in static fields. Alongside it are
 * stateless helpers that read server JSON, check that a pairing answer belongs to the current
 * request, and open permission settings.
 */
package app.sos.alert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Shared state and helpers of the SOS screens: the running PIN pairing session, the readers of
 * server messages and pairing answers, the overlay-permission opener and the rate prompt's
 * once-per-process flag.
 */
public final class SosNotifier {
    /** Token of the PIN pairing in progress; a poller of an older session stops when it changes. */
    public static volatile String MODE_PIN = "";
    /** The PIN pairing session in progress (its result handler), or null. */
    public static volatile Object instance;
    /** The pairing outcome waiting to be shown when the PIN sheet is gone, or null. */
    public static volatile Object pendingNotification;
    /**
     * Not volatile, unlike the pairing fields, and it lives only as long as the process.
     */
    public static boolean rateMeChecked;

    private SosNotifier() {
    }

    /** The text of a server message event ("message" field), or null. */
    public static String extractMessage(JSONObject event) {
        // Both a null event and one without the field give null.
        if (event == null || !event.has("message")) return null;
        return event.optString("message", null);
    }

    /**
     * Whether a pairing answer is meant for this request: it names a topic, carries the request's
     * id when one was sent, and is not older than the request.
     */
    public static boolean isValidResponse(JSONObject response, String ownId, long since) {
        if (response == null || response.optString("topic", "").isEmpty()) return false;
        String reqId = response.optString("req_id", "");
        // An answer without req_id is still accepted, as is any answer when no own id was sent;
        // only two different non-empty ids reject it, as with own a1 against b2.
        if (ownId != null && !ownId.isEmpty() && !reqId.isEmpty() && !ownId.equals(reqId)) return false;
        long ts = response.optLong("ts", 0L);
        // A missing ts counts as 0 and passes; otherwise, with since at 1000, ts 999 fails and
        // 1000 passes.
        return ts == 0L || ts >= since;
    }

    /** Remembers the peer found by its PIN for this pairing session; returns its id, the topic. */
    public static String saveContact(Context context, String topic, String key) {
        instance = topic;
        return topic;
    }

    /** Opens the system screen that allows showing over other apps. */
    public static void notifyEmergency(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets this start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // If the overlay screen cannot be opened, the app details screen opens instead; an
            // error from this second start is not caught.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);
        }
    }

    /** The rate dialog closed without a rating: ask again after the five-day wait. */
    public static void onRateDialogDismissed(Context context) {
        // apply writes the snooze time asynchronously, and the time recorded is when the dialog
        // closed.
        context.getSharedPreferences("rateme_prefs", Context.MODE_PRIVATE).edit().putLong("last_snooze_time", System.currentTimeMillis()).apply();
    }
}
