package support

/** A billing call's outcome: a response code and its message. */
data class BillingStatus(val code: Int, val message: String)

/**
 * One shared value; BillingStatus has only vals, so no caller can change it.
 */
object ErrorStatuses {
    /** -3 is billing's SERVICE_TIMEOUT code. */
    @JvmField val errorResult = BillingStatus(-3, "Timeout while connecting to the billing service")
}
