/*
 * Converts channel messages to and from bytes; WebViewCodec implements it.
 */
package messaging

import java.nio.ByteBuffer

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}
