// Stand-in for the Firebase Messaging plugin's JobIntentService: queued intents come from a work
// source or the compat queue; onHandleWork handles one intent, processorFinished ends the run.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import work.QueuedMessage

class JobIntentService(@JvmField val workSource: WorkSource?) {
    @JvmField val compatQueue = ArrayList<QueuedMessage>()
    @JvmField val handled = ArrayList<Intent>()
    @JvmField var finished = false

    fun onHandleWork(intent: Intent) { handled.add(intent) }

    fun processorFinished() { finished = true }

    /** The job engine's queue of work items. */
    class WorkSource {
        @JvmField val queue = ArrayDeque<QueuedMessage>()

        fun dequeue(): QueuedMessage? = queue.removeFirstOrNull()
    }
}
