/*
 * One no-argument callback, implemented by actions such as BatteryOptimizationAction.
 */
package app.util.callbacks;

/** The action behind a dialog button. */
public interface ClickAction {
    void onClick();
}
