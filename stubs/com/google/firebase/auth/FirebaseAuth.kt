// Stand-in for Firebase Auth's FirebaseAuth and its reCAPTCHA helper (firebase-auth): holds the
// project config and hands out reCAPTCHA tokens.
package com.google.firebase.auth

import com.google.android.gms.internal.firebase_auth_api.zzagt
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.recaptcha.RecaptchaAction

class FirebaseAuth(@JvmField var recaptchaConfig: zzagt? = null) {
    // Guards recaptchaConfig.
    @JvmField
    val lock = Any()

    // The reCAPTCHA helper is the service itself here.
    fun recaptchaHelper(): FirebaseAuth? = this

    // The token names what it was made for, so callers can tell a refreshed one apart.
    fun recaptchaToken(key: String, forceRefresh: Boolean, action: RecaptchaAction): Task<String> {
        val source = TaskCompletionSource<String>()
        source.setResult("recaptcha:$key:${action.name}" + if (forceRefresh) ":refreshed" else "")
        return source.task
    }
}
