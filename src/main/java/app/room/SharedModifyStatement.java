/*
 * Runs an update or delete statement for one or many entities, summing affected-row counts.
 * Subclasses supply the SQL through createQuery and fill parameters in bind; each call takes a
 * statement from the inherited acquire and returns it through release.
 */
package app.room;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Iterator;

public abstract class SharedModifyStatement extends SharedSQLiteStatement {
    public abstract void bind(SupportSQLiteStatement statement, Object entity);

    public SharedModifyStatement(RoomDatabase database) {
        super(database);
    }

    /**
     * Returns the number of rows the statement changed for this entity; the statement is released
     * in finally even when bind or execution throws.
     */
    public final int handle(Object entity) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, entity);
            return statement.executeUpdateDelete();
        } finally {
            release(statement);
        }
    }

    /**
     * Reuses one compiled statement, rebinding it per entity and adding each row count; e.g. three
     * entities changing 1, 0 and 1 rows return 2. An empty iterable returns 0.
     */
    public final int handleMultiple(Iterable<Object> entities) {
        SupportSQLiteStatement statement = acquire();
        try {
            int total = 0;
            Iterator<Object> it = entities.iterator();
            while (it.hasNext()) {
                bind(statement, it.next());
                total += statement.executeUpdateDelete();
            }
            return total;
        } finally {
            release(statement);
        }
    }

    /**
     * Same as the Iterable overload, for arrays; an empty array returns 0.
     */
    public final int handleMultiple(Object[] entities) {
        SupportSQLiteStatement statement = acquire();
        try {
            int total = 0;
            for (Object obj : entities) {
                bind(statement, obj);
                total += statement.executeUpdateDelete();
            }
            return total;
        } finally {
            release(statement);
        }
    }
}
