/*
 * Each case casts target to the type it needs, so a target that does not match its kind throws
 * ClassCastException when the task runs. Kinds without a case do nothing. Several cases re-check
 * lifecycle state (isFinishing, isDestroyed, isAdded), because the task may run after its screen
 * has gone away.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.navigation.fragment.NavHostFragment;

import java.net.HttpURLConnection;

import app.common.TargetCallback;
import app.data.alarm.AlarmRepository;
import app.notify.AppNotificationManager;
import app.welrilix.SosCountdownTimer;
import app.welrilix.WelriLixController;

import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;
import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

/**
 * Runnable whose kind picks the job done on target:
 * 5 start-up work of the application (the stored reminders' rings are set again);
 * 10 closes a stream connection off the main thread;
 * 11 starts the 30 s countdown of a fall alert;
 * 12 closes the ringing FullAlarmActivity held by its holder;
 * 14 clears FullAlarmActivity's alarm notification again once the screen shows;
 * 15 ends a reminder save: changes kept, rings set, back to the list;
 * 23 focuses the first PIN box and shows the keyboard;
 * 24 closes the fall alert activity.
 */
public final class AppTask implements Runnable {
    public final Object target;
    public final int kind;

    public AppTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                AlarmRepository.getInstance((Context) target).notifyChanged();
                return;
            case 10:
                ((HttpURLConnection) target).disconnect();
                return;
            case 11: {
                WelriLixController controller = (WelriLixController) target;
                // The lock and the null check together make a second run a no-op, so only one
                // countdown starts per fall, and only while fallActive is still true.
                synchronized (controller) {
                    if (controller.fallActive && controller.countdownTimer == null) {
                        controller.countdownTimer = new SosCountdownTimer(controller);
                        controller.countdownTimer.start();
                    }
                }
                return;
            }
            case 12: {
                // The activity is read from the TargetCallback holder; null means it was already
                // released.
                FullAlarmActivity activity = (FullAlarmActivity) ((TargetCallback) target).target;
                if (activity != null && !activity.isFinishing()) {
                    activity.finishTask();
                }
                return;
            }
            case 14: {
                FullAlarmActivity activity = (FullAlarmActivity) target;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Skipped once the activity is finishing or destroyed.
                    AppNotificationManager.getInstance().cancelAllNotifications(activity, activity.alarmId);
                }
                return;
            }
            case 15: {
                NewAlarmFragment fragment = (NewAlarmFragment) target;
                // dirty is cleared even when the fragment is no longer added.
                fragment.dirty = false;
                if (fragment.isAdded()) {
                    AlarmRepository.getInstance(fragment.requireContext()).notifyChanged();
                    if (fragment.backCallback != null) {
                        fragment.backCallback.setEnabled(false);
                    }
                    NavHostFragment.findNavController(fragment).popBackStack();
                }
                return;
            }
            case 23: {
                EnterPinBottomSheetDialogFragment fragment = (EnterPinBottomSheetDialogFragment) target;
                // Every link from fragment to first box is checked, since the views may not exist
                // yet or anymore.
                if (fragment.isAdded() && fragment.pinInputs != null && fragment.pinInputs[0] != null) {
                    fragment.pinInputs[0].requestFocus();
                    InputMethodManager imm = (InputMethodManager) fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // SHOW_IMPLICIT requests the keyboard without forcing it.
                        imm.showSoftInput(fragment.pinInputs[0], InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return;
            }
            case 24: {
                Activity activity = (Activity) target;
                if (!activity.isFinishing()) {
                    // finishAndRemoveTask also removes the task from the recent-tasks list, unlike
                    // finish().
                    activity.finishAndRemoveTask();
                }
                return;
            }
            default:
        }
    }
}
