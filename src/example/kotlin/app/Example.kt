/*
 * Runs the library as a caller would, under Robolectric, and prints what each step does without
 * asserting anything. It first parses one JSON log event. Next it builds an in-memory database,
 * has an InvalidationTracker watch two of its tables, and writes to one of them. Last, it
 * registers the WebSettings channels on a map-backed messenger and calls one handler directly.
 */
package app

import android.webkit.WebView
import app.dispatch.TaskDispatcher
import app.telemetry.json.SdkHelpers
import app.telemetry.json.SdkHelpers.Companion.parseLogEvent
import com.google.gson.JsonParser
import invalidation.InvalidationObserver
import invalidation.InvalidationTracker
import invalidation.TrackedDatabase
import messaging.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import webview.WebSettingsApi
import webview.WebViewRegistrar
import text.TextFormat
import java.nio.ByteBuffer

/**
 * A short run of the library as a caller uses it, under Robolectric (the Android host here):
 * `mvn -B -q -Pexample test`. It prints what each call does and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val event = JsonParser.parseString(
            """{"status":"warn","service":"shop","message":"cart is slow","date":"2026-12-12T10:00:00Z",
               "logger":{"name":"checkout","version":"1.0"},"_dd":{"device":{"architecture":"arm64"}},
               "ddtags":"env:prod"}""",
        ).asJsonObject.parseLogEvent()
        println("log event: status ${TextFormat.statusName(event.status)}, message \"${event.message}\"")

        val context = RuntimeEnvironment.getApplication()
        // A null name keeps the database in memory, so each run starts with no tables.
        val db = TrackedDatabase(context, null)
        db.writableDatabase().execSQL("CREATE TABLE orders(id INTEGER)")
        db.writableDatabase().execSQL("CREATE TABLE users(id INTEGER)")
        val observer = InvalidationObserver { println("invalidated table ids: $it") }
        // Table ids follow the vararg order, so users is 0 and orders is 1, and the insert below
        // marks id 1.
        val tracker = InvalidationTracker(db, mapOf("example" to observer), "users", "orders")
        db.writableDatabase().execSQL("INSERT INTO orders VALUES(1)")
        // The tracker checks only after a refresh has been asked for, so the flag is set before
        // the dispatcher runs.
        tracker.pendingRefresh.set(true)
        TaskDispatcher(tracker, 15).run()
        db.close()

        // The messenger keeps each handler by channel name, and a null handler removes it, so the
        // test can look a handler up and call it itself.
        val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()
        val messenger = object : BinaryMessenger {
            override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
                if (handler != null) handlers[channel] = handler else handlers.remove(channel)
            }
        }
        val registrar = WebViewRegistrar()
        SdkHelpers.setUpWebSettingsChannels(messenger, WebSettingsApi(registrar))
        val settings = WebView(context).settings
        val codec = registrar.codec()
        val channel = "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled"
        // The arguments are encoded with the registrar's codec as the settings object plus the new
        // value. The reply callback decodes what comes back.
        handlers.getValue(channel)(codec.encodeMessage(listOf(settings, true))) {
            println("setJavaScriptEnabled replied ${codec.decodeMessage(it)}")
        }
        println("javaScriptEnabled is now ${settings.javaScriptEnabled}")
    }
}
