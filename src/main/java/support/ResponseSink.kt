package support

/** Where a billing connection's outcome goes: [listener] gets the result. */
class ResponseSink(@JvmField val client: BillingClient, private val listener: (BillingStatus) -> Unit) {
    /**
     * The listener runs synchronously on the calling thread.
     */
    fun deliver(status: BillingStatus) = listener(status)
}
