/*
 * Bundles an abstract operation base with a companion of standalone helpers that hold no state of
 * their own besides the nullable appContext. The helpers convert small integer codes into other
 * codes and report error results on method sinks. They also merge per-key session events into
 * EventStore under CrashGuard, register web-settings message channels and bridge Task and
 * coroutine completion. The rest convert between Gson trees and plain maps and lists, combine byte
 * arrays and probe the GL texture limit. The JsonObject parsers read named fields with Gson
 * accessors and turn any IllegalStateException, NumberFormatException or NullPointerException into
 * JsonParseException. Instances carry an integer kind, and subclasses supply operationResult,
 * argument and methodName, on which success, error, noResult and toString are built.
 */
package app.telemetry.json

import android.content.Context
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import auth.TaskStep
import bridge.BridgeChannel
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import config.ConfigReader
import coroutine.BaseCoroutine
import coroutine.SuspendedContinuation
import device.DeviceOs
import dispatch.Dispatching
import enums.EnumIndex
import errors.ErrorReader
import events.EventMap
import executors.ImmediateExecutor
import graphics.Shape
import listeners.ResumeListener
import log.LogEvent
import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.MethodResult
import migrations.DataUpdater
import migrations.MigrationStep
import network.NetworkReader
import parsing.LoggerReader
import plugin.ResultSink
import recaptcha.RecaptchaRetry
import results.OperationResult
import rum.Cellular
import rum.Configuration
import rum.Crash
import rum.Dd
import rum.DdActionTarget
import rum.EventOs
import rum.Os
import rum.ResourceEventSession
import rum.SessionTypes
import strings.Messages
import text.TextFormat
import users.UserReader
import webview.WebSettingsApi
import webview.WebSettingsHandler
import webview.WebViewCodec
import work.UriTrigger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.OutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Abstract operation whose kind is fixed at construction and is read here only by toString.
 * Results passed to success and error go unchanged to whatever operationResult returns at that
 * moment, so a subclass may change the target between calls.
 */
abstract class SdkHelpers(@JvmField val kind: Int) : OperationResult {

    companion object {

        /**
         * Process-wide context slot that starts as null; it is a plain var with no
         * synchronization, so readers must handle null.
         */
        @JvmField
        var appContext: Context? = null


        /**
         * Maps a single-bit flag to its bit position: 1 gives 0, 16 gives 4, 256 gives 8. Zero,
         * combined bits such as 3, and anything above 256 throw IllegalArgumentException with the
         * value in the message.
         */
        @JvmStatic
        fun Int.bitToIndex(): Int = when (this) {
            1 -> 0
            2 -> 1
            4 -> 2
            8 -> 3
            16 -> 4
            32 -> 5
            64 -> 6
            128 -> 7
            256 -> 8
            else -> throw IllegalArgumentException(Messages.withValue(this, "type needs to be >= FIRST and <= LAST, type="))
        }


        /**
         * Shifts the codes 0 and 1 up by one, giving 1 and 2; every other input throws
         * IllegalArgumentException naming the value.
         */
        @JvmStatic
        fun Int.backoffPolicyFromInt(): Int = when (this) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException(TextFormat.format(this, "Could not convert ", " to BackoffPolicy"))
        }


        /**
         * Maps 0 through 4 to 1 through 5, so 3 becomes 4. Input 5 maps to 6 only on API level 30
         * or higher; 5 on older devices, and 6 or any negative value on every device, throw
         * IllegalArgumentException.
         */
        @JvmStatic
        fun Int.networkTypeFromInt(): Int {
            return if (this != 0) {
                if (this != 1) {
                    if (this != 2) {
                        if (this != 3) {
                            if (this != 4) {
                                // Reached only for inputs other than 0 to 4, and the API check
                                // comes before the test for 5, so below level 30 the value 5 is
                                // rejected without being compared.
                                if (Build.VERSION.SDK_INT >= 30) {
                                    if (this == 5) 6 else throw IllegalArgumentException(TextFormat.format(this, "Could not convert ", " to NetworkType"))
                                } else {
                                    throw IllegalArgumentException(TextFormat.format(this, "Could not convert ", " to NetworkType"))
                                }
                            } else 5
                        } else 4
                    } else 3
                } else 2
            } else 1
        }


        /**
         * Same shape as backoffPolicyFromInt: 0 gives 1, 1 gives 2, anything else throws
         * IllegalArgumentException naming the value.
         */
        @JvmStatic
        fun Int.outOfQuotaPolicyFromInt(): Int = when (this) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException(TextFormat.format(this, "Could not convert ", " to OutOfQuotaPolicy"))
        }


        /**
         * Maps 0 through 5 to 1 through 6, so 4 becomes 5; 6 and above or any negative value
         * throws IllegalArgumentException.
         */
        @JvmStatic
        fun Int.stateFromInt(): Int {
            return when (this) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                else -> throw IllegalArgumentException(TextFormat.format(this, "Could not convert ", " to State"))
            }
        }


        /**
         * Reports through the sink's three-argument error with a fixed invalid-operation code, the
         * caller's message unchanged and null details.
         */
        @JvmStatic
        fun ResultSink.reportInvalidOperation(message: String) {
            error("DatadogSdk:InvalidOperation", message, null)
        }


        /**
         * Sends a contract-violation error whose message embeds the method name, so a methodName
         * of init yields "Missing required parameter in call to init"; details are always null.
         */
        @JvmStatic
        fun reportMissingParameter(methodName: String, result: MethodResult) {
            result.error("DatadogSdk:ContractViolation", "Missing required parameter in call to $methodName", null)
        }


        @JvmStatic
        @Synchronized
        fun EventMap.persistEvents() {
            if (CrashGuard.isDisabled(SdkHelpers::class.java)) {
                return
            }

            try {
                val persistedEvents = EventStore.load()
                for (key in keys()) {
                    // A key with no value raises IllegalStateException before the save, so the
                    // whole batch is dropped and the exception is passed to CrashGuard like any
                    // other failure.
                    val state = get(key) ?: throw IllegalStateException("Required value was null.")
                    persistedEvents.addEvents(key, state.events())
                }
                EventStore.save(persistedEvents)
            } catch (th: Throwable) {
                // Every Throwable, errors included, is handed to CrashGuard.handle instead of
                // reaching the caller, so callers cannot tell whether the save happened.
                CrashGuard.handle(th, SdkHelpers::class.java)
            }
        }


        /**
         * Single-key form of persistEvents with the same disabled check, locking and error
         * handling; calling it in a loop costs a full load and save for each key.
         */
        @JvmStatic
        @Synchronized
        fun persistEvent(event: EventKey, state: SessionEvents) {
            if (CrashGuard.isDisabled(SdkHelpers::class.java)) {
                return
            }

            try {
                val persistedEvents = EventStore.load()
                persistedEvents.addEvents(event, state.events())
                EventStore.save(persistedEvents)
            } catch (th: Throwable) {
                CrashGuard.handle(th, SdkHelpers::class.java)
            }
        }


        /**
         * Registers sixteen channels on the messenger, one per web-settings call, all sharing one
         * codec. Each handler receives the same api plus a distinct selector index from 0 to 15,
         * so adding a setting needs a new channel name and an index not yet used here. When api is
         * null every channel is still created but given a null handler.
         */
        @JvmStatic
        fun setUpWebSettingsChannels(
            binaryMessenger: BinaryMessenger,
            api: WebSettingsApi?,
        ) {
            val registrar = api?.registrar
            // The codec comes from the api's registrar when there is one; otherwise, including
            // whenever api is null, a new WebViewCodec is built and shared by all sixteen
            // channels.
            val codec: MessageCodec? = if (registrar != null) registrar.codec() else WebViewCodec()
            val channel0 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
                    binaryMessenger,
                    codec,
                    null,
                )
            // The same null test is repeated for every channel below, so the choice between a real
            // handler and null is made per channel but always agrees across all sixteen.
            if (api != null) {
                channel0.setHandler(WebSettingsHandler(api, 0))
            } else {
                channel0.setHandler(null)
            }
            val channel1 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel1.setHandler(WebSettingsHandler(api, 13))
            } else {
                channel1.setHandler(null)
            }
            val channel2 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel2.setHandler(WebSettingsHandler(api, 14))
            } else {
                channel2.setHandler(null)
            }
            val channel3 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel3.setHandler(WebSettingsHandler(api, 15))
            } else {
                channel3.setHandler(null)
            }
            val channel4 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel4.setHandler(WebSettingsHandler(api, 1))
            } else {
                channel4.setHandler(null)
            }
            val channel5 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel5.setHandler(WebSettingsHandler(api, 2))
            } else {
                channel5.setHandler(null)
            }
            val channel6 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel6.setHandler(WebSettingsHandler(api, 3))
            } else {
                channel6.setHandler(null)
            }
            val channel7 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel7.setHandler(WebSettingsHandler(api, 4))
            } else {
                channel7.setHandler(null)
            }
            val channel8 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel8.setHandler(WebSettingsHandler(api, 5))
            } else {
                channel8.setHandler(null)
            }
            val channel9 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel9.setHandler(WebSettingsHandler(api, 6))
            } else {
                channel9.setHandler(null)
            }
            val channel10 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel10.setHandler(WebSettingsHandler(api, 7))
            } else {
                channel10.setHandler(null)
            }
            val channel11 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel11.setHandler(WebSettingsHandler(api, 8))
            } else {
                channel11.setHandler(null)
            }
            val channel12 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel12.setHandler(WebSettingsHandler(api, 9))
            } else {
                channel12.setHandler(null)
            }
            val channel13 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel13.setHandler(WebSettingsHandler(api, 10))
            } else {
                channel13.setHandler(null)
            }
            val channel14 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel14.setHandler(WebSettingsHandler(api, 11))
            } else {
                channel14.setHandler(null)
            }
            val channel15 =
                BridgeChannel(
                    25,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString",
                    binaryMessenger,
                    codec,
                    null,
                )
            if (api != null) {
                channel15.setHandler(WebSettingsHandler(api, 12))
            } else {
                channel15.setHandler(null)
            }
        }


        /**
         * Creates a coroutine from the suspending block with receiver as its receiver and
         * completion as its continuation. It wraps that coroutine with the interceptor from
         * completion's context and starts it by resuming it with Unit through
         * Dispatching.resumeCancellable.
         */
        @JvmStatic
        fun launchSafely(
            block: suspend BaseCoroutine.() -> Any?,
            receiver: BaseCoroutine,
            completion: BaseCoroutine,
        ) {
            try {
                Dispatching.resumeCancellable(block.createCoroutineUnintercepted(receiver, completion).intercepted(), Unit, null)
            } catch (throwable: Throwable) {
                // If creation or the first resume throws, completion is resumed with that failure
                // first, so it learns of the error, and the same throwable is then rethrown so the
                // caller sees it as well.
                completion.resumeWith(wrapFailure(throwable))
                throw throwable
            }
        }


        /**
         * Reads an ordinal through EnumIndex.ordinal and returns it unchanged when it lies in 0 to
         * 5; any other ordinal throws NoWhenBranchMatchedException, so the when acts as a range
         * check.
         */
        @JvmStatic
        fun Int.toStateIndex(): Int {
            return when (EnumIndex.ordinal(this)) {
                0 -> 0
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                5 -> 5
                else -> throw NoWhenBranchMatchedException()
            }
        }


        /**
         * Recursively turns plain values into a Gson tree. Null and JsonNull both become JsonNull,
         * and booleans, the listed number types and strings become primitives. A Date becomes its
         * epoch-millisecond count, so a Date at 1000 ms yields the number 1000. Any Iterable
         * becomes an array converted item by item and a Map goes through toJsonObject. Types not
         * listed, such as Short, Byte or Char, are stored as the string from toString.
         */
        @JvmStatic
        fun toJsonElement(value: Any?): JsonElement {
            var result: JsonElement = JsonNull.INSTANCE
            if (value != null && value != JsonNull.INSTANCE) {
                result = when (value) {
                    is Boolean -> JsonPrimitive(value)
                    is Int -> JsonPrimitive(value)
                    is Long -> JsonPrimitive(value)
                    is Float -> JsonPrimitive(value)
                    is Double -> JsonPrimitive(value)
                    is String -> JsonPrimitive(value)
                    is Date -> JsonPrimitive(value.time)
                    is Iterable<*> -> {
                        val array = JsonArray()
                        for (item in value) {
                            array.add(toJsonElement(item))
                        }
                        array
                    }
                    is Map<*, *> -> value.toJsonObject()
                    else -> JsonPrimitive(value.toString())
                }
            }
            return result
        }


        /**
         * Keys are stringified with toString, so a null key becomes "null" and the keys 1 and "1"
         * land on the same property, the later entry replacing the earlier one; property order
         * follows the map's iteration order.
         */
        @JvmStatic
        fun Map<*, *>.toJsonObject(): JsonObject {
            val jsonObject = JsonObject()
            for (entry in entries) {
                jsonObject.add(entry.key.toString(), toJsonElement(entry.value))
            }
            return jsonObject
        }


        /**
         * Reads length bytes from the current positions of x and y and writes their XOR at this
         * buffer's position, advancing all three positions by length. With x holding 0x0F and y
         * holding 0xF0, one step writes 0xFF. The check runs before any byte moves, so a rejected
         * call leaves every position unchanged.
         */
        @JvmStatic
        fun ByteBuffer.xorBuffers(
            x: ByteBuffer,
            y: ByteBuffer,
            length: Int,
        ) {
            if (
                length < 0 ||
                y.remaining() < length ||
                x.remaining() < length ||
                remaining() < length
            ) {
                throw IllegalArgumentException(
                    "That combination of buffers, offsets and length to xor " +
                        "result in out-of-bond accesses.",
                )
            }
            for (i in 0 until length) {
                put((x.get().toInt() xor y.get().toInt()).toByte())
            }
        }

        /**
         * Returns a new array of length bytes where index i holds x[xOff + i] XOR y[yOff + i];
         * neither input is modified.
         */
        @JvmStatic
        fun xorBytesWithOffsets(
            x: ByteArray,
            xOff: Int,
            y: ByteArray,
            yOff: Int,
            length: Int,
        ): ByteArray {
            // Comparing size minus length with the offset avoids computing offset plus length,
            // which could overflow. With x of size 8 and length 5, xOff 3 passes because 8 - 5 is
            // not below 3, while xOff 4 is rejected.
            if (length < 0 || x.size - length < xOff || y.size - length < yOff) {
                throw IllegalArgumentException(
                    "That combination of buffers, offsets and length to xor " +
                        "result in out-of-bond accesses.",
                )
            }
            return ByteArray(length) { index ->
                (x[index + xOff].toInt() xor y[index + yOff].toInt()).toByte()
            }
        }


        /**
         * Whole-array XOR of two equal-length arrays; two empty arrays give an empty result, and
         * any size mismatch throws before xorBytesWithOffsets is reached.
         */
        @JvmStatic
        fun xorBytes(x: ByteArray, y: ByteArray): ByteArray {
            if (x.size != y.size) {
                throw IllegalArgumentException("The lengths of x and y should match.")
            }
            return xorBytesWithOffsets(x, /* xOff= */ 0, y, /* yOff= */ 0, x.size)
        }


        // Runs every collected cleanup; later failures are attached to the first one as suppressed.
        @JvmStatic
        suspend fun List<Any?>.runAllSuspending(
            updater: DataUpdater,
        ) {
            // This list is handed to the MigrationStep passed to updateData, and whatever it holds
            // once updateData returns is run below in list order.
            val cleanups = ArrayList<suspend () -> Unit>()

            // If updateData itself throws, the function exits here and no collected cleanup runs.
            updater.updateData(MigrationStep(this, cleanups, null))

            // The first failure is the one finally thrown, so three failing cleanups surface as
            // the first exception carrying two suppressed ones. runCatching also catches
            // CancellationException, so a cancelled cleanup does not stop the remaining ones.
            var capturedThrowable: Throwable? = null
            cleanups.forEach { function ->
                kotlin.runCatching {
                    function()
                }.onFailure { next: Throwable ->
                    capturedThrowable?.let { prev: Throwable ->
                        prev.addSuppressed(next)
                    } ?: run { capturedThrowable = next }
                }
            }
            capturedThrowable?.let { throw it }
        }


        /**
         * Converts each property through jsonElementToObject into a LinkedHashMap that keeps the
         * object's property order; this function and jsonElementToObject call each other for
         * nested objects and arrays.
         */
        @JvmStatic
        fun JsonObject.jsonObjectToMap(): LinkedHashMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()

            for ((key, value) in this.entrySet()) {
                map[key] = jsonElementToObject(value)
            }
            return map
        }


        /**
         * Gives the task's outcome to a coroutine. A task that is already complete is handled
         * without suspending: a stored exception is thrown as is, a cancelled task throws
         * CancellationException, and otherwise its result is returned.
         */
        @JvmStatic
        suspend fun Task<*>.awaitTask(): Any? {
            return if (isComplete) {
                // The exception is checked before isCanceled, so a task holding an exception
                // reports that exception rather than a cancellation.
                exception?.let {
                    throw it
                }

                if (isCanceled) {
                    throw CancellationException("Task $this was cancelled normally.")
                } else {
                    result
                }
            } else {
                // For a pending task, a completion listener is attached that resumes the wrapped
                // continuation. suspendCoroutineUninterceptedOrReturn treats whatever
                // cancellable.result() returns as either the suspension marker or a value to
                // return right away.
                suspendCoroutineUninterceptedOrReturn { continuation ->
                    val cancellable = SuspendedContinuation(1, continuation.intercepted())
                    cancellable.prepare()
                    addOnCompleteListener(ImmediateExecutor.INSTANCE, ResumeListener(cancellable, 27))
                    cancellable.result()
                }
            }
        }


        /**
         * Decodes a Java-serialization stream made of an int count followed by that many pairs of
         * a UTF string and a boolean. Each string is parsed as a Uri and each boolean is passed as
         * the first UriTrigger argument. An empty array returns an empty set without opening any
         * stream.
         */
        @JvmStatic
        fun readTriggers(serializedEvents: ByteArray): LinkedHashSet<UriTrigger> {
            val triggers = LinkedHashSet<UriTrigger>()

            if (serializedEvents.isEmpty()) {
                return triggers
            }

            // An IOException anywhere, such as a bad stream header or a count larger than the
            // data, is printed and swallowed, and the set then holds the triggers read before it.
            // A count of zero or less yields an empty set.
            ByteArrayInputStream(serializedEvents).use { inputStream ->
                try {
                    ObjectInputStream(inputStream).use { objectInputStream ->
                        val count = objectInputStream.readInt()
                        for (i in 0 until count) {
                            val uri = Uri.parse(objectInputStream.readUTF())
                            val enter = objectInputStream.readBoolean()
                            // The LinkedHashSet keeps triggers in stream order and ignores any
                            // that equal one already added.
                            triggers.add(UriTrigger(enter, uri))
                        }
                    }
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
            return triggers
        }


        /**
         * Joins the arrays end to end into one new array. With inputs of sizes 10 and 20 the
         * result has 30 bytes and the second array starts at index 10. A call with no arguments
         * gives an empty array.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun concatBytes(vararg buffers: ByteArray): ByteArray {
            var length = 0
            for (buffer in buffers) {
                // Written as length > MAX - size so the sum itself never overflows; a total beyond
                // Int.MAX_VALUE throws GeneralSecurityException before anything is allocated.
                if (length > Int.MAX_VALUE - buffer.size) {
                    throw GeneralSecurityException("exceeded size limit")
                }
                length += buffer.size
            }
            val result = ByteArray(length)
            var pos = 0
            for (ar in buffers) {
                System.arraycopy(ar, 0, result, pos, ar.size)
                pos += ar.size
            }
            return result
        }


        /**
         * Copies until read returns -1 and returns the number of bytes written, kept as a Long so
         * totals above Int.MAX_VALUE do not wrap. Neither stream is closed or flushed here.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun InputStream.copyStream(
            output: OutputStream,
            bufferSize: Int,
        ): Long {
            val buffer = ByteArray(bufferSize)
            var n = read(buffer)
            var count: Long = 0
            // A read of 0 bytes writes nothing and loops again; only a negative count ends the
            // copy.
            while (n >= 0) {
                output.write(buffer, 0, n)
                count += n.toLong()
                n = read(buffer)
            }
            return count
        }


        /**
         * Wraps the throwable as a failed Result; launchSafely resumes its completion with this on
         * failure.
         */
        @JvmStatic
        fun wrapFailure(exception: Throwable): Result<Nothing> = Result.failure(exception)


        /**
         * Reverses toJsonElement for Gson trees. JsonNull becomes null, primitives become Boolean,
         * Number or String, arrays become ArrayList and objects become LinkedHashMap, recursively.
         * Numbers stay as the Number from asNumber rather than being narrowed to Int or Double,
         * and a Date sent through toJsonElement comes back as a Number. Inputs that are not Gson
         * elements are returned unchanged.
         */
        @JvmStatic
        fun jsonElementToObject(element: Any?): Any? {
            return when (element) {
                is JsonNull -> null
                is JsonPrimitive -> {
                    when {
                        element.isBoolean -> element.asBoolean
                        element.isNumber -> element.asNumber
                        element.isString -> element.asString
                        else -> element
                    }
                }

                is JsonArray -> {
                    val list = ArrayList<Any?>()
                    val it = element.iterator()
                    while (it.hasNext()) {
                        val jsonElement = it.next()
                        val converted = jsonElementToObject(jsonElement)
                        list.add(converted)
                    }
                    list
                }

                is JsonObject -> element.jsonObjectToMap()
                else -> element
            }
        }


        /**
         * Builds a LogEvent from a JSON object. status must match the statusName of one of the
         * values from EnumIndex.values. service, message, date, logger, _dd and ddtags are
         * required, while usr, network, error and build_id may be absent.
         */
        @JvmStatic
        fun JsonObject.parseLogEvent(): LogEvent {
            try {
                val jsonElement = get("status")
                val asString = jsonElement.asString

                // A status that matches none of the values ends the loop and throws
                // NoSuchElementException, which is not among the caught types and so reaches the
                // caller unwrapped.
                for (status in EnumIndex.values(7)) {
                    if (TextFormat.statusName(status) == asString) {
                        val jsonElement1 = get("service")
                        val asString1 = jsonElement1.asString
                        val jsonElement2 = get("message")
                        val asString2 = jsonElement2.asString
                        val jsonElement3 = get("date")
                        val asString3 = jsonElement3.asString
                        val jsonElement4 = get("logger")
                        // Nested objects go to their own readers. A missing required one throws
                        // NullPointerException and a non-object value makes asJsonObject throw
                        // IllegalStateException, and the catches below rewrap both.
                        val logger = LoggerReader.readLogger(jsonElement4.asJsonObject)
                        val jsonElement5 = get("_dd")
                        val dd = Parsers.readLogDd(jsonElement5.asJsonObject)
                        val jsonElement6 = get("usr")
                        val user = if (jsonElement6 != null) {
                            UserReader.readUser(jsonElement6.asJsonObject)
                        } else {
                            null
                        }
                        val jsonElement7 = get("network")
                        val network = if (jsonElement7 != null) {
                            NetworkReader.readNetwork(jsonElement7.asJsonObject)
                        } else {
                            null
                        }
                        val jsonElement8 = get("error")
                        val error = if (jsonElement8 != null) {
                            ErrorReader.readError(jsonElement8.asJsonObject)
                        } else {
                            null
                        }

                        // build_id is read with a safe call and may be absent, but ddtags is not,
                        // so a log without ddtags fails to parse.
                        val jsonElement9 = get("build_id")
                        val asString4 = jsonElement9?.asString
                        val jsonElement10 = get("ddtags")
                        val asString5 = jsonElement10.asString
                        val map = LinkedHashMap<String, Any?>()

                        // Every property whose name is not in LogEvent.reservedKeys is copied as
                        // its raw JsonElement, without conversion, so extra attributes keep their
                        // JSON form.
                        for ((key, value) in this.entrySet()) {
                            if (key !in LogEvent.reservedKeys) {
                                map[key] = value
                            }
                        }

                        return LogEvent(
                            status,
                            asString1,
                            asString2,
                            asString3,
                            logger,
                            dd,
                            user,
                            network,
                            error,
                            asString4,
                            asString5,
                            map,
                        )
                    }
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            } catch (exception: IllegalStateException) {
                // All three caught types produce the same message with the original exception as
                // cause; other exception types pass through unchanged.
                throw JsonParseException("Unable to parse json into type LogEvent", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type LogEvent", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type LogEvent", exception)
            }
        }


        /**
         * All three fields are optional and an absent key gives null. width and height are read as
         * Long, so a string like "wide" throws NumberFormatException and becomes
         * JsonParseException.
         */
        @JvmStatic
        fun JsonObject.parseActionTarget(): DdActionTarget {
            try {
                val jsonElement = get("selector")
                val asString = jsonElement?.asString
                val jsonElement1 = get("width")
                val asLong = jsonElement1?.asLong
                val jsonElement2 = get("height")
                val asLong1 = jsonElement2?.asLong
                return DdActionTarget(asString, asLong, asLong1)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type DdActionTarget", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type DdActionTarget", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type DdActionTarget", exception)
            }
        }


        /**
         * Both fields are optional strings; an absent key gives null rather than an error.
         */
        @JvmStatic
        fun JsonObject.parseCellular(): Cellular {
            try {
                val jsonElement = get("technology")
                val asString = jsonElement?.asString
                val jsonElement1 = get("carrier_name")
                val asString1 = jsonElement1?.asString
                return Cellular(asString, asString1)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Cellular", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Cellular", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Cellular", exception)
            }
        }


        /**
         * name, version and version_major are required and build is optional; a missing required
         * key throws NullPointerException from the call on the null element, which is rewrapped
         * below.
         */
        @JvmStatic
        fun JsonObject.toOs(): Os {
            try {
                val jsonElement = get("name")
                val asString = jsonElement.asString
                val jsonElement1 = get("version")
                val asString1 = jsonElement1.asString
                val jsonElement2 = get("build")
                val asString2 = jsonElement2?.asString
                val jsonElement3 = get("version_major")
                val asString3 = jsonElement3.asString
                return Os(asString, asString1, asString2, asString3)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            }
        }


        /**
         * Requires format_version and accepts only the value 2. session and configuration go to
         * their readers when present, and browser_sdk_version and discarded are optional.
         */
        @JvmStatic
        fun JsonObject.parseDdSession(): Dd {
            try {
                val jsonElement1 = get("format_version")
                val asLong = jsonElement1.asLong
                val jsonElement = get("session")
                val session = if (jsonElement != null) Parsers.readDdSession(jsonElement.asJsonObject) else null

                val jsonElement2 = get("configuration")
                val configuration = if (jsonElement2 != null) ConfigReader.readDdConfiguration(jsonElement2.asJsonObject) else null
                val jsonElement3 = get("browser_sdk_version")
                val asString1 = jsonElement3?.asString
                val jsonElement4 = get("discarded")
                val asBoolean1 = jsonElement4?.asBoolean
                // The version check comes after every field is read, so a malformed optional field
                // is reported even when the version is also wrong. A version such as 1 raises
                // IllegalStateException, which the catch turns into JsonParseException.
                if (asLong != 2L) {
                    throw IllegalStateException("Check failed.")
                }
                return Dd(
                    session,
                    configuration,
                    asString1,
                    asBoolean1,
                )
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Dd", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Dd", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Dd", exception)
            }
        }


        /**
         * session_sample_rate is required and session_replay_sample_rate optional; both stay as
         * Number values, so 100 and 12.5 are kept without rounding.
         */
        @JvmStatic
        fun JsonObject.parseConfiguration(): Configuration {
            try {
                val jsonElement = get("session_sample_rate")
                val asNumber = jsonElement.asNumber
                val jsonElement1 = get("session_replay_sample_rate")
                val asNumber1 = jsonElement1?.asNumber
                return Configuration(asNumber, asNumber1)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Configuration", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Configuration", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Configuration", exception)
            }
        }


        /**
         * id and type are required. type must equal the jsonValue of one of the candidate session
         * types, and has_replay is optional.
         */
        @JvmStatic
        fun JsonObject.parseResourceSession(): ResourceEventSession {
            try {
                val jsonElement = get("id")
                val asString = jsonElement.asString
                val jsonElement2 = get("type")
                val asString2 = jsonElement2.asString

                for (type in EnumIndex.values(3)) {
                    if (SessionTypes.jsonValue(type) == asString2) {
                        val jsonElement3 = get("has_replay")
                        val asBoolean = jsonElement3?.asBoolean

                        return ResourceEventSession(
                            asString,
                            type,
                            asBoolean,
                        )
                    }
                }
                // No matching type throws NoSuchElementException, which is not caught here and so
                // is not turned into JsonParseException.
                throw NoSuchElementException("Array contains no element matching the predicate.")
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type ResourceEventSession", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type ResourceEventSession", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type ResourceEventSession", exception)
            }
        }


        /**
         * Builds a Crash from the single required count field read as a Long; a missing count
         * throws NullPointerException, which is rewrapped below.
         */
        @JvmStatic
        fun JsonObject.parseOsInfo(): Crash {
            try {
                val jsonElement = get("count")
                val asLong = jsonElement.asLong
                return Crash(asLong)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Crash", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Crash", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Crash", exception)
            }
        }


        /**
         * Reads the same four fields with the same required and optional rules as toOs but builds
         * EventOs, and its parse errors carry the same Os message.
         */
        @JvmStatic
        fun JsonObject.toEventOs(): EventOs {
            try {
                val jsonElement = get("name")
                val asString = jsonElement.asString
                val jsonElement1 = get("version")
                val asString1 = jsonElement1.asString
                val jsonElement2 = get("build")
                val asString2 = jsonElement2?.asString
                val jsonElement3 = get("version_major")
                val asString3 = jsonElement3.asString
                return EventOs(asString, asString1, asString2, asString3)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            }
        }


        /**
         * Unlike toOs, every field here is optional; the DeviceOs arguments are passed in the
         * order build, name, version.
         */
        @JvmStatic
        fun JsonObject.parseOs(): DeviceOs {
            try {
                val jsonElement = get("build")
                val asString = jsonElement?.asString
                val jsonElement1 = get("name")
                val asString1 = jsonElement1?.asString
                val jsonElement2 = get("version")
                val asString2 = jsonElement2?.asString
                return DeviceOs(asString, asString1, asString2)
            } catch (exception: IllegalStateException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            } catch (exception: NumberFormatException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            } catch (exception: NullPointerException) {
                throw JsonParseException("Unable to parse json into type Os", exception)
            }
        }


        /**
         * Queries GL_MAX_TEXTURE_SIZE, which needs a current GL context. To get one it builds a
         * throwaway ES 2 context on a 64 by 64 offscreen pbuffer, reads the value and tears
         * everything down. Returns 0 when no EGL config matches the requested attributes.
         */
        @JvmStatic
        fun maxTextureSize(): Int {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // The major and minor versions are written into slots 0 and 1 of the same array.
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configAttributes = intArrayOf(
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // Only one config is requested, so numConfigs is either 0 or 1 and configs[0] is the
            // only slot read.
            EGL14.eglChooseConfig(
                display, configAttributes, 0,
                configs, 0, 1,
                numConfigs, 0,
            )
            if (numConfigs[0] == 0) return 0

            val config = configs[0]

            val surfaceAttributes = intArrayOf(
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE,
            )
            val surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttributes, 0)

            val contextAttributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE,
            )
            val context = EGL14.eglCreateContext(
                display, config,
                EGL14.EGL_NO_CONTEXT, contextAttributes, 0,
            )
            // glGetIntegerv reads from the context current on this thread, so binding here must
            // come before the query.
            EGL14.eglMakeCurrent(display, surface, surface, context)

            val maxSize = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0)

            // The value was already copied into maxSize, and the context is unbound before the
            // surface and context are destroyed.
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)

            return maxSize[0]
        }
    }

    /**
     * Open no-op hook; the base class releases nothing.
     */
    open fun release() {}

    /**
     * Returns a task chain that runs the operation with or without a reCAPTCHA token. The token
     * path is taken only when the auth object has a helper whose config exists and returns true
     * from zzc for EMAIL_PASSWORD_PROVIDER. On that path a token is requested for key and action,
     * and then step and the BridgeChannel continuation run in that order. Otherwise
     * runWithToken(null) starts at once, followed by a RecaptchaRetry continuation holding auth,
     * key, action and step.
     */
    fun callWithRecaptcha(auth: FirebaseAuth, key: String, action: RecaptchaAction): Task<*> {
        val step = TaskStep(4)
        // step records this operation as its owner before either branch uses it.
        step.owner = this
        val helper = auth.recaptchaHelper()
        if (helper != null) {
            val enabled: Boolean
            // The config is read under helper.lock so that it and its provider flag come from one
            // consistent state.
            synchronized(helper.lock) {
                val config = helper.recaptchaConfig
                enabled = config != null && config.zzc("EMAIL_PASSWORD_PROVIDER")
            }
            // enabled is fixed while the lock is held, but the token request runs after leaving
            // it, so the lock is not held across the asynchronous call.
            if (enabled) {
                val task = helper.recaptchaToken(key, false, action)
                val next = BridgeChannel(key, helper, action, step, 18)
                return task.continueWithTask(step).continueWithTask(next)
            }
        }
        val task = runWithToken(null)
        val retry = RecaptchaRetry()
        retry.action = action
        retry.auth = auth
        retry.key = key
        retry.step = step
        return task.continueWithTask(retry)
    }

    /**
     * Looks up operationResult on every call and forwards the value to it.
     */
    override fun success(value: Serializable?) {
        operationResult().success(value)
    }

    /**
     * Forwards code and details unchanged to the current operationResult.
     */
    override fun error(code: String?, details: HashMap<*, *>?) {
        operationResult().error(code, details)
    }

    /**
     * The base answer is always false; only an override can report ready.
     */
    open fun isReady(): Boolean {
        return false
    }

    // Only kind 9 prints its method, SQL and arguments.
    override fun toString(): String {
        return when (kind) {
            // The parts are joined with single spaces, so method query, sql SELECT 1 and no
            // arguments entry give "query SELECT 1 null". A sql argument that is not a String
            // throws ClassCastException.
            9 -> methodName() + " " + argument("sql") as String? + " " + argument("arguments") as List<*>?
            else -> super.toString()
        }
    }

    /**
     * True only when the noResult argument is the Boolean true; absent, null, false or any
     * non-Boolean value gives false.
     */
    fun noResult(): Boolean {
        return true == argument("noResult")
    }

    /**
     * Target for success and error, fetched again on each forwarded call.
     */
    abstract fun operationResult(): OperationResult

    abstract fun isEnabled(): Boolean

    abstract fun execute()

    abstract fun finish()

    /**
     * callWithRecaptcha calls this with null when it does not fetch a token first.
     */
    abstract fun runWithToken(token: String?): Task<*>

    /**
     * Looked up by toString and noResult, both of which accept null for an absent key.
     */
    abstract fun argument(key: String): Any?

    abstract fun update(target: Shape, x: Float, y: Float)

    /**
     * Supplies the first part of the kind 9 toString text.
     */
    abstract fun methodName(): String
}
