/*
 * Builds a LogEvent.Network from JSON, taking the connectivity string nested inside the client
 * object.
 */
package network

import app.telemetry.json.Parsers
import com.google.gson.JsonObject
import log.LogEvent

object NetworkReader {
    @JvmStatic
    fun readNetwork(json: JsonObject): LogEvent.Network = Parsers.parse("Network") {
        LogEvent.Network(json.get("client").asJsonObject.get("connectivity").asString)
    }
}
