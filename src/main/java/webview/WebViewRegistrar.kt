package webview

import messaging.MessageCodec
import java.util.IdentityHashMap

// The instance table shared with the Dart side: each native object it names has one id.
class WebViewRegistrar {
    private val byId = HashMap<Long, Any>()
    /**
     * Keyed by identity, so two equal but distinct objects each get their own id.
     */
    private val ids = IdentityHashMap<Any, Long>()

    // Gives the object's id, entering it under the next free id the first time.
    @Synchronized
    fun add(instance: Any): Long = ids.getOrPut(instance) {
        // Ids run 0, 1, 2 in order of first entry, since nothing here removes an entry.
        val id = byId.size.toLong()
        byId[id] = instance
        id
    }

    @Synchronized
    fun get(id: Long): Any? = byId[id]

    fun codec(): MessageCodec = WebViewCodec(this)
}
