package timesync

import android.os.SystemClock
import timeerrors.InvalidTimeException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * One SNTP answer: the server's transmit time, [offset] the estimated one-way delay that brings it
 * to the moment of receipt, and [receivedAt] that moment (SystemClock.elapsedRealtime()).
 */
data class SntpResponse(val serverTime: Long, val offset: Long, val receivedAt: Long)

/** A plain SNTP client (RFC 4330) over UDP; [port] is a setting so that a run can use a local responder. */
class SntpClient(@JvmField val port: Int = 123) {

    fun requestTime(host: String, timeout: Int): SntpResponse {
        // use closes the socket on every path, including a receive timeout.
        DatagramSocket().use { socket ->
            socket.soTimeout = timeout
            // 48 bytes is an SNTP packet without authentication fields.
            val request = ByteArray(48)
            request[0] = 0x1B // no leap warning, version 3, mode 3 (client)
            val sentAt = System.currentTimeMillis()
            val sentTicks = SystemClock.elapsedRealtime()
            // The transmit field; the server echoes it back as the originate time.
            writeTime(request, 40, sentAt)
            socket.send(DatagramPacket(request, 48, InetAddress.getByName(host), port))
            val reply = DatagramPacket(ByteArray(48), 48)
            // Waits at most timeout ms, then throws SocketTimeoutException.
            socket.receive(reply)
            val receivedAt = SystemClock.elapsedRealtime()
            // The wall clock may jump during the request; the monotonic one may not.
            val receivedTime = sentAt + (receivedAt - sentTicks)
            val data = reply.data
            val mode = data[0].toInt() and 7
            val stratum = data[1].toInt() and 0xff
            // Mode 4 is a server reply. Stratum 0 is a kiss-o'-death and 16 or more is
            // unsynchronized, so neither carries a usable time.
            if (reply.length < 48 || mode != 4 || stratum !in 1..15) {
                throw InvalidTimeException("Bad SNTP answer from $host (mode $mode, stratum $stratum)")
            }
            val serverReceived = readTime(data, 32)
            val serverSent = readTime(data, 40)
            // Round trip minus server hold time. Example: sent 1,000, received 1,100, server got
            // 5,040 and sent 5,060. That gives 100 - 20 = 80.
            val delay = (receivedTime - sentAt) - (serverSent - serverReceived)
            // Half the delay, on the assumption that both directions take equally long. In the
            // example above the offset is 40.
            return SntpResponse(serverSent, delay / 2, receivedAt)
        }
    }

    private companion object {
        /**
         * 25,567 days × 86,400 seconds, from 1900 to 1970.
         */
        const val SECONDS_1900_TO_1970 = 2_208_988_800L

        // NTP time: unsigned seconds since 1900, then a 32-bit fraction of a second.
        fun readTime(b: ByteArray, at: Int): Long {
            val buffer = ByteBuffer.wrap(b)
            // Masked as unsigned. Seconds since 1900 pass Int.MAX_VALUE, so a plain getInt would
            // go negative.
            val seconds = buffer.getInt(at).toLong() and 0xffffffffL
            val fraction = buffer.getInt(at + 4).toLong() and 0xffffffffL
            // Example: a fraction of 0x80000000 adds 500 ms. Even fraction × 1000 fits comfortably
            // in a Long.
            return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
        }

        fun writeTime(b: ByteArray, at: Int, millis: Long) {
            // Example: 1_000_000_000_000 ms gives 3_208_988_800 s, above Int.MAX_VALUE. toInt
            // keeps the low 32 bits, which readTime's mask reads back unsigned.
            ByteBuffer.wrap(b).putInt(at, (millis / 1000 + SECONDS_1900_TO_1970).toInt())
                .putInt(at + 4, (millis % 1000 * 0x100000000L / 1000).toInt())
        }
    }
}
