package invalidation

import android.database.sqlite.SQLiteStatement

/** The compiled statement that clears the invalidated marks. */
class CleanupStatement(private val statement: SQLiteStatement) {
    /**
     * Returns the number of rows reset, which is 0 when nothing was marked.
     */
    fun executeUpdate(): Int = statement.executeUpdateDelete()
}
