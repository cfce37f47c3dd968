package session

/** The app session that TaskDispatcher kind 6 ends: tracked through [tracker] within [config]'s bounds. */
class SessionHolder(
    @JvmField val tracker: MixpanelSessionTracker,
    @JvmField val config: SessionConfiguration,
    @JvmField var enabled: Boolean = true,
) {
    /**
     * Per holder, unlike sessionStartTime, which every holder shares.
     */
    @JvmField var sessionActive = false

    companion object {
        // Wall-clock start (System.currentTimeMillis()) of the current session; one per process.
        @JvmField var sessionStartTime = 0L
    }
}
