package picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import launcher.ActivityLauncher;
import media.FileResolver;

/**
 * Stand-in for the photo-picker library the app's camera and gallery screens use (no registry
 * here serves it). It keeps the camera's output file, and turns the camera's or gallery's result
 * (request codes 34964 and 34962) into a picked file handed to the callbacks; a gallery pick is
 * copied into the cache folder named by the builder.
 */
public final class ImagePicker {
    public static final int CAMERA_REQUEST = 34964;
    public static final int GALLERY_REQUEST = 34962;

    /** The options of a picker: its folder name and where pictures may come from. */
    public static final class Builder {
        public final Context context;
        public Object title = "EasyImage";
        public Object resolver = FileResolver.CAMERA_AND_GALLERY;

        public Builder(Context context) {
            this.context = context;
        }
    }

    public final Context context;
    public final String folderName;
    public final FileResolver chooserType;
    /** The file the camera writes to (a PickedMedia), or null. */
    public Object cameraFile;

    public ImagePicker(Context context, String folderName, FileResolver chooserType) {
        this.context = context.getApplicationContext();
        this.folderName = folderName;
        this.chooserType = chooserType;
    }

    public static ActivityLauncher createLauncher(Fragment fragment) {
        return new ActivityLauncher(null, fragment, null);
    }

    /** Forgets the camera file of an earlier capture. */
    public void reset() {
        cameraFile = null;
        context.getSharedPreferences("image_picker", Context.MODE_PRIVATE).edit().remove("last_camera_file").apply();
    }

    /** Keeps the camera file's path, so a result after the app was recreated still finds it. */
    public void saveCameraFile() {
        PickedMedia media = (PickedMedia) cameraFile;
        context.getSharedPreferences("image_picker", Context.MODE_PRIVATE).edit()
                .putString("last_camera_file", media.file.getAbsolutePath())
                .putString("last_camera_uri", media.uri.toString()).apply();
    }

    private PickedMedia restoreCameraFile() {
        if (cameraFile != null) return (PickedMedia) cameraFile;
        String path = context.getSharedPreferences("image_picker", Context.MODE_PRIVATE).getString("last_camera_file", null);
        String uri = context.getSharedPreferences("image_picker", Context.MODE_PRIVATE).getString("last_camera_uri", null);
        return path == null ? null : new PickedMedia(uri != null ? Uri.parse(uri) : Uri.fromFile(new File(path)), new File(path));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, PickCallback callback) {
        if (requestCode != CAMERA_REQUEST && requestCode != GALLERY_REQUEST) return;
        if (resultCode != Activity.RESULT_OK) {
            callback.openCameraFragment();
            return;
        }
        try {
            if (requestCode == CAMERA_REQUEST) {
                PickedMedia media = restoreCameraFile();
                if (media == null || !media.file.exists() || media.file.length() == 0) {
                    throw new IllegalStateException("The camera wrote no picture");
                }
                callback.onImagesCaptured(new PickedMedia[]{media});
            } else {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) throw new IllegalStateException("No picture was picked");
                File folder = new File(activity.getCacheDir(), folderName);
                folder.mkdirs();
                File copy = File.createTempFile("ei_" + System.currentTimeMillis(), ".jpg", folder);
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    if (in == null) throw new IllegalStateException("Cannot read " + uri);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
                callback.onImagesCaptured(new PickedMedia[]{new PickedMedia(uri, copy)});
            }
        } catch (Exception e) {
            callback.onCameraError(e);
        }
    }
}
