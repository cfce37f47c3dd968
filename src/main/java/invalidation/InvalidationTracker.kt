package invalidation

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches [tables] (table id = index) of [database]: a trigger per table and write marks that
 * table's row of room_table_modification_log invalidated. The log and triggers are TEMP, so they
 * live as long as this connection and the ids given here.
 */
class InvalidationTracker(
    @JvmField val database: TrackedDatabase, @JvmField val observers: Map<*, *>, vararg tables: String
) {
    /** Set when a refresh is asked for; a check runs only then. */
    @JvmField val pendingRefresh = AtomicBoolean(false)
    @JvmField var cleanupStatement: CleanupStatement? = null

    init {
        val db = database.writableDatabase()
        // The log table is created before any trigger refers to it.
        db.execSQL(
            "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log" +
                "(table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)"
        )
        // One log row per table. For tables "users" and "orders", users is id 0 and orders is id
        // 1.
        tables.forEachIndexed { id, table ->
            db.execSQL("INSERT OR IGNORE INTO room_table_modification_log VALUES(?, 0)", arrayOf(id))
            // Trigger bodies cannot take parameters; id is our own index and the name is quoted.
            val quoted = "\"" + table.replace("\"", "\"\"") + "\""
            // One trigger per kind of write. IF NOT EXISTS skips a trigger of the same name
            // already on this connection.
            for (op in listOf("INSERT", "UPDATE", "DELETE")) {
                db.execSQL(
                    "CREATE TEMP TRIGGER IF NOT EXISTS \"mark_${id}_$op\" AFTER $op ON $quoted BEGIN " +
                        "UPDATE room_table_modification_log SET invalidated = 1 WHERE table_id = $id; END"
                )
            }
        }
        // Compiled once and reused for every check. It resets only the rows that are marked.
        cleanupStatement = CleanupStatement(
            db.compileStatement("UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1")
        )
    }

    /**
     * False before the database was first opened and after it is closed.
     */
    fun canRun() = database.isOpen
}
