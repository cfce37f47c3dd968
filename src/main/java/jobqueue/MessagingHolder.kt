package jobqueue

import android.os.Handler
import io.flutter.plugins.firebase.messaging.JobIntentService

/** The messaging service and the handler its run is finished on. */
class MessagingHolder(@JvmField val service: JobIntentService, @JvmField val handler: Handler)
