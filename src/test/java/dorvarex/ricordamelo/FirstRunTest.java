/*
 * Walks the first run as a user would: launch MainActivity, build the SplashScreen it started, let
 * the splash's timer run and follow where it leads. It then drives onboarding through clicks and
 * checks what it stores in SettingsStore. A second launch confirms that the stored flags change
 * the route, and a separate test checks the help page's buttons.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.data.database.SettingsStore;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.onboarding.OnboardingActivity;
import dorvarex.ricordamelo.ui.splash.SplashScreen;

/** The first run, what's new and help. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Takes the next started activity intent from the application's record and removes it, so
     * repeated calls see successive launches.
     */
    private static Intent nextStarted(Context context) {
        return shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
    }

    /** Launches the app and lets the splash it starts run its course; returns what the splash opened. */
    private static Intent launchThroughSplash() {
        MainActivity main = TestSupport.launch();
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // Clears the record of started activities, so what is read afterwards is only what the
        // splash starts.
        shadowOf(main).clearNextStartedActivities();
        SplashScreen shown = Robolectric.buildActivity(SplashScreen.class, splash).setup().get();
        // Two seconds of looper time let the splash finish, and the result is null when the splash
        // opened nothing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shown.isFinishing());
        return shadowOf(shown).getNextStartedActivity();
    }

    @Test
    public void theFirstRunGoesThroughBothStepsToTheAppAndThenShowsWhatsNewOnce() {
        Intent onboarding = launchThroughSplash();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        OnboardingActivity steps = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        ShadowLooper.idleMainLooper();

        // Step 1: an empty name is refused, a name moves on.
        EditText name = steps.findViewById(R.id.editNome);
        name.setText("");
        TestSupport.click(steps.findViewById(android.R.id.content), R.id.button_save_1);
        TextInputLayout nameLayout = steps.findViewById(R.id.inputLayoutNome);
        // An empty name puts the required-name error on the layout, and typing a name clears it
        // before any click.
        assertEquals(steps.getString(R.string.onboarding_name_required), String.valueOf(nameLayout.getError()));
        name.setText("Giulia");
        assertNull(nameLayout.getError());
        TestSupport.click(steps.findViewById(android.R.id.content), R.id.button_save_1);
        // Saving stores the name and moves the nav graph to step 2.
        assertEquals("Giulia", SettingsStore.getInstance(steps).getUserName());
        assertEquals(R.id.nav_onboarding_step_2, Navigation.findNavController(steps, R.id.nav_host_onboarding).getCurrentDestination().getId());

        // Step 2: the battery and overlay buttons open their settings; Start opens the app.
        TestSupport.click(steps.findViewById(android.R.id.content), R.id.btnBatteryOpt);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", nextStarted(steps).getAction());
        TestSupport.click(steps.findViewById(android.R.id.content), R.id.btnOverlayPerm);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(steps).getAction());
        // Notifications are turned off first, so the notification button must ask for
        // POST_NOTIFICATIONS.
        shadowOf(steps.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        TestSupport.click(steps.findViewById(android.R.id.content), R.id.btnNotificationPerm);
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(steps).getLastRequestedPermission().requestedPermissions[0]);
        TestSupport.click(steps.findViewById(android.R.id.content), R.id.button_start_MainActivity);
        assertTrue(steps.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(steps).getComponent().getClassName());
        // Start finishes onboarding, opens MainActivity and sets primoAvvio to true.
        assertTrue(SettingsStore.getInstance(steps).databasePrefs.getBoolean("primoAvvio", false));

        // The next launch goes straight to the app, with the What's-new sheet once.
        assertNull(launchThroughSplash());
        android.app.Dialog sheet = TestSupport.latestDialog();
        assertTrue(sheet.isShowing());
        TestSupport.click(sheet.getWindow().getDecorView(), R.id.btnWhatsNewGotIt);
        assertFalse(sheet.isShowing());
        // Dismissing the sheet sets whatsNew2, so the third launch finds no sheet fragment.
        assertTrue(SettingsStore.getInstance(steps).databasePrefs.getBoolean("whatsNew2", false));
        MainActivity again = TestSupport.launch();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("WhatsNewBottomSheet"));
    }

    @Test
    public void theHelpItemOpensHelpWhoseButtonsLeadToSettingsAndTheBatteryExemption() {
        MainActivity main = TestSupport.launch();
        // The help item navigates to the help destination, faq3_b opens the battery-exemption
        // request and faq4_b moves to settings.
        shadowOf(main).clickMenuItem(R.id.action_help);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_help, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        TestSupport.click(main.findViewById(R.id.nav_host_fragment), R.id.faq3_b);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", nextStarted(main).getAction());
        TestSupport.click(main.findViewById(R.id.nav_host_fragment), R.id.faq4_b);
        assertEquals(R.id.nav_settings, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}
