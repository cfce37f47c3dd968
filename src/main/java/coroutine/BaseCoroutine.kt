package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// A coroutine's receiver or completion; keeps the outcome it was resumed with.
open class BaseCoroutine(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
    /**
     * Null until the first resume, and each later resume overwrites it.
     */
    @JvmField
    var outcome: Result<Any?>? = null

    override fun resumeWith(result: Result<Any?>) {
        outcome = result
    }
}
