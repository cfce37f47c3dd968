package app.telemetry.json

import java.io.Serializable

// Whose events they are.
data class EventKey(val applicationId: String, val accessToken: String?) : Serializable
