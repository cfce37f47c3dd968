/*
 * Decodes a message into a WebSettings and an optional argument, calls the API method chosen by
 * the number the handler was built with, and wraps the outcome in a list. Any exception, including
 * a bad cast of the message, is caught and turned into an error reply instead of escaping the
 * handler.
 */
package webview

import android.util.Log
import android.webkit.WebSettings

// Handles one WebSettings channel; method is the API call's number as setUpWebSettingsChannels
// assigns it.
class WebSettingsHandler(@JvmField val api: WebSettingsApi, @JvmField val method: Int) {

    // message is [settings, value]; the reply is [result], or [error class, message, stack].
    fun handle(message: Any?): List<Any?> = try {
        // A message that is not a list, or whose first element is not a WebSettings, throws here
        // and gets an error reply.
        val args = message as List<*>
        val settings = args[0] as WebSettings
        // getOrNull lets method 12, which takes no value, accept a one-element list.
        val value = args.getOrNull(1)
        val result: Any? = when (method) {
            0 -> api.setDomStorageEnabled(settings, value as Boolean)
            1 -> api.setUserAgentString(settings, value as String?)
            2 -> api.setMediaPlaybackRequiresUserGesture(settings, value as Boolean)
            3 -> api.setSupportZoom(settings, value as Boolean)
            4 -> api.setLoadWithOverviewMode(settings, value as Boolean)
            5 -> api.setUseWideViewPort(settings, value as Boolean)
            6 -> api.setDisplayZoomControls(settings, value as Boolean)
            7 -> api.setBuiltInZoomControls(settings, value as Boolean)
            8 -> api.setAllowFileAccess(settings, value as Boolean)
            9 -> api.setAllowContentAccess(settings, value as Boolean)
            10 -> api.setGeolocationEnabled(settings, value as Boolean)
            // Any Number is accepted here; for example, a Long from the codec is narrowed with
            // toInt.
            11 -> api.setTextZoom(settings, (value as Number).toInt())
            12 -> api.getUserAgentString(settings)
            13 -> api.setJavaScriptCanOpenWindowsAutomatically(settings, value as Boolean)
            14 -> api.setSupportMultipleWindows(settings, value as Boolean)
            else -> api.setJavaScriptEnabled(settings, value as Boolean)
        }
        // Setters return Unit, which is sent as null: method 0 replies [null], while method 12
        // replies [agent string].
        listOf(if (result == Unit) null else result)
    } catch (e: Exception) {
        // The error reply has three elements, so the caller can tell it apart from a one-element
        // success.
        listOf(e.javaClass.simpleName, e.message, Log.getStackTraceString(e))
    }
}
