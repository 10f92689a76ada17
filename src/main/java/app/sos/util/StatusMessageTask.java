/*
 * Runnable that, when run, performs one of three fixed actions on an AlarmRepository, chosen by
 * the constructor's code: 0 adds a demo caregiver from literal values, 1 posts a fixed timeout
 * status message, and any other code posts a fixed error message.
 */
package app.sos.util;

import app.data.alarm.AlarmRepository;

public final class StatusMessageTask implements Runnable {

    public final int action;
    public final AlarmRepository handler;

    public StatusMessageTask(AlarmRepository handler, int action) {
        this.action = action;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                handler.addDemoCaregiver("Demo Caregiver (Review)", "demo_caregiver_review_topic", "demo_caregiver_key_123456", "");
                break;
            case 1:
                handler.postStatusMessage("Tempo di risposta scaduto. L'utente non ha ancora risposto.");
                break;
            default:
                handler.postStatusMessage("Errore durante l'attesa della risposta");
                break;
        }
    }
}
