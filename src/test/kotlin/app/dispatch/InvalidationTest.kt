/*
 * Checks how kind 15 turns table writes into observer notifications. Tables a and b are tracked as
 * ids 0 and 1, c is not tracked, and observer 1 receives the set of changed ids. check() raises
 * pendingRefresh before dispatching, because without it the tracker does no work.
 */
package app.dispatch

import invalidation.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InvalidationTest {
    private val db = TrackedDatabase(RuntimeEnvironment.getApplication(), null).apply {
        for (t in "abc") writableDatabase().execSQL("CREATE TABLE $t(x)")
    }
    private val seen = ArrayList<Set<Int>>()
    private val tracker = InvalidationTracker(db, mapOf(1 to InvalidationObserver { seen += it }), "a", "b")

    private fun write(vararg t: String) = t.forEach { db.writableDatabase().execSQL("INSERT INTO $it VALUES(1)") }
    private fun check(pending: Boolean = true) {
        tracker.pendingRefresh.set(pending)
        TaskDispatcher(tracker, 15).run()
    }

    @After fun close() = db.close()

    @Test fun writesReachObserversAndMarksReset() {
        write("b", "c", "b")
        check()
        // The second check sees no new writes, so there is one notification in all. The two writes
        // to b give id 1 once, and the write to c is not reported.
        check()
        assertEquals(listOf(setOf(1)), seen)
    }

    @Test fun checkSkippedWithoutRefreshInTransactionOnFailureOrClosed() {
        write("a")
        check(false)
        // A check inside an open transaction reports nothing, yet still clears pendingRefresh.
        db.writableDatabase().run { beginTransaction(); check(); endTransaction() }
        assertFalse(tracker.pendingRefresh.get())
        val cleanup = tracker.cleanupStatement
        tracker.cleanupStatement = null
        // Without a cleanup statement the check reports nothing. The write to a stays pending and
        // is reported as {0} by the next check.
        check()
        assertTrue(seen.isEmpty())
        tracker.cleanupStatement = cleanup
        check()
        db.close()
        // A check on a closed database must neither throw nor notify, so seen still holds only the
        // single {0}.
        check()
        assertEquals(listOf(setOf(0)), seen)
    }

    @Test fun queryGivesFrozenIds() {
        write("a", "b")
        val w = db.writableDatabase()
        w.beginTransaction()
        // Unlike check, a direct query inside a transaction still returns ids, here 0 and 1, as a
        // set that rejects changes.
        val ids = TaskDispatcher(tracker, 15).queryInvalidatedTableIds()
        w.endTransaction()
        assertEquals(setOf(0, 1), ids)
        assertThrows(UnsupportedOperationException::class.java) { ids.add(2) }
    }
}
