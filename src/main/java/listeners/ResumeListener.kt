/*
 * Completes a coroutine waiting on a Play services task. An exception becomes a failure, a
 * cancelled task becomes a CancellationException, and anything else passes the task's result as a
 * success.
 */
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

// Resumes a coroutine waiting for a task with the task's outcome.
class ResumeListener(@JvmField val continuation: Continuation<Any?>, @JvmField val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        val error = task.exception
        continuation.resumeWith(
            when {
                // The exception is checked before cancellation, so a task that has one always
                // fails with it.
                error != null -> Result.failure(error)
                task.isCanceled -> Result.failure(CancellationException("Task $task was cancelled normally."))
                else -> Result.success(task.result)
            },
        )
    }
}
