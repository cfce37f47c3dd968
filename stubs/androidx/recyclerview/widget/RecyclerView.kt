// Stand-in for androidx RecyclerView: its item animator, and whether the runner that starts the
// pending item animations has been posted.
package androidx.recyclerview.widget

class RecyclerView {
    /**
     * Starts as null here, while the real RecyclerView starts with a DefaultItemAnimator.
     */
    @JvmField var itemAnimator: Any? = null
    @JvmField var postedAnimatorRunner = false
}
