/*
 * Checks SdkHelpers under Robolectric, so android.net.Uri and EGL calls work on the JVM. Each test
 * runs inside SdkHelpers.run so its extension functions apply to plain values: integer code
 * mappings, byte XOR and concatenation, reading serialized URI triggers, copying streams, turning
 * maps into Gson trees and back, and parsing log and RUM events. Malformed JSON is expected to
 * fail as JsonParseException through bad, and bad integer codes are checked for their exception
 * type and message.
 */
package app.telemetry.json

import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import device.DeviceOs
import log.LogEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rum.*
import work.UriTrigger
import java.io.*
import java.nio.ByteBuffer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SdkHelpersTest {
    private fun bad(f: () -> Any) {
        assertThrows(JsonParseException::class.java) { f() }
    }
    private val iae = IllegalArgumentException::class.java
    /**
     * Test inputs go through the same map-to-JSON conversion that jsonValues checks.
     */
    private fun obj(vararg p: Pair<String, Any?>) = SdkHelpers.run { mapOf(*p).toJsonObject() }

    @Test fun workTypes() = SdkHelpers.run {
        // Each input has one set bit, and the result is its position: 256 is bit 8. 3 has two bits
        // set, so it is rejected below.
        assertEquals(listOf(0, 3, 8), listOf(1, 8, 256).map { it.bitToIndex() })
        assertEquals(listOf(1, 2, 3, 4, 5, 6), (0..5).map { it.networkTypeFromInt() }) // 5 is known on SDK 35
        // States 0..5 become 1..6, and policy code 1 becomes 2 for both policies.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 2, 2), (0..5).map { it.stateFromInt() } + 1.backoffPolicyFromInt() + 1.outOfQuotaPolicyFromInt())
        // Inverse of stateFromInt: 1 gives 0 and 6 gives 5.
        assertEquals(listOf(0, 5), listOf(1, 6).map { it.toStateIndex() })
        assertEquals("type needs to be >= FIRST and <= LAST, type=3", assertThrows(iae) { 3.bitToIndex() }.message)
        assertEquals("Could not convert 6 to NetworkType", assertThrows(iae) { 6.networkTypeFromInt() }.message)
        // 0 and 7 lie outside 1..6 and fail with different exception types.
        assertThrows(NullPointerException::class.java) { 0.toStateIndex() }
        assertThrows(NoWhenBranchMatchedException::class.java) { 7.toStateIndex() }
        Unit
    }

    @Test fun bytesTriggersStreams() = SdkHelpers.run {
        val x = byteArrayOf(1, 2, 3, 4)
        val y = byteArrayOf(3, 3, 3, 3)
        // Bytewise XOR: 1^3=2, 2^3=1, 3^3=0, 4^3=7.
        assertArrayEquals(byteArrayOf(2, 1, 0, 7), xorBytes(x, y))
        // Takes x from offset 1 (2, 3) and y from offset 2 (3, 3), giving 2^3=1 and 3^3=0.
        assertArrayEquals(byteArrayOf(1, 0), xorBytesWithOffsets(x, 1, y, 2, 2))
        val out = ByteBuffer.allocate(3).apply { xorBuffers(ByteBuffer.wrap(x), ByteBuffer.wrap(y), 3) }
        assertArrayEquals(byteArrayOf(2, 1, 0), out.array())
        assertArrayEquals(byteArrayOf(1, 2, 3), concatBytes(byteArrayOf(1), byteArrayOf(), byteArrayOf(2, 3)))
        assertThrows(iae) { xorBytes(x, ByteArray(3)) }
        // Offset 3 plus length 2 runs past x's four bytes.
        assertThrows(iae) { xorBytesWithOffsets(x, 3, y, 0, 2) }
        // After clear, out has room for three bytes, so a length of 4 is rejected.
        assertThrows(iae) { out.clear().xorBuffers(ByteBuffer.wrap(x), ByteBuffer.wrap(y), 4) }

        // Trigger format: an int count, then a UTF URI string and a boolean for each entry.
        val bytes = ByteArrayOutputStream().also { b ->
            ObjectOutputStream(b).use {
                it.writeInt(2)
                it.writeUTF("content://a/1"); it.writeBoolean(true)
                it.writeUTF("content://b"); it.writeBoolean(false)
            }
        }.toByteArray()
        assertEquals(setOf(UriTrigger(true, Uri.parse("content://a/1")), UriTrigger(false, Uri.parse("content://b"))), readTriggers(bytes))
        // An empty array gives an empty set, not an error.
        assertEquals(setOf<UriTrigger>(), readTriggers(ByteArray(0)))

        val copy = ByteArrayOutputStream()
        // The input stream stops after 10 bytes, and the returned count is the total copied.
        assertEquals(10L, ByteArrayInputStream(bytes, 0, 10).copyStream(copy, 3))
        assertArrayEquals(bytes.copyOf(10), copy.toByteArray())
    }

    @Test fun jsonValues() = SdkHelpers.run {
        val json = obj("s" to "x", "n" to 3, "l" to listOf(1L, 2.5, true, null), "m" to mapOf("d" to Date(42)))
        // The Date becomes its epoch milliseconds, 42.
        assertEquals("""{"s":"x","n":3,"l":[1,2.5,true,null],"m":{"d":42}}""", json.toString())
        // The Date comes back as Long 42, while 3 stays an Int and 1L stays a Long.
        assertEquals(mapOf("s" to "x", "n" to 3, "l" to listOf(1L, 2.5, true, null), "m" to mapOf("d" to 42L)), json.jsonObjectToMap())
    }

    @Test fun logEvent() = SdkHelpers.run {
        val json = JsonParser.parseString(
            """{"status":"warn","service":"s","message":"m","date":"d","logger":{"name":"l","version":"1"},
            "_dd":{"device":{"architecture":"arm"}},"usr":{"id":"u"},"network":{"client":{"connectivity":"wifi"}},
            "error":{"kind":"K"},"ddtags":"t","x":[1]}""",
        ).asJsonObject
        // Status "warn" is expected as 3.
        val event = LogEvent(
            3, "s", "m", "d", LogEvent.Logger("l", "1", null), LogEvent.LogDd("arm"), LogEvent.User("u", null, null),
            LogEvent.Network("wifi"), LogEvent.ErrorInfo("K", null, null), null, "t", mapOf("x" to json["x"]),
        )
        assertEquals(event, json.parseLogEvent())
        // Deep copy, so each edit starts again from the valid event.
        fun edit(f: JsonObject.() -> Unit) = json.deepCopy().apply(f)
        // Only an unknown status escapes unwrapped.
        assertThrows(NoSuchElementException::class.java) { edit { addProperty("status", "fatal") }.parseLogEvent() }
        // ddtags is required, so removing it is rejected.
        bad { edit { remove("ddtags") }.parseLogEvent() }
        // usr as a string instead of an object is rejected.
        bad { edit { addProperty("usr", "u") }.parseLogEvent() }
    }

    @Test fun rum() = SdkHelpers.run {
        assertEquals(DdActionTarget("#b", 10, null), obj("selector" to "#b", "width" to 10).parseActionTarget())
        assertEquals(Cellular("LTE", null), obj("technology" to "LTE").parseCellular())
        val os = obj("name" to "A", "version" to "15.1", "version_major" to "15")
        assertEquals(Os("A", "15.1", null, "15"), os.toOs())
        assertEquals(EventOs("A", "15.1", null, "15"), os.toEventOs())
        assertEquals(DeviceOs(null, "A", "15.1"), os.parseOs())
        assertEquals(Crash(3), obj("count" to 3).parseOsInfo())
        // Type "synthetics" maps to 2.
        assertEquals(ResourceEventSession("s", 2, true), obj("id" to "s", "type" to "synthetics", "has_replay" to true).parseResourceSession())
        val dd = obj("format_version" to 2, "session" to mapOf("plan" to 1), "configuration" to mapOf("session_sample_rate" to 50))
        assertEquals(Dd(Dd.Session(1), Configuration(50, null), null, null), dd.parseDdSession())

        bad { obj("width" to "w").parseActionTarget() }
        // Without version_major, toOs fails, even though the same fields were enough earlier.
        bad { obj("name" to "A", "version" to "1").toOs() }
        bad { obj("count" to "x").parseOsInfo() }
        // Only format version 2 is accepted here.
        bad { obj("format_version" to 3).parseDdSession() }
    }

    @Test fun maxTextureSize() {
        // Robolectric's EGL gives a config; its glGetIntegerv writes nothing, so 0 stays.
        assertEquals(0, SdkHelpers.maxTextureSize())
    }
}
