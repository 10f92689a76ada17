/*
 * Click listener chosen by kind. Only kind 7 acts, navigating through the clicked view's nav
 * controller to the settings destination; other kinds leave the click unhandled.
 */
package app.ui;

import android.view.View;

import androidx.navigation.Navigation;

import dorvarex.ricordamelo.R;

/** Click listener whose kind picks the action; 7 on the help screen opens the app's settings. */
public final class HelpClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public HelpClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 7) {
            // findNavController needs the view to sit inside a NavHost, otherwise it throws
            // IllegalStateException.
            Navigation.findNavController(view).navigate(R.id.nav_settings);
        }
    }
}
