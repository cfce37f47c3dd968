/*
 * Tests kind 13 on a RecyclerView whose item animator is a PendingAnimations, and kind 14 on a
 * staggered grid's gap list. The holders wrap real views attached to an activity's content root.
 * With the choreographer paused, frames advance only in the 10 ms idle steps. run13 sets
 * postedAnimatorRunner and checks that kind 13 clears it, while waiting() gives the sizes of the
 * move, change and addition lists queued behind removals.
 */
package app.dispatch

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.time.Duration
import listanim.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ItemAnimationsTest {
    // Views are attached (detached ones never run posted work); paused, frames come only as
    // idle() steps the clock.
    init { ShadowChoreographer.setPaused(true) }
    private val root =
        Robolectric.buildActivity(Activity::class.java).setup().get().requireViewById<ViewGroup>(android.R.id.content)
    private val animations = PendingAnimations()

    private fun vh() = ItemViewHolder(View(root.context).also(root::addView))
    /**
     * The clock moves in 10 ms slices so each frame callback gets to run. A remainder below 10 ms
     * is dropped, so idle(15) advances only 10 ms.
     */
    private fun idle(ms: Int) = repeat(ms / 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
    /**
     * The animator defaults to animations. Passing null checks that kind 13 still clears the flag
     * when there is no animator.
     */
    private fun run13(animator: Any? = animations) =
        RecyclerView().apply {
            itemAnimator = animator; postedAnimatorRunner = true
            TaskDispatcher(this, 13).run()
            assertFalse(postedAnimatorRunner)
        }
    private fun waiting() = listOf(animations.movesList, animations.changesList, animations.additionsList).map { it.size }

    @Test fun removalsFadeOutWhileTheOthersWait() {
        // The four holders start from pending states: moved is shifted 40 px in x and added is
        // fully transparent.
        val (gone, moved, changed, added) = List(4) { vh() }
        moved.itemView.translationX = 40f
        added.itemView.alpha = 0f
        animations.pendingRemovals += gone
        animations.pendingMoves += PendingMoveItem(moved, 40f, 0f)
        animations.pendingChanges += PendingChangeItem(changed)
        animations.pendingAdditions += added
        run13()
        assertEquals(listOf(gone), animations.removeAnimations)
        // At 100 ms the removal is still fading, and each other group still waits in its list.
        idle(100)
        assertTrue(gone.itemView.alpha < 1f)
        assertEquals(listOf(1, 1, 1), waiting())
        // Moves and changes start after the 120 ms removals, additions after 120 + 250 ms.
        idle(150)
        assertEquals(1f, gone.itemView.alpha)
        assertTrue(animations.removeAnimations.isEmpty())
        assertEquals(listOf(0, 0, 1), waiting())
        // By 650 ms the addition has run, the move has returned to 0 and the added view is opaque.
        idle(400)
        assertEquals(listOf(0, 0, 0), waiting())
        assertEquals(0f, moved.itemView.translationX)
        assertEquals(1f, added.itemView.alpha)
    }

    @Test fun withoutRemovalsTheyStartAtOnce() {
        val moved = vh().apply { itemView.translationY = 30f }
        animations.pendingMoves += PendingMoveItem(moved, 0f, 30f)
        animations.pendingChanges += PendingChangeItem(vh())
        run13()
        // No removals are pending here either, so a second kind-13 run also starts the addition at
        // once.
        animations.pendingAdditions += vh()
        run13()
        assertEquals(listOf(0, 0, 0), waiting())
        idle(300)
        assertEquals(0f, moved.itemView.translationY)
        run13(null)
    }

    @Test fun gapsAreChecked() {
        // Kind 14 checks the recorded gaps and leaves the gap list empty.
        StaggeredGridLayoutManager().apply { gaps += 3; TaskDispatcher(this, 14).run(); assertTrue(gaps.isEmpty()) }
    }
}
