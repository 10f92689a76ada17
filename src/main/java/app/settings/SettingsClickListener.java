package app.settings;

import android.view.View;

import dorvarex.ricordamelo.ui.settings.SettingsFragment;

/**
 * One listener type shared by several views. switching_field picks the action.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int switching_field;
    public final SettingsFragment fragment;

    public SettingsClickListener(SettingsFragment settingsFragment, int i) {
        this.switching_field = i;
        this.fragment = settingsFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.switching_field;
        SettingsFragment settingsFragment = this.fragment;
        // Every value of switching_field, including unknown ones, launches the photo picker.
        switch (i) {
            case 0:
                settingsFragment.launchPhotoPicker();
                return;
            case 1:
                settingsFragment.launchPhotoPicker();
                return;
            default:
                settingsFragment.launchPhotoPicker();
                return;
        }
    }
}
