// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): a plain engine that records
// the Dart callback it is asked to run and the handlers set on its messenger; destroy() ends it.
package flutterengine

import android.content.Context
import flutterinit.FlutterInitializer
import messaging.BinaryMessenger
import java.nio.ByteBuffer

class BackgroundEngine(@JvmField val context: Context, @JvmField val args: Array<String>?) {
    @JvmField val executor = Executor()
    @JvmField var destroyed = false

    fun destroy() {
        destroyed = true
        executor.handlers.clear()
    }

    /** The engine's Dart executor and messenger. */
    class Executor : BinaryMessenger {
        @JvmField val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()
        @JvmField var callback: FlutterInitializer? = null

        override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        fun runCallback(callback: FlutterInitializer) {
            this.callback = callback
        }
    }
}
