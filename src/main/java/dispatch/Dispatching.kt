package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

object Dispatching {
    // The continuation is already intercepted, so resuming it goes through its dispatcher.
    // onCancellation is for a continuation that can be cancelled; those here cannot.
    @JvmStatic
    fun <T> resumeCancellable(continuation: Continuation<T>, value: T, onCancellation: ((Throwable) -> Unit)?) {
        // onCancellation is ignored, and the value goes straight to resume.
        continuation.resume(value)
    }
}
