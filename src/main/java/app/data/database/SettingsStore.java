/*
 * Holds the app's settings in two private SharedPreferences files plus an encrypted one, behind a
 * process-wide instance from getInstance. personalPrefs carries user-facing values such as name,
 * server address, alarm length, sound and the generated user id. databasePrefs carries feature
 * switches, saved volume levels and one pending connection request as JSON. securePrefs is opened
 * only on the first getPairingKey call. Several getters repair or fill in stored data on read:
 * getSound resets an unplayable sound to Default, and getUserUuid and getPairingKey create and
 * persist a random value the first time.
 */
package app.data.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.util.files.FileUtils;

import java.io.File;
import java.security.SecureRandom;

import app.alarm.BitmapUtils;
import app.sos.util.PendingRequest;

import dorvarex.ricordamelo.R;

public final class SettingsStore {

    /**
     * File "databasePreferences"; getInstance reopens it when the application context changes.
     */
    public SharedPreferences databasePrefs;
    public SharedPreferences personalPrefs;
    public static SettingsStore instance = null;
    public Context appContext;
    /**
     * Null until getPairingKey opens it; then either the encrypted store or the plain fallback
     * file.
     */
    public SharedPreferences securePrefs;


    // Singleton Pattern
    public static SettingsStore getInstance(Context context) {
        // The first call must pass a non-null context, since the constructor dereferences it.
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context);
                }
            }
        } else {
            // A later call with a different application context swaps the context and reopens both
            // plain files; a null context just returns the existing instance.
            if (context != null && instance.appContext != context.getApplicationContext()) {
                synchronized (SettingsStore.class) {
                    instance.appContext = context.getApplicationContext();
                    instance.databasePrefs = instance.appContext.getSharedPreferences("databasePreferences", Context.MODE_PRIVATE);
                    instance.personalPrefs = instance.appContext.getSharedPreferences("personalInfo", Context.MODE_PRIVATE);
                }
            }
        }
        return instance;
    }

    public SettingsStore(Context context) {
        this.appContext = context.getApplicationContext();
        databasePrefs = context.getSharedPreferences("databasePreferences", Context.MODE_PRIVATE);
        personalPrefs = context.getSharedPreferences("personalInfo", Context.MODE_PRIVATE);
        // rimuove le vecchie chiavi silentMode/vibroMode
        if (databasePrefs.contains("silentMode") || databasePrefs.contains("vibroMode")) {
            databasePrefs.edit()
                    .remove("silentMode")
                    .remove("vibroMode")
                    .apply();
        }
    }



    
    //  ======= ALARM MANAGER OPERATIONS ======= //

    // GETTERS
    public Uri getSoundUri() {
        // getSound has already replaced a path MediaPlayer could not open with Default, so the
        // else branch only sees paths that opened.
        String soundPath = getSound();
        if (Default.equals(soundPath)) {
            return Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.notification);

        } else {
            // Handle invalid ringtone path
            try {
                return Uri.parse(soundPath);
            } catch (Exception e) {
                return Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.notification);
            }
        }
    }
    public String getUserName() {
        // Literal used only if reading the localized resource fails; a stored "name" is returned
        // over either.
        String defaultName = "Mario";
        try {
            Context context = this.appContext;
            if (context != null) {
                defaultName = context.getString(R.string.mario);
            }
        } catch (Exception ignored) {
        }
        return personalPrefs.getString("name", defaultName);
    }

    /**
     * Base URL of the message server every send and receive goes to, ending in "/". The
     * personalInfo key "serverUrl" points it elsewhere, e.g. at a server on this machine.
     */
    public String getServerUrl() {
        String url = personalPrefs.getString("serverUrl", "https://ntfy.sh/");
        // Appending the slash when missing lets callers add a path directly.
        return url.endsWith("/") ? url : url + "/";
    }

    // Durata dell'allarme: valori fuori da 1–20 minuti tornano a 10 minuti
    public long getAlarmDuration() {
        long duration = personalPrefs.getLong("alarmDuration", 600000L);
        // Bounds are inclusive: 60000 ms (1 min) and 1200000 ms (20 min) are kept, while a stored
        // 30000 ms falls back to 600000 ms.
        if (duration >= 60000L && duration <= 1200000L) {
            return duration;
        }
        return 600000L;
    }




    public String getUserUuid() {
        String uuid = personalPrefs.getString("userUUID", null);
        if (uuid != null) return uuid;

        // Generated once: 10 characters from a 62-symbol alphabet, about 8.4e17 possible ids,
        // stored so later calls return the same value.
        SecureRandom rnd = new SecureRandom();
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int len = 10;
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        uuid = sb.toString();

        personalPrefs.edit().putString("userUUID", uuid).apply();
        return uuid;
    }
    public String getPairingKey() {
        // Locking on this makes concurrent first callers open the secure store once.
        synchronized (this) {
            if (securePrefs == null) {
                try {
                    // 1. Primo tentativo normale
                    MasterKey mk = new MasterKey.Builder(appContext)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    securePrefs = EncryptedSharedPreferences.create(
                            appContext, "secure_sos_prefs", mk,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                } catch (Exception e) {
                    android.util.Log.e("SettingsDB", "Security error initializing secure_sos_prefs, attempting recovery", e);
                    try {
                        // 2. Tentativo di recupero: cancella il file corrotto
                        appContext.deleteSharedPreferences("secure_sos_prefs");
                        
                        MasterKey mk = new MasterKey.Builder(appContext)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build();
                        securePrefs = EncryptedSharedPreferences.create(
                                appContext, "secure_sos_prefs", mk,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                    } catch (Exception recoveryError) {
                        // The fallback file is separate from the encrypted one, so a key saved
                        // there is not found if the encrypted store opens for a later instance.
                        android.util.Log.e("SettingsDB", "Recovery failed, falling back to private prefs", recoveryError);
                        // 3. Fallback definitivo (meno sicuro ma evita il crash)
                        securePrefs = appContext.getSharedPreferences("secure_sos_prefs_fallback", Context.MODE_PRIVATE);
                    }
                }
            }
        }

        if (securePrefs == null) return null;

        String key = securePrefs.getString("pairing_key", null);
        if (key == null) {
            // 16 random bytes become a 22-character URL-safe Base64 string without padding or line
            // breaks (128 bits at 6 bits per character, rounded up).
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            key = android.util.Base64.encodeToString(raw, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            securePrefs.edit().putString("pairing_key", key).apply();
        }
        return key;
    }
    /**
     * Falls back to R.drawable.avatar when me.jpg is missing or empty, when loadSampledBitmap
     * returns null, or when anything throws.
     */
    public Drawable getAvatarDrawable() {
        try {
            File image = FileUtils.getAppFile(appContext, "me.jpg");
            Bitmap bmp = null;
            if (image.exists() && image.length() > 0) {
                bmp = BitmapUtils.loadSampledBitmap(image, 256);
            }
            return bmp != null ? new BitmapDrawable (appContext.getResources(), bmp): appContext.getDrawable(R.drawable.avatar);
        } catch (Exception e) {
            return appContext.getDrawable(R.drawable.avatar);
        }
    }
    public String getSound() {
        String soundPath = this.personalPrefs.getString("sound", Default);
        // Treats a stored null like a missing value.
        if (soundPath == null) soundPath = Default;

        try {
            if (!Default.equals(soundPath)) {
                // Playability check: MediaPlayer.create returns null for a URI it cannot open, and
                // the stored value is then reset to Default so later reads skip the check.
                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(soundPath));
                if (mp != null) {
                    // Released at once because the player is only a probe.
                    mp.release();
                } else {
                    setSound(Default);
                    return Default;
                }
            }
            return soundPath;
        } catch (Exception e) {
            // Any exception during the probe also persists Default.
            setSound(Default);
            Log.i(SettingsStore.class.getSimpleName(), "Sound URI Not Valid: setting default: " + e.getLocalizedMessage());
            return Default;
        }
    }


    // SETTERS

    public void setSound(String fileName) {
        // Written asynchronously with apply(); getSound replaces the value on the next read if it
        // cannot be played.
        SharedPreferences.Editor editor = personalPrefs.edit();
        editor.putString("sound", fileName);
        editor.apply();
    }






    //  ======= SETTINGS ACTIVITY OPERATIONS ======= //

    static final String Default = "Default";







    // Fall Detection Mode — default true
    public Boolean getFallDetectionMode() {
        return databasePrefs.getBoolean("fallDetectionMode", true);
    }

    // Max Volume Alarm Mode — default: true
    public boolean isMaxVolumeMode() {
        // True when the stored mode is "max_volume" or absent; any other string gives false.
        return "max_volume".equals(databasePrefs.getString("d_alarm_sound_mode", "max_volume"));
    }
    // salva i volumi precedenti all'override per poterli ripristinare
    public void setVolumeOverride(int alarmVol, int ringVol) {
        // One editor, so the flag and both previous volumes are written together.
        SharedPreferences.Editor e = databasePrefs.edit();
        e.putBoolean("volumeOverridden", true);
        e.putInt("preOverrideAlarmVolume", alarmVol);
        e.putInt("preOverrideRingVolume", ringVol);
        e.apply();
    }

    public void clearVolumeOverride() {
        // Sets the flag to false and drops both saved volumes, so later reads find no saved
        // levels.
        SharedPreferences.Editor e = databasePrefs.edit();
        e.putBoolean("volumeOverridden", false);
        e.remove("preOverrideAlarmVolume");
        e.remove("preOverrideRingVolume");
        e.apply();
    }

    // PENDING CONNECTION REQUEST STORAGE (JSON support)
    public void savePendingConnectionRequest(PendingRequest request) {
        // Only one request is kept: each save overwrites the previous JSON, and the keys written
        // here are what getPendingConnectionRequest passes to PendingRequest.fromJson.
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("req_id", request.requestId);
            json.put("name", request.username);
            json.put("topic", request.topic);
            json.put("key", request.key);
            json.put("avatar", request.avatar);
            json.put("ts", request.timestamp);
            databasePrefs.edit().putString("pending_connection_request_json", json.toString()).apply();
        } catch (Exception e) {
            // On a JSON error nothing is written and any earlier request stays stored.
            android.util.Log.e("SettingsDB", "Error saving pending connection request: " + e.getMessage());
        }
    }

    public PendingRequest getPendingConnectionRequest() {
        String jsonStr = databasePrefs.getString("pending_connection_request_json", null);
        // Missing, empty or whitespace-only storage yields null, as does JSON that fails to parse.
        if (jsonStr == null || jsonStr.trim().isEmpty()) return null;

        try {
            org.json.JSONObject json = new org.json.JSONObject(jsonStr);
            return PendingRequest.fromJson(json, "");
        } catch (Exception e) {
            android.util.Log.e("SettingsDB", "Error parsing pending connection request: " + e.getMessage());
        }

        return null;
    }

    public void clearPendingConnectionRequest() {
        // Removes the stored request; getPendingConnectionRequest then returns null.
        databasePrefs.edit().remove("pending_connection_request_json").apply();
    }
}
