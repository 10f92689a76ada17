/*
 * Static wrappers for the full alarm screen and the WelriLix screen. Each one sets a single true
 * flag on the given activity, either to show it over the lock screen or to switch the display on.
 */
package app.alarms.listeners;

import dorvarex.ricordamelo.ui.alarms.FullAlarmActivity;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

/** Mostra le activity sopra la schermata di blocco e accende lo schermo. */
public abstract class ActivityScreenHelper {

    public static void showFullAlarmOverLockscreen(FullAlarmActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void showWelriLixOverLockscreen(WelriLixActivity activity) {
        activity.setShowWhenLocked(true);
    }

    /**
     * Turning the screen on is separate from showing over the lock screen, so a caller that wants
     * both behaviours calls both matching methods.
     */
    public static void turnOnFullAlarmScreen(FullAlarmActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void turnOnWelriLixScreen(WelriLixActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
