package messaging

// The reply side of one Flutter method call, handed in by the caller.
interface MethodResult {
    /**
     * code is required; message and details may both be null.
     */
    fun error(code: String, message: String?, details: Any?)

    /**
     * Replies that no handler exists for the called method.
     */
    fun notImplemented()
}
