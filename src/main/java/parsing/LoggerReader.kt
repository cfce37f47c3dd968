/*
 * Builds a LogEvent.Logger from JSON: name and version are read without null checks, and a missing
 * thread_name gives null.
 */
package parsing

import app.telemetry.json.Parsers
import com.google.gson.JsonObject
import log.LogEvent

object LoggerReader {
    @JvmStatic
    fun readLogger(json: JsonObject): LogEvent.Logger = Parsers.parse("Logger") {
        LogEvent.Logger(json.get("name").asString, json.get("version").asString, json.get("thread_name")?.asString)
    }
}
