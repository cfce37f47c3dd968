/*
 * Checks that kind 6 ends an active session by sending an event to a local HTTP server that
 * collects the bodies of /track requests. The ended session posts one $ae_session event carrying
 * its length in seconds, adds to both people counters and leaves the queue empty. After opting
 * out, ending a session sends nothing and leaves the counters as they were. The server binds port
 * 0 to get a free port and is stopped in finally, even when an assertion fails.
 */
package app.dispatch

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.MixpanelSessionTracker
import session.SessionConfiguration
import session.SessionHolder

@RunWith(RobolectricTestRunner::class)
class SessionEndTest {
    @Test fun sessionIsTrackedCountedAndFlushedUnlessOptedOut() {
        val bodies = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/track") {
            bodies.add(it.requestBody.readBytes().decodeToString())
            // A length of -1 sends a 200 response with no body.
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        try {
            val options = SessionConfiguration(10_000, 60_000, true)
            val tracker = MixpanelSessionTracker("http://127.0.0.1:${server.address.port}/track", options)
            val holder = SessionHolder(tracker, options)
            fun endSession() {
                holder.sessionActive = true
                // The start is moved 12 s back, so the reported length is 12.0 within 0.1.
                SessionHolder.sessionStartTime = System.currentTimeMillis() - 12_000
                TaskDispatcher(holder, 6).run()
            }
            endSession()
            val event = JSONArray(bodies.single()).getJSONObject(0)
            assertEquals("\$ae_session", event.getString("event"))
            val length = event.getJSONObject("properties").getDouble("\$ae_session_length")
            assertEquals(12.0, length, 0.1)
            val counters = tracker.people.counters
            // The total-length counter holds exactly the length sent in the event, and the session
            // count is 1.
            assertEquals(mapOf("\$ae_total_app_sessions" to 1.0, "\$ae_total_app_session_length" to length), counters)
            assertEquals(0, tracker.queue.length())

            bodies.clear()
            tracker.optedOut = true
            endSession()
            assertTrue(bodies.isEmpty())
            // The opted-out end adds nothing, so the session count stays at 1.
            assertEquals(1.0, counters["\$ae_total_app_sessions"]!!, 0.0)
        } finally {
            server.stop(0)
        }
    }
}
