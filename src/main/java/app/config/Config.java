/*
 * Reads one boolean from the app's manifest meta-data on every call, with no caching. A null
 * context, a missing meta-data bundle, a missing key or a failed package lookup all give false.
 */
package app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Build flags read from the manifest. A review build declares the meta-data
 * "dorvarex.ricordamelo.REVIEW_VERSION" as true; the regular build does not.
 */
public final class Config {
    private Config() {
    }

    public static boolean isReviewVersion(Context context) {
        if (context == null) return false;
        try {
            // Without GET_META_DATA, metaData comes back null and the check would always be false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta != null && meta.getBoolean("dorvarex.ricordamelo.REVIEW_VERSION", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
