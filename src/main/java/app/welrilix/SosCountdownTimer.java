package app.welrilix;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;

import app.ui.ActivityUiTask;

import java.util.Locale;

import app.notify.AppNotificationManager;
import app.util.callbacks.CountdownDialog;

import dorvarex.ricordamelo.ui.common.CountdownWheelView;

/**
 * Countdown timer for the fall alert (30 seconds) or for a countdown dialog.
 */
public final class SosCountdownTimer extends CountDownTimer {
    /**
     * Selects the behaviour for the whole lifetime: 0 drives a WelriLixController, 1 drives a
     * CountdownDialog. The target is cast to match, so the two must agree.
     */
    public final int kind;
    public final Object target;

    public SosCountdownTimer(WelriLixController controller) {
        // Fixed 30 s countdown with a tick every second.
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
                // Zeroed before the UI update so the last label shows 0. confirmAlert below
                // returns at once if the alert was already cancelled.
                controller.secondsLeft = 0;
                // Locks the controller so the activity is read under the same monitor its
                // synchronized methods use.
                synchronized (controller) {
                    Activity activity = controller.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new ActivityUiTask(activity, 0, 2));
                    }
                }
                WelriLixController controller2 = (WelriLixController) this.target;
                controller2.confirmAlert(controller2.appContext);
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
                // Ticks arrive a little under whole seconds, so this rounds rather than truncates.
                // For example, 24987 ms shows as 25, not 24.
                controller.secondsLeft = (int) Math.round(((double) millisUntilFinished) / 1000.0d);
                synchronized (controller) {
                    Activity activity = controller.activity;
                    if (activity != null) {
                        int i = controller.secondsLeft;
                        activity.runOnUiThread(new ActivityUiTask(activity, i, 2));
                    }
                }
                // Re-shows the alert notification on every multiple of 5 s, but only while the
                // fall is active and the countdown has not finished.
                if (!((WelriLixController) this.target).isCountdownFinished() && ((WelriLixController) this.target).isFallActive() && ((WelriLixController) this.target).secondsLeft % 5 == 0) {
                    AppNotificationManager.getInstance();
                    Context appContext = ((WelriLixController) this.target).appContext;
                    AppNotificationManager.showWelriLixIfNeeded(appContext);
                    return;
                }
                return;
            default:
                CountdownDialog dialog = (CountdownDialog) this.target;
                long totalSeconds = millisUntilFinished / 1000;
                // Hours wrap modulo 24, so the wheel never shows more than 23. For example,
                // 3725000 ms gives 3725 s, which is h=1, m=2, s=5.
                int h = (int) (totalSeconds / 3600) % 24;
                int m = (int) ((totalSeconds % 3600) / 60);
                int s = (int) (totalSeconds % 60);

                CountdownWheelView countdownWheelView = dialog.hoursWheel;
                Locale locale = Locale.getDefault();
                Object[] objArr = {Integer.valueOf(h)};
                countdownWheelView.setLabel(String.format(locale, "%02d", objArr));
                // Progress is a 0..1 fraction of a full wheel: 24 h for hours, 60 for minutes and
                // seconds.
                dialog.hoursWheel.setProgress(h / 24.0f);

                CountdownWheelView countdownWheelView2 = dialog.minutesWheel;
                Locale locale2 = Locale.getDefault();
                Object[] objArr2 = {Integer.valueOf(m)};
                countdownWheelView2.setLabel(String.format(locale2, "%02d", objArr2));
                dialog.minutesWheel.setProgress(m / 60.0f);

                CountdownWheelView countdownWheelView3 = dialog.secondsWheel;
                Locale locale3 = Locale.getDefault();
                Object[] objArr3 = {Integer.valueOf(s)};
                countdownWheelView3.setLabel(String.format(locale3, "%02d", objArr3));
                dialog.secondsWheel.setProgress(s / 60.0f);
                break;
        }
    }
}
