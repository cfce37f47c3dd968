// Stand-in for awesome_notifications' Logger: android.util.Log at info level.
package me.carda.awesome_notifications.core.logs

import android.util.Log

object Logger {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
