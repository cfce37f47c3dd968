// Stand-in for awesome_notifications' ExceptionFactory: records each exception's code and logs it.
package me.carda.awesome_notifications.core.exceptions

import android.util.Log

class ExceptionFactory {
    @JvmField val codes = ArrayList<String>()

    fun registerNewAwesomeException(tag: String, code: String, message: String, detail: String) {
        codes.add(code)
        Log.e(tag, "$code: $message ($detail)")
    }

    companion object {
        private val instance = ExceptionFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
