// Stand-in for awesome_notifications' DartBackgroundExecutor: holds the app context and the
// background engine; the reverse channel registers a handler on the engine's messenger.
package me.carda.awesome_notifications

import android.content.Context
import flutterengine.BackgroundEngine
import messaging.BinaryMessenger

class DartBackgroundExecutor {
    // Typed like the Java field it stands in for (a platform type, from a Java call), so that a
    // caller may both dereference it and set it to null.
    @JvmField var backgroundFlutterEngine = BackgroundEngine::class.java.cast(null)

    fun initializeReverseMethodChannel(messenger: BinaryMessenger) {
        // Acknowledges each call from the Dart side; this stand-in has no native work for them.
        messenger.setMessageHandler(REVERSE_CHANNEL) { _, reply -> reply(null) }
    }

    companion object {
        const val REVERSE_CHANNEL = "awesome_notifications_reverse"
        lateinit var applicationContext: Context
    }
}
