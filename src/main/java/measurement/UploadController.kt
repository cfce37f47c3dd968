package measurement

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import support.UploadHolder

/** Coordinates the upload parts; kind 20 builds it up and kind 16 reschedules it. */
class UploadController(@JvmField val core: MeasurementCore, @JvmField val appConfig: Map<String, Map<String, String>>?) {
    lateinit var callback: UploadCallback
    lateinit var taskRunner: BackgroundTaskRunner
    lateinit var triggerUploader: TriggerUploader
    lateinit var eventReceiver: EventReceiver
    lateinit var receiverHelper: ReceiverHelper
    lateinit var uploadScheduler: UploadScheduler
    lateinit var holder: UploadHolder
    @JvmField var initializedCount = 0
    /**
     * Five classes extend UploadPart (task runner, trigger uploader, event receiver, receiver
     * helper, scheduler). Each initialize adds one to initializedCount, so it reaches this only
     * when all five have initialized once.
     */
    @JvmField val expectedCount = 5
    @JvmField val initialized = AtomicBoolean()

    fun worker() = core.scheduler

    fun config() = core.config

    fun log() = core.log

    fun clock(): Clock = Clock.systemUTC()

    /** The next upload is due one upload delay after the last attempt; an overdue one runs at once. */
    fun scheduleUploads() {
        worker().verifyThread()
        val delay = config().getLong(core.context.packageName, AppConfigKeys.uploadDelay)
        // With no attempt yet the timestamp is 0, so due is the delay alone read as an epoch time.
        val due = triggerUploader.lastAttemptTimestamp.get() + delay
        // Example: last attempt at 10_000, delay 60_000, now 100_000. Then due is 70_000, the
        // difference is -30_000, and max clamps it to 0, so the upload runs at once.
        uploadScheduler.schedule(max(0L, due - System.currentTimeMillis()))
    }

    companion object {
        @JvmStatic fun ensureInitialized(part: Part) = part.verifyInitialized()
    }
}

/** An upload part; initializing it counts towards the controller's initializedCount. */
open class UploadPart(@JvmField val controller: UploadController) : CorePart(controller.core) {
    override fun initialize() {
        super.initialize()
        // Counted after super.initialize(), so a part whose base initialize throws is not counted.
        controller.initializedCount++
    }
}

class UploadCallback(@JvmField val controller: UploadController)

class TriggerUploader(controller: UploadController) : UploadPart(controller) {
    @JvmField val lastAttemptTimestamp = AtomicLong()
}

class EventReceiver(controller: UploadController) : UploadPart(controller)

class ReceiverHelper(controller: UploadController, @JvmField val kind: Int) : UploadPart(controller)

class UploadScheduler(controller: UploadController) : UploadPart(controller) {
    fun schedule(delayMs: Long) = scheduleJob(core.context, JOB_ID, delayMs)

    companion object {
        // Every schedule call passes this same id to scheduleJob.
        const val JOB_ID = 2
    }
}

/** Owns the measurement database, which keeps the trigger URIs waiting for upload. */
class BackgroundTaskRunner(controller: UploadController) : UploadPart(controller) {
    private var db: SQLiteDatabase? = null

    fun databaseExists() = core.context.getDatabasePath(DB_NAME).exists()

    /**
     * The table statement is idempotent, so reopening an existing file keeps its rows.
     */
    fun database(): SQLiteDatabase = db ?: core.context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null).also {
        it.execSQL("CREATE TABLE IF NOT EXISTS trigger_uris (trigger_uri TEXT, timestamp_millis INTEGER NOT NULL)")
        db = it
    }

    /** Keeps only the newest [MAX_ROWS] trigger URIs, so the table cannot grow without bound. */
    fun prune() {
        verifyThread()
        verifyInitialized()
        // database() would create the file, so pruning never brings a database into being just to
        // empty it.
        if (!databaseExists()) return
        // Example: with 1,200 rows the 200 oldest by timestamp_millis go, and with 900 rows
        // nothing goes. Among rows with equal timestamps at the cut, SQLite decides which stay.
        database().execSQL(
            "DELETE FROM trigger_uris WHERE rowid NOT IN " +
                "(SELECT rowid FROM trigger_uris ORDER BY timestamp_millis DESC LIMIT ?)",
            arrayOf<Any>(MAX_ROWS)
        )
    }

    companion object {
        const val DB_NAME = "measurement.db"
        const val MAX_ROWS = 1000
    }
}
