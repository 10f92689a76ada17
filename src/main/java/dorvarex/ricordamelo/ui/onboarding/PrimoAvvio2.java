/*
 * Onboarding screen for three system permissions: notifications, exemption from battery
 * optimization and drawing over other apps. It also has a start button. Each button's click goes
 * to a PrimoAvvioClickListener with its own code, 0 to 3. Each permission has an update method
 * that reads the current system state and styles its button as granted or as requesting. The
 * update methods run after the views are found and again on every resume, so the buttons follow
 * changes made in system settings while this screen was hidden.
 */
package dorvarex.ricordamelo.ui.onboarding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.button.MaterialButton;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import onboarding.PrimoAvvioClickListener;

import dorvarex.ricordamelo.R;

/**
 * Viewport per i permessi di sistema richiesti dall'app.
 */
public class PrimoAvvio2 extends Fragment {

    public View rootView;
    /**
     * The buttons stay null until onViewCreated, and also when the layout lacks them; the update
     * methods return early in that case.
     */
    public com.google.android.material.button.MaterialButton notificationButton;
    public com.google.android.material.button.MaterialButton batteryButton;
    public com.google.android.material.button.MaterialButton overlayButton;

    @Override
    public void onResume() {
        // All three permissions are checked again on every resume, so returning from a system
        // settings screen shows the new state.
        super.onResume();
        updateNotificationButton();
        updateBatteryButton();
        updateOverlayButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onboarding_2, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        notificationButton = rootView.findViewById(R.id.btnNotificationPerm);
        if (notificationButton != null) {
            notificationButton.setOnClickListener(new PrimoAvvioClickListener(this, 0));
        }

        batteryButton = rootView.findViewById(R.id.btnBatteryOpt);
        if (batteryButton != null) {
            batteryButton.setOnClickListener(new PrimoAvvioClickListener(this, 1));
        }

        overlayButton = rootView.findViewById(R.id.btnOverlayPerm);
        if (overlayButton != null) {
            overlayButton.setOnClickListener(new PrimoAvvioClickListener(this, 2));
        }

        Button startButton = rootView.findViewById(R.id.button_start_MainActivity);
        if (startButton != null) {
            startButton.setOnClickListener(new PrimoAvvioClickListener(this, 3));
        }

        // The first onResume follows soon after, so these calls run twice on first display; each
        // call sets the same values from the same state, so repeating it changes nothing.
        updateNotificationButton();
        updateBatteryButton();
        updateOverlayButton();
    }

    /**
     * Aggiorna il feedback visivo dello stato delle notifiche.
     */
    public void updateNotificationButton() {
        // getContext is null once the fragment is detached; returning here keeps requireContext
        // below from throwing.
        if (getContext() == null || notificationButton == null) return;

        // Reads whether notifications are currently enabled for this app.
        boolean isEnabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
        if (isEnabled) {
            /* Feedback di successo */
            notificationButton.setText(dorvarex.ricordamelo.R.string.onboarding_perm_notif_enabled);
            notificationButton.setIconResource(R.drawable.baseline_done_24);
            // A granted permission disables the button so it cannot be requested again; a later
            // resume re-enables it if the permission has been withdrawn.
            notificationButton.setEnabled(false);
            // Both branches set text, icon, enabled state, alpha, tint, text colour, icon tint and
            // stroke, so the previous look is fully overwritten whichever way the state flips.
            notificationButton.setAlpha(1.0f);
            // These granted colours are identical in all three update methods, as are the request
            // colours in the else branches; changing one palette means editing all three methods.
            notificationButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E8F5E9")));
            notificationButton.setTextColor(Color.parseColor("#1B5E38"));
            notificationButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#1B5E38")));
            notificationButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#A3D9B5")));
            // setStrokeWidth takes pixels, so this is two physical pixels on every screen density.
            notificationButton.setStrokeWidth(2);
        } else {
            /* Stato di richiesta del permesso notifiche */
            notificationButton.setText(dorvarex.ricordamelo.R.string.onboarding_perm_notif_enable);
            // Only the request state uses an icon specific to the permission; the granted state
            // shares the done icon with the other buttons.
            notificationButton.setIconResource(dorvarex.ricordamelo.R.drawable.ic_notifications_bell_24);
            notificationButton.setEnabled(true);
            notificationButton.setAlpha(1.0f);
            notificationButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F1F5F9")));
            notificationButton.setTextColor(Color.parseColor("#1E293B"));
            notificationButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#1E6F3E")));
            notificationButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CBD5E1")));
            notificationButton.setStrokeWidth(2);
        }
    }

    /**
     * Aggiorna l'interfaccia utente per riflettere lo stato reale di
     * ottimizzazione della batteria.
     */
    public void updateBatteryButton() {
        if (getContext() == null || batteryButton == null) return;

        Context context = requireContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Starts false, so a missing PowerManager leaves the button in its request state.
        boolean isIgnoringBatteryOptimizations = false;

        if (powerManager != null) {
            // True when this package is exempt from battery optimizations, which is the state the
            // button asks for.
            isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }

        if (isIgnoringBatteryOptimizations) {
            /* Feedback di successo */
            batteryButton.setText(dorvarex.ricordamelo.R.string.onboarding_battery_unrestricted);
            batteryButton.setIconResource(R.drawable.baseline_done_24);
            batteryButton.setEnabled(false);
            batteryButton.setAlpha(1.0f);
            batteryButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E8F5E9")));
            batteryButton.setTextColor(Color.parseColor("#1B5E38"));
            batteryButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#1B5E38")));
            batteryButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#A3D9B5")));
            batteryButton.setStrokeWidth(2);
        } else {
            /* Stato di richiesta in base alle ottimizzazioni batteria */
            batteryButton.setText(dorvarex.ricordamelo.R.string.onboarding_battery_disable_restrictions);
            batteryButton.setIconResource(R.drawable.outline_battery_status_good_24);
            batteryButton.setEnabled(true);
            batteryButton.setAlpha(1.0f);
            batteryButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F1F5F9")));
            batteryButton.setTextColor(Color.parseColor("#1E293B"));
            batteryButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#1E6F3E")));
            batteryButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CBD5E1")));
            batteryButton.setStrokeWidth(2);
        }
    }

    /**
     * Aggiorna il pulsante in base al permesso di overlay.
     */
    public void updateOverlayButton() {
        if (getContext() == null || overlayButton == null) return;

        // canDrawOverlays reports the overlay permission for this app; the method exists from API
        // 23.
        boolean isOverlayGranted = Settings.canDrawOverlays(requireContext());
        if (isOverlayGranted) {
            /* Feedback di successo */
            overlayButton.setText(dorvarex.ricordamelo.R.string.onboarding_overlay_enabled);
            overlayButton.setIconResource(R.drawable.baseline_done_24);
            // The same disable rule as the other buttons: once overlays are allowed, there is
            // nothing left to request from here.
            overlayButton.setEnabled(false);
            overlayButton.setAlpha(1.0f);
            overlayButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E8F5E9")));
            overlayButton.setTextColor(Color.parseColor("#1B5E38"));
            overlayButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#1B5E38")));
            overlayButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#A3D9B5")));
            overlayButton.setStrokeWidth(2);
        } else {
            /* Stato di richiesta in base ai permessi overlay */
            overlayButton.setText(dorvarex.ricordamelo.R.string.onboarding_overlay_enable);
            overlayButton.setIconResource(dorvarex.ricordamelo.R.drawable.ic_fall_detection_24);
            overlayButton.setEnabled(true);
            overlayButton.setAlpha(1.0f);
            overlayButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F1F5F9")));
            overlayButton.setTextColor(Color.parseColor("#1E293B"));
            overlayButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#1E6F3E")));
            overlayButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CBD5E1")));
            overlayButton.setStrokeWidth(2);
        }
    }
}
