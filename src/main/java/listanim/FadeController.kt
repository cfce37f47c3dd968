package listanim

import android.animation.ValueAnimator

/** A fast scroller's fade: its animation state and the animator that fades it. */
class FadeController(@JvmField var animationState: Int, @JvmField val fadeAnimator: ValueAnimator)
