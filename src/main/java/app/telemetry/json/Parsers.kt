package app.telemetry.json

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import log.LogEvent
import rum.Dd

object Parsers {
    // The same wrapping as SdkHelpers' parse functions: only these three failures mean bad JSON;
    // anything else, such as a nested reader's JsonParseException, passes through as it is.
    @JvmStatic
    fun <T> parse(type: String, block: () -> T): T = try {
        block()
    } catch (e: RuntimeException) {
        // A member missing from the JSON gives null from get, so calling on it throws
        // NullPointerException. That failure becomes a JsonParseException too.
        if (e is IllegalStateException || e is NumberFormatException || e is NullPointerException) {
            throw JsonParseException("Unable to parse json into type $type", e)
        }
        throw e
    }

    @JvmStatic
    fun readLogDd(json: JsonObject): LogEvent.LogDd = parse("Dd") {
        // Both device and architecture are required, and a missing one ends in JsonParseException.
        LogEvent.LogDd(json.get("device").asJsonObject.get("architecture").asString)
    }

    @JvmStatic
    fun readDdSession(json: JsonObject): Dd.Session = parse("Session") {
        // plan is optional, and an absent plan gives null.
        Dd.Session(json.get("plan")?.asNumber)
    }
}
