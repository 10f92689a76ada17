/*
 * A CountDownTimer ticking once per second that drives one of two targets. For a controller it
 * runs 30 seconds. Each tick stores the rounded seconds left on the controller and posts an
 * ActivityUiTask to its activity. Every fifth second, while the fall is active and the countdown
 * not finished, it asks AppNotificationManager to show its notification. On finish it sets zero,
 * posts a last UI task and calls confirmAlert. For a dialog, each tick splits the remaining time
 * into hours, minutes and seconds for three wheels, and finish calls resetWheels.
 */
package app.welrilix;

import android.app.Activity;
import android.os.CountDownTimer;

import app.ui.ActivityUiTask;

import java.util.Locale;

import app.notify.AppNotificationManager;
import app.util.callbacks.CountdownDialog;


/**
 * Countdown timer for the fall alert (30 seconds) or for a countdown dialog.
 */
public final class SosCountdownTimer extends CountDownTimer {
    /**
     * Selects the behaviour for the whole lifetime: 0 drives a WelriLixController, 1 drives a
     * CountdownDialog. The target is cast to match, so the two must agree.
     */
    public final int kind;
    /**
     * Either a WelriLixController or a CountdownDialog, cast in each callback according to kind.
     */
    public final Object target;

    public SosCountdownTimer(WelriLixController controller) {
        super(30000L, 1000L);
        this.kind = 0;
        this.target = controller;
    }

    public SosCountdownTimer(CountdownDialog dialog, long millisInFuture) {
        super(millisInFuture, 1000L);
        this.kind = 1;
        this.target = dialog;
    }

    @Override
    public void onFinish() {
        switch (this.kind) {
            case 0:
                WelriLixController controller = (WelriLixController) this.target;
                controller.secondsLeft = 0;
                // Reads activity under the controller's monitor, the same lock its synchronized
                // methods hold.
                synchronized (controller) {
                    Activity activity = controller.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new ActivityUiTask(activity, 0, 2));
                    }
                }
                // confirmAlert returns early when fallActive is already false, so a finish after a
                // cancel sends nothing.
                controller.confirmAlert(controller.appContext);
                break;
            default:
                CountdownDialog dialog = (CountdownDialog) this.target;
                dialog.resetWheels();
                break;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        switch (this.kind) {
            case 0:
                WelriLixController controller = (WelriLixController) this.target;
                // Rounds to the nearest second, e.g. 24600 ms gives 24.6, then 25.
                controller.secondsLeft = (int) Math.round(millisUntilFinished / 1000.0d);
                synchronized (controller) {
                    Activity activity = controller.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new ActivityUiTask(activity, controller.secondsLeft, 2));
                    }
                }
                // The notification is refreshed only when secondsLeft is a multiple of 5, e.g. 25
                // or 20, and only while an alert is still running.
                if (!controller.isCountdownFinished() && controller.isFallActive() && controller.secondsLeft % 5 == 0) {
                    AppNotificationManager.getInstance();
                    AppNotificationManager.showWelriLixIfNeeded(controller.appContext);
                }
                return;
            default:
                CountdownDialog dialog = (CountdownDialog) this.target;
                // Integer division drops the partial second, e.g. 1999 ms gives 1.
                long totalSeconds = millisUntilFinished / 1000;
                // Hours wrap modulo 24, e.g. 90061 s gives 25 hours, so h=1, m=1, s=1.
                int h = (int) (totalSeconds / 3600) % 24;
                int m = (int) ((totalSeconds % 3600) / 60);
                int s = (int) (totalSeconds % 60);

                dialog.hoursWheel.setLabel(String.format(Locale.getDefault(), "%02d", h));
                // Progress is the fraction of the wheel's range, e.g. h=6 gives 0.25.
                dialog.hoursWheel.setProgress(h / 24.0f);

                dialog.minutesWheel.setLabel(String.format(Locale.getDefault(), "%02d", m));
                dialog.minutesWheel.setProgress(m / 60.0f);

                dialog.secondsWheel.setLabel(String.format(Locale.getDefault(), "%02d", s));
                dialog.secondsWheel.setProgress(s / 60.0f);
                break;
        }
    }
}
