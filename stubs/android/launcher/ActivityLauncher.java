package launcher;

import android.content.Intent;

/**
 * Stand-in for the photo-picker library's caller wrapper: the activity or fragment (support or
 * platform) that starts the camera or gallery and receives its result.
 */
public final class ActivityLauncher {
    public final Object activity;
    public final Object fragment;
    public final Object appFragment;

    public ActivityLauncher(Object activity, Object fragment, Object appFragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.appFragment = appFragment;
    }

    @SuppressWarnings("deprecation")
    public void startActivityForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            ((androidx.fragment.app.Fragment) fragment).startActivityForResult(intent, requestCode);
        } else if (appFragment != null) {
            ((android.app.Fragment) appFragment).startActivityForResult(intent, requestCode);
        } else {
            ((android.app.Activity) activity).startActivityForResult(intent, requestCode);
        }
    }
}
