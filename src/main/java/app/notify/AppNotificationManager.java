/*
 * Builds, posts and cancels the app's notifications: it registers the notification channels, shows
 * alarm popups with custom views, fall-alert and SOS notifications, status messages and snooze
 * notices, and removes notifications along with their AlarmManager intents. Every notification
 * posted here goes through notifySafely, which checks notification permission first and logs
 * instead of throwing. A single shared instance holds the last SOS user, topic and message, plus
 * two main-thread handlers for delayed work. showSosNotification starts the ringer before
 * showAlarmNotification, which then adds vibration. snoozeAlarm first runs cancelAlarms, which
 * stops ringing, clears notifications and cancels pending intents, and then schedules the snooze
 * trigger.
 */
package app.notify;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;
import app.tasks.DispatchRunnable;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.sos.AppCompatHelper;
import app.sos.util.SosUtils;
import app.data.database.SettingsStore;
import app.data.alarm.AlarmRepository;
import app.data.entity.AlarmEntity;
import app.welrilix.WelriLixController;
import app.alarm.AlarmRinger;
import app.alarm.MessageCrypto;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.services.WelriLixReceiver;
import dorvarex.ricordamelo.services.MissedAlarmReceiver;
import dorvarex.ricordamelo.services.NotificationDismissReceiver;
import dorvarex.ricordamelo.services.ReminderReceiver;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

/**
 * Static helpers need only a Context, while the SOS cache, the handlers and the cancel and
 * schedule methods are per instance and are reached through getInstance.
 */
public final class AppNotificationManager {

    /**
     * volatile lets getInstance read this field outside the lock and still see a fully built
     * object once it is non-null.
     */
    public static volatile AppNotificationManager instance = null;
    /**
     * Waveform timings alternate off and on, starting with off: wait 0 ms, vibrate 1000 ms, pause
     * 4000 ms. The SOS channel uses it, and showAlarmNotification repeats it from index 0, so
     * vibration cycles every 5 seconds until cancelled.
     */
    public static final long[] vibrationPattern = {0L, 1000L, 4000L};

    /**
     * Last non-blank trimmed SOS values, filled by showSosNotification and reset to null when
     * cancelNotification or cancelAllNotifications is called with id 1001.
     */
    public volatile String username = null;
    public volatile String topic = null;
    public volatile String message = null;
    /**
     * Runs pendingRunnable on the main thread. Replacing or removing pendingRunnable happens under
     * this instance's lock, in scheduleWelriLix and cancelScheduledTask.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public DispatchRunnable pendingRunnable = null;

    /**
     * Handler and task cleared together by cancelDelayedTask, which cancelAlarms calls first.
     */
    public final Handler delayedHandler = new Handler(Looper.getMainLooper());
    public PendingTask pendingTask = null;

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    public static AppNotificationManager getInstance() {
        if (instance == null) {
            synchronized (AppNotificationManager.class) {
                if (instance == null) {
                    instance = new AppNotificationManager();
                }
            }
        }
        return instance;
    }

    // Helper to build custom RemoteViews for alarm popups
    public static RemoteViews buildAlarmPopup(
            Context context,
            String title,
            String text,
            PendingIntent dismissPendingIntent,
            PendingIntent snoozePendingIntent) {

        // The popup layout is inflated from this app's package; the caller's text goes into the
        // time view of that layout.
        RemoteViews contentView =
                new RemoteViews(context.getPackageName(), R.layout.notification_alarm_popup);
        contentView.setTextViewText(R.id.notification_alarm_title, title);
        contentView.setTextViewText(R.id.notification_alarm_time, text); // Mapping text to time for this UI

        // Dismiss Button
        String dismissLabel = context.getString(R.string.alarm_dismiss);
        contentView.setTextViewText(R.id.btn_notification_dismiss, dismissLabel);
        // The same intent is set on the container and on the button, so a tap anywhere in the
        // button area dismisses.
        contentView.setOnClickPendingIntent(R.id.btn_notification_dismiss_container, dismissPendingIntent);
        contentView.setOnClickPendingIntent(R.id.btn_notification_dismiss, dismissPendingIntent);

        // Snooze Button
        if (snoozePendingIntent != null) {
            String snoozeLabel = context.getString(R.string.snooze);
            contentView.setTextViewText(R.id.btn_notification_snooze, snoozeLabel);
            contentView.setViewVisibility(R.id.btn_notification_snooze_container, View.VISIBLE);
            contentView.setViewVisibility(R.id.btn_notification_snooze, View.VISIBLE);
            contentView.setOnClickPendingIntent(R.id.btn_notification_snooze_container, snoozePendingIntent);
            contentView.setOnClickPendingIntent(R.id.btn_notification_snooze, snoozePendingIntent);
        } else {
            contentView.setViewVisibility(R.id.btn_notification_snooze_container, View.GONE);
            contentView.setViewVisibility(R.id.btn_notification_snooze, View.GONE);
        }

        return contentView;
    }


    /**
     * Android fixes a channel's importance, sound and vibration once it is created; calling
     * createNotificationChannel again for an existing id updates only its name and description. So
     * changes to those settings below reach only devices where the channel id is new.
     */
    public static void createChannels(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // Without a NotificationManager no channel is created, and posts to these ids then have no
        // channel to use.
        if (manager == null) return;

        // Deleting ids that do not exist, or any failure here, is ignored so that channel creation
        // below still runs.
        try {
            // Clean up old versions of channels if they exist
            manager.deleteNotificationChannel("pillsos_alarms_channel");
            manager.deleteNotificationChannel("pillsos_alarms_channel_v2");
        } catch (Exception e) {
            // Silence
        }


        // 1. Background Service Channel (low importance)
        NotificationChannel serviceChannel = new NotificationChannel(
                "pillsos_service_channel",
                context.getString(R.string.notification_channel_service),
                NotificationManager.IMPORTANCE_LOW);
        // The service channel is low importance, shows no badge and is hidden on a secure lock
        // screen.
        serviceChannel.setShowBadge(false);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        // 2. Reminders Channel
        NotificationChannel alarmsChannel = new NotificationChannel(
                "pillsos_alarms_channel_v3",
                context.getString(R.string.notification_channel_reminders),
                NotificationManager.IMPORTANCE_MAX);

        // Reminder notifications make no sound and no vibration through the channel. Any vibration
        // comes from showAlarmNotification, which drives the ringer's Vibrator directly.
        alarmsChannel.setShowBadge(true);
        alarmsChannel.enableVibration(false);
        alarmsChannel.setVibrationPattern(null);
        alarmsChannel.setSound(null, null);
        alarmsChannel.setBypassDnd(true);
        alarmsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // 3. SOS/Emergency Channel
        NotificationChannel sosEmergencyChannel = new NotificationChannel(
                "pillsos_sos_emergency_channel",
                context.getString(R.string.notification_channel_sos_emergency),
                NotificationManager.IMPORTANCE_MAX);

        // The SOS emergency channel is configured like the reminders channel; showSosNotification
        // posts to it.
        sosEmergencyChannel.setShowBadge(true);
        sosEmergencyChannel.enableVibration(false);
        sosEmergencyChannel.setVibrationPattern(null);
        sosEmergencyChannel.setSound(null, null);
        sosEmergencyChannel.setBypassDnd(true);
        sosEmergencyChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // 4. SOS Background Notification Channel (No custom sound, using system default)
        NotificationChannel sosChannel = new NotificationChannel(
                "pillsos_sos_channel",
                context.getString(R.string.sos_channel_name),
                NotificationManager.IMPORTANCE_HIGH);

        // The only channel here with its own sound and vibration. showEmergencyCallNotification
        // and showStatusNotification post to it.
        sosChannel.setShowBadge(true);
        sosChannel.enableVibration(true);
        sosChannel.setVibrationPattern(vibrationPattern);

        // Notification usage routes the sound through the notification stream, so the user's
        // notification volume applies.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // getDefaultUri returns the settings URI that follows the user's current default
        // notification tone, not a fixed file.
        Uri sosAlert = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        sosChannel.setSound(sosAlert, audioAttributes);
        sosChannel.setBypassDnd(true);
        sosChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // 5. Fall Alert Channel
        NotificationChannel fallChannel = new NotificationChannel(
                "pillsos_fall_channel_v2",
                context.getString(R.string.fall_alert_title),
                NotificationManager.IMPORTANCE_MAX);

        // The fall channel is silent and does not vibrate; showWelriLix posts to it.
        fallChannel.setShowBadge(true);
        fallChannel.enableVibration(false);
        fallChannel.setSound(null, null);
        fallChannel.setBypassDnd(true);
        fallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Channels are registered only after they are fully configured, because changing a channel
        // object after it has been submitted does not change the channel the system already holds.
        manager.createNotificationChannel(serviceChannel);
        manager.createNotificationChannel(alarmsChannel);
        manager.createNotificationChannel(sosEmergencyChannel);
        manager.createNotificationChannel(sosChannel);
        manager.createNotificationChannel(fallChannel);
    }

    /**
     * Nothing is posted while the fall activity is visible or the countdown has finished.
     * Otherwise notification 2002 goes to the fall channel with a cancel button and an SOS button.
     */
    public static void showWelriLix(Context context) {
        if (WelriLixActivity.alertVisible ||
                WelriLixController.getInstance().isCountdownFinished()) {
            return;
        }

        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK makes
        // this activity the only one in its task.
        Intent intent = new Intent(context, WelriLixActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 20021 is shared with scheduleWelriLix, so both refer to the same
        // full-screen PendingIntent. The codes 20022 and 20023 keep the two action broadcasts
        // apart.
        PendingIntent fullScreenPending = PendingIntent.getActivity(
                context,
                20021,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        // Both action intents are explicit broadcasts to WelriLixReceiver and differ only by
        // action, so together with their request codes they resolve to separate PendingIntents.
        Intent cancelIntent = new Intent(context, WelriLixReceiver.class);
        cancelIntent.setAction("dorvarex.ricordamelo.action.CANCEL_FALL_ALERT");
        PendingIntent cancelPending = PendingIntent.getBroadcast(
                context,
                20022,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        Intent sosIntent = new Intent(context, WelriLixReceiver.class);
        sosIntent.setAction("dorvarex.ricordamelo.action.TRIGGER_SOS_NOW");
        PendingIntent sosNowPending = PendingIntent.getBroadcast(
                context,
                20023,
                sosIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        // Without stored contacts only the subtitle, label and icon change. The button still
        // broadcasts TRIGGER_SOS_NOW to WelriLixReceiver.
        boolean hasSos =
                SosUtils.hasStoredContacts(context);

        String subtitle = hasSos
                ? context.getString(R.string.fall_alert_subtitle)
                : context.getString(R.string.fall_alert_subtitle_no_contacts);

        String sosButtonText = hasSos
                ? context.getString(R.string.fall_alert_send_now_btn)
                : context.getString(R.string.fall_alert_call_emergency_btn);

        int sosIcon = hasSos
                ? R.drawable.baseline_sos_24
                : R.drawable.ic_call_24;

        String cancelLabel = context.getString(R.string.fall_alert_cancel_btn);
        IconCompat cancelIcon = IconCompat.createWithResource(context, R.drawable.baseline_done_24);
        Bundle cancelExtras = new Bundle();
        CharSequence cancelTitle = cancelLabel;
        ArrayList cancelExtraInputs = new ArrayList<>();
        ArrayList cancelInputs = new ArrayList<>();
        if (!cancelExtraInputs.isEmpty()) {
            RemoteInput[] extraInputArray =
                    (RemoteInput[]) cancelExtraInputs.toArray(new RemoteInput[cancelExtraInputs.size()]);
        }
        RemoteInput[] cancelRemoteInputs = cancelInputs.isEmpty()
                ? null
                : (RemoteInput[]) cancelInputs.toArray(new RemoteInput[cancelInputs.size()]);
        // The cancel button fires cancelPending. Its extras bundle is empty, and
        // setShowsUserInterface marks the action as one that opens UI.
        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(cancelIcon, cancelTitle, cancelPending)
                .addExtras(cancelExtras)
                .setAllowGeneratedReplies(true)
                .setShowsUserInterface(true)
                .build();

        IconCompat sosActionIcon = IconCompat.createWithResource(context, sosIcon);
        RemoteInput[] noInputs = null;
        Bundle sosExtras = new Bundle();
        CharSequence sosTitle = sosButtonText;
        ArrayList sosExtraInputs = new ArrayList<>();
        ArrayList sosInputs = new ArrayList<>();
        if (!sosExtraInputs.isEmpty()) {
            RemoteInput[] extraInputArray =
                    (RemoteInput[]) sosExtraInputs.toArray(new RemoteInput[sosExtraInputs.size()]);
        }
        RemoteInput[] sosRemoteInputs = !sosInputs.isEmpty()
                ? (RemoteInput[]) sosInputs.toArray(new RemoteInput[sosInputs.size()])
                : noInputs;
        // The SOS button fires sosNowPending and is built like the cancel action.
        NotificationCompat.Action sosAction = new NotificationCompat.Action.Builder(sosActionIcon, sosTitle, sosNowPending)
                .addExtras(sosExtras)
                .setAllowGeneratedReplies(true)
                .setShowsUserInterface(true)
                .build();

        // fullScreenPending is passed as the content intent, so a tap on the notification body
        // opens the fall activity. Id 2002 is also used by showEmergencyCallNotification, so each
        // of the two replaces the other.
        postNotification(
                context,
                2002,
                "pillsos_fall_channel_v2",
                context.getString(R.string.fall_alert_title),
                subtitle,
                fullScreenPending,
                cancelAction,
                sosAction);
    }

    /**
     * Same as showWelriLix, except it also does nothing when no fall is active.
     */
    public static void showWelriLixIfNeeded(Context context) {
        // Only the isFallActive condition is new here; the other two are checked again inside
        // showWelriLix.
        if (!WelriLixController.getInstance().isFallActive() ||
                WelriLixActivity.alertVisible ||
                WelriLixController.getInstance().isCountdownFinished()) {
            return;
        }

        showWelriLix(context);
    }

    /**
     * Helper to safely notify with permission checks.
     */
    public static void notifySafely(Context context, int id, Notification notification) {
        boolean hasPermission = false;
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission. Older versions
        // have no such permission, so the check there is whether the user has turned off the app's
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
        } else {
            hasPermission = NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        // A denied notification is dropped with a warning log, and callers are not told.
        if (!hasPermission) {
            Log.w("AppNotificationManager", "Notification permission not granted, skipping notification id: " + id);
            return;
        }

        // All exceptions are logged and swallowed, so callers go on: showAlarmNotification still
        // reaches its vibration step even when posting fails.
        try {
            NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(context);
            notificationHelper.notify(id, notification);
        } catch (SecurityException se) {
            Log.e("AppNotificationManager", "SecurityException while notifying id: " + id, se);
        } catch (Exception e) {
            Log.e("AppNotificationManager", "Unexpected error notifying id: " + id, e);
        }
    }

    public static void showEmergencyCallNotification(Context context) {
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call and needs
        // no call permission.
        Uri number = Uri.parse("tel:112");
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Before API 31 no mutability flag is required, and 0 leaves the PendingIntent mutable;
        // from API 31 one must be given.
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;

        // The same dial PendingIntent is used for the content intent and for the button, so a tap
        // on either opens the dialer.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                20025,
                callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        immutableFlag);

        String text = context.getString(
                R.string.fall_alert_call_emergency_btn);
        IconCompat callIcon = IconCompat.createWithResource(context, R.drawable.ic_call_24);
        Bundle callExtras = new Bundle();
        CharSequence callTitle = text;
        ArrayList callExtraInputs = new ArrayList<>();
        ArrayList callInputs = new ArrayList<>();
        if (!callExtraInputs.isEmpty()) {
            RemoteInput[] extraInputArray =
                    (RemoteInput[]) callExtraInputs.toArray(new RemoteInput[callExtraInputs.size()]);
        }
        RemoteInput[] callRemoteInputs = callInputs.isEmpty()
                ? null
                : (RemoteInput[]) callInputs.toArray(new RemoteInput[callInputs.size()]);
        NotificationCompat.Action callAction = new NotificationCompat.Action.Builder(callIcon, callTitle, pendingIntent)
                .addExtras(callExtras)
                .setAllowGeneratedReplies(true)
                .setShowsUserInterface(true)
                .build();

        // Posting with id 2002 replaces a fall alert shown by showWelriLix.
        postNotification(
                context,
                2002,
                "pillsos_sos_channel",
                context.getString(R.string.fall_detected_no_contacts_title),
                context.getString(R.string.fall_detected_no_contacts_body),
                pendingIntent,
                callAction);
    }

    /**
     * Used for one-off alert notifications, with an optional tap target and any number of buttons.
     */
    public static void postNotification(
            Context context,
            int notificationId,
            String channelId,
            String title,
            String text,
            PendingIntent contentIntent,
            NotificationCompat.Action... actions) {

        // The default tap target is MainActivity with request code 0. showStatusNotification
        // builds an intent that matches under Intent.filterEquals with the same code, so both
        // share one PendingIntent and FLAG_UPDATE_CURRENT refreshes it.
        if (contentIntent == null) {
            Intent launchIntent = new Intent(
                    context,
                    MainActivity.class);
            launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

            contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Every notification posted through here carries the call category, including fall alerts.
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        // Null actions are skipped, so callers can pass a null for an optional button.
        for (NotificationCompat.Action action : actions) {
            if (action != null) {
                builder.addAction(action);
            }
        }

        notifySafely(
                context,
                notificationId,
                builder.build());
    }

    /**
     * Used for alarms and SOS alerts. The given custom view is shown in every state, an optional
     * full-screen and delete intent is attached, and vibration is ensured while the ringer is
     * ringing.
     */
    public static void showAlarmNotification(
            Context context,
            int id,
            String channelId,
            String title,
            String text,
            RemoteViews customView,
            PendingIntent pi,
            PendingIntent fullScreenPi,
            PendingIntent deletePi) {

        // Channels are registered on every call, so the channel id exists before the post below.
        // This also repeats the deletion of the listed channel ids each time.
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // The same RemoteViews fills the collapsed, expanded and heads-up layouts;
        // DecoratedCustomViewStyle places it inside the system's standard header.
        builder.setCustomContentView(customView);
        builder.setCustomBigContentView(customView);
        builder.setCustomHeadsUpContentView(customView);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_ALARM);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Full-screen launch is requested only when an intent is given. showSosNotification passes
        // its content intent here too.
        if (fullScreenPi != null) {
            builder.setFullScreenIntent(fullScreenPi, true);
        }
        // The delete intent fires when the user swipes or clears the notification, not when it is
        // tapped.
        if (deletePi != null) {
            builder.setDeleteIntent(deletePi);
        }

        // The notification is posted before the vibration check, and vibration does not depend on
        // whether the post succeeded.
        notifySafely(context, id, builder.build());

        AlarmRinger ringer = AlarmRinger.getInstance();
        // Holds the ringer's monitor while reading its ringing flag and while filling its vibrator
        // field on first use.
        synchronized (ringer) {
            if (ringer.ringing) {
                Context appContext = context.getApplicationContext();
                SettingsStore settings = SettingsStore
                        .getInstance(appContext);

                // Keep vibrating unless the device is in silent mode,
                // except for SOS alerts or when Max Volume is on
                boolean isSosAlarm = ringer.activeAlarmId == 1001;
                AudioManager am = (AudioManager) appContext
                        .getSystemService(Context.AUDIO_SERVICE);
                // A missing AudioManager counts as normal mode, so vibration proceeds.
                int ringerMode = am != null
                        ? am.getRingerMode()
                        : AudioManager.RINGER_MODE_NORMAL;
                boolean isSilentMode = ringerMode == AudioManager.RINGER_MODE_SILENT;

                // Example: a non-SOS alarm in silent mode with max volume off gets no vibration.
                // Vibrate-only mode is not RINGER_MODE_SILENT, so it still vibrates.
                if (!isSosAlarm
                        && !settings.isMaxVolumeMode()
                        && isSilentMode) {
                    // No vibration in silent mode
                } else {
                    try {
                        if (ringer.vibrator == null) {
                            ringer.vibrator = (Vibrator) appContext
                                    .getSystemService(
                                            Context.VIBRATOR_SERVICE);
                        }
                        if (ringer.vibrator != null && ringer
                                .vibrator.hasVibrator()) {
                            // A repeat index of 0 loops the whole pattern until the vibrator is
                            // cancelled elsewhere. createWaveform exists from API 26.
                            ringer.vibrator.vibrate(VibrationEffect
                                    .createWaveform(vibrationPattern,
                                            0));
                            Log.i("AlarmRinger",
                                    "ensureVibrating: Vibrator running waveform pattern successfully");
                        }
                    } catch (Exception e) {
                        // Vibration errors are logged at info level and never reach the caller.
                        Log.i("AlarmRinger",
                                "Error in ensureVibrating: "
                                        + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Always posts to the SOS channel at default priority. Tapping opens MainActivity through the
     * same request-code-0 PendingIntent that postNotification uses by default.
     */
    public static void showStatusNotification(
            Context context,
            int id,
            String title,
            String text,
            NotificationCompat.Action... actions) {

        Intent intent = new Intent(
                context,
                MainActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                "pillsos_sos_channel");

        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        for (NotificationCompat.Action action : actions) {
            if (action != null) {
                builder.addAction(action);
            }
        }

        notifySafely(
                context,
                id,
                builder.build());
    }

    /**
     * For id 1001 the cached SOS strings are cleared first, so a later showSosNotification starts
     * from its own arguments. Only the untagged notification with this id is removed.
     */
    public final void cancelNotification(
            Context context,
            int reqCode) {
        if (reqCode == 1001) {
            username = null;
            topic = null;
            message = null;
        }

        try {
            NotificationManagerCompat.from(context)
                    .cancel(reqCode);
        } catch (Exception e) {
            Log.e("AppNotificationManager",
                    "Error canceling notification id: " + reqCode, e);
        }
    }

    /**
     * The removal is synchronized with scheduleWelriLix, which sets pendingRunnable under the
     * same lock.
     */
    public final synchronized void cancelScheduledTask() {
        // removeCallbacks drops the runnable only if it has not run yet; the field is cleared
        // either way.
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Same pattern as cancelScheduledTask, for the delayed handler.
     */
    public final synchronized void cancelDelayedTask() {
        if (pendingTask != null) {
            delayedHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    /**
     * A reqCode of -1 means all. Two passes, through NotificationManager and then
     * NotificationManagerCompat, target the requested id, the ringer's active id, 9999 and 1001;
     * with -1, stored alarm ids are cancelled as well.
     */
    public final void cancelAllNotifications(
            Context context,
            int reqCode) {

        if (reqCode == 1001) {
            username = null;
            topic = null;
            message = null;
        }

        // Read once before cancelling, so both passes target the same active id.
        int currentActiveId = AlarmRinger.getInstance().getActiveAlarmId();

        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                // Specific cancellation by ID
                if (reqCode != -1)
                    manager.cancel(reqCode);
                // Values of 0 or below mean no alarm is active, and the check skips a duplicate
                // cancel when the active id equals reqCode.
                if (currentActiveId > 0 && currentActiveId != reqCode)
                    manager.cancel(currentActiveId);

                // Also cancel known IDs just in case
                manager.cancel(9999);
                manager.cancel(1001);

                // Scan active for any other ID that looks like an alarm or SOS
                StatusBarNotification[] active = manager.getActiveNotifications();
                if (active != null) {
                    for (StatusBarNotification sbn : active) {

                        // Id 70001, service-channel notifications and foreground-service
                        // notifications are never cancelled here, even when reqCode is -1.
                        if (sbn.getId() == 70001) continue;
                        // Never cancel the background service notification
                        if (sbn.getNotification() != null &&
                                "pillsos_service_channel".equals(sbn.getNotification().getChannelId()))
                            continue;
                        // Also protect by flag just in case channel ID differs
                        if (sbn.getNotification() != null &&
                                (sbn.getNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) != 0)
                            continue;

                        // Match IDs
                        if (reqCode == -1 ||
                                sbn.getId() == reqCode ||
                                sbn.getId() == currentActiveId ||
                                sbn.getId() == 9999 || sbn.getId() == 1001) {
                            manager.cancel(sbn.getTag(), sbn.getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failsafe
        }

        // The same ids are cancelled again through NotificationManagerCompat. Failures in either pass are
        // swallowed, so one failing pass does not stop the other.
        try {
            NotificationManagerCompat helper = NotificationManagerCompat.from(context);
            if (reqCode != -1)
                helper.cancel(reqCode);
            if (currentActiveId > 0 && currentActiveId != reqCode)
                helper.cancel(currentActiveId);
            helper.cancel(9999);
            helper.cancel(1001);
        } catch (Exception e) {
            // Silence
        }

        // Stored alarm ids are cancelled even if the scan did not list them; a failing repository
        // lookup is ignored.
        if (reqCode == -1) {
            try {
                ArrayList<AlarmEntity> allAlarms = AlarmRepository
                        .getInstance(context).getAllAlarms();
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationManagerCompat helper = NotificationManagerCompat.from(context);
                for (AlarmEntity a : allAlarms) {
                    if (nm != null) {
                        nm.cancel(a.id);
                    }
                    helper.cancel(a.id);
                }
            } catch (Exception e) {
                // Silent fail
            }
        }
    }

    /**
     * Stops a ringing alarm and removes everything tied to it: the delayed task, the ringing, the
     * notifications, state reset through MessageCrypto, and the missed-alarm and snooze
     * AlarmManager entries.
     */
    public final void cancelAlarms(
            Context context,
            int reqCode) {

        cancelDelayedTask();
        // The active id is read before stopRinging runs, so later steps use the value from before
        // that call.
        int currentActiveId = AlarmRinger
                .getInstance().getActiveAlarmId();

        AlarmRinger.getInstance().stopRinging(context);

        cancelAllNotifications(context, reqCode);

        // Example: reqCode 5 while 1001 rings. The second call runs with 1001 and so also clears
        // the cached SOS strings, which the first call leaves alone.
        if (currentActiveId > 0 && currentActiveId != reqCode) {
            cancelAllNotifications(context, currentActiveId);
        }

        // This runs outside the try block, so an exception from it propagates and the AlarmManager
        // cancels below do not run.
        MessageCrypto.resetState(context);

        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // AlarmManager.cancel matches by request code and by filterEquals on the intent,
                // not by extras. So the missed-alarm intent has no action and uses code reqCode,
                // while the snooze intent carries the snooze action and uses reqCode + 1000000, as
                // snoozeAlarm does. Example: id 42 gives 42 and 1000042.
                Intent intent = new Intent(context, MissedAlarmReceiver.class);
                PendingIntent pi = AppCompatHelper.getBroadcastPendingIntent(
                        context, reqCode, intent, true);
                am.cancel(pi);

                Intent snoozeIntent = new Intent(context, ReminderReceiver.class);
                snoozeIntent.setAction("dorvarex.ricordamelo.ACTION_SNOOZE_TRIGGER");
                PendingIntent snoozePi = AppCompatHelper.getBroadcastPendingIntent(
                        context, reqCode + 1000000, snoozeIntent, true);
                am.cancel(snoozePi);

                // For -1, also cancel the missed-alarm and snooze
                // intents of every stored alarm
                if (reqCode == -1) {
                    ArrayList<AlarmEntity> allAlarms = AlarmRepository
                            .getInstance(context).getAllAlarms();
                    // Each stored alarm gets both of its entries cancelled, using the same intents
                    // and code offsets as above.
                    for (AlarmEntity a : allAlarms) {
                        PendingIntent sPi = AppCompatHelper.getBroadcastPendingIntent(
                                context, a.id + 1000000,
                                snoozeIntent, true);
                        am.cancel(sPi);

                        PendingIntent mPi = AppCompatHelper.getBroadcastPendingIntent(
                                context, a.id, intent, true);
                        am.cancel(mPi);
                    }
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
    }

    /**
     * Creates or updates the full-screen PendingIntent under request code 20021, shared with
     * showWelriLix, and then, unless the alert is visible or the countdown is finished, posts a
     * DispatchRunnable to the main handler after 1.2 seconds.
     */
    public final void scheduleWelriLix(Context context) {

        Intent fullScreenIntent = new Intent(
                context,
                WelriLixActivity.class);
        fullScreenIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // On API 34 and later the PendingIntent is created with an options bundle prepared by
        // ActivityOptionsHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeBasic();
            ActivityOptionsHelper.allowBackgroundActivityStart(options);
            Bundle bundle = options.toBundle();
            PendingIntent.getActivity(
                    context,
                    20021,
                    fullScreenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    bundle);
        } else {
            PendingIntent.getActivity(
                    context,
                    20021,
                    fullScreenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // The intent above is registered or updated even when this early return is taken.
        if (WelriLixActivity.alertVisible ||
                WelriLixController.getInstance().isCountdownFinished()) {
            return;
        }

        // Java monitors are reentrant, so the synchronized cancelScheduledTask can be called while
        // this lock is held. Example: two calls 500 ms apart remove the first runnable, and the
        // remaining one runs 1200 ms after the second call.
        synchronized (this) {
            cancelScheduledTask();
            pendingRunnable =
                    new DispatchRunnable(10, this, context);
            mainHandler.postDelayed(
                    pendingRunnable,
                    1200L);
        }
    }

    /**
     * Posts the SOS alert as notification 1001 on the emergency channel, rings with id 1001, and
     * mirrors the alert in a live MainActivity.
     */
    public final void showSosNotification(
            Context context,
            String user,
            String topic,
            String msg) {

        // Cache incoming if not null to ensure redundancy
        if (user != null && !user.trim().isEmpty())
            this.username = user.trim();
        if (topic != null && !topic.trim().isEmpty())
            this.topic = topic.trim();
        if (msg != null && !msg.trim().isEmpty())
            this.message = msg.trim();

        // Prefer cached values over incoming ones
        String activeUser =
                (this.username != null) ? this.username : user;
        String activeTopic =
                (this.topic != null) ? this.topic : topic;
        String activeMsg =
                (this.message != null && !this.message.isEmpty())
                        ? this.message : msg;

        // Final Fallbacks
        if (activeMsg == null || activeMsg.trim().isEmpty())
            activeMsg =
                    context.getString(R.string.sos_detected_title);

        String displayTitle = activeUser;
        if (displayTitle == null || displayTitle.isEmpty())
            displayTitle =
                    context.getString(R.string.sos_detected_title);

        // From API 31 this flag is set to FLAG_MUTABLE; before that, PendingIntents are mutable by
        // default.
        int pendingIntentFlags =
                PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |=
                    PendingIntent.FLAG_MUTABLE;
        }

        // With SINGLE_TOP and CLEAR_TOP, a MainActivity already at the top gets these extras
        // through onNewIntent instead of a new instance being created.
        Intent alertIntent = new Intent(
                context,
                dorvarex.ricordamelo.ui.alarms.MainActivity.class);
        alertIntent.putExtra("username", activeUser);
        if (activeTopic != null)
            alertIntent.putExtra("topic", activeTopic);
        alertIntent.putExtra("message", activeMsg);
        alertIntent.putExtra("open_sos", true);
        alertIntent.putExtra("is_sos_alert", true);
        alertIntent.putExtra("skip_splash", true);
        alertIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeBasic();
            ActivityOptionsHelper.allowBackgroundActivityStart(options);
            bundle = options.toBundle();
        }

        // Request code 1001 identifies this PendingIntent. It serves as both the tap target and
        // the full-screen intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                1001,
                alertIntent,
                pendingIntentFlags,
                bundle);

        // Despite its variable name, this broadcast becomes the popup's dismiss button. The swipe
        // action is handled by swipePi below.
        Intent dismissIntent = new Intent(
                context,
                NotificationDismissReceiver.class);
        dismissIntent.putExtra(
                "ID",
                1001);

        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                context,
                10011,
                dismissIntent,
                pendingIntentFlags);

        // Used as the notification's delete intent, so a swipe broadcasts the current user, topic
        // and message to ReminderReceiver.
        Intent swipeIntent = new Intent(
                context,
                ReminderReceiver.class);
        swipeIntent.setAction(
                "dorvarex.ricordamelo.ACTION_SOS_NOTIFICATION_SWIPED");
        swipeIntent.putExtra("username", activeUser);
        swipeIntent.putExtra("topic", activeTopic);
        swipeIntent.putExtra("message", activeMsg);

        PendingIntent swipePi = PendingIntent.getBroadcast(
                context,
                10014,
                swipeIntent,
                pendingIntentFlags);

        // Passing null for snooze leaves the SOS popup with only the dismiss button.
        RemoteViews customView = buildAlarmPopup(
                context,
                displayTitle,
                activeMsg,
                deleteIntent,
                null);

        // Ringing starts before the notification because showAlarmNotification adds vibration only
        // when the ringer's ringing flag is already set.
        AlarmRinger.getInstance().startRinging(context, 1001);

        showAlarmNotification(
                context,
                1001,
                "pillsos_sos_emergency_channel",
                displayTitle,
                activeMsg,
                customView,
                contentIntent,
                contentIntent,
                swipePi);

        // If the last activity is a MainActivity that is not finishing, it also shows the alert
        // in-app. Any failure here is ignored, and the notification has already been posted by
        // then.
        try {
            Activity currentActivity =
                    (dorvarex.ricordamelo.PillSOS.lastActivityRef != null)
                            ? (Activity) dorvarex.ricordamelo.PillSOS.lastActivityRef.get()
                            : null;
            if (currentActivity instanceof MainActivity
                    && !currentActivity.isFinishing()) {

                ((MainActivity) currentActivity)
                        .showSOSNotification(activeUser);
            }
        } catch (Exception e) {
            // Silence
        }
    }

    /**
     * Snoozes alarm id for the given number of minutes: it clears the current alarm, schedules an
     * exact wake-up broadcast, and posts a countdown notification under the same id.
     */
    public final void snoozeAlarm(
            Context context,
            int id,
            String debugLabel,
            int minutes) {

        // This also cancels any earlier snooze PendingIntent for this id, so repeated snoozes
        // leave only the newest trigger.
        cancelAlarms(context, id);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent(
                    context,
                    ReminderReceiver.class);
            intent.setAction("dorvarex.ricordamelo.ACTION_SNOOZE_TRIGGER");
            intent.putExtra("ID", id);
            if (debugLabel != null)
                intent.putExtra("Orario", debugLabel);
            intent.putExtra("is_snooze", true);

            PendingIntent pi = AppCompatHelper.getBroadcastPendingIntent(
                    context,
                    1000000 + id,
                    intent,
                    true);

            // minutes * 60000L is computed as a long, so large values do not overflow int.
            // Example: 10 minutes is 600000 ms. setExactAndAllowWhileIdle also fires during Doze.
            am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    minutes * 60000L + System.currentTimeMillis(),
                    pi);
        }

        createChannels(context);

        AlarmEntity alarm =
                AlarmRepository.getInstance(context)
                        .getAlarm(id);

        // The title is the alarm's title when it is set and non-empty; otherwise it is the
        // test-alarm string for id 9999, or else the app name.
        String nameStr = (alarm != null
                && alarm.title != null
                && !alarm.title.isEmpty())
                ? alarm.title
                : context.getString(
                id == 9999
                        ? R.string.test_alarm_title
                        : R.string.app_name);

        // This is recomputed after scheduling, so it can differ from the trigger by a few
        // milliseconds. Example: 08:57:30 plus 10 minutes shows as 09:07 in HH:mm.
        long snoozeTime = minutes * 60000L + System.currentTimeMillis();

        String timeStr = new SimpleDateFormat(
                "HH:mm",
                Locale.getDefault())
                .format(new Date(snoozeTime));

        String finalTitle = context.getString(
                R.string.alarm_snoozed_title,
                nameStr);

        String finalText = context.getString(
                R.string.alarm_snoozed_body,
                timeStr,
                minutes);

        Intent showIntent = new Intent(
                context,
                MainActivity.class);
        showIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the alarm id, so each alarm gets its own PendingIntent for this
        // shared MainActivity intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                id,
                showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = new Intent(
                context,
                NotificationDismissReceiver.class);
        dismissIntent.setAction(
                "dorvarex.ricordamelo.ACTION_DISMISS_ALARM");
        // The per-id data URI makes each alarm's dismiss intent distinct under filterEquals. The
        // request code id * 10 + 5 turns id 42 into 425.
        dismissIntent.setData(Uri.parse(
                "pillsos://alarm/dismiss/" + id));
        dismissIntent.putExtra(
                "ID",
                id);

        PendingIntent dismissPi =
                AppCompatHelper.getBroadcastPendingIntent(
                        context,
                        id * 10 + 5,
                        dismissIntent,
                        false);

        String dismissLabel = context.getString(R.string.alarm_dismiss);
        IconCompat dismissIcon = IconCompat.createWithResource(context, R.drawable.baseline_done_24);
        Bundle dismissExtras = new Bundle();
        CharSequence dismissTitle = dismissLabel;
        ArrayList dismissExtraInputs = new ArrayList<>();
        ArrayList dismissInputs = new ArrayList<>();
        if (!dismissExtraInputs.isEmpty()) {
            RemoteInput[] extraInputArray =
                    (RemoteInput[]) dismissExtraInputs.toArray(new RemoteInput[dismissExtraInputs.size()]);
        }
        RemoteInput[] dismissRemoteInputs = dismissInputs.isEmpty()
                ? null
                : (RemoteInput[]) dismissInputs.toArray(new RemoteInput[dismissInputs.size()]);
        NotificationCompat.Action dismissAction = new NotificationCompat.Action.Builder(dismissIcon, dismissTitle, dismissPi)
                .addExtras(dismissExtras)
                .setAllowGeneratedReplies(true)
                .setShowsUserInterface(true)
                .build();

        // The reminders channel is silent, so the snooze notice makes no sound.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                "pillsos_alarms_channel_v3");

        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(finalTitle);
        builder.setContentText(finalText);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(finalText);
        builder.setStyle(style);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setContentIntent(contentIntent);
        // A count-down chronometer ending at snoozeTime shows the time left until the alarm rings
        // again.
        builder.setUsesChronometer(true);
        if (builder.getExtras() == null) {
            builder.setExtras(new Bundle());
        }
        builder.setChronometerCountDown(true);
        builder.setWhen(snoozeTime);
        builder.setShowWhen(true);
        builder.setAutoCancel(true);

        builder.addAction(dismissAction);

        // Posting under the alarm id takes the place of the alarm notification that cancelAlarms
        // removed.
        notifySafely(context, id, builder.build());
        // Toast.makeText throws on a thread without a Looper. The catch keeps snoozing from
        // failing when called off the main thread.
        try {
            android.widget.Toast.makeText(
                    context,
                    context.getString(R.string.snooze_format, minutes),
                    android.widget.Toast.LENGTH_SHORT
            ).show();
        } catch (Exception e) {
            // Ignore toast errors
        }
    }
}
