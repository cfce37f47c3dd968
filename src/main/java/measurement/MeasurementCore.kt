package measurement

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

/** A part of the core that must be initialized before use; the core's checks test this. */
open class Part {
    /**
     * False until initialize runs, and the checks throw IllegalStateException before then.
     */
    @JvmField var initialized = false

    open fun initialize() {
        initialized = true
    }

    /**
     * Throws IllegalStateException naming the subclass when the part is used before initialize.
     */
    fun verifyInitialized() = check(initialized) { "${javaClass.simpleName} not initialized" }
}

/** A part whose work must happen on the core's worker. */
open class CorePart(@JvmField val core: MeasurementCore) : Part() {
    /**
     * Delegates to the worker, so it throws when called off the worker's looper.
     */
    fun verifyThread() = core.scheduler.verifyThread()
}

/** Holds the measurement parts; all of them run their work on one worker looper. */
class MeasurementCore(@JvmField val context: Context, looper: Looper) {
    /**
     * Declared first, so the worker already exists when the parts below are built with this core.
     */
    @JvmField val scheduler = Worker(looper)
    @JvmField val log = MeasurementLog()
    @JvmField val store = MeasurementStore(this)
    // The persisted state lives in the same preferences as the rest of the store.
    @JvmField val state = store
    @JvmField val config = MeasurementConfig()
    @JvmField val service = MeasurementJobManager(this)
    @JvmField val batchScheduler = BatchScheduler(context)

    fun jobManager() = service

    fun initialize() {
        // config is not a Part and state is the store itself, so neither appears in the list.
        listOf(scheduler, log, store, service, batchScheduler).forEach { it.initialize() }
    }

    companion object {
        /**
         * Each check throws IllegalStateException: "<what> not created" for null, "<what> not
         * initialized: <class>" otherwise.
         */
        @JvmStatic fun checkComponent(part: Part?) = verify(part, "Component")
        @JvmStatic fun checkStore(part: Part?) = verify(part, "Store")
        @JvmStatic fun checkService(part: Part?) = verify(part, "Service")
        @JvmStatic fun checkModule(part: Part?) = verify(part, "Module")

        private fun verify(part: Part?, what: String) {
            if (part == null) throw IllegalStateException("$what not created")
            if (!part.initialized) throw IllegalStateException("$what not initialized: ${part.javaClass.simpleName}")
        }
    }
}

/** The worker: tasks are posted to one looper, and thread checks compare against it. */
class Worker(private val looper: Looper) : Part() {
    /**
     * Posted tasks run on the looper's thread, and verifyThread compares against the same looper.
     */
    @JvmField val handler = Handler(looper)

    fun enqueue(task: Runnable) {
        handler.post(task)
    }

    /**
     * Also fails on a thread with no looper, since myLooper is then null.
     */
    fun verifyThread() = check(Looper.myLooper() == looper) { "Not on the worker thread" }
}

/** A Runnable posted with a delay; cancel takes it off the handler if it has not run yet. */
class DelayedTask(private val handler: Handler, private val action: () -> Unit) : Runnable {
    fun post(delayMs: Long) {
        // Posting twice queues the task twice, and cancel removes every queued copy.
        handler.postDelayed(this, delayMs)
    }

    fun cancel() = handler.removeCallbacks(this)

    override fun run() = action()
}

class MeasurementLog : Part() {
    /**
     * Each channel writes at its own Log priority under the tag Measurement.
     */
    @JvmField val events = LogChannel(Log.INFO)
    @JvmField val details = LogChannel(Log.VERBOSE)
    @JvmField val debug = LogChannel(Log.DEBUG)
    @JvmField val warnings = LogChannel(Log.WARN)
    @JvmField val errors = LogChannel(Log.ERROR)
}

class LogChannel(private val priority: Int) {
    fun log(msg: String) {
        Log.println(priority, TAG, msg)
    }

    /**
     * For example, logValue(42, "Recorded") writes "Recorded: 42".
     */
    fun logValue(value: Any?, msg: String) = log("$msg: $value")

    fun logValues(msg: String, a: Any?, b: Any?) = log("$msg: $a, $b")

    companion object {
        const val TAG = "Measurement"
    }
}

/** The persisted measurement state, kept in SharedPreferences. */
class MeasurementStore(core: MeasurementCore) : CorePart(core) {
    /**
     * MODE_PRIVATE keeps the preferences file readable only by this app.
     */
    @JvmField val prefs: SharedPreferences = core.context.getSharedPreferences("measurement", Context.MODE_PRIVATE)
    @JvmField val backgroundFlag = PrefFlag(prefs, "backgrounded")

    /** The version the measurement service last reported; 0 when it never did. */
    fun serviceVersion() = prefs.getLong("service_version", 0)

    /** Whether the app may register triggers: 1 when eligible. */
    fun eligibility() = prefs.getLong("eligibility", 0)

    /** Whether the value stored for the package equals [value] (an unset value never matches). */
    fun matches(pkg: String, value: String?) = value != null && prefs.getString("match_$pkg", null) == value
}

class PrefFlag(private val prefs: SharedPreferences, private val key: String) {
    /**
     * apply writes to disk in the background, but reads from prefs see the new value at once.
     */
    fun set(value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}

/** Config values: a package's override in [appConfig] (key name to value), else the key's default. */
class MeasurementConfig {
    /**
     * Null means no overrides, so every key gives its default.
     */
    @JvmField var appConfig: Map<String, Map<String, String>>? = null
    /** The value a package's store entry must match for a debug upload within a second. */
    @JvmField var configValue: String? = null
    @JvmField var engagementDisabled = false

    fun isEngagementDisabled() = engagementDisabled

    /**
     * A null pkg, an unknown package or a missing key all give the key's default.
     */
    fun isFeatureEnabled(pkg: String?, key: ConfigKey<Boolean>) = key.resolve(raw(pkg, key))

    fun getLong(pkg: String?, key: ConfigKey<Long>) = key.resolve(raw(pkg, key))

    private fun raw(pkg: String?, key: ConfigKey<*>) = pkg?.let { appConfig?.get(it)?.get(key.name) }
}

/** A config key; [resolve] parses a configured value, or gives the default when there is none. */
class ConfigKey<T>(@JvmField val name: String, @JvmField var default: T, private val parse: (String) -> T) {
    /**
     * A malformed value throws from parse, for example NumberFormatException for "abc" on a Long
     * key. toBoolean gives true only for "true", ignoring case.
     */
    fun resolve(raw: String?): T = if (raw == null) default else parse(raw)
}

object AppConfigKeys {
    @JvmField val batchUploadFlag = ConfigKey("batch_upload_enabled", false, String::toBoolean)
    /**
     * These defaults are milliseconds: 5,000 is 5 s, 86,400,000 is 24 h and 3,600,000 is 1 h.
     */
    @JvmField val batchUploadDelay = ConfigKey("batch_upload_delay_ms", 5_000L, String::toLong)
    @JvmField val triggerUriMaxAge = ConfigKey("trigger_uri_max_age_ms", 86_400_000L, String::toLong)
    @JvmField val uploadDelay = ConfigKey("upload_delay_ms", 3_600_000L, String::toLong)
}

/** Schedules the batch upload job through the JobScheduler. */
class BatchScheduler(private val context: Context) : Part() {
    fun schedule(delayMs: Long) = scheduleJob(context, JOB_ID, delayMs)

    companion object {
        // Scheduling again with the same id replaces a batch upload job that is still pending.
        const val JOB_ID = 1
    }
}

internal fun scheduleJob(context: Context, id: Int, delayMs: Long) {
    // The class name is resolved within this app's package.
    val service = ComponentName(context, "com.google.android.gms.measurement.AppMeasurementJobService")
    // Only a minimum latency is set, so the job runs no sooner than delayMs but may run later.
    val job = JobInfo.Builder(id, service).setMinimumLatency(delayMs).build()
    (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
}
