/*
 * Runs one of two notification actions on an alarm when clicked: a nonzero actionType snoozes
 * alarmId through the shared AppNotificationManager, passing a null argument and 15, and zero
 * cancels that alarm.
 */
package app.alarms.listeners;

import app.notify.AppNotificationManager;
import app.util.callbacks.ClickAction;

import dorvarex.ricordamelo.ui.alarms.MainActivity;

public final class ActionRunnable implements ClickAction {

    public final MainActivity activity;
    public final int alarmId;
    public final int actionType;

    public ActionRunnable(MainActivity activity, int alarmId, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
        this.alarmId = alarmId;
    }

    @Override
    public final void onClick() {
        // Only 0 means cancel, so every other value, negatives included, snoozes.
        if (actionType != 0) {
            AppNotificationManager.getInstance().snoozeAlarm(activity, alarmId, null, 15);
        } else {
            AppNotificationManager.getInstance().cancelAlarms(activity, alarmId);
        }
    }
}
