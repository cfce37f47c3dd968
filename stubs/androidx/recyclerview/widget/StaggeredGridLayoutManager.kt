// Stand-in for androidx StaggeredGridLayoutManager: checkForGaps() clears the gaps it holds and
// tells whether there were any.
package androidx.recyclerview.widget

class StaggeredGridLayoutManager {
    /** Adapter positions where a span left a gap. */
    @JvmField val gaps = ArrayList<Int>()

    fun checkForGaps(): Boolean {
        val had = gaps.isNotEmpty()
        gaps.clear()
        return had
    }
}
