/*
 * Marks activity options so a PendingIntent may start its activity from the background.
 */
package app.notify;

import android.app.ActivityOptions;
import android.os.Build;

/** Lets a PendingIntent's activity start from the background (required from Android 14). */
public final class ActivityOptionsHelper {
    private ActivityOptionsHelper() {
    }

    public static void allowBackgroundActivityStart(ActivityOptions options) {
        // Below API 34 the options are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
    }
}
