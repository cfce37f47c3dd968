package measurement

import android.content.ComponentName
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.max
import support.UploadHolder

/** Stand-in for the Play services measurement-service connection; requests land in [sent]. */
class MeasurementJobManager(core: MeasurementCore) : CorePart(core) {
    /**
     * False until a kind-2 ServiceTaskRunnable runs, and onServiceComponent clears it again.
     */
    @JvmField var connected = false
    @JvmField var disconnected: ComponentName? = null
    @JvmField var fallback: DelayedTask? = null
    // A blocking queue, because trigger registration sends from its own thread.
    @JvmField val sent = LinkedBlockingQueue<Pair<String, Boolean>>()

    fun isServiceAvailable() = connected

    /**
     * Pairs this app's package name with the flag.
     */
    fun buildRequest(flag: Boolean) = core.context.packageName to flag

    /**
     * Runs on the worker looper, not on the caller's thread.
     */
    fun execute(task: DatabaseTask) = core.scheduler.enqueue(task)

    companion object {
        @JvmStatic
        fun onServiceComponent(manager: MeasurementJobManager, component: ComponentName) {
            // Records which component disconnected, and it stays set until a kind-2 reconnect
            // clears it.
            manager.disconnected = component
            manager.connected = false
        }
    }
}

class MeasurementReceiver(@JvmField val jobManager: MeasurementJobManager)

class ServiceHolder(@JvmField val receiver: MeasurementReceiver)

/** Kind 2 reconnects the service. */
class ServiceTaskRunnable(private val manager: MeasurementJobManager, private val kind: Int) : Runnable {
    override fun run() {
        // Any other kind does nothing.
        when (kind) {
            2 -> {
                manager.connected = true
                manager.disconnected = null
            }
        }
    }
}

/** Kind 2 sends the request to the service. */
class DatabaseTask(
    private val manager: MeasurementJobManager,
    private val request: Pair<String, Boolean>,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // put never blocks here, because the queue is unbounded.
            2 -> manager.sent.put(request)
        }
    }
}

/** Kind 3 starts the trigger registration with the service. */
class ServiceTask(private val service: MeasurementJobManager, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // The registration request always carries flag false.
            3 -> service.sent.put(service.buildRequest(false))
        }
    }
}

/** The app went to the background; [owner] holds the SessionController. */
class BackgroundListener(
    @JvmField val owner: UploadHolder,
    @JvmField val elapsedTime: Long,
    @JvmField val timestampMillis: Long
)

class SessionController(@JvmField val core: MeasurementCore) {
    @JvmField var backgrounded = false
    @JvmField val engagement = Engagement(core)

    fun verifyThread() = core.scheduler.verifyThread()
}

/** Adds up foreground time between [startedAt] and each recorded elapsed-realtime moment. */
class Engagement(private val core: MeasurementCore) {
    /**
     * Elapsed-realtime milliseconds, and 0 until the first record.
     */
    @JvmField var startedAt = 0L
    @JvmField var total = 0L
    // Records the time so far while the app stays in the foreground.
    @JvmField val pending = DelayedTask(core.scheduler.handler) { record(SystemClock.elapsedRealtime(), true, false) }

    fun record(elapsed: Long, log: Boolean, reset: Boolean) {
        // max keeps the total from dropping when elapsed is before startedAt. For example,
        // startedAt 1,000 and elapsed 4,500 add 3,500 ms.
        total += max(0L, elapsed - startedAt)
        startedAt = elapsed
        if (log) core.log.details.logValue(total, "Recorded user engagement, ms")
        // Reset comes after logging, so the logged figure includes this span.
        if (reset) total = 0
    }
}
