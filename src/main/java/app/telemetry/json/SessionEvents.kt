package app.telemetry.json

import java.io.Serializable

// The events gathered for one key, each Serializable (e.g. a JSON string).
class SessionEvents(private val list: List<Serializable>) {
    /**
     * Returns the list given at construction, not a copy.
     */
    fun events(): List<Serializable> = list
}
