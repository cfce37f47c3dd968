package invalidation

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import roomquery.ModificationLogQuery

/** The database a tracker watches; a null [name] keeps it in memory. */
class TrackedDatabase(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    /** Checks hold the read lock; closing takes the write lock so it waits for them. */
    @JvmField val readWriteLock = ReentrantReadWriteLock()
    /**
     * Set in onOpen, and null until the helper first opens the database.
     */
    private var opened: SQLiteDatabase? = null

    // Asking the helper for its database would reopen a closed one, so the open state comes from
    // the connection it last opened.
    val isOpen get() = opened?.isOpen == true

    fun openHelper(): TrackedDatabase = this
    /**
     * The first call opens the database, which runs onCreate and onOpen.
     */
    fun writableDatabase(): SQLiteDatabase = getWritableDatabase()

    /**
     * signal lets a caller cancel a running query, and null means it cannot be cancelled.
     */
    fun query(query: ModificationLogQuery, signal: CancellationSignal?): Cursor =
        writableDatabase().rawQuery(query.sql, null, signal)

    override fun onOpen(db: SQLiteDatabase) {
        opened = db
    }

    /**
     * withLock releases the write lock even when the close throws.
     */
    override fun close() = readWriteLock.writeLock().withLock { super.close() }
    /**
     * Empty because the tracker creates its own TEMP tables, so version 1 needs no schema here.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
