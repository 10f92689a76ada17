/*
 * One listener class serves both buttons, told apart by the kind fixed at construction. Kind 0
 * opens a bottom sheet wired back to the fragment; every other kind builds an information dialog
 * from styled text.
 */
package adapter;

import android.text.SpannableStringBuilder;
import android.view.View;

import app.sos.connect.FragmentHolder;
import app.util.callbacks.AppDialogBuilder;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.ConnectChoiceBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.SosFragment;

/** The SOS screen's buttons: 0 connect a contact (PIN choice sheet), 1 explain when an SOS is sent. */
public final class SosClickListener implements View.OnClickListener {
    public final SosFragment fragment;
    public final int kind;

    public SosClickListener(SosFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            ConnectChoiceBottomSheetDialogFragment sheet = new ConnectChoiceBottomSheetDialogFragment();
            // The listener is set before show, so the sheet can report the chosen method through
            // this holder of the SOS fragment.
            sheet.listener = new FragmentHolder(fragment);
            // Uses the child fragment manager, so the sheet belongs to the SOS fragment rather
            // than to the activity.
            sheet.show(fragment.getChildFragmentManager(), "ConnectChoiceBottomSheet");
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(fragment.getString(R.string.sos_when_sent_body));
        // Styles labels across the whole text, from 0 to its length, in the default colour before
        // it becomes the dialog's message.
        SosFragment.styleLabels(text, 0, text.length(), fragment.requireContext().getColor(R.color.defaultColor));
        AppDialogBuilder dialog = new AppDialogBuilder(fragment.requireContext(), 4);
        dialog.setTitle(fragment.getString(R.string.sos_learn_when_sent));
        dialog.setMessage(text);
        dialog.show();
    }
}
