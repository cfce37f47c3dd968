package recaptcha

import auth.TaskStep
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth

// After a call made without a token: success passes through, a failure is retried once with one.
class RecaptchaRetry : Continuation<Any?, Task<Any?>> {
    @JvmField
    var action: RecaptchaAction? = null

    @JvmField
    var auth: FirebaseAuth? = null

    @JvmField
    var key: String? = null

    @JvmField
    var step: TaskStep? = null

    /**
     * On a failed task every field must be set, and a null one throws NullPointerException. The
     * retry's result is the token task continued with step.
     */
    override fun then(task: Task<Any?>): Task<Any?> =
        if (task.isSuccessful) task else auth!!.recaptchaHelper()!!.recaptchaToken(key!!, false, action!!).continueWithTask(step!!)
}
