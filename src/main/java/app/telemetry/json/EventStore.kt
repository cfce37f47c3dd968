/*
 * Keeps events in one Java-serialized HashMap from EventKey to event lists, stored in a file in
 * the app's files folder. load reads the whole map back, or starts empty when there is no file,
 * and save overwrites the file. Both need SdkHelpers.appContext to be set first.
 */
package app.telemetry.json

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

// The persisted events by key, kept in one file in the app's files folder.
class EventStore(@JvmField val events: HashMap<EventKey, ArrayList<Serializable>> = HashMap()) {

    /**
     * Appends to the key's list and creates that list on first use, so a repeated key adds to its
     * events and does not replace them.
     */
    fun addEvents(key: EventKey, list: List<Serializable>) {
        events.getOrPut(key) { ArrayList() }.addAll(list)
    }

    companion object {
        private fun file() = File(SdkHelpers.appContext!!.filesDir, "persisted_events")

        @JvmStatic
        fun load(): EventStore {
            val file = file()
            if (!file.exists()) return EventStore()
            ObjectInputStream(file.inputStream()).use {
                @Suppress("UNCHECKED_CAST")
                return EventStore(it.readObject() as HashMap<EventKey, ArrayList<Serializable>>)
            }
        }

        @JvmStatic
        fun save(store: EventStore) {
            ObjectOutputStream(file().outputStream()).use { it.writeObject(store.events) }
        }
    }
}
