/*
 * Reads an error object's optional kind, message and stack. Parsers.parse turns type failures into
 * JsonParseException.
 */
package errors

import app.telemetry.json.Parsers
import com.google.gson.JsonObject
import log.LogEvent

object ErrorReader {
    @JvmStatic
    fun readError(json: JsonObject): LogEvent.ErrorInfo = Parsers.parse("Error") {
        LogEvent.ErrorInfo(json.get("kind")?.asString, json.get("message")?.asString, json.get("stack")?.asString)
    }
}
