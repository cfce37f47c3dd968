/*
 * Exposes the SdkHelpers configuration parser as a static call on a JsonObject.
 */
package config

import app.telemetry.json.SdkHelpers.Companion.parseConfiguration
import com.google.gson.JsonObject
import rum.Configuration

object ConfigReader {
    @JvmStatic
    fun readDdConfiguration(json: JsonObject): Configuration = json.parseConfiguration()
}
