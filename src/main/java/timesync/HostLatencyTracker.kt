package timesync

import android.os.SystemClock
import errorlog.ErrorLogging
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Syncs the time with the first of [hosts] that answers over SNTP within [maxLatencyMs]
 * (TaskDispatcher kind 5); failures go to [errorReporter] when there is one.
 */
class HostLatencyTracker(
    @JvmField val hosts: List<String>,
    @JvmField val listener: TimeListener,
    @JvmField val errorReporter: ErrorLogging?,
    @JvmField val timeClient: SntpClient = SntpClient(),
    @JvmField val requestTimeout: Int = 5_000,
    @JvmField val maxLatencyMs: Long = 1_000,
) {
    // Shared by every run on this tracker, so that only one run talks to the hosts at a time.
    @JvmField val syncState = AtomicReference(SyncState.IDLE)
    // When the last host attempt ended, beside when the last run began.
    @JvmField val lastSyncTime = AtomicLong()
    /**
     * Taken from elapsedRealtime(), which is monotonic and counts deep sleep, so a wall-clock
     * change cannot distort how long a run took.
     */
    @JvmField var syncStartedAt = 0L

    fun beginSync() {
        syncStartedAt = SystemClock.elapsedRealtime()
    }
}

/** Keeps the last accepted response. */
class TimeListener {
    /**
     * Null until the first accepted response. It is volatile, so a store on one thread is seen by
     * readers elsewhere.
     */
    @Volatile @JvmField var last: SntpResponse? = null

    fun onTimeReceived(response: SntpResponse) {
        last = response
    }
}
