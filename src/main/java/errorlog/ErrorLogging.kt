package errorlog

import android.util.Log
import errortypes.ErrorCategory

/** An error reporter writing under the android.util.Log tag [logger]. */
class ErrorLogging(@JvmField val logger: String) {
    companion object {
        /**
         * Writes the message and the error's stack trace at [level] (an android.util.Log priority).
         * [onlyOnce] and [flags] are the caller's options; this log writes every report alike.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun report(
            logger: String, level: Int, category: ErrorCategory, message: () -> String,
            error: Throwable?, onlyOnce: Boolean, flags: Int
        ) {
            // The message lambda runs on every call. A null error gives an empty stack string,
            // leaving the message followed by a bare newline.
            Log.println(level, logger, "[$category] ${message()}\n${Log.getStackTraceString(error)}")
        }
    }
}
