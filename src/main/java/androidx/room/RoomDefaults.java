package androidx.room;

import dispatch.Dispatcher;
import events.Listener;

public abstract class RoomDefaults implements Listener {

    /**
     * Created once when the class loads and shared by every user.
     */
    public static final Dispatcher DEFAULT_DISPATCHER = new Dispatcher(11);
}
