// Stand-in for Play services' OnCompleteListener (play-services-tasks): told when a task completes.
package com.google.android.gms.tasks

fun interface OnCompleteListener<in TResult> {
    fun onComplete(task: Task<TResult>)
}
