package migrations

// The data store: updateData applies the transform to the current data and stores its answer.
interface DataUpdater {
    /**
     * The transform may suspend, and its result becomes the stored data.
     */
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}
