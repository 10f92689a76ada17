/*
 * Runnable that, when run, applies one fixed outcome to a PickerResultHandler, chosen by the
 * action code given at construction. Codes 0, 1, 3 and 4 all show the invalid-code error; code 2
 * posts a waiting notification built from literal caregiver values; any other code shows a
 * self-connection error.
 */
package app.sos.util;

import app.alarm.PickerResultHandler;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

public final class EnterPinTask implements Runnable {
    public final int action;
    public final PickerResultHandler handler;

    public EnterPinTask(PickerResultHandler handler, int action) {
        this.action = action;
        this.handler = handler;
    }

    @Override
    public final void run() {
        int invokedMethodId = action;
        PickerResultHandler h = this.handler;
        switch (invokedMethodId) {
            case 0:
                h.showInvalidCodeError();
                return;
            case 1:
                h.showInvalidCodeError();
                return;
            case 2:
                h.postWaitingNotification("Demo Caregiver (Review)", "demo_caregiver_key_123456", "", "google_review_demo_req");
                return;
            case 3:
                h.showInvalidCodeError();
                return;
            case 4:
                h.showInvalidCodeError();
                return;
            default:
                // The handler's extra must be an EnterPinBottomSheetDialogFragment, or the cast
                // throws ClassCastException; the sheet returns to its input state before the
                // message is shown.
                EnterPinBottomSheetDialogFragment sheet = (EnterPinBottomSheetDialogFragment) h.extra;
                EnterPinBottomSheetDialogFragment.showInputState(sheet);
                EnterPinBottomSheetDialogFragment.showMessage(sheet, 2, sheet.getString(R.string.sos_self_connection_error_title), sheet.getString(R.string.sos_self_connection_error_msg), sheet.getString(R.string.btn_close));
                return;
        }
    }
}
