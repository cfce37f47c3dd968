package coroutine

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// A one-shot bridge from a callback to a suspended caller: whichever of resume and result() comes
// first decides whether the caller gets the value at once or is resumed later through delegate.
class SuspendedContinuation<T>(@JvmField val mode: Int, @JvmField val delegate: Continuation<T>) : Continuation<T> {
    private class Done(val result: Result<Any?>)

    private val state = AtomicReference<Any?>()

    override val context: CoroutineContext get() = delegate.context

    // Arms the one-shot; done before the callback is registered, so it cannot come too early.
    fun prepare() {
        // Without this call, state starts null and the first resumeWith fails its check.
        state.set(UNDECIDED)
    }

    override fun resumeWith(result: Result<T>) {
        // The callback came first, so the value is stored for result() to return.
        if (state.compareAndSet(UNDECIDED, Done(result))) return
        // Otherwise result() already suspended the caller, so the value goes to delegate. A second
        // resume fails here.
        check(state.compareAndSet(SUSPENDED, RESUMED)) { "Already resumed" }
        delegate.resumeWith(result)
    }

    fun result(): Any? {
        // No value yet, so the caller suspends and resumeWith resumes delegate later.
        if (state.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
        // The value is already here, so it is returned, or its exception thrown, at once.
        return (state.get() as Done).result.getOrThrow()
    }

    private companion object {
        /**
         * The sentinels are distinct objects compared by identity.
         */
        val UNDECIDED = Any()
        val SUSPENDED = Any()
        val RESUMED = Any()
    }
}
