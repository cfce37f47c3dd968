package migrations

// One migration of the stored data.
interface DataMigration {
    /**
     * MigrationStep calls migrate only when this returns true for the current data.
     */
    suspend fun shouldMigrate(current: Any?): Boolean

    suspend fun migrate(current: Any?): Any?

    suspend fun cleanUp()
}
