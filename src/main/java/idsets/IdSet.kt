package idsets

/** A read-only set filled by [add] until it is frozen (o0_2.c). */
class IdSet<T> : AbstractSet<T>() {
    @JvmField val backing = LinkedHashSet<T>()
    private var frozen = false

    override val size get() = backing.size
    override fun iterator(): Iterator<T> = backing.iterator()

    fun add(element: T): Boolean {
        if (frozen) throw UnsupportedOperationException("frozen")
        return backing.add(element)
    }

    fun freeze() {
        frozen = true
    }
}
