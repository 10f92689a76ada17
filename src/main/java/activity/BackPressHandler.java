/*
 * Picks the back action from kind and casts the untyped target only inside handleOnBackPressed.
 * While this callback is registered and enabled, it replaces the default back action.
 */
package activity;

import androidx.activity.OnBackPressedCallback;

import app.alarms.listeners.NewAlarmCallbacks;
import app.util.callbacks.AppDialogBuilder;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;
import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

/**
 * Back handling picked by kind: 3 the ringing alarm screen snoozes; 4 the reminder form asks
 * before dropping unsaved changes; 5 the fall alert comes back to the front while active.
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public final Object target;
    public final int kind;

    public BackPressHandler(Object target, int kind) {
        // True enables the callback at once, so back never reaches the default finish or pop while
        // it is registered.
        super(true);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 3:
                ((FullAlarmActivity) target).autoSnooze();
                return;
            case 4: {
                NewAlarmFragment fragment = (NewAlarmFragment) target;
                // Only a form with unsaved edits gets the confirmation. A clean form runs the same
                // NewAlarmCallbacks action that the dialog's yes button is given.
                if (fragment.dirty) {
                    AppDialogBuilder dialog = new AppDialogBuilder(fragment.requireContext(), 3);
                    dialog.setTitle(fragment.getString(R.string.attenzione));
                    dialog.setMessage(fragment.getString(R.string.discard_changes_msg));
                    dialog.positiveText = fragment.getString(R.string.si);
                    dialog.negativeText = fragment.getString(R.string.no);
                    dialog.forceStacked = true;
                    dialog.positiveListener = new NewAlarmCallbacks(fragment);
                    dialog.show();
                } else {
                    new NewAlarmCallbacks(fragment).onClick();
                }
                return;
            }
            // Every kind other than 3 or 4 lands here, so the target must then be a
            // WelriLixActivity or the cast throws ClassCastException.
            default:
                ((WelriLixActivity) target).relaunchIntoForeground();
        }
    }
}
