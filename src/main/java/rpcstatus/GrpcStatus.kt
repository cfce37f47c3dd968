package rpcstatus

/** A status code with an optional description; copies are made rather than changing a shared status. */
data class GrpcStatus(@JvmField val code: Int, @JvmField val description: String?) {

    /**
     * The receiver, possibly a shared companion value, keeps its own description.
     */
    fun withDescription(text: String): GrpcStatus = copy(description = text)

    companion object {
        /** The status a fresh state starts with (code 0, no error). */
        @JvmField val initial = GrpcStatus(0, null)

        /** The status of a closed channel or transport (code 14, unavailable). */
        @JvmField val closed = GrpcStatus(14, null)
    }
}
