/*
 * Subclasses set pendingCallback just before requesting a permission. The field is cleared before
 * the callback runs, so each request is answered at most once and a stale callback never fires for
 * a later request.
 */
package app.base;

import androidx.appcompat.app.AppCompatActivity;

import app.alarm.TtsCallback;

/**
 * Base activity of the app. It hands a runtime-permission answer to the callback stored before
 * the request (onFinished when granted, onStart when refused) and tells whether any of the app's
 * activities is on screen.
 */
public class HostOwner extends AppCompatActivity {
    public static volatile boolean isInForeground;
    public TtsCallback pendingCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TtsCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            // Only the first permission's result decides. An empty result, as when the request is
            // cancelled, counts as refused.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                callback.onFinished();
            } else {
                callback.onStart();
            }
        }
    }
}
