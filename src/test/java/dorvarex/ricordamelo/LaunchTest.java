/*
 * Builds MainActivity straight through Robolectric and lets the main looper settle. It then checks
 * what the first screen shows and how the toolbar menu and bottom bar follow the current
 * destination.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.splash.SplashScreen;

import static org.robolectric.Shadows.shadowOf;

/** The launch and the toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launcherShowsAlarmsTabAfterTheSplash() {
        MainActivity activity = launch();
        // The launch starts the splash on top, while MainActivity stays on the alarms tab with its
        // empty message visible.
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.nav_ricordamelo, activity.navController.getCurrentDestination().getId());
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());
        android.app.NotificationManager nm = activity.getSystemService(android.app.NotificationManager.class);
        // Both notification channels exist once the launch is done.
        assertNotNull(nm.getNotificationChannel("pillsos_alarms_channel_v3"));
        assertNotNull(nm.getNotificationChannel("pillsos_sos_emergency_channel"));
    }

    @Test
    public void toolbarMenuShowsOnTopTabsAndCoffeeOpensItsPage() {
        MainActivity activity = launch();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Called by hand so item visibility follows the current destination.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        assertTrue(menu.findItem(R.id.action_help).isVisible());
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_sos);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_sos, activity.navController.getCurrentDestination().getId());
        // Discards the splash intent, so the next intent read is the coffee page.
        shadowOf(activity).getNextStartedActivity();
        // The coffee item is handled, returning true, and opens its page as an ACTION_VIEW intent.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_coffee)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://buymeacoffee.com/exampledev", browser.getDataString());
        activity.navController.navigate(R.id.nav_help);
        ShadowLooper.idleMainLooper();
        // On the help destination the settings item is hidden and the bottom bar is gone.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
    }
}
