/*
 * Writes a warning to android.util.Log under the given tag.
 */
package logging

import android.util.Log

object LogWriter {
    @JvmStatic fun warn(tag: String, message: String) { Log.w(tag, message) }
}
