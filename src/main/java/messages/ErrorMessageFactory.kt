package messages

/** Builds a report's message only when it is written; [kind] is the caller's message id (29: a host's time sync failed). */
class ErrorMessageFactory(@JvmField val host: String, @JvmField val kind: Int) : () -> String {
    /**
     * kind does not change the text; only host is put into it.
     */
    override fun invoke() = "Failed to sync the time with $host"
}
