/*
 * Static helpers for the app's private storage and user-facing output. All photo paths resolve
 * under getFilesDir: the profile photo is me.jpg at its top, and medication photos sit in its
 * photos folder. The avatar is read back as compact Base64 JPEG text. Messages are posted on the
 * activity's UI thread, and logs leave through the share sheet.
 */
package app.util.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import app.alarm.BitmapUtils;
import app.ntfy.NoticeTask;

/** The app's files (profile photo, medication photos), its message bar and its log export. */
public final class FileUtils {
    private FileUtils() {
    }

    /** A file in the app's private files folder, e.g. "me.jpg" for the profile photo. */
    public static File getAppFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** A new file under the app's files folder (such as "photos//x.jpg"), its folders made. */
    public static File createPhotoFile(Context context, String name) {
        // Only the parent folders are made; the file itself is left for the caller to write.
        File file = getAppFile(context, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /** Finds a stored medication photo by its file name in the app's photos folder. */
    public static File resolveFile(Context context, String path) {
        // Only the last name of path is kept, so "any/dir/a.jpg" resolves to photos/a.jpg.
        return new File(getAppFile(context, "photos"), new File(path).getName());
    }

    /** Shows a short message with an icon at the bottom of the activity's screen. */
    public static void showMessage(Activity activity, String text, int iconRes) {
        if (activity == null || text == null) {
            return;
        }
        // The notice is anchored on the activity's content root and runs on the UI thread, so this
        // may be called from any thread.
        activity.runOnUiThread(new NoticeTask(activity, activity.findViewById(android.R.id.content), text, iconRes));
    }

    /** The profile photo as Base64 JPEG text, or "" when there is none. */
    public static String loadAvatar(Context context) {
        File file = getAppFile(context, "me.jpg");
        if (!file.exists()) {
            return "";
        }
        // A missing file and an undecodable one both give "", so callers test for empty text, not
        // null.
        Bitmap bitmap = BitmapUtils.loadSampledBitmap(file, 128);
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 70 keeps the encoded image small, and NO_WRAP keeps the text on a single line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Shares this process's log lines as plain text through the system share sheet. */
    public static void exportLogs(Context context) {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the current buffer and exits, so the read loop ends. --pid keeps only this
            // process's lines. The read blocks the calling thread.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + android.os.Process.myPid()});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            // On failure the share still happens, carrying the error text instead of the log.
            log.append("Log unavailable: ").append(e.getMessage());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "PillSOS log");
        send.putExtra(Intent.EXTRA_TEXT, log.toString());
        Intent chooser = Intent.createChooser(send, "PillSOS log");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
