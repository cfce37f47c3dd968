/*
 * Tests SdkHelpers: event persistence, safe coroutine launch, running data migrations, awaiting
 * tasks, a reCAPTCHA retry, result and error replies, and the WebSettings message channels. Op is
 * a minimal subclass that records the tokens it is given and the results it delivers. start
 * launches a suspend block with no dispatcher and returns a probe that gives its outcome, or null
 * while the block is still suspended.
 */
package app.telemetry.json

import android.webkit.*
import app.telemetry.json.SdkHelpers.Companion.awaitTask
import app.telemetry.json.SdkHelpers.Companion.persistEvents
import app.telemetry.json.SdkHelpers.Companion.runAllSuspending
import com.google.android.gms.internal.firebase_auth_api.zzagt
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import coroutine.BaseCoroutine
import events.EventMap
import graphics.Shape
import java.io.*
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.coroutines.*
import messaging.*
import migrations.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import results.OperationResult
import webview.*

private typealias Handler = (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit

@RunWith(RobolectricTestRunner::class)
class SdkHelpersChannelsTest {

    /**
     * runWithToken fails the first `failures` calls with IOException and then succeeds with "done
     * <token>", so the retry sequence shows up in tokens.
     */
    class Op(kind: Int, val args: Map<String, Any?> = mapOf(), val failures: Int = 0) : SdkHelpers(kind) {
        val tokens = ArrayList<String?>()
        val sink = ArrayList<Any?>()
        override fun operationResult() = object : OperationResult {
            override fun success(value: Serializable?) { sink.add(value) }
            override fun error(code: String?, details: HashMap<*, *>?) { sink.add(code to details) }
        }
        override fun runWithToken(token: String?) = TaskCompletionSource<String>().apply {
            tokens += token
            if (tokens.size <= failures) setException(IOException()) else setResult("done $token")
        }.task
        override fun argument(key: String) = args[key]
        override fun methodName() = "query"
        override fun isEnabled() = true
        override fun execute() {}
        override fun finish() {}
        override fun update(target: Shape, x: Float, y: Float) {}
    }

    private val log = ArrayList<String>()

    /**
     * Step(from) migrates only when the current value equals from, yielding from + 1. cleanUp logs
     * and then throws, so the handling of cleanup failures can be checked.
     */
    inner class Step(val from: Int) : DataMigration {
        override suspend fun shouldMigrate(current: Any?) = current == from
        override suspend fun migrate(current: Any?) = from + 1
        override suspend fun cleanUp() { log += "clean $from"; throw IOException("clean $from") }
    }

    /**
     * Without an interceptor the block runs on the calling thread until its first suspension. The
     * returned lambda reads outcome later, so a task completed afterwards can be observed.
     */
    private fun <T> start(block: suspend () -> T): () -> Result<T>? {
        var outcome: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        return { outcome }
    }

    @Test
    fun persistEventsAddUpUntilANullEntry() {
        SdkHelpers.appContext = RuntimeEnvironment.getApplication()
        val key = EventKey("app", "token")
        EventMap(mapOf(key to SessionEvents(listOf("a")))).persistEvents()
        SdkHelpers.persistEvent(key, SessionEvents(listOf("b", "c")))
        // After the null entry, SdkHelpers is disabled through CrashGuard. The later persistEvent
        // of d has no effect, and the (b, null) entry is not stored either, leaving only a, b and
        // c.
        EventMap(linkedMapOf(EventKey("b", null) to SessionEvents(listOf("x")), key to null)).persistEvents()
        SdkHelpers.persistEvent(key, SessionEvents(listOf("d")))
        assertTrue(CrashGuard.isDisabled(SdkHelpers::class.java))
        assertEquals(mapOf(key to listOf("a", "b", "c")), EventStore.load().events)
    }

    @Test
    fun launchSafely() {
        val receiver = BaseCoroutine()
        val completion = BaseCoroutine()
        SdkHelpers.launchSafely({ this === receiver }, receiver, completion)
        // The block runs with receiver as this, and the completion is resumed with its result,
        // true.
        assertEquals(true, completion.outcome!!.getOrThrow())
        val boom = IllegalStateException()
        // An interceptor that throws makes launchSafely both rethrow boom and resume the
        // completion with it.
        val broken = BaseCoroutine(object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = throw boom
        })
        assertSame(boom, runCatching { SdkHelpers.launchSafely({ 1 }, receiver, broken) }.exceptionOrNull())
        assertSame(boom, broken.outcome!!.exceptionOrNull())
    }

    @Test
    fun runAllSuspendingCleansUpAfterTheUpdate() {
        var fail = false
        val store = object : DataUpdater {
            override suspend fun updateData(transform: suspend (Any?) -> Any?) =
                transform(1).also { if (fail) throw IOException("write $it") else log += "stored $it" }
        }
        // Steps 1 and 2 apply (1 → 2 → 3) and step 7 does not, so 3 is stored. cleanUp then runs
        // only for steps 1 and 2. The first cleanup error is thrown, and the second is attached to
        // it as suppressed.
        val error = start { listOf<Any?>(Step(1), Step(7), Step(2)).runAllSuspending(store) }()!!.exceptionOrNull()!!
        assertEquals(listOf("stored 3", "clean 1", "clean 2"), log)
        assertEquals("clean 1", error.message)
        assertEquals("clean 2", error.suppressed.single().message)
        fail = true
        // When updateData throws, the write error propagates and no cleanUp runs, so the log keeps
        // its three entries.
        assertEquals("write 2", start { listOf<Any?>(Step(1)).runAllSuspending(store) }()!!.exceptionOrNull()!!.message)
        assertEquals(3, log.size)
    }

    @Test
    fun awaitTask() {
        val done = TaskCompletionSource<String>().apply { setResult("now") }
        assertEquals("now", start { done.task.awaitTask() }()!!.getOrThrow())
        val later = TaskCompletionSource<String>()
        val failing = TaskCompletionSource<String>()
        val a = start { later.task.awaitTask() }
        val b = start { failing.task.awaitTask() }
        // Both awaits are still suspended because neither task has completed yet.
        assertNull(a() ?: b())
        later.setResult("later")
        val error = IOException()
        failing.setException(error)
        assertEquals("later", a()!!.getOrThrow())
        assertSame(error, b()!!.exceptionOrNull())
        // A cancelled task resumes the awaiting block with a CancellationException.
        val cancelled = TaskCompletionSource<String>().apply { trySetCanceled() }
        assertTrue(start { cancelled.task.awaitTask() }()!!.exceptionOrNull() is CancellationException)
    }

    @Test
    fun callWithRecaptchaRetriesOnce() {
        val on = FirebaseAuth(zzagt(setOf("EMAIL_PASSWORD_PROVIDER")))
        val token = "recaptcha:k:signIn"
        // With the email-password provider enabled, a token is used from the first call, and one
        // failure retries with a refreshed token. Otherwise the first call uses no token, and a
        // failure retries once with a token. With five failures only two calls happen and the task
        // fails.
        for ((auth, failures, tokens) in listOf(
            Triple(on, 0, listOf(token)),
            Triple(on, 1, listOf(token, "$token:refreshed")),
            Triple(FirebaseAuth(), 0, listOf(null)),
            Triple(FirebaseAuth(), 1, listOf(null, token)),
            Triple(FirebaseAuth(), 5, listOf(null, token)),
        )) {
            val op = Op(0, failures = failures)
            val task = op.callWithRecaptcha(auth, "k", RecaptchaAction("signIn"))
            assertEquals(tokens, op.tokens)
            if (failures < 5) assertEquals("done ${tokens.last()}", task.result) else assertFalse(task.isSuccessful)
        }
    }

    @Test
    fun resultsAndErrorReplies() {
        val op = Op(9, mapOf("sql" to "SELECT 1", "arguments" to listOf(1), "noResult" to true))
        op.success("row")
        op.error("E1", null)
        assertEquals(listOf("row", "E1" to null), op.sink)
        // toString joins the method name, sql and arguments. Op(3) has no sql and falls back to an
        // identity-style string containing @.
        assertEquals("query SELECT 1 [1]", op.toString())
        assertTrue(op.noResult() && !op.isReady() && "@" in Op(3).toString())
        // noResult is true only for the Boolean true, not for the string "true".
        assertFalse(Op(9, mapOf("noResult" to "true")).noResult())

        val calls = ArrayList<Any?>()
        val result = object : MethodResult {
            override fun error(code: String, message: String?, details: Any?) { calls.addAll(listOf(code, message, details)) }
            override fun notImplemented() {}
        }
        // Both reports pass null details. An invalid operation sends its own message, and a
        // missing parameter sends "Missing required parameter in call to" followed by the method
        // name.
        with(SdkHelpers) { result.reportInvalidOperation("busy") }
        SdkHelpers.reportMissingParameter("init", result)
        val missing = "Missing required parameter in call to init"
        assertEquals(listOf("DatadogSdk:InvalidOperation", "busy", null, "DatadogSdk:ContractViolation", missing, null), calls)
    }

    @Test
    fun webSettingsChannels() {
        // Maps each channel name to its handler, so clearing can be checked: setting up with a
        // null api leaves all 16 WebSettings handlers null.
        val handlers = HashMap<String, Handler?>()
        val messenger = object : BinaryMessenger {
            override fun setMessageHandler(channel: String, handler: Handler?) { handlers[channel] = handler }
        }
        val registrar = WebViewRegistrar()
        val codec = registrar.codec()
        val settings = WebView(RuntimeEnvironment.getApplication()).settings
        SdkHelpers.setUpWebSettingsChannels(messenger, object : WebSettingsApi(registrar) {
            override fun setTextZoom(settings: WebSettings, textZoom: Int) = throw IllegalArgumentException("bad zoom")
        })
        // Encodes the arguments as one list with the registrar's codec, calls the handler directly
        // and decodes the reply. A success reply is [result], and a failure starts with the
        // exception's class name and message.
        fun send(call: String, vararg args: Any?): List<*> {
            var reply: Any? = null
            handlers["dev.flutter.pigeon.webview_flutter_android.WebSettings.$call"]!!(codec.encodeMessage(args.toList())) {
                reply = codec.decodeMessage(it)
            }
            return reply as List<*>
        }
        assertEquals(listOf(null), send("setJavaScriptEnabled", settings, true))
        assertTrue(settings.javaScriptEnabled)
        settings.userAgentString = "agent"
        assertEquals(listOf("agent"), send("getUserAgentString", settings))
        // The throwing API method is turned into an error reply instead of propagating out of the
        // handler.
        assertEquals(listOf("IllegalArgumentException", "bad zoom"), send("setTextZoom", settings, 120).take(2))
        SdkHelpers.setUpWebSettingsChannels(messenger, null)
        assertEquals(List(16) { null }, handlers.values.toList())
        // The values cover null, both booleans, an int, a long above 32 bits, a double, a
        // 300-character non-ASCII string and a nested list. Any() equals only itself, so equality
        // after decoding means the decoded list holds the very same instance.
        val v = listOf(null, true, false, 7, 1L shl 40, 2.5, "é".repeat(300), listOf("x", Any()))
        assertEquals(v, codec.decodeMessage(codec.encodeMessage(v)))
    }
}
