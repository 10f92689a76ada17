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
    public final Context g;

    public BatteryOptimizationAction(Context context) {
        this.g = context;
    }

    @Override
    public final void onClick() {
        Context context = this.g;
        try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(268435456);
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            String message = "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS failed, trying fallback: " + e.getMessage();
            Log.e(FileUtils.class.getSimpleName(), message);
            try {
                Intent settingsIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                settingsIntent.addFlags(268435456);
                context.startActivity(settingsIntent);
                return;
            } catch (Exception settingsError) {
                String settingsMessage = "ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS failed: " + settingsError.getMessage();
                Log.e(FileUtils.class.getSimpleName(), settingsMessage);
                try {
                    Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    detailsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    detailsIntent.addFlags(268435456);
                    context.startActivity(detailsIntent);
                    return;
                } catch (Exception detailsError) {
                    String detailsMessage = "Failed to open app details: " + detailsError.getMessage();
                    Log.e(FileUtils.class.getSimpleName(), detailsMessage);
                    return;
                }
            }
        }
    }
}
