/*
 * Delivers a pairing result to an AlarmRepository on whichever thread runs the task. Kind 0 passes
 * the approved contact to onApproved. Any other kind handles an existing connection: it clears the
 * action notification, saves the contact as mutual, starts protection, and then tells the user by
 * dialog if the PIN sheet is still shown, or by notification otherwise.
 */
package app.sos.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.data.alarm.AlarmRepository;
import app.sos.AppCompatHelper;
import app.util.callbacks.AppDialogBuilder;
import app.sos.ui.EnterPinCallback;
import app.alarm.PickerResultHandler;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

public final class ApprovalResultTask implements Runnable {
    public final String avatar;
    /**
     * Selects the branch in run: 0 for approval, anything else for an existing connection;
     * ApprovalPoller posts 0 and 1.
     */
    public final int kind;
    public final AlarmRepository callback;
    /**
     * Key stored for the contact; the poller has already defaulted it to the session key when the
     * reply had none.
     */
    public final String key;
    public final String name;
    public final String topic;

    public ApprovalResultTask(AlarmRepository callback, String name, String topic, String key, String avatar, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.name = name;
        this.topic = topic;
        this.key = key;
        this.avatar = avatar;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String key = this.key;
                String avatar = this.avatar;
                this.callback.onApproved(this.name, this.topic, key, avatar);
                return;
            default:
                AlarmRepository alarmRepository = this.callback;
                // These casts assume dbHelper holds a PickerResultHandler whose target is a
                // Context and whose extra is the PIN sheet fragment. Anything else throws
                // ClassCastException.
                PickerResultHandler alarmManagerHelper = (PickerResultHandler) alarmRepository.dbHelper;
                Context context = (Context) alarmManagerHelper.target;
                Fragment fragment = (EnterPinBottomSheetDialogFragment) alarmManagerHelper.extra;
                // The existing-connection path removes the pending action notification before
                // saving, whether or not a dialog follows.
                ConnectionRequestManager.cancelActionNotification(context);
                // Fall back to the default name when the response carries no avatar
                String contactAvatar = (this.avatar == null || this.avatar.trim().isEmpty()) ? (String) alarmRepository.defaultName : this.avatar;
                SosUtils.addMutualContact(context, this.topic, this.name, this.key, contactAvatar);
                AppCompatHelper.startProtection(context);
                // A detached fragment, or one without a view, cannot host the dialog, so that case
                // falls through to a notification.
                if (fragment.isAdded() && fragment.getView() != null) {
                    AppDialogBuilder dialog = new AppDialogBuilder(fragment.getActivity(), 3);
                    dialog.setTitle(fragment.getString(R.string.sos_already_connected_title));
                    dialog.setMessage(fragment.getString(R.string.sos_already_connected_receive_msg, this.name));
                    dialog.positiveText = fragment.getString(android.R.string.ok);
                    dialog.positiveListener = new EnterPinCallback(alarmRepository, 1);
                    dialog.show();
                    return;
                }
                ConnectionRequestManager.postResultNotification(context, context.getString(R.string.sos_already_connected_title), context.getString(R.string.sos_already_connected_receive_msg, this.name));
                return;
        }
    }
}
