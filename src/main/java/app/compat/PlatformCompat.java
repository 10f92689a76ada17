/*
 * Picks a Kotlin Random implementation once, at class load, based on the platform level, and keeps
 * the shared Random.Default beside it.
 */
package app.compat;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

/**
 * Holds a shared default instance and an implementation chosen by platform version.
 */
public abstract class PlatformCompat {

    public static final Random implementation;
    public static final Random.Default defaultFactory;

    static {
        defaultFactory = Random.Default;
        Integer sdk = android.os.Build.VERSION.SDK_INT;
        // Levels below 34 get FallbackThreadLocalRandom; level 34 and above get
        // PlatformThreadLocalRandom.
        if (sdk != null && sdk < 34) {
            implementation = new FallbackThreadLocalRandom();
        } else {
            implementation = new PlatformThreadLocalRandom();
        }
    }

    public PlatformCompat() {}

    public PlatformCompat(int i) {}
}
