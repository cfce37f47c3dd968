package rum

// type is a session type (1..3, see SessionTypes).
data class ResourceEventSession(val id: String, val type: Int, val hasReplay: Boolean?)
