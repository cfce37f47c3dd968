/*
 * Models one log event as parsed from JSON, with nested types for the logger, the _dd block, the
 * user, the network and the error.
 */
package log

// status is a log status (1..7, see TextFormat.statusName); additionalProperties holds raw JsonElements.
data class LogEvent(
    val status: Int,
    val service: String,
    val message: String,
    val date: String,
    val logger: Logger,
    val dd: LogDd,
    val usr: User?,
    val network: Network?,
    val error: ErrorInfo?,
    val buildId: String?,
    val ddtags: String,
    val additionalProperties: Map<String, Any?>,
) {
    data class Logger(val name: String, val version: String, val threadName: String?)
    data class LogDd(val architecture: String)
    data class User(val id: String?, val name: String?, val email: String?)
    data class Network(val connectivity: String)
    data class ErrorInfo(val kind: String?, val message: String?, val stack: String?)

    companion object {
        /**
         * The JSON names of the fields above, with _dd and build_id in their JSON form and not
         * their field names.
         */
        @JvmField
        val reservedKeys = setOf(
            "status", "service", "message", "date", "logger", "_dd",
            "usr", "network", "error", "build_id", "ddtags",
        )
    }
}
