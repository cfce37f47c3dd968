// Stand-in for Flutter's io.flutter.view.FlutterCallbackInformation: the lookup answers from the
// handles registered here, in place of the engine's callback cache.
package io.flutter.view

class FlutterCallbackInformation(@JvmField val callbackName: String) {
    companion object {
        @JvmField val registered = HashMap<Long, FlutterCallbackInformation>()

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = registered[handle]
    }
}
