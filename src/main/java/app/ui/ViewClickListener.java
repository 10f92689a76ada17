/*
 * Dispatches clicks from many screens through one listener: kind picks the branch, and target is
 * cast to the type that branch expects. Pairing a kind with the wrong target throws
 * ClassCastException on click. Each branch returns after acting, and unknown kinds do nothing.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.navigation.Navigation;

import app.util.BatteryOptimizationAction;

import app.data.database.SettingsStore;
import app.sos.util.Contact;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.help.HelpFragment;
import dorvarex.ricordamelo.ui.images.CameraProxyFragment;
import dorvarex.ricordamelo.ui.images.GalleryProxyFragment;
import dorvarex.ricordamelo.ui.images.PhotoPickerFragment;
import dorvarex.ricordamelo.ui.onboarding.WhatsNewBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

/**
 * Click listener whose kind picks the action on target:
 * 1 MainActivity's toolbar Up; 5 help: battery optimisation settings; 6 photo picker toolbar:
 * close; 7 photo picker buttons: camera, gallery, cancel; 8 what's-new sheet: seen and closed;
 * 9 PIN sheet: connect; 10 contact row: its message history.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ViewClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 1:
                ((MainActivity) target).onSupportNavigateUp();
                return;
            case 5:
                new BatteryOptimizationAction(((HelpFragment) target).requireContext()).onClick();
                return;
            case 6:
                ((Activity) target).finish();
                return;
            // The pressed button is told apart by view id: pu_b1 adds the camera proxy fragment
            // and pu_b2 the gallery proxy. Any other view cancels the picker activity with
            // RESULT_CANCELED.
            case 7: {
                PhotoPickerFragment fragment = (PhotoPickerFragment) target;
                int id = view.getId();
                if (id == R.id.pu_b1) {
                    // The proxies are added to the parent fragment manager by tag only, with no
                    // container, so they run without a view of their own.
                    fragment.getParentFragmentManager().beginTransaction().add(new CameraProxyFragment(), "camera_proxy").commit();
                } else if (id == R.id.pu_b2) {
                    fragment.getParentFragmentManager().beginTransaction().add(new GalleryProxyFragment(), "gallery_proxy").commit();
                } else {
                    fragment.requireActivity().setResult(Activity.RESULT_CANCELED);
                    fragment.requireActivity().finish();
                }
                return;
            }
            case 8: {
                WhatsNewBottomSheetDialogFragment sheet = (WhatsNewBottomSheetDialogFragment) target;
                // Sets the whatsNew2 flag in databasePrefs so the sheet counts as seen. apply
                // writes it asynchronously, so dismissing does not wait for the disk.
                SettingsStore.getInstance(sheet.requireContext()).databasePrefs.edit().putBoolean("whatsNew2", true).apply();
                sheet.dismiss();
                return;
            }
            case 9:
                ((EnterPinBottomSheetDialogFragment) target).submitPin();
                return;
            case 10: {
                Contact contact = (Contact) target;
                // The history destination receives the contact's topic, name and avatar under
                // these keys, and null fields are passed on as null.
                Bundle args = new Bundle();
                args.putString("topic", contact.topic);
                args.putString("name", contact.name);
                args.putString("avatar", contact.avatar);
                Navigation.findNavController(view).navigate(R.id.nav_sos_history, args);
                return;
            }
            default:
        }
    }
}
