// Stand-in for androidx RecyclerView: J is its item animator, E0 tells whether the runner that
// starts the pending item animations has been posted.
package androidx.recyclerview.widget

class RecyclerView {
    @JvmField var J: Any? = null
    @JvmField var E0 = false
}
