package idsets

/** A read-only set filled by [add] until [build] freezes it. */
class IdSet<T> : AbstractSet<T>() {
    /**
     * A LinkedHashSet, so iteration keeps insertion order and duplicate adds are dropped.
     */
    @JvmField val backing = LinkedHashSet<T>()
    private var frozen = false

    override val size get() = backing.size
    override fun iterator(): Iterator<T> = backing.iterator()

    fun add(element: T): Boolean {
        // Every add after build throws, and nothing unfreezes the set.
        if (frozen) throw UnsupportedOperationException("frozen")
        return backing.add(element)
    }

    /** Freezes the set and returns it, as a set builder does. */
    fun build(): IdSet<T> {
        frozen = true
        return this
    }
}
