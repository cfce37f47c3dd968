package listanim

/** Starts one batch: [kind] 0 moves, 1 changes, 2 additions. */
class AnimationStarter(
    @JvmField val pans: PendingAnimations, @JvmField val items: List<*>, @JvmField val kind: Int
) : Runnable {
    override fun run() {
        for (item in items) {
            when (kind) {
                0 -> {
                    item as PendingMoveItem
                    // Only the axes that were offset are animated.
                    val a = item.holder.itemView.animate().setDuration(pans.moveDuration)
                    if (item.dx != 0f) a.translationX(0f)
                    if (item.dy != 0f) a.translationY(0f)
                    a.start()
                }
                1 -> fadeIn((item as PendingChangeItem).holder, pans.changeDuration)
                else -> fadeIn(item as ItemViewHolder, pans.addDuration)
            }
        }
        when (kind) {
            0 -> pans.movesList.remove(items)
            1 -> pans.changesList.remove(items)
            else -> pans.additionsList.remove(items)
        }
    }

    private fun fadeIn(vh: ItemViewHolder, duration: Long) =
        vh.itemView.animate().setDuration(duration).alpha(1f).start()
}
