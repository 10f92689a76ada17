/*
 * Drives MainActivity's bottom-bar navigation and one notification action, all through the
 * activity's navController. Selecting an item goes to the destination whose id equals the menu
 * item id. It first tries NavigationUI, and if that fails or lands elsewhere it navigates
 * explicitly with the back stack popped to the alarms tab. Reselecting pops back to the item's
 * destination, or opens it if it is not on the stack.
 */
package app.alarms.listeners;

import android.util.Log;
import android.view.MenuItem;

import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;

import app.notify.AppNotificationManager;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationBarView;

import app.util.callbacks.ClickAction;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.MainActivity;

/**
 * Handles bottom-menu item selection and reselection for MainActivity; onClick calls cancelAlarms
 * with the fixed value 1001.
 */
public final class MainMenuHandler implements ClickAction, NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {
    public final MainActivity activity;

    public MainMenuHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        MainActivity activity = this.activity;
        // Selection is refused by returning false, so the bar keeps its item, when there is no
        // current destination or it has no parent graph.
        if (activity.navController.getCurrentDestination() == null) {
            return false;
        }
        if (activity.navController.getCurrentDestination().getParent() == null) {
            return false;
        }

        int id = menuItem.getItemId();
        int destinationId = activity.navController.getCurrentDestination().getId();

        try {
            // Tapping the tab already shown reports success without navigating again.
            if (destinationId == id) {
                return true;
            }

            if (NavigationUI.onNavDestinationSelected(menuItem, activity.navController)) {
                NavDestination currentDestination = activity.navController.getCurrentDestination();
                // A null destination after a successful NavigationUI call also counts as done.
                if (currentDestination == null || currentDestination.getId() == id) {
                    return true;
                }
            }

            // Pop back to the alarms tab so tab switches don't pile up on the back stack
            NavOptions options = new NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .setPopUpTo(R.id.nav_ricordamelo, false)
                    .build();
            // This is reached when NavigationUI fails or leaves the app on another destination.
            // For example, tapping item X from a nested screen opens X with the stack popped down
            // to the alarms tab, which is kept because inclusive is false.
            activity.navController.navigate(id, null, options);
            return true;
        } catch (Exception e) {
            Log.w("MainActivity", "Failed to navigate safely to item: " + id, e);
            try {
                // Any exception above is logged and navigation is retried once without options. A
                // second failure returns false.
                activity.navController.navigate(id, null, null);
                return true;
            } catch (Exception retryError) {
                return false;
            }
        }
    }

    @Override
    public void onNavigationItemReselected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Acts only when the current entry is not already the item's destination. It first pops
        // back to an existing entry for the item, and navigates fresh only when popBackStack finds
        // none.
        if (activity.navController.getCurrentBackStackEntry() != null && activity.navController.getCurrentBackStackEntry().getDestination().getId() != itemId && !activity.navController.popBackStack(itemId, false)) {
            activity.navController.navigate(itemId, null, null);
        }
    }

    @Override
    public void onClick() {
        AppNotificationManager.getInstance().cancelAlarms(activity, 1001);
    }
}
