package picker;

import android.net.Uri;

import java.io.File;

/** Stand-in for the photo-picker library's picked file: its content URI and the local copy. */
public final class PickedMedia {
    public final Uri uri;
    public final File file;

    public PickedMedia(Uri uri, File file) {
        this.uri = uri;
        this.file = file;
    }
}
