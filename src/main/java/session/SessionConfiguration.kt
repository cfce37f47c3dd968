package session

/** Session bounds in milliseconds, and whether ending a session flushes the queued events. */
data class SessionConfiguration(
    @JvmField val minimumSessionDuration: Long,
    @JvmField val sessionTimeout: Long,
    @JvmField val flushOnEnd: Boolean,
)
