package jobqueue

import android.os.Handler
import io.flutter.plugins.firebase.messaging.a_2

/** The messaging service and the handler its run is finished on. */
class MessagingHolder(@JvmField val service: a_2, @JvmField val handler: Handler)
