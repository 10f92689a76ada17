/*
 * MainActivity hosts the app's navigation and turns incoming intents into dialogs or screen
 * changes. onCreate sets up the window bars, then binds the toolbar and bottom bar to one
 * NavController whose top-level destinations are the alarm list and the SOS tab. It either
 * launches the splash screen or skips it when the intent carries alarm, SOS or request extras.
 * handleIntent checks the extras in a fixed order: a connection request ends handling, an alarm
 * opens a dismiss/snooze dialog, and an SOS opening shows an alert and navigates. The request
 * receiver is registered in onResume and unregistered in onPause, and onResume may also show the
 * what's-new sheet.
 */
package dorvarex.ricordamelo.ui.alarms;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.ui.ViewClickListener;

import app.data.alarm.AlarmRepository;

import app.data.entity.AlarmEntity;

import java.util.HashSet;

import app.util.callbacks.AppDialogBuilder;
import app.notify.AppNotificationManager;
import app.alarm.AlarmRinger;
import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;
import app.sos.AppCompatHelper;
import app.sos.util.ConnectionRequestManager;
import app.sos.util.Contact;
import app.sos.util.PendingRequest;
import app.sos.util.SosUtils;

import ads.AdManager;
import receiver.FragmentReceiver;

import app.base.HostOwner;

import app.alarms.listeners.ActionRunnable;
import app.alarms.listeners.MainMenuHandler;
import app.alarms.listeners.DestinationChangedListener;
import app.alarms.listeners.WindowInsetsHelper;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.onboarding.WhatsNewBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.splash.SplashScreen;

public class MainActivity extends HostOwner {

    public static final int DEFAULT_CODE = 0;

    /**
     * Built in onCreate from the two top-level ids. onSupportNavigateUp reads it, so the up arrow
     * is hidden on those two screens and shown elsewhere.
     */
    public AppBarConfiguration appBarConfiguration;

    public NavController navController;
    public Toolbar toolbar;

    public AdManager adManager;
    /**
     * The same receiver instance is registered in onResume and unregistered in onPause, so it only
     * gets request broadcasts while the activity is in front.
     */
    public final FragmentReceiver requestReceiver = new FragmentReceiver(this, 4);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Edge-to-Edge setup
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // From Android 15 on, this step is skipped. Below it, the activity draws the bar
            // backgrounds itself and paints both bars with the app's default color.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = getColor(R.color.defaultColor);
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The contrast settings only exist from API 29, hence the separate version check.
            WindowInsetsHelper.disableNavigationBarContrast(getWindow());
            WindowInsetsHelper.disableStatusBarContrast(getWindow());
        }

        // The layout must hold a NavHostFragment under this id, or the cast or the
        // getNavController call fails.
        NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        this.navController = navHost.getNavController();
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These are the same two ids that onPrepareOptionsMenu checks, so the screens without an
        // up arrow are also the only ones showing the toolbar menu.
        HashSet<Integer> topLevelDestinations = new HashSet<>();
        topLevelDestinations.add(R.id.nav_ricordamelo);
        topLevelDestinations.add(R.id.nav_sos);

        appBarConfiguration = new AppBarConfiguration.Builder(topLevelDestinations).build();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        // This must come after setupWithNavController, which installs its own navigation click
        // listener. Setting it here replaces that listener, and the reverse order would lose it.
        toolbar.setNavigationOnClickListener(
                new ViewClickListener(this, 1));

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // Bind the bottom navigation to the nav controller. The listener it registers on the
        // controller holds the bottom bar only weakly, so it does not keep the view alive after
        // the activity is gone.
        NavigationUI.setupWithNavController(bottomNav, navController);
        // These calls come after NavigationUI has bound the bar, so they replace the item
        // selection handling that binding installed. Taps and re-taps then go through
        // MainMenuHandler.
        bottomNav.setOnItemSelectedListener(new MainMenuHandler(this));
        bottomNav.setOnItemReselectedListener(new MainMenuHandler(this));

        navController.addOnDestinationChangedListener(new DestinationChangedListener(this, bottomNav, 0));

        ViewGroup adContainer = findViewById(R.id.ad_container);
        // The ad container is hidden whatever the ad manager is set up with.
        this.adManager = new AdManager(16);
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        // If any of these extras is present, the splash screen is skipped. For example, a
        // notification tap carrying req_id opens the request dialog directly.
        boolean hasAlrams = getIntent() != null &&
                (getIntent().hasExtra("notification_id") ||
                        getIntent().getBooleanExtra("restore_volume", false) ||
                        getIntent().getBooleanExtra("skip_splash", false) ||
                        getIntent().getBooleanExtra("open_sos", false) ||
                        getIntent().hasExtra("req_id"));

        // Only on a first creation can the activity navigate to a new alarm or launch the splash.
        // After a recreation such as a rotation, the same intent is handled again, so its dialogs
        // reappear but no splash starts.
        if (savedInstanceState == null) {
            handleIntent(getIntent());

            // openNewAlarm is checked before hasAlrams, so it opens the new-alarm screen even when
            // no other extra is set.
            if (getIntent().getBooleanExtra("openNewAlarm", false)) {
                this.navController.navigate(R.id.nav_nuovo_ricordamelo, (Bundle) null, null);
            } else if (!hasAlrams) {
                Intent startIntent = new Intent(this, SplashScreen.class);
                startActivity(startIntent);
            }
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            this.navController.navigate(R.id.nav_settings, (Bundle) null, null);
            return true;
        } else if (id == R.id.action_coffee) {
            // startActivity throws when no app can handle the view intent. The toast covers that
            // case instead of letting it crash.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://buymeacoffee.com/exampledev"));
                startActivity(i);
            } catch (Exception e) {
                Toast
                        .makeText(this, getString(R.string.cannot_open_browser), Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        } else if (id == R.id.action_help) {
            this.navController.navigate(R.id.nav_help, (Bundle) null, null);
            return true;
        }
        // Any other item, such as one added by a fragment, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // All three items are shown only on the two top-level destinations. For example, on
        // nav_settings they are all hidden, which also stops the settings screen from being opened
        // on top of itself.
        if (navController != null && navController.getCurrentDestination() != null) {
            int currentDestId = navController.getCurrentDestination().getId();
            // Show the menu items only on top-level destinations
            boolean showSettings = currentDestId == R.id.nav_ricordamelo ||
                    currentDestId == R.id.nav_sos;

            // findItem returns null for ids the inflated menu lacks, so each item is checked
            // before it is changed.
            MenuItem settingsItem = menu.findItem(R.id.action_settings);
            MenuItem coffeeItem = menu.findItem(R.id.action_coffee);
            MenuItem helpItem = menu.findItem(R.id.action_help);

            if (settingsItem != null) {
                settingsItem.setVisible(showSettings);
            }
            if (coffeeItem != null) {
                coffeeItem.setVisible(showSettings);
            }
            if (helpItem != null) {
                helpItem.setVisible(showSettings);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        if (adManager != null) {
            adManager.getClass();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (adManager != null) {
            adManager.getClass();
        }
        // This undoes the registration made in onResume. The two calls must stay paired across the
        // lifecycle.
        unregisterReceiver(requestReceiver);
        super.onPause();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // If something has registered an enabled back callback, the up press goes through it, so
        // it behaves like the system back button. Otherwise NavigationUI handles up, and super is
        // used when there is no up destination.
        if (getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        NavController navController = this.navController;
        AppBarConfiguration appBarConfiguration = this.appBarConfiguration;
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        AppCompatHelper.startProtection(this);
        // A connection request that arrives while the app is in front is shown as a dialog.
        ContextCompat.registerReceiver(this, requestReceiver, new IntentFilter("dorvarex.ricordamelo.ACTION_CONNECTION_REQUEST_RECEIVED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // WHATS NEW DIALOG LOGIC
        // Show only if:
        // 1. primoAvvio is TRUE
        // 2. whatsNew2 is FALSE
        // 3. Dialog is not already showing
        boolean primoAvvio = SettingsStore.getInstance(this).databasePrefs.getBoolean("primoAvvio", false);
        // Both flags default to false when missing. whatsNew2 is not written here, so the sheet
        // keeps showing on each resume until something else sets it.
        boolean seenWhatsNew = SettingsStore.getInstance(this).databasePrefs.getBoolean("whatsNew2", false);

        if (primoAvvio && !seenWhatsNew) {
            // The tag lookup stops a second sheet from appearing when onResume runs again while
            // one is still showing or has been restored after recreation.
            if (getSupportFragmentManager().findFragmentByTag("WhatsNewBottomSheet") == null) {
                 new WhatsNewBottomSheetDialogFragment()
                    .show(getSupportFragmentManager(), "WhatsNewBottomSheet");
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls, including the one in onCreate
        // after a recreation, see this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null)
            return;

        // 1. Gestione Connection Request (Toccata Notifica)
        if (intent.hasExtra("req_id")) {
            // Every path in this branch returns, so a request intent never reaches the alarm or
            // SOS handling, even if it carries those extras. If the extras can't be parsed into a
            // request, nothing is done.
            PendingRequest pr = PendingRequest.fromIntent(intent);
            if (pr != null) {
                // For an expired request, the stored pending request is cleared, it is marked
                // handled by topic and timestamp, and its notification is removed before the
                // toast.
                if (pr.isExpired()) {
                    // Request expired - clear it
                    SettingsStore.getInstance(this).clearPendingConnectionRequest();
                    SosUtils.markRequestHandled(this, pr.topic, pr.timestamp);
                    ConnectionRequestManager.cancelRequestNotification(this);
                    Toast.makeText(this, R.string.sos_request_expired, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // Show the request dialog
                ConnectionRequestManager.showRequestDialog(this, pr);
                return;
            }
            return;
        }

        // 2. Gestione Allarmi
        if (intent.getBooleanExtra("restore_volume", false) ||
                intent.hasExtra("notification_id")) {

            // This branch does not return. An intent that also has open_sos goes on to the SOS
            // handling below.
            int alarmId = intent.getIntExtra("notification_id", -1);

            // When only restore_volume is set, the id stays -1 and no dialog is shown. The ringing
            // is just stopped.
            if (alarmId != -1) {
                AlarmEntity alarm = AlarmRepository.getInstance(this).getAlarm(alarmId);
                // Title order: the stored alarm's non-empty title, then "Test Allarme" for id
                // 9999, then the app name. For example, id 5 with no stored alarm gets the app
                // name.
                String title = (alarm != null && alarm.title != null && !alarm.title.isEmpty())
                        ? alarm.title
                        : (alarmId == 9999) ? "Test Allarme" : getString(R.string.app_name);

                AppDialogBuilder dialog = new AppDialogBuilder(this, 7);
                dialog.setTitle(title);
                dialog.setMessage(getString(R.string.alarm_dismiss) + " / " + getString(R.string.snooze));
                dialog.customImageRes = R.drawable.icon;
                dialog.positiveText = getString(R.string.alarm_dismiss);
                // Both buttons get an ActionRunnable for the same alarm id, with 0 for the dismiss
                // button and 1 for snooze.
                dialog.positiveListener = new ActionRunnable(this, alarmId, 0);

                dialog.negativeText = getString(R.string.snooze);
                dialog.negativeListener = new ActionRunnable(this, alarmId, 1);
                dialog.forceStacked = true;
                dialog.show();
            } else {
                // Fallback se l'ID non c'è
                MessageCrypto.stopAlarmRinging(this);
            }
        }

        // 3. Gestione apertura SOS
        if (intent.getBooleanExtra("open_sos", false)) {
            String topic = intent.getStringExtra("topic");
            String username = intent.getStringExtra("username");

            // SOLO se è un allarme FRESCO (non ripristinato dalla sessione precedente)
            // mostriamo il Dialog di notifica.
            boolean isFreshAlarm = intent.getBooleanExtra("is_sos_alert", false);
            // A fresh SOS alert always shows the dialog. A restored intent shows it only if the
            // ringer is ringing and its active alarm id equals 1001.
            if (isFreshAlarm) {
                showSOSNotification(username);
            } else {
                // Se è un ripristino, mostriamo la notifica SOLO se parliamo di SOS e l'allarme
                // sta suonando.
                AlarmRinger ringer = AlarmRinger.getInstance();
                boolean ringing;
                // The ringing flag is read while holding the ringer's lock, but the active id on
                // the next line is read outside it.
                synchronized (ringer) {
                    ringing = ringer.ringing;
                }
                if (ringing && AlarmRinger.getInstance().getActiveAlarmId() == 1001) {
                    showSOSNotification(username);
                }
            }

            if (topic != null && !topic.isEmpty()) {
                // We found the SOS intent. Let's navigate.
                Contact contact = SosUtils.findContact(this, topic);

                // Fallback order: the contact's name, then the intent's username, then "SOS". With
                // no known contact, the avatar is an empty string.
                String name = (contact != null) ? contact.name : (username != null ? username : "SOS");
                String avatar = (contact != null) ? contact.avatar : "";

                Bundle bundle = new Bundle();
                bundle.putString("topic", topic);
                bundle.putString("name", name);
                bundle.putString("avatar", avatar);

                if (navController != null) {
                    // Popping the current history screen before navigating shows it with the new
                    // arguments instead of stacking a second copy.
                    if (navController.getCurrentDestination() != null &&
                            navController.getCurrentDestination().getId() == R.id.nav_sos_history) {
                        // Already there? Just pop it to refresh args
                        navController.popBackStack(R.id.nav_sos_history, true);
                    }
                    navController.navigate(R.id.nav_sos_history, bundle, null);
                }
            } else {
                // Fallback: If no specific topic, just open the SOS tab
                if (navController != null &&
                        navController.getCurrentDestination() != null &&
                        navController.getCurrentDestination().getId() != R.id.nav_sos) {
                    // The SOS tab is opened only when the current destination is known and differs
                    // from it. A null current destination means no navigation.
                    navController.navigate(R.id.nav_sos, null, null);
                }
            }
        }
    }

    /**
     * Centralized builder for SOS notification dialogs.
     * Formats: Title - username, Message - body
     */
    public final void showSOSNotification(String username) {
        // 1. Title
        String finalTitle = username;
        // Title fallback: the argument, then the notification manager's stored username, then a
        // string resource. A blank argument such as "  " counts as missing, and a kept value is
        // trimmed.
        if (finalTitle == null || finalTitle.trim().isEmpty()) {
            finalTitle = AppNotificationManager.getInstance().username;
        }
        if (finalTitle == null || finalTitle.trim().isEmpty()) {
            finalTitle = getString(R.string.sos_detected_title);
        } else {
            finalTitle = finalTitle.trim();
        }

        // 2. Message
        String finalBody = AppNotificationManager.getInstance().message;
        // A blank body falls back to the same string resource as the title, so in that case title
        // and message can read the same.
        if (finalBody == null || finalBody.trim().isEmpty()) {
            // Fallback detailed message if body is missing
            finalBody = getString(R.string.sos_detected_title);
        } else {
            finalBody = finalBody.trim();
        }

        // Create Dialog
        AppDialogBuilder alert = new AppDialogBuilder(this, 7);

        alert.setTitle(finalTitle);
        alert.setMessage(finalBody);
        alert.customImageRes = R.mipmap.ic_launcher_round;

        // Positive Button only
        alert.positiveText = getString(R.string.alarm_dismiss);

        // The dialog has only a dismiss button, and its listener is a new MainMenuHandler tied to
        // this activity.
        alert.positiveListener = new MainMenuHandler(this);

        alert.show();
    }

}
