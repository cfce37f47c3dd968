package events

import app.telemetry.json.EventKey
import app.telemetry.json.SessionEvents

// The caller's events by key; a key may map to null.
class EventMap(private val map: Map<EventKey, SessionEvents?>) {
    fun keys(): Set<EventKey> = map.keys

    /**
     * Returns null both for an absent key and for a key mapped to null.
     */
    fun get(key: EventKey): SessionEvents? = map[key]
}
