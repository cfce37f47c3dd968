package listanim

/**
 * The item animator's state: what was recorded since the last start (pending*), the batches that
 * wait for removals to finish (*List) and the removals still fading out.
 */
class PendingAnimations {
    @JvmField val pendingRemovals = ArrayList<ItemViewHolder>()
    @JvmField val pendingMoves = ArrayList<PendingMoveItem>()
    @JvmField val pendingChanges = ArrayList<PendingChangeItem>()
    @JvmField val pendingAdditions = ArrayList<ItemViewHolder>()
    @JvmField val removeAnimations = ArrayList<ItemViewHolder>()
    /**
     * Each entry is one batch, which AnimationStarter takes out when it runs.
     */
    @JvmField val movesList = ArrayList<ArrayList<PendingMoveItem>>()
    @JvmField val changesList = ArrayList<ArrayList<PendingChangeItem>>()
    @JvmField val additionsList = ArrayList<ArrayList<ItemViewHolder>>()
    /**
     * Durations are in milliseconds: removals and additions 120, moves and changes 250.
     */
    @JvmField var removeDuration = 120L
    @JvmField var moveDuration = 250L
    @JvmField var changeDuration = 250L
    @JvmField var addDuration = 120L
}
