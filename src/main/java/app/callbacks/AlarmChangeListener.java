/*
 * The click acts on the runtime type of alarm. Only a SettingsStore triggers anything, first
 * recording the flag and then sending; any other object makes this click do nothing.
 */
package app.callbacks;

import app.data.database.SettingsStore;
import app.util.callbacks.ClickAction;

import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;

/**
 * Ties the alarms tab to what one of its dialogs acts on: the reminder of a countdown dialog, or,
 * for the "I'm OK" explanation, the settings in which its send button records that the
 * explanation was seen before sending.
 */
public final class AlarmChangeListener implements ClickAction {
    public final AlarmsFragment fragment;
    public final Object alarm;

    public AlarmChangeListener(AlarmsFragment fragment, Object alarm) {
        this.fragment = fragment;
        this.alarm = alarm;
    }

    @Override
    public void onClick() {
        if (alarm instanceof SettingsStore) {
            ((SettingsStore) alarm).databasePrefs.edit().putBoolean("im_ok_explained", true).apply();
            fragment.sendImOkMessage();
        }
    }
}
