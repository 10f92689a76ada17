/*
 * Click handler for AppDialogBuilder buttons: index 0 runs positiveListener and any other index
 * runs negativeListener. Each first dismisses the dialog, so the callback runs with it already
 * closed, and a null listener leaves only the dismissal.
 */
package app.util.callbacks;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {

    public final int index;
    public final AppDialogBuilder dialog;

    public DialogButtonListener(AppDialogBuilder dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0:
            dialog.dismiss();
            ClickAction positiveListener = dialog.positiveListener;
            if (positiveListener != null) {
                positiveListener.onClick();
            }
            return;
            default:
            dialog.dismiss();
            ClickAction negativeListener = dialog.negativeListener;
            if (negativeListener != null) {
                negativeListener.onClick();
            }
            return;
        }
    }

}
