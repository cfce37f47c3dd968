package adblock

/** Whether a DNS-level ad blocker hides Mixpanel's API host. */
object MixpanelBlockerState {
    /**
     * Starts false and stays false until something sets it.
     */
    @JvmStatic var isBlocked = false
}
