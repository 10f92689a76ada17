package app.compat;

import app.build.BuildVersion;
import app.modern.ModernCompat;

/**
 * Holds a shared default instance and an implementation chosen by platform version.
 */
public abstract class PlatformCompat {

    public static final CompatBase implementation;
    public static final DefaultCompat defaultFactory;

    static {
        defaultFactory = new DefaultCompat();
        Integer sdk = BuildVersion.sdk;
        // A null sdk falls through to ModernCompat. Only a known level below 34 selects
        // LegacyCompat.
        if (sdk != null && sdk < 34) {
            implementation = new LegacyCompat();
        } else {
            implementation = new ModernCompat();
        }
    }

    public PlatformCompat() {}

    public PlatformCompat(int i) {}
}
