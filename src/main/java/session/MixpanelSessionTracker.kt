/*
 * Collects events as JSON objects in one array and sends the whole array in a single POST. track
 * appends the name, properties and automatic flag unless the user has opted out. flush sends
 * whatever is queued, whether opted out or not, and resets the queue only after a 2xx reply, so a
 * failed flush leaves the events for the next one.
 */
package session

import org.json.JSONArray
import org.json.JSONObject
import people.PeopleProfile
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Queues events and sends them to [endpoint] on [flush]. */
class MixpanelSessionTracker(@JvmField val endpoint: String, @JvmField val options: SessionConfiguration) {
    @JvmField var trackingEnabled = true
    @JvmField var optedOut = false
    @JvmField val people = PeopleProfile(this)
    @JvmField var queue = JSONArray()

    fun isOptedOut() = optedOut

    fun track(name: String, properties: JSONObject, automatic: Boolean) {
        // Events tracked while opted out are dropped rather than held.
        if (optedOut) return
        queue.put(JSONObject().put("event", name).put("properties", properties).put("automatic", automatic))
    }

    /** POSTs the queue as a JSON array; it is emptied only once the endpoint took it. */
    fun flush() {
        // An empty queue opens no connection.
        if (queue.length() == 0) return
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(queue.toString().toByteArray()) }
            // Any non-2xx status, e.g. 500, throws after disconnect runs in finally, so the queue
            // reset below is skipped.
            if (connection.responseCode !in 200..299) throw IOException("Flush refused: HTTP ${connection.responseCode}")
        } finally {
            connection.disconnect()
        }
        queue = JSONArray()
    }
}
