// Stand-in for androidx StaggeredGridLayoutManager: D0() checks for gaps, clearing the gaps it
// holds and telling whether there were any.
package androidx.recyclerview.widget

class StaggeredGridLayoutManager {
    /** Adapter positions where a span left a gap. */
    @JvmField val gaps = ArrayList<Int>()

    fun D0(): Boolean {
        val had = gaps.isNotEmpty()
        gaps.clear()
        return had
    }
}
