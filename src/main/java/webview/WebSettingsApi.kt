/*
 * Applies one WebSettings property per call and writes the value straight through, without checks
 * or conversion; getUserAgentString is the only method that reads instead. WebSettingsHandler
 * chooses a method by its number and passes in the decoded value. Every method is open, so a
 * subclass can change or record what each call does.
 */
package webview

import android.webkit.WebSettings

// The host side of the WebSettings channels: each call is applied to the settings it is given.
open class WebSettingsApi(@JvmField val registrar: WebViewRegistrar?) {
    open fun setDomStorageEnabled(settings: WebSettings, flag: Boolean) {
        settings.domStorageEnabled = flag
    }

    /**
     * A null userAgent is passed on to WebSettings, which then falls back to the system default
     * user agent.
     */
    open fun setUserAgentString(settings: WebSettings, userAgent: String?) {
        settings.userAgentString = userAgent
    }

    open fun setMediaPlaybackRequiresUserGesture(settings: WebSettings, require: Boolean) {
        settings.mediaPlaybackRequiresUserGesture = require
    }

    /**
     * Returns the Unit result of setSupportZoom, which the handler sends back as a null reply; the
     * same holds for the other expression-bodied setters.
     */
    open fun setSupportZoom(settings: WebSettings, support: Boolean) = settings.setSupportZoom(support)

    open fun setLoadWithOverviewMode(settings: WebSettings, overview: Boolean) {
        settings.loadWithOverviewMode = overview
    }

    open fun setUseWideViewPort(settings: WebSettings, use: Boolean) {
        settings.useWideViewPort = use
    }

    open fun setDisplayZoomControls(settings: WebSettings, enabled: Boolean) {
        settings.displayZoomControls = enabled
    }

    open fun setBuiltInZoomControls(settings: WebSettings, enabled: Boolean) {
        settings.builtInZoomControls = enabled
    }

    open fun setAllowFileAccess(settings: WebSettings, enabled: Boolean) {
        settings.allowFileAccess = enabled
    }

    open fun setAllowContentAccess(settings: WebSettings, enabled: Boolean) {
        settings.allowContentAccess = enabled
    }

    open fun setGeolocationEnabled(settings: WebSettings, enabled: Boolean) = settings.setGeolocationEnabled(enabled)

    open fun setTextZoom(settings: WebSettings, textZoom: Int) {
        settings.textZoom = textZoom
    }

    /**
     * This is the only getter; its string becomes the single element of the handler's reply.
     */
    open fun getUserAgentString(settings: WebSettings): String = settings.userAgentString

    open fun setJavaScriptCanOpenWindowsAutomatically(settings: WebSettings, flag: Boolean) {
        settings.javaScriptCanOpenWindowsAutomatically = flag
    }

    open fun setSupportMultipleWindows(settings: WebSettings, support: Boolean) = settings.setSupportMultipleWindows(support)

    /**
     * This method is reached through the handler's else branch, so any method number outside 0..14
     * ends up here.
     */
    open fun setJavaScriptEnabled(settings: WebSettings, flag: Boolean) {
        settings.javaScriptEnabled = flag
    }
}
