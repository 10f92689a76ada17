package app.alarms.listeners;

import android.util.Log;
import android.view.View;

import app.notify.AppNotificationManager;
import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;

/** OnClickListener per i pulsanti dell'Activity di allarme: chiusura o rinvio dell'allarme. */
public final class FullAlarmClickListener implements View.OnClickListener {

    public final FullAlarmActivity activity;
    public final int action;

    public FullAlarmClickListener(FullAlarmActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    /**
     * Actions 0, 1 and 2 all call dismissAlarm(), and any other value snoozes.
     */
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                FullAlarmActivity activity = this.activity;
                int i = FullAlarmActivity.activeAlarmId;
                activity.dismissAlarm();
                return;
            case 1:
                FullAlarmActivity activity2 = this.activity;
                int i2 = FullAlarmActivity.activeAlarmId;
                activity2.dismissAlarm();
                return;
            case 2:
                FullAlarmActivity activity3 = this.activity;
                int i3 = FullAlarmActivity.activeAlarmId;
                activity3.dismissAlarm();
                return;
            default:
                FullAlarmActivity activity4 = this.activity;
                int minutes = activity4.snoozeMinutes;
                // actionTaken is set before snoozing, so the snooze runs at most once and later
                // taps do nothing. The snooze uses the activity's alarmId, alarmTime and
                // snoozeMinutes, and then the task finishes.
                if (!activity4.actionTaken) {
                    activity4.actionTaken = true;
                    Log.i(activity4.getClass().getSimpleName(), "Snoozing alarm " + activity4.alarmId + " for " + minutes + " mins from FullAlarmActivity");
                    AppNotificationManager.getInstance().snoozeAlarm(activity4, activity4.alarmId, activity4.alarmTime, minutes);
                    activity4.finishTask();
                    return;
                }
                return;
        }
    }
}
