/*
 * Updates host UI whenever the navigation destination changes, and host and argument mean
 * different things per actionType. With 0, host is MainActivity and argument its bottom navigation
 * bar, whose visibility follows the destination, and the options menu is rebuilt. With any other
 * value, host is PhotoPickerActivity and argument a title string, applied only on the photo picker
 * destination.
 */
package app.alarms.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.base.HostOwner;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.images.PhotoPickerActivity;

public final class DestinationChangedListener implements NavController.OnDestinationChangedListener {
    public final HostOwner host;
    public final Object argument;
    public final int actionType;

    public DestinationChangedListener(HostOwner host, Object argument, int actionType) {
        this.actionType = actionType;
        this.host = host;
        this.argument = argument;
    }

    @Override
    public final void onDestinationChanged(NavController navController, NavDestination destination, Bundle arguments) {
        if (actionType != 0) {
            PhotoPickerActivity pickerActivity = (PhotoPickerActivity) host;
            String title = (String) argument;
            if (destination.getId() == R.id.nav_photo_picker) {
                pickerActivity.toolbar.setTitle(title);
                // The toolbar title is always set. The action bar title is set too, but only when
                // getSupportActionBar returns non-null.
                if (pickerActivity.getSupportActionBar() != null) {
                    pickerActivity.getSupportActionBar().setTitle(title);
                }
            }
        } else {
            MainActivity mainActivity = (MainActivity) host;
            BottomNavigationView bottomNavigationView = (BottomNavigationView) argument;
            int id = destination.getId();
            // The bottom bar is only shown on the top-level tabs
            bottomNavigationView.setVisibility((id == R.id.nav_ricordamelo || id == R.id.nav_sos) ? View.VISIBLE : View.GONE);
            // Invalidating makes the activity rebuild its options menu for the new destination.
            mainActivity.invalidateOptionsMenu();
        }
    }
}
