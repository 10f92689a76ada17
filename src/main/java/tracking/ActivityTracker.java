/*
 * As lifecycle callbacks, it counts started activities to tell foreground from background. It also
 * points a shared weak reference at the latest created or resumed activity and clears that
 * reference when the same activity is destroyed.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import app.base.HostOwner;
import dorvarex.ricordamelo.PillSOS;

/** Keeps PillSOS.lastActivityRef on the activity in front and HostOwner.isInForeground up to date. */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities between onStart and onStop. For example, A started (1), B started (2), A
     * stopped (1) still leaves the app in front.
     */
    private int started;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        PillSOS.lastActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        HostOwner.isInForeground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PillSOS.lastActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero, so a stop without a counted start can't push the count negative.
        started = Math.max(0, started - 1);
        HostOwner.isInForeground = started > 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the reference, so destroying an older one in the back
        // leaves the front one's reference in place.
        if (PillSOS.lastActivityRef != null && PillSOS.lastActivityRef.get() == activity) {
            PillSOS.lastActivityRef = null;
        }
    }
}
