/*
 * Opens a single SQLite database at schema version 3 through SQLiteOpenHelper and defines its
 * column names in nested constant holders visible to the package. onCreate builds all four tables
 * on a fresh install. onUpgrade adds only the three newer tables to a version 1 or 2 database and
 * leaves the existing table and its rows alone, while onDowngrade changes nothing. The statements
 * for the three newer tables appear in both onCreate and onUpgrade, so a column change has to be
 * made in both places.
 */
package app.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Database SQLite per gli avvertimenti dell'utente.
 * Schema v3:
 *   AvvertimiTable       — avvertimenti programmati dall'utente
 *   sos_sent_history     — cronologia messaggi inviati ✅/⬜
 *   sos_received_history — cronologia messaggi ricevuti dai contatti
 *   sos_outbox           — coda offline per messaggi non ancora consegnati
 */
public final class SosDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this name opens a different, empty database file.
     */
    protected static final String DATABASE_NAME = "AvvertimiDatabase";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, which then needs its
     * own branch for the new version.
     */
    private static final int VERSION = 3;

    /**
     * Ore and Minuti are declared TEXT and WhenToFinish and Forever INTEGER, so readers convert
     * accordingly.
     */
    protected static abstract class TabellaAvvertimi {
        protected static final String NOME_TABELLA = "AvvertimiTable";
        protected static final String ID = "ID";
        protected static final String NOME = "Nome";
        protected static final String ORE = "Ore";
        protected static final String MINUTI = "Minuti";
        protected static final String DAYS = "Days";
        protected static final String IMG_PATH = "ImagePath";
        protected static final String WHEN_TO_FINISH = "WhenToFinish";
        protected static final String FOREVER = "Forever";

        /**
         * Private constructor plus abstract keeps these holders from being instantiated or
         * subclassed elsewhere.
         */
        private TabellaAvvertimi() {
        }
    }

    /**
     * Shared by the sent and received tables; ACK exists only in the sent table, defaulting to 0.
     */
    protected static abstract class TabellaStorico {
        protected static final String SENT = "sos_sent_history";
        protected static final String RECEIVED = "sos_received_history";
        protected static final String _ID = BaseColumns._ID;
        protected static final String TOPIC = "contact_topic";
        protected static final String MESSAGE = "message";
        protected static final String TIMESTAMP = "timestamp";
        protected static final String ACK = "ack_delivered";

        private TabellaStorico() {
        }
    }

    /**
     * ATTEMPTS starts at 0; KEY and TTL are nullable TEXT, so rows can be queued without them.
     */
    protected static abstract class TabellaOutbox {
        protected static final String NOME_TABELLA = "sos_outbox";
        protected static final String _ID = BaseColumns._ID;
        protected static final String TOPIC = "topic";
        protected static final String MESSAGE = "message";
        protected static final String TIMESTAMP = "timestamp";
        protected static final String ATTEMPTS = "attempts";
        protected static final String KEY = "encryption_key";
        protected static final String TTL = "ttl";

        private TabellaOutbox() {
        }
    }

    public SosDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No IF NOT EXISTS here because onCreate only runs on an empty database.
        db.execSQL("CREATE TABLE " + TabellaAvvertimi.NOME_TABELLA + " ("
                + TabellaAvvertimi.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TabellaAvvertimi.NOME + " TEXT,"
                + TabellaAvvertimi.ORE + " TEXT,"
                + TabellaAvvertimi.MINUTI + " TEXT,"
                + TabellaAvvertimi.DAYS + " TEXT,"
                + TabellaAvvertimi.IMG_PATH + " TEXT,"
                + TabellaAvvertimi.WHEN_TO_FINISH + " INTEGER,"
                + TabellaAvvertimi.FOREVER + " INTEGER)");
        // timestamp is NOT NULL with no default, so every insert must supply it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TabellaStorico.SENT
                + " (" + TabellaStorico._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TabellaStorico.TOPIC + " TEXT NOT NULL, "
                + TabellaStorico.MESSAGE + " TEXT NOT NULL, "
                + TabellaStorico.TIMESTAMP + " INTEGER NOT NULL, "
                + TabellaStorico.ACK + " INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TabellaStorico.RECEIVED
                + " (" + TabellaStorico._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TabellaStorico.TOPIC + " TEXT NOT NULL, "
                + TabellaStorico.MESSAGE + " TEXT NOT NULL, "
                + TabellaStorico.TIMESTAMP + " INTEGER NOT NULL);");
        // topic, message and timestamp are NOT NULL without defaults; an insert that omits one
        // fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TabellaOutbox.NOME_TABELLA
                + " (" + TabellaOutbox._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TabellaOutbox.TOPIC + " TEXT NOT NULL, "
                + TabellaOutbox.MESSAGE + " TEXT NOT NULL, "
                + TabellaOutbox.TIMESTAMP + " INTEGER NOT NULL, "
                + TabellaOutbox.ATTEMPTS + " INTEGER DEFAULT 0, "
                + TabellaOutbox.KEY + " TEXT, "
                + TabellaOutbox.TTL + " TEXT);");
    }

    // Nessuna azione: i dati esistenti restano intatti.
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is below VERSION, so with VERSION 3
     * the branch below runs for oldVersion 1 or 2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrazione non distruttiva v1/v2 → v3: aggiunge le nuove tabelle mantenendo i dati esistenti.
        if (oldVersion < 3) {
            // IF NOT EXISTS lets this run even when a table is already present, without error or
            // data loss.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TabellaStorico.SENT
                    + " (" + TabellaStorico._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TabellaStorico.TOPIC + " TEXT NOT NULL, "
                    + TabellaStorico.MESSAGE + " TEXT NOT NULL, "
                    + TabellaStorico.TIMESTAMP + " INTEGER NOT NULL, "
                    + TabellaStorico.ACK + " INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TabellaStorico.RECEIVED
                    + " (" + TabellaStorico._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TabellaStorico.TOPIC + " TEXT NOT NULL, "
                    + TabellaStorico.MESSAGE + " TEXT NOT NULL, "
                    + TabellaStorico.TIMESTAMP + " INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TabellaOutbox.NOME_TABELLA
                    + " (" + TabellaOutbox._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TabellaOutbox.TOPIC + " TEXT NOT NULL, "
                    + TabellaOutbox.MESSAGE + " TEXT NOT NULL, "
                    + TabellaOutbox.TIMESTAMP + " INTEGER NOT NULL, "
                    + TabellaOutbox.ATTEMPTS + " INTEGER DEFAULT 0, "
                    + TabellaOutbox.KEY + " TEXT, "
                    + TabellaOutbox.TTL + " TEXT);");
        }
    }
}
