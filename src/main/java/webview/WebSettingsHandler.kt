package webview

import android.util.Log
import android.webkit.WebSettings

// Handles one WebSettings channel; method is the API call's number as setUpWebSettingsChannels
// assigns it.
class WebSettingsHandler(@JvmField val api: WebSettingsApi, @JvmField val method: Int) {

    // message is [settings, value]; the reply is [result], or [error class, message, stack].
    fun handle(message: Any?): List<Any?> = try {
        val args = message as List<*>
        val s = args[0] as WebSettings
        val value = args.getOrNull(1)
        val result: Any? = when (method) {
            0 -> api.setDomStorageEnabled(s, value as Boolean)
            1 -> api.setUserAgentString(s, value as String?)
            2 -> api.setMediaPlaybackRequiresUserGesture(s, value as Boolean)
            3 -> api.setSupportZoom(s, value as Boolean)
            4 -> api.setLoadWithOverviewMode(s, value as Boolean)
            5 -> api.setUseWideViewPort(s, value as Boolean)
            6 -> api.setDisplayZoomControls(s, value as Boolean)
            7 -> api.setBuiltInZoomControls(s, value as Boolean)
            8 -> api.setAllowFileAccess(s, value as Boolean)
            9 -> api.setAllowContentAccess(s, value as Boolean)
            10 -> api.setGeolocationEnabled(s, value as Boolean)
            11 -> api.setTextZoom(s, (value as Number).toInt())
            12 -> api.getUserAgentString(s)
            13 -> api.setJavaScriptCanOpenWindowsAutomatically(s, value as Boolean)
            14 -> api.setSupportMultipleWindows(s, value as Boolean)
            else -> api.setJavaScriptEnabled(s, value as Boolean)
        }
        listOf(if (result == Unit) null else result)
    } catch (e: Exception) {
        listOf(e.javaClass.simpleName, e.message, Log.getStackTraceString(e))
    }
}
