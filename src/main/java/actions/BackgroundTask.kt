package actions

import me.carda.awesome_notifications.DartBackgroundExecutor

/** Starts [executor]'s background engine on the Dart callback behind [callbackHandle] (TaskDispatcher kind 7). */
class BackgroundTask(@JvmField val executor: DartBackgroundExecutor, @JvmField val callbackHandle: Long)
