/*
 * Click handler for the full-screen alarm buttons. Codes 0, 1 and 2 all dismiss the alarm. Any
 * other code snoozes it through AppNotificationManager for the activity's snoozeMinutes and then
 * finishes the task.
 */
package app.alarms.listeners;

import android.util.Log;
import android.view.View;

import app.notify.AppNotificationManager;
import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;

/** OnClickListener per i pulsanti dell'Activity di allarme: chiusura o rinvio dell'allarme. */
public final class FullAlarmClickListener implements View.OnClickListener {

    public final FullAlarmActivity activity;
    public final int action;

    public FullAlarmClickListener(FullAlarmActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                activity.dismissAlarm();
                return;
            case 1:
                activity.dismissAlarm();
                return;
            case 2:
                activity.dismissAlarm();
                return;
            default:
                int minutes = activity.snoozeMinutes;
                // actionTaken lets the snooze run at most once, so a repeated tap after it is set
                // does nothing and the alarm is not snoozed twice.
                if (!activity.actionTaken) {
                    activity.actionTaken = true;
                    Log.i(activity.getClass().getSimpleName(), "Snoozing alarm " + activity.alarmId + " for " + minutes + " mins from FullAlarmActivity");
                    // Passes the alarm id and its original time with the minutes; finishTask runs
                    // only after the snooze has been requested.
                    AppNotificationManager.getInstance().snoozeAlarm(activity, activity.alarmId, activity.alarmTime, minutes);
                    activity.finishTask();
                    return;
                }
                return;
        }
    }
}
