// Stand-in for Play services' Task (play-services-tasks): a result that completes once, tells its
// listeners on their executors and chains further tasks.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

open class Task<out TResult> {
    private val lock = Any()
    private val listeners = ArrayList<Pair<Executor, OnCompleteListener<TResult>>>()
    private var value: TResult? = null

    @Volatile
    var isComplete = false
        private set
    var isCanceled = false
        private set
    var exception: Exception? = null
        private set

    val isSuccessful: Boolean get() = isComplete && !isCanceled && exception == null

    // Reading a failed task's result throws, so a continuation that reads it fails in turn.
    val result: TResult?
        get() {
            // An incomplete or canceled task returns null here. The real getResult throws in both
            // cases and wraps a failure in RuntimeExecutionException.
            exception?.let { throw RuntimeException(it) }
            return value
        }

    internal fun finish(result: @UnsafeVariance TResult?, error: Exception?, canceled: Boolean): Boolean {
        val waiting: List<Pair<Executor, OnCompleteListener<TResult>>>
        synchronized(lock) {
            if (isComplete) return false
            value = result
            exception = error
            isCanceled = canceled
            isComplete = true
            waiting = ArrayList(listeners)
            listeners.clear()
        }
        for ((executor, listener) in waiting) executor.execute { listener.onComplete(this) }
        return true
    }

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        synchronized(lock) {
            if (!isComplete) {
                listeners.add(executor to listener)
                return this
            }
        }
        executor.execute { listener.onComplete(this) }
        return this
    }

    // The continuation runs on the thread that completes this task (the real one defaults to the
    // main thread); the returned task mirrors the task that the continuation gives.
    fun <R> continueWithTask(continuation: Continuation<TResult, Task<R>>): Task<R> {
        val next = Task<R>()
        addOnCompleteListener(DIRECT) { done ->
            try {
                continuation.then(done).addOnCompleteListener(DIRECT) { t ->
                    next.finish(if (t.isSuccessful) t.result else null, t.exception, t.isCanceled)
                }
            } catch (e: Exception) {
                next.finish(null, e, false)
            }
        }
        return next
    }

    private companion object {
        val DIRECT = Executor { it.run() }
    }
}
