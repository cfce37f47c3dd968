/*
 * Builds a LogEvent.User from JSON; id, name and email are each null when their key is absent.
 */
package users

import app.telemetry.json.Parsers
import com.google.gson.JsonObject
import log.LogEvent

object UserReader {
    @JvmStatic
    fun readUser(json: JsonObject): LogEvent.User = Parsers.parse("Usr") {
        LogEvent.User(json.get("id")?.asString, json.get("name")?.asString, json.get("email")?.asString)
    }
}
