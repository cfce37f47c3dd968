package people

import session.MixpanelSessionTracker

/** The user's profile counters, kept for [owner]. */
class PeopleProfile(@JvmField val owner: MixpanelSessionTracker) {
    @JvmField val counters = HashMap<String, Double>()

    fun increment(values: Map<String, Double>) {
        // A counter not seen before starts at 0.0, and negative values lower it.
        for ((name, value) in values) counters[name] = (counters[name] ?: 0.0) + value
    }
}
