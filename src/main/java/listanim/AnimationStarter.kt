/*
 * Runs one recorded batch of list item animations. Moves slide their views back to zero
 * translation, while changes and additions fade their views to full opacity. Each kind uses the
 * duration PendingAnimations keeps for it. Once every item's animation is started, the batch is
 * taken off its waiting list so it is not started again.
 */
package listanim

/** Starts one batch: [kind] 0 moves, 1 changes, 2 additions. */
class AnimationStarter(
    @JvmField val animations: PendingAnimations, @JvmField val items: List<*>, @JvmField val kind: Int
) : Runnable {
    override fun run() {
        for (item in items) {
            when (kind) {
                0 -> {
                    item as PendingMoveItem
                    // Only the axes that were offset are animated.
                    val animator = item.holder.itemView.animate().setDuration(animations.moveDuration)
                    if (item.dx != 0f) animator.translationX(0f)
                    if (item.dy != 0f) animator.translationY(0f)
                    animator.start()
                }
                1 -> fadeIn((item as PendingChangeItem).holder, animations.changeDuration)
                else -> fadeIn(item as ItemViewHolder, animations.addDuration)
            }
        }
        when (kind) {
            // This removes the batch list itself, matched by equality, and not the items in it.
            0 -> animations.movesList.remove(items)
            1 -> animations.changesList.remove(items)
            else -> animations.additionsList.remove(items)
        }
    }

    private fun fadeIn(vh: ItemViewHolder, duration: Long) =
        vh.itemView.animate().setDuration(duration).alpha(1f).start()
}
