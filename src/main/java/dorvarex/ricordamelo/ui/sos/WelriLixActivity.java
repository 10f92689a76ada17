/*
 * Full-screen fall alert that follows a shared WelriLixController: it shows the controller's
 * seconds left, wires the cancel and send-now taps to WelriLixClickListener modes, and stores
 * itself in controller.activity under the controller's lock until destroyed. It finishes at once
 * if no fall is active. While a fall is active, back and leaving the app call
 * relaunchIntoForeground, and onStop hands off to AppNotificationManager.showWelriLixIfNeeded.
 * applyWindowStyle runs on create, on new intent and on resume, and keeps the window shown over
 * the lock screen, the screen on and the system bars hidden. alertVisible and
 * controller.countdownFinished track whether the activity is resumed.
 */
package dorvarex.ricordamelo.ui.sos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import activity.BackPressHandler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.notify.AppNotificationManager;

import app.welrilix.WelriLixController;

import app.alarms.listeners.ActivityScreenHelper;
import app.alarms.listeners.WindowInsetsHelper;

import dorvarex.ricordamelo.R;

import app.sos.ui.WelriLixClickListener;

import app.sos.util.SosUtils;


/**
 * Full-screen red alert for fall detection with countdown reading directly from WelriLixController.
 */
public class WelriLixActivity extends AppCompatActivity {

    /**
     * True only between onResume and onPause in this class, and reset on destroy; volatile so
     * reads from other threads see the latest write.
     */
    public static volatile boolean alertVisible = false;

    public TextView countdownText;
    public View cancelButton;
    public View sendNowButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyWindowStyle();
        setContentView(R.layout.activity_fall_alert);

        countdownText = findViewById(R.id.tv_countdown_seconds);
        cancelButton = findViewById(R.id.btn_fall_cancel);
        sendNowButton = findViewById(R.id.btn_fall_send_now);

        WelriLixController controller = WelriLixController.getInstance();
        // With no active fall there is nothing to count down, so the activity finishes and removes
        // its task before any listener or controller.activity is set.
        if (!controller.isFallActive()) {
            Log.i("WelriLixActivity", "Controller is not alerting, finishing activity");
            finishAndRemoveTask();
            return;
        }

        // Only an initial value; onNewIntent and onResume refresh it from the controller, and
        // nothing in this class updates it every second.
        countdownText.setText(String.valueOf(controller.getSecondsLeft()));

        cancelButton.setOnClickListener(new WelriLixClickListener(this, controller, 0));

        boolean hasContacts = SosUtils.hasStoredContacts(this);

        TextView fallSubtitle = findViewById(R.id.tv_fall_subtitle);
        TextView sendNowText = findViewById(R.id.tv_fall_send_now);
        ImageView sendNowIcon = findViewById(R.id.iv_fall_send_now);

        // With no stored contacts, send-now becomes a call-emergency button with a phone icon and
        // listener mode 1; with contacts it keeps its layout text and uses mode 2, while cancel
        // uses mode 0 in both cases.
        if (!hasContacts) {
            if (fallSubtitle != null) {
                fallSubtitle.setText(R.string.fall_alert_subtitle_no_contacts);
            }
            if (sendNowText != null) {
                sendNowText.setText(R.string.fall_alert_call_emergency_btn);
            }
            if (sendNowIcon != null) {
                sendNowIcon.setImageResource(R.drawable.ic_call_24);
            }

            sendNowButton.setOnClickListener(new WelriLixClickListener(this, controller, 1));
        } else {
            sendNowButton.setOnClickListener(new WelriLixClickListener(this, controller, 2));
        }

        // Setting the reference under the controller's monitor pairs with onDestroy, which clears
        // it under the same lock.
        synchronized (controller) {
            controller.activity = this;
        }

        // The callback is tied to this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, 5));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch with SINGLE_TOP or REORDER_TO_FRONT can reach the existing instance here; the
        // new intent is kept and the window style and countdown are refreshed.
        setIntent(intent);

        applyWindowStyle();

        WelriLixController controller = WelriLixController.getInstance();
        if (countdownText != null) {
            countdownText.setText(String.valueOf(controller.getSecondsLeft()));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        alertVisible = false;
        WelriLixController controller = WelriLixController.getInstance();
        synchronized (controller) {
            // In this class countdownFinished is true only while the activity is resumed: onResume
            // sets it true, and this method and onDestroy set it false.
            controller.countdownFinished = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        alertVisible = true;

        applyWindowStyle();

        WelriLixController controller = WelriLixController.getInstance();
        synchronized (controller) {
            controller.countdownFinished = true;
        }

        // Pending work in AppNotificationManager and notification 2002 are cancelled each time the
        // alert comes to the foreground.
        AppNotificationManager.getInstance().cancelScheduledTask();

        AppNotificationManager notificationManager = AppNotificationManager.getInstance();
        notificationManager.cancelScheduledTask();
        notificationManager.cancelNotification(this, 2002);

        if (countdownText != null) {
            countdownText.setText(String.valueOf(controller.getSecondsLeft()));
        }
    }

    @Override
    public final void onDestroy() {
        // Both pieces of controller state are cleared before super.onDestroy, each under the
        // controller's lock, so the controller stops pointing at this instance.
        alertVisible = false;
        WelriLixController controller = WelriLixController.getInstance();
        synchronized (controller) {
            controller.countdownFinished = false;
        }

        WelriLixController controller2 = WelriLixController.getInstance();
        synchronized (controller2) {
            controller2.activity = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();

        WelriLixController controller = WelriLixController.getInstance();
        // If a fall is still active when the activity stops being visible, the alert is shown
        // through showWelriLixIfNeeded instead.
        if (controller.isFallActive()) {
            AppNotificationManager notificationManager = AppNotificationManager.getInstance();
            Context appContext = getApplicationContext();
            controller.getSecondsLeft();
            notificationManager.showWelriLixIfNeeded(appContext);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = this.getWindow();
            View decorView = this.getWindow().getDecorView();
            // This repeats the end of applyWindowStyle each time the window gains focus.
            WindowInsetsControllerCompat impl = WindowCompat.getInsetsController(window, decorView);
            impl.hide(WindowInsetsCompat.Type.systemBars());
            impl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public final void onBackPressed() {
        // super is never called, so back does not finish the activity by this route;
        // relaunchIntoForeground decides what happens instead.
        relaunchIntoForeground();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves by choice, such as pressing Home, and the alert then tries to
        // come back in front.
        relaunchIntoForeground();
    }

    /**
     * Finishes when no fall is active. Otherwise it tries to restart itself in front. A failed
     * start is only logged, and showWelriLixIfNeeded runs either way.
     */
    public final void relaunchIntoForeground() {
        WelriLixController controller = WelriLixController.getInstance();
        if (!controller.isFallActive()) {
            finishAndRemoveTask();
            return;
        }

        try {
            Intent intent = new Intent(this, WelriLixActivity.class);
            // NEW_TASK allows the start from this context, SINGLE_TOP reuses an instance already
            // on top through onNewIntent, and REORDER_TO_FRONT moves an existing instance forward
            // instead of stacking a new one.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            startActivity(intent);
            Log.i("WelriLixActivity", "Attempted to relaunch WelriLixActivity into foreground");
        } catch (Exception e) {
            Log.i("WelriLixActivity", "Cannot directly relaunch WelriLixActivity: " + e.getMessage());
        }

        AppNotificationManager notificationManager = AppNotificationManager.getInstance();
        Context appContext = getApplicationContext();
        controller.getSecondsLeft();
        notificationManager.showWelriLixIfNeeded(appContext);
    }

    /**
     * The O_MR1 and later helper calls are combined with the older window flags, which are added
     * on every version.
     */
    public final void applyWindowStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ActivityScreenHelper.showWelriLixOverLockscreen(this);
            ActivityScreenHelper.turnOnWelriLixScreen(this);
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        // Bar colors are set only below VANILLA_ICE_CREAM; from that level on, apps draw edge to
        // edge and these setters no longer color the bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(Color.parseColor("#2A0808"));
            getWindow().setNavigationBarColor(Color.parseColor("#0F0303"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowInsetsHelper.disableNavigationBarContrast(getWindow());
            WindowInsetsHelper.disableStatusBarContrast(getWindow());
        }

        // Once the decor no longer fits system windows, the layout extends under the bar areas,
        // which are then hidden, and a swipe shows them only briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat impl = WindowCompat.getInsetsController(window, decorView);
        impl.hide(WindowInsetsCompat.Type.systemBars());
        impl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
