/*
 * Full-screen alarm screen shown over the lock screen: it wakes the display, hides the system
 * bars, fills in the title and photo from AlarmRepository, and tells AlarmRinger to ring for the
 * alarm id taken from the intent, or AlarmRinger's active id when the intent has none. The
 * activity registers itself as AlarmRinger's fullAlarmHolder in onCreate and clears it in
 * onDestroy. The static activeAlarmId records which alarm is on screen between onResume and
 * onPause. dismissAlarm and autoSnooze both check and set actionTaken, so only the first of them
 * acts until the next onResume, and both end by finishing and removing the task.
 */
package dorvarex.ricordamelo.ui.alarms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.tasks.AppTask;

import activity.BackPressHandler;

import app.common.TargetCallback;

import app.data.alarm.AlarmRepository;

import app.data.entity.AlarmEntity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;

import app.alarms.listeners.ActivityScreenHelper;
import app.alarms.listeners.WindowInsetsHelper;
import app.alarms.listeners.FullAlarmClickListener;

import app.notify.AppNotificationManager;

import app.alarm.AlarmRinger;
import app.alarm.BitmapUtils;

import dorvarex.ricordamelo.R;

import app.util.files.FileUtils;

/**
 * Mostra il promemoria in full-screen sopra il lockscreen.
 */
public class FullAlarmActivity extends AppCompatActivity {

    /**
     * -1 means no id; it is replaced from the intent or from AlarmRinger in onCreate and
     * onNewIntent.
     */
    public int alarmId = -1;
    /**
     * This is overwritten with the "Orario" extra, which can be null when the intent lacks it.
     */
    public String alarmTime = "";

    // Debounce: evita doppio click; viene resettata ad ogni onResume
    public boolean actionTaken = false;

    /**
     * This value appears only on the snooze button's label; autoSnooze uses its own 5-minute
     * value.
     */
    public final int snoozeMinutes = 15;

    public ImageView pillPhotoView;

    // Tracks which alarm ID is currently on-screen. Only cleared if it still matches
    // this instance's alarm.
    public static volatile int activeAlarmId = -1;

    public TextView titleView;
    public TextView snoozeButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int currentapiVersion = Build.VERSION.SDK_INT;

        // Show over lockscreen + wake device
        if (currentapiVersion >= Build.VERSION_CODES.O_MR1) {
            ActivityScreenHelper.showFullAlarmOverLockscreen(this);
            ActivityScreenHelper.turnOnFullAlarmScreen(this);
        }

        // Show over lockscreen, turn the screen on and keep it on
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        );

        // Bar colors are set only below API 35, where edge-to-edge is not enforced and these
        // setters still take effect.
        if (currentapiVersion < 35) {
            getWindow().setStatusBarColor(Color.parseColor("#061608"));
            getWindow().setNavigationBarColor(Color.parseColor("#1B4918"));
        }

        if (currentapiVersion >= Build.VERSION_CODES.Q) {
            WindowInsetsHelper.disableNavigationBarContrast(getWindow());
            WindowInsetsHelper.disableStatusBarContrast(getWindow());
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        /* insets */
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat SosWindowContainer = WindowCompat.getInsetsController(window, decorView);
        // The bars are hidden and can be revealed briefly by a swipe; onWindowFocusChanged repeats
        // this because the bars return after focus is lost.
        SosWindowContainer.hide(WindowInsetsCompat.Type.systemBars());
        SosWindowContainer.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        setContentView(R.layout.activity_full_alarm);

        // A missing "ID" extra yields -1, which triggers the fallback to AlarmRinger's active id.
        alarmId = getIntent().getIntExtra("ID", -1);
        if (alarmId == -1) {
            alarmId = AlarmRinger.getInstance().getActiveAlarmId();
        }
        alarmTime = getIntent().getStringExtra("Orario");
        actionTaken = false;

        // These lookups must come before refreshAlarmView, which writes into titleView and
        // pillPhotoView and skips them when they are null.
        titleView = this.findViewById(R.id.tv_alarm_title);
        pillPhotoView = this.findViewById(R.id.iv_alarm_pill_photo);
        snoozeButton = this.findViewById(R.id.btn_alarm_snooze);


        View dismissBtn = this.findViewById(R.id.btn_alarm_dismiss);
        View dismissBtnContainer = this.findViewById(R.id.btn_alarm_dismiss_container);
        View dismissLabel = this.findViewById(R.id.tv_alarm_dismiss);

        // Initial refresh
        refreshAlarmView();
        if (snoozeButton != null) {
            snoozeButton.setText(getString(R.string.snooze_format, snoozeMinutes));
        }

        if (dismissBtn != null) {
            // Each of the three dismiss views gets its own listener with codes 0 to 2; the snooze
            // button gets code 3.
            dismissBtn.setOnClickListener(new FullAlarmClickListener(this, 0));
        }
        if (dismissBtnContainer != null) {
            dismissBtnContainer.setOnClickListener(new FullAlarmClickListener(this, 1));
        }
        if (dismissLabel != null) {
            dismissLabel.setOnClickListener(new FullAlarmClickListener(this, 2));
        }
        snoozeButton.setOnClickListener(new FullAlarmClickListener(this, 3));

        // Register the back-press callback
        this.getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, 3));

        // Registra questa activity presso AlarmRinger
        AlarmRinger ringer = AlarmRinger.getInstance();
        // The holder wraps this activity with code 4. Assignment happens under the ringer's
        // monitor, the same lock onDestroy takes when clearing it.
        TargetCallback holder = new TargetCallback(this, 4);
        synchronized (ringer) {
            ringer.fullAlarmHolder = holder;
        }

        // Ringing starts only after the holder is registered with the ringer.
        AlarmRinger.getInstance().startRinging(this, alarmId);
    }

    @Override
    public final void onDestroy() {
        // The id is cleared only if it still names this alarm, so a newer screen that already set
        // a different id keeps it.
        if (activeAlarmId == alarmId) {
            activeAlarmId = -1;
        }
        AlarmRinger ringer = AlarmRinger.getInstance();
        synchronized (ringer) {
            ringer.fullAlarmHolder = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ignore new intents while finishing
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Update existing activity with new alarm data
        actionTaken = false;
        // setIntent makes later getIntent calls return the new alarm's intent rather than the
        // original one.
        setIntent(intent);

        alarmId = intent.getIntExtra("ID", -1);
        if (alarmId == -1) {
            alarmId = AlarmRinger.getInstance().getActiveAlarmId();
        }
        alarmTime = intent.getStringExtra("Orario");

        // Refresh UI
        refreshAlarmView();

        // Restart ringing for the new alarm
        AlarmRinger.getInstance().startRinging(this, alarmId);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Non resettare actionTaken qui
        if (activeAlarmId == alarmId) {
            // onResume sets the id again when the screen comes back.
            activeAlarmId = -1;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        actionTaken = false; // Reset solo quando l'utente torna a vedere lo schermo
        activeAlarmId = alarmId;

        // While the full screen is visible, the pending delayed task and this alarm's
        // notifications are cancelled.
        AppNotificationManager.getInstance().cancelDelayedTask();

        AppNotificationManager.getInstance().cancelAllNotifications(this, alarmId);

        // AppTask with code 14 runs on the main thread 300 ms after resume.
        new Handler(Looper.getMainLooper()).postDelayed(new AppTask(this, 14), 300);
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Auto-snooze if the user tried to leave the activity (Home button, etc.)
        if (!actionTaken && !isFinishing()) {
            autoSnooze();
        }
    }

    @Override
    public final void onBackPressed() {
        // Prevent dismissing the alarm accidentally with back button.
        // Let's trigger the default snooze action instead of doing nothing.
        if (!actionTaken && !isFinishing()) {
            // super is not called, so the default finish never runs; back either snoozes or does
            // nothing if an action was already taken.
            autoSnooze();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            /* insets */
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat SosWindowContainer = WindowCompat.getInsetsController(window, decorView);
            SosWindowContainer.hide(WindowInsetsCompat.Type.systemBars());
            SosWindowContainer.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    public final void autoSnooze() {
        // Example: after dismiss sets actionTaken, a following Home press returns here without
        // snoozing.
        if (actionTaken || isFinishing()) return;
        actionTaken = true;
        // The auto-action snoozes for 5 minutes, shorter than the 15 shown on the snooze button.
        int quickSnooze = 5; // Default snooze for auto-action
        Log.i(getClass().getSimpleName(), "Auto-snoozing alarm " + alarmId + " for " + quickSnooze + " mins via Home/Back");
        AppNotificationManager.getInstance().snoozeAlarm(this, alarmId, alarmTime, quickSnooze);
        finishTask();
    }

    public final void dismissAlarm() {
        if (actionTaken) return;
        actionTaken = true;
        Log.i(getClass().getSimpleName(), "Dismissing alarm " + alarmId + " from FullAlarmActivity");
        AppNotificationManager.getInstance().cancelAlarms(this, alarmId);
        finishTask();
    }

    public final void finishTask() {
        if (!isFinishing() && !isDestroyed()) {
            // finishAndRemoveTask also removes the alarm screen's task from recents.
            finishAndRemoveTask();
        }
    }

    public final void refreshAlarmView() {
        AlarmRepository db = AlarmRepository.getInstance(this);
        // getAlarm can return null for an unknown id; the else branch below covers that case.
        AlarmEntity alarm = db.getAlarm(alarmId);

        String pillPhotoPath = null;
        if (alarm != null) {
            String label = alarm.title;
            // A photo path is read only from alarms with a non-empty title; an untitled alarm
            // keeps pillPhotoPath null and shows the default drawable.
            if (label != null && !label.isEmpty()) {
                if (titleView != null) titleView.setText(label);
                pillPhotoPath = alarm.photoPath;
            } else {
                if (titleView != null) {
                    // Id 9999 or a time of "TEST" (ignoring case) selects the test title;
                    // otherwise the app name is shown.
                    if (alarmId == 9999 || "TEST".equalsIgnoreCase(alarmTime)) {
                        titleView.setText(R.string.test_alarm_title);
                    } else {
                        titleView.setText(R.string.app_name);
                    }
                }
            }
        } else {
            if (titleView != null) {
                if (alarmId == 9999 || "TEST".equalsIgnoreCase(alarmTime)) {
                    titleView.setText(R.string.test_alarm_title);
                } else {
                    titleView.setText(R.string.app_name);
                }
            }
        }

        // This is called on every refresh, so an onNewIntent for another alarm replaces the
        // previous photo.
        loadPillPhoto(pillPhotoPath);
    }

    public final void loadPillPhoto(String path) {
        if (pillPhotoView == null) return;

        // Show it ALWAYS — either with the real photo or the default drawable
        pillPhotoView.setVisibility(View.VISIBLE);

        // A path of only whitespace counts as empty.
        if (path == null || path.trim().isEmpty()) {
            pillPhotoView.setImageResource(R.drawable.default_pill);
            return;
        }

        File targetFile = new File(path);
        if (!targetFile.exists()) {
            // Try fallback to local match checking physical filesystem
            targetFile = FileUtils.resolveFile(this, path);
        }

        if (targetFile.exists()) {
            try {
                // 600 is passed as the sampling target so the full-screen image is decoded at a
                // higher resolution.
                Bitmap bitmap = BitmapUtils.loadSampledBitmap(targetFile, 600); // Higher res for full screen
                if (bitmap != null) {
                    pillPhotoView.setImageBitmap(bitmap);
                } else {
                    // Fallback to default design if decoding failed
                    pillPhotoView.setImageResource(R.drawable.default_pill);
                }
            } catch (Exception e) {
                // Any exception while decoding leaves the default pill drawable in place.
                pillPhotoView.setImageResource(R.drawable.default_pill);
            }
        } else {
            // Apply default design if file is not found
            pillPhotoView.setImageResource(R.drawable.default_pill);
        }
    }
}
