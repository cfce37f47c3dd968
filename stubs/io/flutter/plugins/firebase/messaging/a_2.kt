// Stand-in for the Firebase Messaging plugin's background service: queued intents come from a work
// source (`a`) or a fallback list (`e`); `c` handles one intent, `d` finishes the run.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import work.QueuedMessage

class a_2(@JvmField val a: WorkSource?) {
    @JvmField val e = ArrayList<QueuedMessage>()
    @JvmField val handled = ArrayList<Intent>()
    @JvmField var finished = false

    fun c(intent: Intent) { handled.add(intent) }

    fun d() { finished = true }

    /** The job engine's queue of work items. */
    class WorkSource {
        @JvmField val queue = ArrayDeque<QueuedMessage>()

        fun dequeue(): QueuedMessage? = queue.removeFirstOrNull()
    }
}
