package app.dispatch

import errorlog.ErrorLogging
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import timesync.HostLatencyTracker
import timesync.SntpClient
import timesync.SyncState
import timesync.TimeListener

@RunWith(RobolectricTestRunner::class)
class TimeSyncTest {
    private val limit = 500L

    // An SNTP responder on 127.0.0.1 answering one request per entry: "bad" with a time before
    // 1970, "slow" after moving the clock past the latency limit, "ok" with the current time.
    private fun sync(vararg answers: String): HostLatencyTracker {
        // The socket is bound before the thread starts, so its port is known to the client and an
        // early request waits in the socket's buffer. The 5 s timeout ends the thread if a request
        // never comes.
        val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5_000 }
        thread {
            socket.use {
                for (answer in answers) {
                    val packet = DatagramPacket(ByteArray(48), 48)
                    it.receive(packet)
                    if (answer == "slow") ShadowSystemClock.advanceBy(Duration.ofMillis(limit + 1))
                    val seconds = if (answer == "bad") 1L else System.currentTimeMillis() / 1000 + 2_208_988_800L
                    // The request buffer is reused as the reply, so any field not set below echoes
                    // the client's bytes.
                    val data = packet.data
                    data[0] = 0x24 // version 4, mode 4 (server)
                    data[1] = 1 // stratum 1
                    // Offsets 32 and 40 hold the seconds of the SNTP receive and transmit
                    // timestamps, and their fraction bytes stay as received.
                    ByteBuffer.wrap(data).putInt(32, seconds.toInt()).putInt(40, seconds.toInt())
                    it.send(DatagramPacket(data, 48, packet.socketAddress))
                }
            }
        }
        val tracker = HostLatencyTracker(
            answers.map { "127.0.0.1" }, TimeListener(), ErrorLogging("TimeSync"),
            SntpClient(socket.localPort), 5_000, limit
        )
        TaskDispatcher(tracker, 5).run()
        return tracker
    }

    @Test fun answerReachesListener() {
        val tracker = sync("ok")
        // Server time plus offset should land within 5 s of the current clock.
        val time = tracker.listener.last!!.let { it.serverTime + it.offset }
        assertEquals(System.currentTimeMillis().toDouble(), time.toDouble(), 5_000.0)
        assertEquals(SyncState.IDLE, tracker.syncState.get())
    }

    @Test fun failedHostsAreReportedAndTheNextTried() {
        ShadowLog.clear()
        val tracker = sync("bad", "slow", "ok")
        val logs = ShadowLog.getLogsForTag("TimeSync")
        // There are two warnings (level 5), one for each rejected host, and the third answer
        // succeeds.
        assertEquals(listOf(5, 5), logs.map { it.type })
        assertTrue(logs.all { "127.0.0.1" in it.msg })
        assertTrue("Invalid time" in logs[0].msg && "network latency" in logs[1].msg)
        assertNotNull(tracker.listener.last)
        assertEquals(SyncState.IDLE, tracker.syncState.get())
    }
}
