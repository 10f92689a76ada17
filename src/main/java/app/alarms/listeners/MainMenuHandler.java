package app.alarms.listeners;

import android.util.Log;
import android.view.MenuItem;

import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;

import app.notify.AppNotificationManager;
import app.util.FileUtils;
import app.util.callbacks.ClickAction;
import h3.n_2;
import h3.o_2;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.MainActivity;

/**
 * Handles bottom-menu item selection for MainActivity; execute calls cancelAlarms with the fixed
 * value 1001.
 */
public final class MainMenuHandler implements ClickAction, o_2, n_2 {
    public final MainActivity activity;

    public MainMenuHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(MenuItem menuItem) {
        MainActivity activity = this.activity;
        // If either lookup on the controller yields null, the item is reported as not handled and
        // nothing navigates.
        if (activity.navController.b.f() == null) {
            return false;
        }
        if (activity.navController.b.f().i == null) {
            return false;
        }

        int id = menuItem.getItemId();
        int destinationId = activity.navController.b.f().h.a;

        try {
            // Reselecting the current destination is consumed without navigating again.
            if (destinationId == id) {
                return true;
            }

            // If FileUtils already reached the requested destination, stop here; otherwise fall
            // through and navigate explicitly.
            if (FileUtils.handleNavigation(menuItem, activity.navController)) {
                NavDestination currentDestination = activity.navController.b.f();
                if (currentDestination == null || currentDestination.h.a == id) {
                    return true;
                }
            }

            // Pop back to the alarms tab so tab switches don't pile up on the back stack
            NavOptions options = new NavOptions(
                    true,
                    false,
                    R.id.nav_ricordamelo,
                    false,
                    false,
                    -1,
                    -1,
                    -1,
                    -1
            );
            activity.navController.navigate(id, null, options);
            return true;
        } catch (Exception e) {
            // A failed navigation is retried once without options; false is returned only if the
            // retry also throws.
            Log.w("MainActivity", "Failed to navigate safely to item: " + id, e);
            try {
                activity.navController.navigate(id, null, null);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    @Override
    public void execute() {
        AppNotificationManager.getInstance().cancelAlarms(activity, 1001);
    }
}
