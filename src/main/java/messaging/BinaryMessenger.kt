package messaging

import java.nio.ByteBuffer

// The Flutter engine's messenger: a handler gets the message bytes and a function to reply with.
interface BinaryMessenger {
    /**
     * A null handler removes the one set on the channel.
     */
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
}
