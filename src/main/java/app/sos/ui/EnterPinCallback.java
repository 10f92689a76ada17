package app.sos.ui;

import app.alarm.PickerResultHandler;
import app.common.TargetCallback;
import app.data.alarm.AlarmRepository;
import app.sos.connect.FragmentHolder;
import app.util.callbacks.ClickAction;

import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.SosFragment;

/**
 * Both modes do the same thing. They read the PIN sheet from the host's holder, call dismiss(), then
 * refresh SosFragment's contacts if a controller is attached.
 */
public final class EnterPinCallback implements ClickAction {
   public final int mode;
   public final AlarmRepository host;

   public EnterPinCallback(AlarmRepository host, int mode) {
      this.mode = mode;
      this.host = host;
   }

   @Override
   public final void onClick() {
      TargetCallback controller;
      switch (this.mode) {
         case 0:
            EnterPinBottomSheetDialogFragment pinFragment = (EnterPinBottomSheetDialogFragment)((PickerResultHandler)this.host.dbHelper).extra;
            pinFragment.dismiss();
            controller = pinFragment.pinController;
            // A null pinController skips the refresh, but dismiss() has already run on the sheet.
            if (controller != null) {
               ((SosFragment)((FragmentHolder)controller.target).fragment).refreshContacts();
            }

            return;
         default:
            EnterPinBottomSheetDialogFragment dialog = (EnterPinBottomSheetDialogFragment)((PickerResultHandler)this.host.dbHelper).extra;
            dialog.dismiss();
            controller = dialog.pinController;
            if (controller != null) {
               ((SosFragment)((FragmentHolder)controller.target).fragment).refreshContacts();
            }

         }
   }
}
