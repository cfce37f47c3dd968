package timeerrors

/** A time answer that cannot be used (bad packet, negative time, too slow). */
class InvalidTimeException(message: String) : Exception(message)
