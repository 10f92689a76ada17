/*
 * Click handler for the CountdownDialog controls, with index choosing the action. 0 closes the
 * dialog and navigates to the editor destination with the alarm's id. 1 opens a delete
 * confirmation built with AppDialogBuilder. Any other value only closes the dialog, which also
 * cancels its timer.
 */
package app.util.callbacks;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.Navigation;

import app.callbacks.AlarmChangeListener;
import app.common.TargetCallback;
import app.data.entity.AlarmEntity;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;

public final class DialogActionListener implements View.OnClickListener {

    public final int index;
    public final CountdownDialog dialog;

    public DialogActionListener(CountdownDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0:
            // The dialog is closed before navigating. The id placed in the bundle comes from the
            // listener's alarm, and the fragment must still have a view, because requireView
            // throws otherwise.
            CountdownDialog countdown = this.dialog;
            countdown.dismiss();
            AlarmChangeListener listener = countdown.listener;
            if (listener != null) {
                int alarmId = countdown.reminder.id;
                AlarmsFragment fragment = listener.fragment;
                AlarmEntity entity = (AlarmEntity) listener.alarm;
                Bundle bundle = new Bundle();
                bundle.putBoolean("CambiaTextview", true);
                bundle.putInt("id", entity.id);
                Navigation.findNavController(fragment.requireView())
                    .navigate(R.id.nav_nuovo_ricordamelo, bundle, null);
            }
            return;
            case 1:
            CountdownDialog countdownDialog = this.dialog;

            // Type 5 with forceStacked shows both buttons. Only the positive one gets a callback,
            // a TargetCallback built with the countdown dialog and 6, so the negative just closes
            // the confirmation. The countdown dialog stays open behind it.
            AppDialogBuilder dialog = new AppDialogBuilder(countdownDialog.context, 5);
            dialog.setTitle(countdownDialog.context.getString(R.string.dialog_confirm));
            dialog.setMessage(countdownDialog.context.getString(R.string.dialog_s_2) + " " + countdownDialog.reminder.title + "?");
            dialog.negativeText = countdownDialog.context.getString(R.string.no);
            dialog.forceStacked = true;
            dialog.positiveText = countdownDialog.context.getString(R.string.si);
            dialog.positiveListener = new TargetCallback(countdownDialog, 6);
            dialog.show();
            return;
            default:
            this.dialog.dismiss();
            return;
        }
    }

}
