/*
 * Serves two roles depending on how it is built. The process-wide instance from getInstance owns a
 * SosDatabaseHelper and appends undelivered SOS messages to the sos_outbox table, with kind 0 and
 * no target. Instances made with the public constructor carry a kind and a target and act as a
 * PickCallback. Every picker outcome is turned into a Bundle and passed to finishPick, which posts
 * it under gallery_request on the target fragment's parent manager and then removes that fragment.
 */
package app.data.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.data.database.SosDatabaseHelper;

import picker.PickCallback;
import picker.PickedMedia;

/**
 * The offline outbox (table sos_outbox) of SOS messages that could not be sent yet, and, built
 * with a kind, a holder of the object a callback acts on (kind 14: the ProtectionService that a
 * confirmed fall reports to; kind 29: the gallery proxy fragment whose pick is reported as the
 * "gallery_request" result before the proxy is removed).
 */
public class DebugLog implements PickCallback {
    /**
     * Volatile, so the double-checked lock in getInstance never hands another thread a half-built
     * object.
     */
    public static volatile DebugLog instance;
    public final int kind;
    public Object target;
    public Object dbHelper;

    public DebugLog(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private DebugLog(Context context) {
        this.kind = 0;
        // The application context is kept rather than the caller's, so the long-lived singleton
        // holds no activity.
        this.dbHelper = new SosDatabaseHelper(context.getApplicationContext());
    }

    public static DebugLog getInstance(Context context) {
        if (instance == null) {
            synchronized (DebugLog.class) {
                if (instance == null) {
                    instance = new DebugLog(context);
                }
            }
        }
        return instance;
    }

    public static void debug(String message) {
        Log.d("FallDetector", message);
    }

    /** Queues a plain message for the topic; the key and TTL may be null (own key, no TTL). */
    public synchronized void insert(long timestamp, String topic, String message, String encryptionKey, String ttl) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        // A null topic is stored as an empty string, and attempts always starts at 0 for a new
        // row.
        values.put("topic", topic != null ? topic : "");
        values.put("message", message);
        values.put("attempts", 0);
        values.put("encryption_key", encryptionKey);
        values.put("ttl", ttl);
        ((SosDatabaseHelper) dbHelper).getWritableDatabase().insert("sos_outbox", null, values);
    }

    public synchronized boolean hasPendingMessages() {
        // True as soon as the table holds any row, whatever its attempts count.
        return DatabaseUtils.queryNumEntries(((SosDatabaseHelper) dbHelper).getReadableDatabase(), "sos_outbox") > 0;
    }

    private void finishPick(Bundle result) {
        // The cast only succeeds for holders whose target is a Fragment, and the result is set
        // before the removal is committed.
        Fragment proxy = (Fragment) target;
        FragmentManager manager = proxy.getParentFragmentManager();
        if (result != null) {
            manager.setFragmentResult("gallery_request", result);
        }
        manager.beginTransaction().remove(proxy).commit();
    }

    @Override
    public void onCameraError(Throwable error) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", false);
        bundle.putString("error_message", error.toString());
        finishPick(bundle);
    }

    @Override
    public void onImagesCaptured(PickedMedia[] media) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", true);
        // Only the first picked item is reported, and an empty array throws before any result is
        // posted.
        bundle.putString("file_path", media[0].file.getAbsolutePath());
        finishPick(bundle);
    }

    /** A cancelled pick removes the proxy without a result. */
    @Override
    public void openCameraFragment() {
        finishPick(null);
    }
}
