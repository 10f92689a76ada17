/*
 * Turns pairing keys into AES keys and seals or opens text with them. encrypt and decrypt return
 * null instead of throwing, so callers must test for null; deriveKey throws IllegalStateException
 * instead. The volume methods share a saved record in SettingsStore. overrideVolumeToMax saves the
 * original levels only when no record exists, restoreVolume puts them back and clears the record,
 * and resetState runs that restore.
 */
package app.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.data.database.SettingsStore;

/**
 * Message encryption between paired phones, and the alarm volume override.
 * A key is the 22-character URL-safe Base64 text of 16 bytes (SettingsStore.getPairingKey); a
 * message is AES-128/GCM with a random 12-byte IV, sent as Base64 of IV followed by ciphertext.
 */
public final class MessageCrypto {
    /**
     * One shared generator supplies a fresh random IV for every message, since GCM must never
     * reuse an IV with the same key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * URL-safe, unpadded, single-line form. 16 bytes are 128 bits, and 128 / 6 rounds up to 22
     * characters, with no '=' padding.
     */
    private static final int B64_KEY = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private MessageCrypto() {
    }

    private static SecretKeySpec keyOf(String key) {
        // trim drops stray whitespace before decoding. Text that is not valid Base64 throws
        // IllegalArgumentException here.
        byte[] raw = Base64.decode(key.trim(), B64_KEY);
        // Only 16-byte keys pass, which fixes AES-128; a key of the right form but another length
        // is refused, never padded.
        if (raw.length != 16) {
            throw new IllegalArgumentException("Key must hold 16 bytes");
        }
        return new SecretKeySpec(raw, "AES");
    }

    /** The message encrypted with the key, or null when the key is unusable. */
    public static String encrypt(String plain, String key) {
        if (plain == null || key == null) return null;
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is appended to the output, so body is the text's UTF-8 length plus
            // 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf keeps the IV at the front and makes room for the body. For example, a 5-byte
            // text gives 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            // Messages use standard Base64 with NO_WRAP, not the URL-safe form of keys; decrypt
            // decodes with the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The plain message, or null when it was not encrypted with this key or is damaged. */
    public static String decrypt(String cipherText, String key) {
        if (cipherText == null || key == null) return null;
        try {
            byte[] in = Base64.decode(cipherText.trim(), Base64.NO_WRAP);
            // Input of 12 bytes or fewer has no body after the IV. A body shorter than the tag
            // still fails in doFinal and also gives null.
            if (in.length <= 12) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read in place from the first 12 bytes. doFinal checks the tag, so a wrong
            // key or any changed byte throws and ends in null.
            cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A key of the pairing-key form made from a seed text: 16 bytes of PBKDF2-HMAC-SHA256, slow on
     * purpose, since a seed made from a 6-digit PIN can otherwise be found by trying every PIN.
     */
    public static String deriveKey(String seed) {
        try {
            // 100,000 iterations make each guess costly, and 128 output bits give the 16 bytes
            // keyOf expects. The fixed salt makes the same seed always give the same key, which
            // pinTopic relies on. A null seed also ends in IllegalStateException, because the
            // NullPointerException is caught.
            PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), "pillsos_kdf_v1".getBytes(StandardCharsets.UTF_8), 100_000, 128);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, B64_KEY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The topic a PIN's card is posted on, made from the PIN as a key is, so that its name tells
     * neither the PIN nor the key that seals the card.
     */
    public static String pinTopic(String pin) {
        // The prefix makes this derivation differ from deriveKey applied to the bare PIN, so the
        // topic name and such a key never coincide.
        return "pillsos_otp_" + deriveKey("pillsos_otp_topic_v1_" + pin);
    }

    /**
     * Saves the alarm and ring volumes once, then sets the alarm stream (and with alsoRing the
     * ring and notification streams) to their maximum.
     */
    public static void overrideVolumeToMax(Context context, boolean alsoRing) {
        // getSystemService can return null, in which case nothing is saved or changed.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        SettingsStore settings = SettingsStore.getInstance(context);
        try {
            // The save happens only while no record exists. Otherwise a second alarm during the
            // override would save the maximum as the original.
            if (!settings.databasePrefs.getBoolean("volumeOverridden", false)) {
                settings.setVolumeOverride(am.getStreamVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_RING));
            }
            // Flag 0 sets the level without showing the volume panel or playing a sound.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            if (alsoRing) {
                am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            }
        } catch (SecurityException e) {
            // Do-not-disturb can refuse volume changes; the alarm still plays.
        }
    }

    /** Puts back the volumes saved by overrideVolumeToMax, if any. */
    public static void restoreVolume(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        // With no saved record there is nothing to restore, and the current volumes are left as
        // they are.
        if (!settings.databasePrefs.getBoolean("volumeOverridden", false)) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (am != null) {
                // If a saved level is missing, it falls back to the current level, so that stream
                // keeps its volume.
                am.setStreamVolume(AudioManager.STREAM_ALARM, settings.databasePrefs.getInt("preOverrideAlarmVolume", am.getStreamVolume(AudioManager.STREAM_ALARM)), 0);
                am.setStreamVolume(AudioManager.STREAM_RING, settings.databasePrefs.getInt("preOverrideRingVolume", am.getStreamVolume(AudioManager.STREAM_RING)), 0);
            }
        } catch (SecurityException ignored) {
        }
        // Cleared even when the AudioManager was null or refused, so the next override saves fresh
        // values.
        settings.clearVolumeOverride();
    }

    /** Clears what a ringing alarm left behind: the raised volume. */
    public static void resetState(Context context) {
        restoreVolume(context);
    }

    public static void stopAlarmRinging(Context context) {
        AlarmRinger.getInstance().stopRinging(context);
    }
}
