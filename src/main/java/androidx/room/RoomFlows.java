/*
 * Wraps Room flow creation and builds the quoted names of Room's table-change triggers; createFlow
 * only forwards its arguments to CoroutinesRoom.createFlow.
 */
package androidx.room;

import kotlinx.coroutines.flow.Flow;
import java.util.concurrent.Callable;

public abstract class RoomFlows {
    public static final Flow createFlow(RoomDatabase database, boolean inTransaction, String[] tableNames, Callable callable) {
        return CoroutinesRoom.createFlow(database, inTransaction, tableNames, callable);
    }

    /**
     * Concatenates and wraps in backticks, e.g. table "alarms" with type "INSERT" gives
     * `room_table_modification_trigger_alarms_INSERT`.
     */
    public static String createTriggerName(String tableName, String triggerType) {
        return "`room_table_modification_trigger_" + tableName + "_" + triggerType + "`";
    }
}
