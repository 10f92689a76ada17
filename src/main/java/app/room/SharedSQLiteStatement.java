/*
 * Lends out a compiled SQLite statement built from the subclass's createQuery. One statement is
 * compiled lazily and cached, and an atomic flag lets only one caller hold it at a time. Callers
 * must pair acquire with release, usually in finally.
 */
package app.room;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class SharedSQLiteStatement {

    private final RoomDatabase database;

    /**
     * Compiles the cached statement on its first getValue call, not at construction.
     */
    private final Lazy statementHolder;

    // Set while the cached statement is handed out.
    private final AtomicBoolean lock = new AtomicBoolean(false);

    public abstract String createQuery();

    public SharedSQLiteStatement(RoomDatabase db) {
        this.database = db;
        this.statementHolder = LazyKt.lazy(() -> _access$createNewStatement(this));
    }

    /**
     * Calls createQuery and compiles a fresh statement on every call; used both for the cached one
     * and for extra ones.
     */
    public static final SupportSQLiteStatement _access$createNewStatement(SharedSQLiteStatement sharedStatement) {
        String query = sharedStatement.createQuery();
        return sharedStatement.database.compileStatement(query);
    }

    public void assertNotMainThread() {
        this.database.assertNotMainThread();
    }

    /**
     * The first caller to flip the flag from false to true gets the cached statement; anyone who
     * arrives while it is lent out gets a newly compiled one instead of waiting.
     */
    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        if (this.lock.compareAndSet(false, true)) {
            return (SupportSQLiteStatement) this.statementHolder.getValue();
        }
        return _access$createNewStatement(this);
    }

    /**
     * Clears the flag only when the cached statement comes back, so it can be lent again; other
     * statements leave the flag untouched.
     */
    public void release(SupportSQLiteStatement statement) {
        if (statement == this.statementHolder.getValue()) {
            this.lock.set(false);
        }
    }
}
