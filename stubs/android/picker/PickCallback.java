package picker;

/**
 * Stand-in for the photo-picker library's result callbacks (the library is not served by any
 * registry here): an error, the picked or captured files, or a cancelled pick.
 */
public interface PickCallback {
    void onCameraError(Throwable error);

    void onImagesCaptured(PickedMedia[] media);

    /** The pick was cancelled. */
    void openCameraFragment();
}
