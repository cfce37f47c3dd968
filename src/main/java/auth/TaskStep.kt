package auth

import app.telemetry.json.SdkHelpers
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

// Runs the owner's guarded call with the reCAPTCHA token that the finished task holds.
class TaskStep(@JvmField val kind: Int) : Continuation<String?, Task<Any?>> {
    /**
     * Must be set before the task completes, otherwise then throws NullPointerException.
     */
    @JvmField
    var owner: SdkHelpers? = null

    /**
     * task.result throws when the token task failed, so a failed token fetch fails this step.
     */
    override fun then(task: Task<String?>): Task<Any?> = owner!!.runWithToken(task.result)
}
