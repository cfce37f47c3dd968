package invalidation

/** Told the ids of the observed tables written since the last check. */
fun interface InvalidationObserver {
    /**
     * The ids are indexes into the tracker's table list, not table names.
     */
    fun onInvalidated(tableIds: Set<Int>)
}
