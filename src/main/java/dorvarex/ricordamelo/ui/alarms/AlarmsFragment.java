package dorvarex.ricordamelo.ui.alarms;

import app.sos.AppCompatHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import app.tasks.DispatchRunnable;

import androidx.fragment.app.Fragment;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;

import app.alarm.PickerResultHandler;

import app.alarms.listeners.AlarmGridAdapter;
import app.alarms.listeners.AlarmsClickListener;
import app.alarms.listeners.AlarmItemClickListener;

import app.util.callbacks.AppDialogBuilder;

import app.util.files.FileUtils;

import app.data.database.SettingsStore;

import app.sos.alert.SosNotifier;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.rateme.RateMeDialogFragment;

public class AlarmsFragment extends Fragment {
    public View rootView;
    public GridView gridView;
    public AlarmGridAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_ricordamelo, container, false);
        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter and its alarms list are kept on the fragment instance, so a recreated view
        // reuses them instead of building new ones.
        if (this.adapter == null) {
            Context context = requireContext();
            AlarmGridAdapter gridAdapter = new AlarmGridAdapter();
            gridAdapter.context = context;
            gridAdapter.alarms = new ArrayList<>();
            Locale locale = Locale.getDefault();
            if (locale == null) {
                locale = Locale.getDefault();
            }
            // Short weekday names starting from Sunday, without trailing dot and capitalized
            String[] weekdayNames = DateFormatSymbols.getInstance(locale).getShortWeekdays();
            // getShortWeekdays is indexed by the Calendar day constants 1 to 7, and slot 0 is
            // empty, so this table maps grid position i to the correct slot, starting from Sunday.
            int[] days = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                    Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
            String[] dayNames = new String[7];

            for (int i = 0; i < 7; i++) {
                int day = days[i];
                String dayName = weekdayNames[day];
                // Empty or missing names are stored as "" so the adapter never receives null.
                if (dayName == null || dayName.isEmpty()) {
                    dayNames[i] = "";
                } else {
                    if (dayName.endsWith(".")) {
                        dayName = dayName.substring(0, dayName.length() - 1);
                    }

                    // Only the first character is uppercased, using the locale's rules; for
                    // example "lun." becomes "lun" and then "Lun".
                    dayName = dayName.substring(0, 1).toUpperCase(locale) + dayName.substring(1);
                    dayNames[i] = dayName;
                }
            }

            gridAdapter.dayNames = dayNames;
            this.adapter = gridAdapter;
        }

        this.gridView = rootView.findViewById(R.id.griglia);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new AlarmItemClickListener(this));
        FragmentActivity host = requireActivity();
        // Rate-me prompt: counted once per process, shown after 5 launches,
        // at least a day after install and 5 days after the last snooze
        if (!SosNotifier.rateMeChecked) {
            // The flag is static on SosNotifier, so it is shared across the whole process; it is
            // set before any check, so later view creations skip this block even when no dialog
            // was shown.
            SosNotifier.rateMeChecked = true;
            SharedPreferences prefs = host.getSharedPreferences("rateme_prefs", Context.MODE_PRIVATE);
            int launchCount = prefs.getInt("launch_count", 0);
            long firstInstallTime = prefs.getLong("first_install_time", 0L);
            SharedPreferences.Editor editor = prefs.edit();
            // The count is incremented before the threshold is checked, and apply updates the
            // in-memory prefs right away, so the dialog can first appear on the fifth launch: 4 is
            // read, 5 is written, then 5 is read at the check below.
            editor.putInt("launch_count", launchCount + 1);
            // The install timestamp is written only on the first launch and never overwritten.
            if (firstInstallTime == 0L) {
                editor.putLong("first_install_time", System.currentTimeMillis());
            }
            editor.apply();
            // The rated flag comes from the settings store, not from rateme_prefs;
            // Boolean.TRUE.equals treats any value other than true as not yet rated.
            if (!Boolean.TRUE.equals(SettingsStore.getInstance(host).databasePrefs.getBoolean("rated", false))) {
                SharedPreferences ratePrefs = host.getSharedPreferences("rateme_prefs", Context.MODE_PRIVATE);
                if (!ratePrefs.getBoolean("permanently_dismissed", false)) {
                    long installTime = ratePrefs.getLong("first_install_time", 0L);
                    // Example: if the app was installed 20 hours ago, 72,000,000 ms is less than
                    // 86,400,000 ms, so nothing is shown even after 5 launches.
                    if ((installTime <= 0L || System.currentTimeMillis() - installTime >= 86400000L)
                            && ratePrefs.getInt("launch_count", 0) >= 5) {
                        long snoozeTime = ratePrefs.getLong("last_snooze_time", 0L);
                        // 432,000,000 ms equals 5 days; a stored snooze time of 0 means the user
                        // never snoozed, which passes this check.
                        if (snoozeTime <= 0L || System.currentTimeMillis() - snoozeTime >= 432000000L) {
                            FragmentManager fragmentStack = host.getSupportFragmentManager();
                            // The tag lookup prevents stacking a second dialog, and the
                            // isStateSaved check avoids committing a DialogFragment after
                            // onSaveInstanceState, which would throw IllegalStateException.
                            if (fragmentStack.findFragmentByTag("RateMeDialogFragment") == null && !fragmentStack.isStateSaved()) {
                                new RateMeDialogFragment().show(fragmentStack, "RateMeDialogFragment");
                            }
                        }
                    }
                }
            }
        }
        View fab = rootView.findViewById(R.id.fab_add_reminder);
        View.OnClickListener addAlarmListener = new AlarmsClickListener(this, 0);
        fab.setOnClickListener(addAlarmListener);
        View btnEmptyAdd = rootView.findViewById(R.id.btn_empty_add_reminder);
        // These optional views may be absent from the layout, so each one is null-checked before a
        // listener is attached.
        if (btnEmptyAdd != null) {
            btnEmptyAdd.setOnClickListener(addAlarmListener);
        }

        View cardImOk = rootView.findViewById(R.id.card_im_ok_banner);
        if (cardImOk != null) {
            View.OnClickListener imOkListener = new AlarmsClickListener(this, 1);
            cardImOk.setOnClickListener(imOkListener);
            View btnAction = rootView.findViewById(R.id.btn_im_ok_action);
            if (btnAction != null) btnAction.setOnClickListener(imOkListener);
        }

        View cardNotif = rootView.findViewById(R.id.card_notifications_disabled);
        if (cardNotif != null) {
            View.OnClickListener enableNotifListener = new AlarmsClickListener(this, 2);
            cardNotif.setOnClickListener(enableNotifListener);
            View btnAction = rootView.findViewById(R.id.btn_enable_notifications);
            if (btnAction != null) btnAction.setOnClickListener(enableNotifListener);
        }

        View cardOverlay = rootView.findViewById(R.id.card_overlay_disabled);
        if (cardOverlay != null) {
            View.OnClickListener enableOverlayListener = new AlarmsClickListener(this, 3);
            cardOverlay.setOnClickListener(enableOverlayListener);
            View btnAction = rootView.findViewById(R.id.btn_enable_overlay);
            if (btnAction != null) btnAction.setOnClickListener(enableOverlayListener);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The activity may be null if the fragment is detached while resuming.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.app_name);
        }

        // The alarms are reloaded on every resume, so changes made on other screens appear when
        // the user comes back.
        refreshAlarms();

        if (rootView != null && getContext() != null) {
            View cardImOk = rootView.findViewById(R.id.card_im_ok_banner);
            if (cardImOk != null) {
                cardImOk.setVisibility(View.VISIBLE);
            }
        }

        updateNotificationBanner();

        if (rootView != null && getContext() != null) {
            View cardOverlay = rootView.findViewById(R.id.card_overlay_disabled);
            if (cardOverlay != null) {
                boolean isFallMode = SettingsStore.getInstance(requireContext()).getFallDetectionMode();
                boolean hasOverlay = Settings.canDrawOverlays(requireContext());
                // The card shows only when fall detection mode is on and the overlay permission is
                // missing. Example: fall mode true and canDrawOverlays false gives VISIBLE; any
                // other combination gives GONE.
                cardOverlay.setVisibility((!isFallMode || hasOverlay) ? View.GONE : View.VISIBLE);
            }
        }
    }

    public final void refreshAlarms() {
        // The early return avoids requireContext throwing when the fragment is not attached.
        if (!this.isAdded() || getContext() == null) {
            return;
        }

        // The task is run on the Executor held in PickerResultHandler's target field; the runnable
        // receives this fragment and the application context.
        final Context appCtx = requireContext().getApplicationContext();
        ((Executor) PickerResultHandler.getInstance().target).execute(new DispatchRunnable(18, this, appCtx));
    }

    public final void openNotificationSettings() {
        // The per-app notification settings screen is tried first. If startActivity throws, the
        // app details page is opened instead, and if that also fails the call does nothing.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", this.requireContext().getPackageName());
            this.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                fallback.setData(Uri.fromParts("package", this.requireContext().getPackageName(), null));
                this.startActivity(fallback);
            } catch (Exception ignored) {
            }
        }
    }

    public final void sendImOkMessage() {
        String statusMsg = this.getString(R.string.im_ok_status_msg);
        Context ctx = this.requireContext();
        boolean success = false;
        if (statusMsg != null) {
            // The prefix is added only once. For example, "Sto bene" becomes "IM_OK_SOS:Sto bene",
            // while an already prefixed string is left unchanged.
            if (!statusMsg.startsWith("IM_OK_SOS:")) {
                statusMsg = "IM_OK_SOS:".concat(statusMsg);
            }
            success = AppCompatHelper.publishMessage(ctx, statusMsg, false);
        }

        // When the publish fails, or the string is null, success stays false and the
        // no-connected-contacts dialog is shown instead of the confirmation.
        if (success) {
            FileUtils.showMessage(getActivity(), getString(R.string.im_ok_sent), R.drawable.baseline_done_24);
        } else {
            AppDialogBuilder dialog = new AppDialogBuilder(requireContext(), 3);
            dialog.setTitle(getString(R.string.no_connected_contacts_title));
            dialog.setMessage(getString(R.string.no_connected_contacts_msg));
            dialog.show();
        }
    }

    public final void updateNotificationBanner() {
        if (this.rootView != null) {
            Context context = this.getContext();
            if (context != null) {
                View card = this.rootView.findViewById(R.id.card_notifications_disabled);
                if (card != null) {
                    // This is checked on every call, so the banner follows changes the user makes
                    // in system settings while away.
                    boolean enabled = NotificationManagerCompat.from(this.requireContext()).areNotificationsEnabled();
                    // The card is hidden while notifications
                    // are enabled.
                    card.setVisibility(enabled ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
