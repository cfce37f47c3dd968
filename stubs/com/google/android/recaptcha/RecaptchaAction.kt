// Stand-in for reCAPTCHA Enterprise's RecaptchaAction (recaptcha): the name of the guarded action.
package com.google.android.recaptcha

data class RecaptchaAction(val name: String)
