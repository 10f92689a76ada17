/*
 * Exercises the settings screen, reached through the main activity's menu. Each preference is
 * driven the way a tap or an edit would drive it, and the value is then read back from
 * SettingsStore or from the intent it started. Each test runs against a local NtfyServer with one
 * paired contact, so the name change can be checked as an encrypted message on that contact's
 * topic. The rate-me tests open the dialog from its preference, press its stars and buttons, and
 * check what it writes to "rateme_prefs". promptedOnLaunch seeds that file and relaunches to test
 * when the alarms tab asks by itself.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;

import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;
import ntfy.NtfyServer;
import dorvarex.ricordamelo.ui.rateme.RateMeDialogFragment;

/** The settings screen and the rate-me dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The contact's key, used to decrypt what the app sends to the peer's topic.
     */
    private static final String PEER_KEY = TestSupport.PEER_KEY;

    private NtfyServer server;
    private MainActivity activity;
    private Context context;
    private SettingsPreferenceFragment settings;

    /**
     * The server, the contact and the permission are set up before the launch, so the activity
     * starts with them already stored. The settings fragment is then found inside the navigation
     * host's current screen, under settings_container.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storePeer(System.currentTimeMillis() - 60_000L);
        activity = TestSupport.launch();
        context = activity.getApplicationContext();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowLooper.idleMainLooper();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        settings = (SettingsPreferenceFragment) screen.getChildFragmentManager().findFragmentById(R.id.settings_container);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server and the app's topic receivers are stopped
        // every time.
        TestSupport.stopServer(server);
    }

    private Preference preference(String key) {
        return settings.findPreference(key);
    }

    /**
     * Depth-first search for the first NumberPicker under a view; returns null when there is none.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private androidx.appcompat.app.AlertDialog latestAlert() {
        // The settings dialogs are AppCompat alerts, so the latest shown dialog is cast to that
        // type.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachPreferenceStoresItsValueWhereTheCodeReadsIt() {
        SettingsStore store = SettingsStore.getInstance(context);
        // The name is stored and sent to the contacts.
        assertTrue(preference("d_2").callChangeListener("  Luca "));
        assertEquals("Luca", store.personalPrefs.getString("name", null));
        // Sending happens in the background, so the test polls until the newest message on the
        // peer's topic decrypts to the name update. An older message on the topic does not count.
        TestSupport.waitFor(() -> {
            List<NtfyServer.Message> held = server.messages("peerTopic1");
            return !held.isEmpty() && MessageCrypto.decrypt(held.get(held.size() - 1).message, PEER_KEY).startsWith("NAME_UPDATE_SOS:Luca:");
        });

        // The duration, picked in minutes, is stored in milliseconds.
        preference("d_12").performClick();
        NumberPicker picker = findPicker(latestAlert().getWindow().getDecorView());
        // Five minutes in the picker become 5 × 60,000 = 300,000 ms in the store.
        picker.setValue(5);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(300_000L, store.getAlarmDuration());
        assertEquals("5 " + context.getString(R.string.min), preference("d_12").getSummary().toString());

        // The sound: the system's alarm tone (which the host can play), with a preview.
        android.net.Uri tone = android.media.RingtoneManager.getDefaultUri(4);
        // ShadowMediaPlayer fails on a data source it has no media info for, so the tone is
        // registered first, with a 1000 ms duration, before the preview plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        preference("d_8").performClick();
        ListView choices = latestAlert().getListView();
        // Item 1 of the list is the tone registered above. Picking it stores its URI and starts
        // the preview held in settings.ringtone.
        shadowOf(choices).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(tone.toString(), store.getSound());
        assertNotNull(settings.ringtone);

        assertTrue(preference("d_alarm_sound_mode").callChangeListener("silent"));
        // The mode is stored under the preference's own key in databasePrefs.
        assertEquals("silent", store.databasePrefs.getString("d_alarm_sound_mode", null));

        // Fall detection off.
        assertTrue(preference("d_fall_detection").callChangeListener(false));
        assertFalse(store.getFallDetectionMode());

        // Seven taps on About toggle developer mode; the first shows the About dialog.
        for (int i = 0; i < 7; i++) preference("d_about").performClick();
        assertTrue(store.databasePrefs.getBoolean("developer_mode", false));

        preference("d_coffee").performClick();
        // The preference starts a viewing activity, read back as the next activity the application
        // started.
        Intent coffee = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("https://buymeacoffee.com/exampleuser", coffee.getDataString());

        // The profile photo opens the picker on me.jpg.
        TestSupport.click(activity.findViewById(R.id.nav_host_fragment), R.id.mFoto);
        // The photo picker is started for a result, and its "destinationFile" extra names where
        // the chosen picture is written.
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(photo.getStringExtra("destinationFile").endsWith("me.jpg"));
    }

    @Test
    public void theSensitivitySummaryFollowsTheThresholdRule() {
        Preference sensitivity = preference("d_fall_sensitivity_threshold");
        // The slider value is stored as it is; only the summary turns it into a threshold in g and
        // a sensitivity label.
        assertTrue(sensitivity.callChangeListener(80));
        assertEquals(80, SettingsStore.getInstance(context).databasePrefs.getInt("d_fall_sensitivity_threshold", 0));
        // The summary is passed as the failure message, so a mismatch shows the text that was
        // actually built.
        assertTrue(sensitivity.getSummary().toString(), sensitivity.getSummary().toString().contains("4.5"));
        assertTrue(sensitivity.getSummary().toString().contains(context.getString(R.string.fall_sensitivity_high)));
        sensitivity.callChangeListener(50);
        assertTrue(sensitivity.getSummary().toString().contains(context.getString(R.string.fall_sensitivity_medium)));
        // Past the floor the threshold stays at 2.5 g; at zero it is 8.5 g.
        sensitivity.callChangeListener(150);
        assertTrue(sensitivity.getSummary().toString().contains("2.5"));
        sensitivity.callChangeListener(0);
        assertTrue(sensitivity.getSummary().toString().contains(context.getString(R.string.fall_sensitivity_low)));
        assertTrue(sensitivity.getSummary().toString().contains("8.5"));
    }

    @Test
    public void theDurationStaysWithinOneToTwentyMinutes() {
        // A stored duration outside one to twenty minutes is not clamped to the nearest bound. 30
        // minutes (1,800,000 ms) and 30 seconds (30,000 ms) both read back as 10 minutes (600,000
        // ms), while 20 minutes is kept.
        SettingsStore store = SettingsStore.getInstance(context);
        // commit() writes synchronously, so the next read already sees the value.
        store.personalPrefs.edit().putLong("alarmDuration", 1_800_000L).commit();
        assertEquals(600_000L, store.getAlarmDuration());
        store.personalPrefs.edit().putLong("alarmDuration", 30_000L).commit();
        assertEquals(600_000L, store.getAlarmDuration());
        store.personalPrefs.edit().putLong("alarmDuration", 1_200_000L).commit();
        assertEquals(1_200_000L, store.getAlarmDuration());
    }

    @Test
    public void theRateDialogsStarsChangeItsWordingAndItsButtonsAct() {
        preference("d_rate_app").performClick();
        ShadowLooper.idleMainLooper();
        RateMeDialogFragment rate = (RateMeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateMeDialogFragment");
        View view = rate.requireView();
        // Submit stays disabled until a star is chosen.
        assertFalse(view.findViewById(R.id.btnRateSubmit).isEnabled());
        TestSupport.click(view, R.id.ivStar2);
        // Two stars turn the submit button into the e-mail option; five stars turn it into the
        // store rating.
        assertEquals(context.getString(R.string.rateme_send_email_button), ((TextView) view.findViewById(R.id.btnRateSubmit)).getText().toString());
        TestSupport.click(view, R.id.ivStar5);
        assertEquals(context.getString(R.string.rateme__dialog_first_button_rate), ((TextView) view.findViewById(R.id.btnRateSubmit)).getText().toString());
        TestSupport.click(view, R.id.btnRateSubmit);
        // Submitting with five stars opens the store page for this package and marks the app as
        // rated.
        Intent store = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        assertTrue(SettingsStore.getInstance(context).databasePrefs.getBoolean("rated", false));

        // "Later" waits before asking again; "never" stops asking.
        preference("d_rate_app").performClick();
        ShadowLooper.idleMainLooper();
        // Each click on the preference shows a new dialog fragment, so it is looked up again by
        // its tag before its buttons are pressed.
        rate = (RateMeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateMeDialogFragment");
        TestSupport.click(rate.requireView(), R.id.btnRemindLater);
        assertTrue(context.getSharedPreferences("rateme_prefs", 0).getLong("last_snooze_time", 0L) > 0L);
        preference("d_rate_app").performClick();
        ShadowLooper.idleMainLooper();
        rate = (RateMeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateMeDialogFragment");
        TestSupport.click(rate.requireView(), R.id.btnNeverAskAgain);
        assertTrue(context.getSharedPreferences("rateme_prefs", 0).getBoolean("permanently_dismissed", false));
    }

    /**
     * Seeds the rate-me counters, relaunches, and returns whether the dialog was shown on that
     * launch. The static rateMeChecked flag outlives the activity, so it is cleared first to let
     * each launch check again. A negative snoozedAgo stores 0, which stands for no snooze.
     */
    private boolean promptedOnLaunch(int launchesBefore, long installedAgo, long snoozedAgo) {
        app.sos.alert.SosNotifier.rateMeChecked = false;
        context.getSharedPreferences("rateme_prefs", 0).edit().putInt("launch_count", launchesBefore)
                .putLong("first_install_time", System.currentTimeMillis() - installedAgo)
                .putLong("last_snooze_time", snoozedAgo < 0 ? 0L : System.currentTimeMillis() - snoozedAgo).commit();
        MainActivity launched = TestSupport.launch();
        return launched.getSupportFragmentManager().findFragmentByTag("RateMeDialogFragment") != null;
    }

    @Test
    public void theAlarmsTabAsksForARatingFromTheFifthLaunchADayAfterInstall() {
        long day = 86_400_000L;
        // Four earlier launches make this the fifth. Two days after install it asks; with only
        // three earlier launches, or half a day since install, it does not.
        assertTrue(promptedOnLaunch(4, 2 * day, -1));
        assertFalse(promptedOnLaunch(3, 2 * day, -1));
        assertFalse(promptedOnLaunch(4, day / 2, -1));
        // Five days must pass after "later".
        assertFalse(promptedOnLaunch(4, 10 * day, 4 * day));
        assertTrue(promptedOnLaunch(4, 10 * day, 6 * day));
    }
}
