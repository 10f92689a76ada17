package app.settings;

import android.view.View;

import dorvarex.ricordamelo.ui.settings.SettingsFragment;

/**
 * One listener type shared by several views. kind picks the action.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsClickListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment fragment = this.fragment;
        // Every value of kind, including unknown ones, launches the photo picker.
        switch (this.kind) {
            case 0:
                fragment.launchPhotoPicker();
                return;
            case 1:
                fragment.launchPhotoPicker();
                return;
            default:
                fragment.launchPhotoPicker();
                return;
        }
    }
}
