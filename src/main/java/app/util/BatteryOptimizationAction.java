/*
 * Tries three settings screens in order of preference and stops at the first one that starts: the
 * direct exemption request for this package, the list of all optimisation settings, then the app's
 * details page. Each failure is caught, logged and passed to the next step. If all three fail, the
 * click ends with only log entries and nothing shown to the user.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.util.callbacks.ClickAction;

import app.util.files.FileUtils;

/**
 * Opens the battery-optimisation exemption for the app, falling back to the optimisation list and
 * then to the app's details screen.
 */
public final class BatteryOptimizationAction implements ClickAction {
    public final Context context;

    public BatteryOptimizationAction(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick() {
        try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets the screen start from a non-activity context, which Android otherwise
            // refuses.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            Log.e(FileUtils.class.getSimpleName(), "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS failed, trying fallback: " + e.getMessage());
            // This fallback names no package, so the user must find the app in the list.
            try {
                Intent settingsIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
                return;
            } catch (Exception settingsError) {
                Log.e(FileUtils.class.getSimpleName(), "ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS failed: " + settingsError.getMessage());
                try {
                    // The details screen takes the package URI so it opens on this app.
                    Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    detailsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(detailsIntent);
                    return;
                } catch (Exception detailsError) {
                    Log.e(FileUtils.class.getSimpleName(), "Failed to open app details: " + detailsError.getMessage());
                    return;
                }
            }
        }
    }
}
