/*
 * Speech callback: onStart has an empty default, and only onFinished must be implemented.
 */
package app.alarm;

public interface TtsCallback {
    default void onStart() {}
    void onFinished();
}
