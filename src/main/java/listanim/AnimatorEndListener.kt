package listanim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Ends a removal fade. The view is made opaque again so it looks right when it is reused, and the
 * listener is dropped so the next animation on this view does not call it.
 */
class AnimatorEndListener(
    @JvmField val animations: PendingAnimations,
    @JvmField val vh: ItemViewHolder,
    @JvmField val animation: ViewPropertyAnimator,
    @JvmField val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(a: Animator) {
        animation.setListener(null)
        view.alpha = 1f
        // The removal is done, so the holder no longer counts as fading out.
        animations.removeAnimations.remove(vh)
    }
}
