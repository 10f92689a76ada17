package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dorvarex.ricordamelo.ui.alarms.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsAlarmsTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        assertEquals(R.id.nav_ricordamelo, activity.navController.getCurrentDestination().getId());
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertNotNull(activity.findViewById(R.id.emptyMessage));
    }
}
