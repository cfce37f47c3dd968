// Stand-in for Play Billing's client: records its connection state and the results it logs.
// It has no purchase path, so nothing it does can report a purchase.
package support

class BillingClient {
    @JvmField var state = 0
    /**
     * Entries are (reason, operation, status) in call order, and the list only grows.
     */
    @JvmField val logged = ArrayList<Triple<Int, Int, BillingStatus>>()

    fun setState(state: Int) { this.state = state }

    fun logResult(reason: Int, operation: Int, status: BillingStatus) {
        logged.add(Triple(reason, operation, status))
    }
}
