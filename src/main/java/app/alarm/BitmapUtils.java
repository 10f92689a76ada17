/*
 * Turns images into bitmaps for display and storage. Base64 strings are decoded into an ImageView
 * through a shared cache, and image files are decoded with power-of-two sampling and then turned
 * upright by their EXIF tag through applyExifOrientation. saveBitmap caps the width with
 * limitWidth and writes a JPEG. Apart from the cache, the methods keep no state.
 */
package app.alarm;

import android.graphics.Color;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import app.sos.util.SosUtils;

import dorvarex.ricordamelo.R;

/**
 * Utility di supporto per la decodifica delle immagini inline (Base64 -> android.graphics.Bitmap).
 * Presenza di caching in memoria (LruCache) per evitare di ripetere la decodifica.
 */
public abstract class BitmapUtils {

    // Cache in memoria per le bitmap Base64; mantiene fino a 50 immagini, espellendo le meno usate di recente.
    public static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(50);

    /**
     * Shows the decoded image, or the default avatar when the string is null, blank, not valid
     * Base64 or not an image. Both outcomes reset the background, color filter and padding, so a
     * reused view keeps none of its old styling.
     */
    public static void setImageFromBase64(ImageView imageView, String base64Str) {
        if (imageView == null) {
            return;
        }
        if (base64Str != null && !base64Str.trim().isEmpty()) {
            try {
                // Keyed by the full Base64 text; a string that fails to decode is never cached, so
                // it is decoded again on each call.
                Bitmap bitmap = bitmapCache.get(base64Str);
                if (bitmap == null) {
                    byte[] decodedBytes = Base64.decode(base64Str, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    if (bitmap != null) {
                        bitmapCache.put(base64Str, bitmap);
                    }
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.clearColorFilter();
                    imageView.setPadding(0, 0, 0, 0);
                    return;
                }
            } catch (Exception ignore) {
            }
        }
        imageView.setImageResource(R.drawable.avatar);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.clearColorFilter();
        imageView.setPadding(0, 0, 0, 0);
    }

    // -------------------------------------------------------------------------
    // Utility per l'Avatar (bitmap da File con orientamento e ridimensionamento)
    // -------------------------------------------------------------------------

    public static Bitmap loadSampledBitmap(File file, int targetSide) {
        // Returns null for a missing or empty file, for one whose size cannot be read, or on any
        // error, including running out of memory, since Throwable is caught.
        if (file == null || !file.exists() || file.length() == 0) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only pass: it reads the width and height without allocating pixels.
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

            int w = bounds.outWidth, h = bounds.outHeight;
            if (w <= 0 || h <= 0) return null;

            // Calcolo sampling: ridimensiona solo se targetSide > 0
            int sample = 1;
            if (targetSide > 0) {
                // Doubles the sample until both sides fit within twice targetSide. E.g. 4000x3000
                // with target 500 gives a limit of 1000: sample 2 still leaves 2000 wide, and 4
                // gives 1000x750, which ends the loop.
                while (w / sample > targetSide * 2 || h / sample > targetSide * 2) {
                    sample *= 2;
                }
            }

            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bmp == null) return null;

            // The sampled bitmap may be recycled there and replaced by a transformed copy.
            return applyExifOrientation(bmp, file.getAbsolutePath());
        } catch (Throwable e) {
            Log.i(BitmapUtils.class.getSimpleName(), "Error loading bitmap with EXIF rotation: " + e.getMessage());
            return null;
        }
    }

    /**
     * Scales down to 600 px wide while keeping the aspect ratio, e.g. 1200x900 becomes 600x450;
     * images 600 px wide or narrower come back as the same instance. The height floor of 1 covers
     * very wide images: 10000x10 gives 0.6, which truncates to 0 and is raised to 1.
     */
    public static Bitmap limitWidth(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        final int MAX_WIDTH = 600;
        if (w <= MAX_WIDTH) return bitmap;
        float r = (float) MAX_WIDTH / w;
        int newHeight = Math.max(1, (int) (h * r));
        Log.i(BitmapUtils.class.getSimpleName(), "Scale: " + r + " → " + MAX_WIDTH + "x" + newHeight);
        return Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, newHeight, true);
    }

    /**
     * Returns the input untouched when the path is null, the tag is normal, missing or unknown, or
     * the EXIF cannot be read.
     */
    public static Bitmap applyExifOrientation(Bitmap bmp, String path) {
        if (path == null) return bmp;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270);
                // Flips use preScale, so any mirroring is applied before a rotation already in the
                // matrix; here the matrix holds only the flip.
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // Transpose flips horizontally and then rotates 270 degrees. Transverse does
                    // the same with 90 degrees.
                    matrix.postRotate(270);
                    matrix.preScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(90);
                    matrix.preScale(-1, 1);
                }
                default -> {
                    return bmp;
                }
            }
            // createBitmap may return the source itself, so the original is recycled only when a
            // new bitmap was made; callers must then use only the returned one.
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (rotated != bmp) bmp.recycle();
            return rotated;
        } catch (Exception e) {
            Log.i(BitmapUtils.class.getSimpleName(), "Could not parse EXIF orientation: " + e.getMessage());
            return bmp;
        }
    }

    /**
     * Replaces dest with a quality-90 JPEG of the width-capped bitmap, creating missing parent
     * folders; a null dest writes nothing. Any exception goes to SosUtils.showError instead of to
     * the caller.
     */
    public static void saveBitmap(Context cx, Bitmap source, File dest) {
        try {
            if (dest != null && dest.exists()) dest.delete();
            if (dest != null) {
                File parent = dest.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
            }
            if (dest != null) {
                dest.createNewFile();
                Bitmap limited = limitWidth(source);
                // try-with-resources closes the stream even when compress fails.
                try (FileOutputStream fos = new FileOutputStream(dest)) {
                    limited.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                }
            }
        } catch (Exception e) {
            SosUtils.showError(cx, BitmapUtils.class, "Errore salvataggio Immagine", e);
        }
    }
}
