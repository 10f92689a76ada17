/*
 * Item-click handler for the alarms list. It takes the alarm at the tapped position from the
 * fragment's adapter and opens a CountdownDialog for it, with an AlarmChangeListener bound to the
 * fragment and that alarm. When that dialog is dismissed, the alarms are refreshed.
 */
package app.alarms.listeners;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import app.util.callbacks.CountdownDialog;
import app.callbacks.AlarmChangeListener;
import app.data.entity.AlarmEntity;
import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;

/** Apre il dialog dell'allarme quando l'utente tocca un elemento della lista. */
public final class AlarmItemClickListener implements AdapterView.OnItemClickListener {

    public final AlarmsFragment fragment;

    public AlarmItemClickListener(AlarmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AlarmsFragment fragment = this.fragment;
        // The position indexes the adapter's current list directly, which is the same list the
        // grid was drawn from.
        AlarmEntity alarm = (AlarmEntity) fragment.adapter.alarms.get(position);
        Dialog dialog = new CountdownDialog(fragment.requireContext(), alarm, new AlarmChangeListener(fragment, alarm));
        // Attached before show so that the first and only dismissal also triggers the refresh.
        dialog.setOnDismissListener(new AlarmDialogDismissListener(fragment));
        dialog.show();
    }
}
