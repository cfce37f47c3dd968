package work

import android.content.Intent

/** An intent queued for the messaging service; [owner] learns when it has been handled. */
class QueuedMessage(@JvmField val intent: Intent, private val owner: (QueuedMessage) -> Unit) {
    @JvmField var done = false

    fun complete() {
        // Set before notifying, so [owner] already sees the message as done.
        done = true
        owner(this)
    }
}
