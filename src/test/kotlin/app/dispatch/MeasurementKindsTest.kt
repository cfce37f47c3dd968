/*
 * Exercises the measurement dispatch kinds on one MeasurementCore built on the main looper:
 * upload-controller start through a ConfigCallback, due-upload trigger, service disconnect and
 * reconnect, backgrounding, trigger registration and batch upload scheduling. Scheduling is
 * checked through the minimum latency of pending JobScheduler jobs, and posted work is released by
 * idling the main looper. resetDefaults restores the two static config defaults that some tests
 * change, so later tests see the stock values.
 */
package app.dispatch

import android.app.job.JobScheduler
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.util.Log
import callbacks.ConfigCallback
import holders.ServiceHolderRef
import java.util.concurrent.TimeUnit
import measurement.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.UploadHolder

@RunWith(RobolectricTestRunner::class)
class MeasurementKindsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val core = MeasurementCore(ctx, Looper.getMainLooper()).apply { initialize() }
    private val prefs = core.store.prefs
    /**
     * One day in milliseconds: 24 × 3,600,000.
     */
    private val day = 86_400_000L

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Gives null when no job with that id is pending, so assertNull means nothing was scheduled.
     */
    private fun latency(id: Int) =
        (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.singleOrNull { it.id == id }?.minLatencyMillis

    @After fun resetDefaults() {
        AppConfigKeys.batchUploadFlag.default = false
        AppConfigKeys.triggerUriMaxAge.default = day
    }

    /**
     * ages are offsets from now in milliseconds, and a negative age means an older row. The rows
     * are inserted before the controller starts, so its start-up pruning sees them.
     */
    private fun startController(vararg ages: Long): UploadController {
        val controller = UploadController(core, mapOf())
        val db = BackgroundTaskRunner(controller).database()
        val now = System.currentTimeMillis()
        for (age in ages) db.insert("trigger_uris", null, ContentValues().apply { put("timestamp_millis", now + age) })
        TaskDispatcher(controller, ConfigCallback()).run()
        return controller
    }

    private fun rows(c: UploadController) = c.taskRunner.database().rawQuery("SELECT count(*) FROM trigger_uris", null).use { it.moveToFirst(); it.getInt(0) }

    @Test fun uploadControllerStartsPrunesAndSchedules() {
        // With the default one-day max age, only one of the three rows (now, two days ago and two
        // days ahead) is kept.
        val controller = startController(0, -2 * day, 2 * day)
        assertEquals(controller.expectedCount, controller.initializedCount)
        assertTrue(controller.initialized.get())
        assertEquals(1, rows(controller))
        // Seeded with now, so the next upload is one upload delay away.
        assertTrue(latency(UploadScheduler.JOB_ID)!! in 3_590_000L..3_600_000L)

        // Kind 16: an attempt long ago makes the upload due at once.
        controller.triggerUploader.lastAttemptTimestamp.set(1)
        // A last attempt at 1 ms after the epoch is long past, so the upload job is rescheduled
        // with zero latency.
        TaskDispatcher(controller.holder, true).run()
        assertEquals(0L, latency(UploadScheduler.JOB_ID))
    }

    @Test fun maxAgeZeroKeepsAllTriggerUris() {
        AppConfigKeys.triggerUriMaxAge.default = 0
        // A max age of 0 prunes nothing, so all three rows remain.
        assertEquals(3, rows(startController(0, -2 * day, 2 * day)))
    }

    @Test fun serviceDisconnectAndReconnect() {
        val receiver = MeasurementReceiver(core.service)
        core.service.connected = true
        TaskDispatcher(receiver, 17).run()
        // Kind 17 records the disconnected component and marks the service unavailable. Kind 18
        // reconnects only through posted work, so availability returns after idle().
        assertEquals("com.google.android.gms.measurement.AppMeasurementService", core.service.disconnected?.className)
        assertFalse(core.service.isServiceAvailable())

        TaskDispatcher(ServiceHolder(receiver), 18).run()
        assertFalse(core.service.isServiceAvailable())
        idle()
        assertTrue(core.service.isServiceAvailable())
    }

    private fun background(version: Long): SessionController {
        // service_version is written first because it decides whether a connected service is sent
        // the request.
        prefs.edit().putLong("service_version", version).commit()
        val session = SessionController(core)
        // With a start at 1,000 and a background time of 5,000, the engagement total comes to
        // 4,000. The 60 s pending post lets the test see backgrounding cancel it.
        session.engagement.startedAt = 1_000
        session.engagement.pending.post(60_000)
        TaskDispatcher(BackgroundListener(UploadHolder(session), 5_000, 42), 19).run()
        idle()
        return session
    }

    @Test fun backgroundPersistsRecordsAndSendsUnlessServiceIsOld() {
        val session = background(0)
        assertTrue(prefs.getBoolean("backgrounded", false))
        assertTrue(session.backgrounded)
        assertEquals(4_000L, session.engagement.total)
        assertFalse(core.scheduler.handler.hasCallbacks(session.engagement.pending))
        // An unavailable service still gets the request.
        assertEquals(ctx.packageName to true, core.service.sent.poll())

        // With the service connected, version 242,599 sends nothing while 242,600 sends.
        core.service.connected = true
        background(242_599)
        assertNull(core.service.sent.poll())
        background(242_600)
        assertNotNull(core.service.sent.poll())
        // batchUploadFlag still has its default of false here, so no batch job is scheduled.
        assertNull(latency(BatchScheduler.JOB_ID))
    }

    @Test fun backgroundSchedulesBatchUploadWhenEnabled() {
        AppConfigKeys.batchUploadFlag.default = true
        // The per-package batch_upload_delay_ms of 7000 becomes the batch job's latency.
        core.config.appConfig = mapOf(ctx.packageName to mapOf("batch_upload_delay_ms" to "7000"))
        background(0)
        assertEquals(7_000L, latency(BatchScheduler.JOB_ID))

        // Once the config value matches the stored match_<package> value "preview", the latency
        // becomes 1,000 instead.
        core.config.configValue = "preview"
        prefs.edit().putString("match_${ctx.packageName}", "preview").commit()
        background(0)
        assertEquals(1_000L, latency(BatchScheduler.JOB_ID))
    }

    @Test fun registerTriggerOnlyWhenEligible() {
        // Without an eligibility value, kind 21 only logs this warning.
        TaskDispatcher(core, 21).run()
        assertTrue(ShadowLog.getLogsForTag(LogChannel.TAG).any { it.type == Log.WARN && it.msg == "registerTrigger called but app not eligible" })

        prefs.edit().putLong("eligibility", 1).commit()
        // An eligible registration removes the pending fallback from the handler and sends the
        // package name with false. poll waits up to 5 s for it.
        val fallback = DelayedTask(core.scheduler.handler) {}.apply { post(60_000) }
        core.service.fallback = fallback
        TaskDispatcher(core, 21).run()
        assertFalse(core.scheduler.handler.hasCallbacks(fallback))
        assertEquals(ctx.packageName to false, core.service.sent.poll(5, TimeUnit.SECONDS))
    }

    @Test fun batchUploadUsesUploadDelayAndNeedsInitializedParts() {
        // Kind 22 schedules the batch job with the one-hour upload delay.
        TaskDispatcher(ServiceHolderRef(core), 22).run()
        assertEquals(3_600_000L, latency(BatchScheduler.JOB_ID))

        val fresh = MeasurementCore(ctx, Looper.getMainLooper())
        // A core that was never initialized fails with IllegalStateException, and so does
        // checkComponent(null).
        assertThrows(IllegalStateException::class.java) { TaskDispatcher(ServiceHolderRef(fresh), 22).run() }
        assertThrows(IllegalStateException::class.java) { MeasurementCore.checkComponent(null) }
    }
}
