/*
 * Covers eight simple dispatch kinds, each with a minimal receiver: an end-icon click, a task
 * timeout, a job-queue drain, a billing timeout, a blocked lookup, an init reset, an unimplemented
 * method call and a list fade. Each test builds the receiver, runs TaskDispatcher once with that
 * kind and asserts the side effect. Work posted to the main looper only runs when the test idles
 * it through Robolectric.
 */
package app.dispatch

import adblock.MixpanelBlockerState
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Handler
import android.os.Looper.getMainLooper
import android.util.Log
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.textfield.TextInputLayout
import initflow.InitState
import initflow.InitializationController
import io.flutter.plugins.firebase.messaging.JobIntentService
import java.io.IOException
import java.time.Duration
import jobqueue.MessagingHolder
import listanim.FadeController
import messaging.MethodResult
import methodcall.MethodChannelHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rpcstatus.GrpcStatus
import support.BillingClient
import support.BillingStatus
import support.ErrorStatuses
import support.ResponseSink
import work.QueuedMessage

@RunWith(RobolectricTestRunner::class)
class DispatchBasicKindsTest {
    @Test fun endIconClickRunsListener() {
        val layout = TextInputLayout(RuntimeEnvironment.getApplication())
        var clicks = 0
        layout.endLayout.endIconView.setOnClickListener { clicks++ }
        // Kind 0 performs one click on the end icon view, so the listener runs exactly once.
        TaskDispatcher(layout, 0).run()
        assertEquals(1, clicks)
    }

    @Test fun timeoutFailsOnlyPendingTask() {
        val pending = TaskCompletionSource<String>()
        val done = TaskCompletionSource<String>().apply { setResult("ok") }
        // Kind 1 only fails a task that is still pending. The pending task gets an IOException
        // whose message is TIMEOUT, and the finished task keeps its result "ok".
        TaskDispatcher(pending, 1).run()
        TaskDispatcher(done, 1).run()
        val e = pending.task.exception
        assertTrue(e is IOException && e.message == "TIMEOUT")
        assertEquals("ok", done.task.result)
    }

    @Test fun queueDrainsBothSourcesThenFinishesOnHandler() {
        val completed = ArrayList<String>()
        // Each message reports its intent action to completed when it is completed, so the
        // completion order can be checked.
        fun msg(a: String) = QueuedMessage(Intent(a)) { completed.add(it.intent.action!!) }
        val source = JobIntentService.WorkSource().apply { queue.add(msg("a")); queue.add(msg("b")) }
        val service = JobIntentService(source).apply { compatQueue.add(msg("c")) }
        // Kind 3 handles the work source queue (a, b) before compatQueue (c) and completes each
        // message. Finishing is posted to the handler, so finished stays false until the main
        // looper idles.
        TaskDispatcher(MessagingHolder(service, Handler(getMainLooper())), 3).run()
        assertEquals(listOf("a", "b", "c"), service.handled.map { it.action })
        assertEquals(listOf("a", "b", "c"), completed)
        assertFalse(service.finished)
        shadowOf(getMainLooper()).idle()
        assertTrue(service.finished)
    }

    @Test fun billingTimeoutResetsLogsAndDelivers() {
        // State 2 is set so the test can see kind 4 reset it to 0. Kind 4 also logs one entry and
        // passes ErrorStatuses.errorResult to the sink.
        val client = BillingClient().apply { state = 2 }
        var got: BillingStatus? = null
        TaskDispatcher(ResponseSink(client) { got = it }, 4).run()
        assertEquals(0, client.state)
        assertEquals(listOf(Triple(24, 6, ErrorStatuses.errorResult)), client.logged)
        assertEquals(ErrorStatuses.errorResult, got)
    }

    @Test fun loopbackLookupMarksBlocked() {
        MixpanelBlockerState.isBlocked = false
        // Kind 9 needs no particular receiver. It sets the static blocked flag and logs exactly
        // one warning under MixpanelAPI.Message.
        TaskDispatcher(Any(), 9).run()
        assertTrue(MixpanelBlockerState.isBlocked)
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("MixpanelAPI.Message").single().type)
    }

    @Test fun resetOnlyWhenNeeded() {
        // Only a Started controller is reset, getting state Initial and status GrpcStatus.initial.
        // A controller that is already Initial keeps its closed status object.
        val started = InitializationController(InitState.Started, GrpcStatus.closed)
        val initial = InitializationController(InitState.Initial, GrpcStatus.closed)
        TaskDispatcher(started, 10).run()
        TaskDispatcher(initial, 10).run()
        assertEquals(InitState.Initial, started.state)
        assertSame(GrpcStatus.initial, started.status)
        assertSame(GrpcStatus.closed, initial.status)
    }

    @Test fun methodNotImplemented() {
        var calls = 0
        val result = object : MethodResult {
            // error must not be reached, because fail() makes any call to it fail the test.
            override fun error(code: String, message: String?, details: Any?) = fail()
            override fun notImplemented() { calls++ }
        }
        TaskDispatcher(MethodChannelHolder(result), 11).run()
        assertEquals(1, calls)
    }

    @Test fun fadeRunsForStatesOneAndTwoOnly() {
        for (state in 0..3) {
            // At fraction 1 the animator reads 1f. For states 1 and 2, kind 12 sets state 3 and
            // starts a 500 ms fade that reaches 0f within the 600 ms idle. States 0 and 3 stay as
            // they were, with the animator not started.
            val fade = FadeController(state, ValueAnimator.ofFloat(0f, 1f).apply { setCurrentFraction(1f) })
            TaskDispatcher(fade, 12).run()
            val fades = state == 1 || state == 2
            assertEquals(if (fades) 3 else state, fade.animationState)
            assertEquals(fades, fade.fadeAnimator.isStarted)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(if (fades) 0f else 1f, fade.fadeAnimator.animatedValue)
            if (fades) assertEquals(500L, fade.fadeAnimator.duration)
        }
    }
}
