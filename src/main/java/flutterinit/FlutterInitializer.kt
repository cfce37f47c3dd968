package flutterinit

import android.content.res.AssetManager
import io.flutter.view.FlutterCallbackInformation
import loader.FlutterLoaderHolder

/** The Dart callback a background engine runs: [callbackInfo] from the app library at [appLibraryPath]. */
class FlutterInitializer(
    @JvmField val assets: AssetManager,
    @JvmField val appLibraryPath: String,
    @JvmField val callbackInfo: FlutterCallbackInformation,
) {
    /**
     * Reading loader before it is set throws UninitializedPropertyAccessException.
     */
    companion object {
        // The process's Flutter loader, set once the app has found its bundle.
        lateinit var loader: FlutterLoaderHolder

        /**
         * Returns the companion itself, which gives Java callers access to loader.
         */
        @JvmStatic
        fun shared() = this
    }
}
