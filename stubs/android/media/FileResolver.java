package media;

/** Stand-in for the photo-picker library's chooser choice: where a picture may come from. */
public enum FileResolver {
    CAMERA_AND_GALLERY
}
