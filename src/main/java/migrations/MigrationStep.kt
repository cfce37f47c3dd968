package migrations

import kotlin.coroutines.Continuation

// The transform that runs the migrations (each a DataMigration) over the stored data. Clean-ups
// are only collected here: the caller runs them once the update has been stored.
// completion is the slot of a compiled suspend lambda; a fresh step has none.
class MigrationStep(
    private val migrations: List<Any?>,
    private val cleanups: MutableList<suspend () -> Unit>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (Any?) -> Any? {

    override suspend fun invoke(data: Any?): Any? {
        var current = data
        for (migration in migrations) {
            // An element that is not a DataMigration throws ClassCastException and ends the run.
            migration as DataMigration
            if (migration.shouldMigrate(current)) {
                // Queued before migrate runs, so a migrate that throws still leaves its clean-up
                // queued.
                cleanups.add { migration.cleanUp() }
                // Migrations run in list order, and each one sees the previous one's output.
                current = migration.migrate(current)
            }
        }
        return current
    }
}
