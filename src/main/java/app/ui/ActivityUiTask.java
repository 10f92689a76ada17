/*
 * Carries a value and a kind to an activity's UI thread. run acts only for kind 2 on a
 * WelriLixActivity, where it writes the value as the countdown text.
 */
package app.ui;

import android.app.Activity;

import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

/** UI update run on an activity's thread; kind 2 shows the fall alert's seconds left. */
public final class ActivityUiTask implements Runnable {
    public final Activity activity;
    public final int value;
    public final int kind;

    public ActivityUiTask(Activity activity, int value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2 && activity instanceof WelriLixActivity) {
            WelriLixActivity alert = (WelriLixActivity) activity;
            // The countdown view may be unset, and then the update is dropped.
            if (alert.countdownText != null) {
                alert.countdownText.setText(String.valueOf(value));
            }
        }
    }
}
