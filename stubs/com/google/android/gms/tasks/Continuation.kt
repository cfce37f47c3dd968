// Stand-in for Play services' Continuation (play-services-tasks): the step run when a task completes.
package com.google.android.gms.tasks

fun interface Continuation<in TResult, out R> {
    fun then(task: Task<TResult>): R
}
