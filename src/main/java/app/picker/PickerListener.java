/*
 * Callback for a picked time, hour and minute as integers.
 */
package app.picker;

/** Receives the time chosen in the wheel time picker. */
public interface PickerListener {
    void onTimeSelected(int hour, int minute);
}
