// Stand-in for Play services' TaskCompletionSource (play-services-tasks): the producer side of a
// Task, completed once.
package com.google.android.gms.tasks

class TaskCompletionSource<TResult> {
    val task = Task<TResult>()

    fun setResult(result: TResult?) {
        check(task.finish(result, null, false)) { "Task is already complete" }
    }

    fun setException(e: Exception) {
        check(trySetException(e)) { "Task is already complete" }
    }

    fun trySetException(e: Exception): Boolean = task.finish(null, e, false)

    fun trySetCanceled(): Boolean = task.finish(null, null, true)
}
