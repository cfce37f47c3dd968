/*
 * Encodes each value as a type byte followed by a payload in native byte order, and decodes it
 * back the same way. write recurses through lists and read mirrors it, so nested lists come back
 * with the same shape. An object with no direct encoding is added to the registrar's table and
 * written as the INSTANCE byte plus its id; reading looks the id up again. Without a registrar,
 * such objects throw on both sides.
 */
package webview

import messaging.MessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Flutter's standard message encoding for the values these channels carry. Other objects travel as
// their id in the registrar's instance table, so both sides name the same native object.
class WebViewCodec(private val registrar: WebViewRegistrar? = null) : MessageCodec {

    override fun encodeMessage(message: Any?): ByteBuffer? {
        // A null message becomes no buffer at all rather than a NULL byte, and decodeMessage maps
        // a null buffer back to null.
        if (message == null) return null
        val out = ByteArrayOutputStream()
        write(out, message)
        return ByteBuffer.wrap(out.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        // order() sets the byte order on the caller's own buffer, and reading starts at its
        // current position.
        val buffer = message.order(ByteOrder.nativeOrder())
        val value = read(buffer)
        // Bytes left over after one value mean the message held more than one value or a wrong
        // size, so it is rejected with IllegalArgumentException.
        require(!buffer.hasRemaining()) { "Message corrupted" }
        return value
    }

    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(NULL)
            // Booleans need no payload, because the type byte alone carries the value.
            true -> out.write(TRUE)
            false -> out.write(FALSE)
            is Int -> {
                out.write(INT)
                // For example, Int 5 on a little-endian device writes 3, then 05 00 00 00.
                out.write(bytes(4) { putInt(value) })
            }
            is Long -> {
                out.write(LONG)
                out.write(bytes(8) { putLong(value) })
            }
            is Double -> {
                // As the first value, this type byte sits at offset 0, seven zero bytes follow,
                // and the double fills bytes 8 to 15.
                out.write(DOUBLE)
                // Doubles start on a multiple of 8 from the message start.
                while (out.size() % 8 != 0) out.write(0)
                out.write(bytes(8) { putDouble(value) })
            }
            is String -> {
                // The size written is the UTF-8 byte count, not the character count, so "é" has
                // size 2.
                val utf8 = value.toByteArray()
                out.write(STRING)
                writeSize(out, utf8.size)
                out.write(utf8)
            }
            is List<*> -> {
                out.write(LIST)
                writeSize(out, value.size)
                // Each element is written with its own type byte, so lists can mix types and nest.
                for (item in value) write(out, item)
            }
            else -> {
                // Any other object needs a registrar; without one, encoding throws
                // IllegalArgumentException.
                requireNotNull(registrar) { "Unsupported value: $value" }
                out.write(INSTANCE)
                // The id that registrar.add returns is encoded as a nested value with its own type
                // byte.
                write(out, registrar.add(value))
            }
        }
    }

    /**
     * The type byte is read unsigned, so INSTANCE is seen as 128 and not -128.
     */
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt() and 0xff) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> {
            // Rounds the position up to a multiple of 8 to skip the writer's padding: 1 becomes 8,
            // and 8 stays 8.
            buffer.position((buffer.position() + 7) / 8 * 8)
            buffer.getDouble()
        }
        // The size counts bytes, which are decoded as UTF-8 to match write.
        STRING -> ByteArray(readSize(buffer)).also { buffer.get(it) }.toString(Charsets.UTF_8)
        // Elements are read in order while the list is built, and each one consumes its own bytes.
        LIST -> List(readSize(buffer)) { read(buffer) }
        // The id may arrive as any Number and is widened to Long before the lookup; without a
        // registrar, this throws.
        INSTANCE -> requireNotNull(registrar) { "No instance table" }.get((read(buffer) as Number).toLong())
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    // Sizes below 254 take one byte; 254 and 255 announce a 2- or 4-byte size.
    private fun writeSize(out: ByteArrayOutputStream, size: Int) {
        when {
            // For example, a size of 10 writes the single byte 10.
            size < 254 -> out.write(size)
            size <= 0xffff -> {
                out.write(254)
                // A size of 300 writes 254, then 300 as a 2-byte char, which holds 0 to 65535
                // unsigned.
                out.write(bytes(2) { putChar(size.toChar()) })
            }
            else -> {
                out.write(255)
                // Sizes above 65535 take four bytes after the 255 marker.
                out.write(bytes(4) { putInt(size) })
            }
        }
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val first = buffer.get().toInt() and 0xff) {
        // getChar reads the two bytes unsigned, so sizes up to 65535 come back intact.
        254 -> buffer.getChar().code
        255 -> buffer.getInt()
        else -> first
    }

    /**
     * Payloads use native order to match the native-order reads in decodeMessage.
     */
    private fun bytes(size: Int, put: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).apply(put).array()

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        // No type 5 is defined here, so a 5 on read is rejected as corrupt.
        const val DOUBLE = 6
        const val STRING = 7
        const val LIST = 12
        const val INSTANCE = 128
    }
}
