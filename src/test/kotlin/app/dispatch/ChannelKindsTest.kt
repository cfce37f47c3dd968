/*
 * Drives the channel dispatch kinds 23 to 29 against one ChannelRuntime or ChannelEndpoint sharing
 * a single ChannelTransport, and checks the state each kind leaves behind. The address supplier
 * increments port on every call, so the resolved address shows how many resolutions ran.
 * Timing-dependent work goes through the Robolectric main looper, and executor-dependent work goes
 * through an Executor that either runs tasks inline or only collects them.
 */
package app.dispatch

import android.os.Looper
import channelref.ChannelOwner
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rpcchannel.*
import rpcstatus.GrpcStatus

@RunWith(RobolectricTestRunner::class)
class ChannelKindsTest {
    private val transport = ChannelTransport()
    private var port = 0
    /**
     * Each supplier call yields localhost with the next port, 1 and then 2. The drain test expects
     * the channel to fall idle exactly 1000 ms after activation, which matches the last argument.
     */
    private val channel = ChannelRuntime(listOf(transport), {
        listOf(InetSocketAddress.createUnresolved("localhost", ++port))
    }, 1000)

    @Test fun exitIdleThenShutdown() {
        TaskDispatcher(ExitIdleHandler(channel), 23).run()
        assertTrue(channel.active)
        TaskDispatcher(ShutdownHandler(channel), 24).run()
        assertTrue(channel.isShutdown && !channel.active)
        assertEquals(ChannelRuntime.shutdownStatus, transport.shutdownStatus)
    }

    @Test fun addressChangeClosesOldTransport() {
        // This executor runs the endpoint's work inline, so the transports can be checked as soon
        // as run() returns.
        val endpoint = ChannelEndpoint(Executor { it.run() }, transport)
        TaskDispatcher(SubchannelHolder(endpoint), 25).run()
        assertNull(endpoint.activeTransport)
        assertNull(endpoint.readyTransport)
        assertEquals(GrpcStatus(14, "InternalSubchannel closed transport due to address change"),
            transport.shutdownStatus)
    }

    @Test fun refreshReResolves() {
        // Each refresh calls the supplier again. After two runs port is 2, and only the latest
        // list is kept, so nothing is resolved when the channel is built.
        TaskDispatcher(ChannelOwner(channel), 26).run()
        TaskDispatcher(ChannelOwner(channel), 26).run()
        assertEquals(listOf(InetSocketAddress.createUnresolved("localhost", 2)), channel.addresses)
    }

    @Test fun drainRestartsIdleTimerOnlyWhileActive() {
        val ran = mutableListOf<Int>()
        // Tasks on syncQueue do not run until kind 27 drains them, and then they run in submission
        // order, giving 1 and then 2.
        channel.syncQueue.execute { ran += 1 }
        channel.syncQueue.execute { ran += 2 }
        TaskDispatcher(TransportHolder(channel), 27).run()
        assertEquals(listOf(1, 2), ran)
        // Idle: no timer armed, so a later activation is not cut short.
        channel.exitIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(channel.active)
        // Active: the timer returns the channel to idle after the timeout.
        TaskDispatcher(TransportHolder(channel), 27).run()
        // After 999 ms the channel is still active. One more millisecond reaches the 1000 ms
        // timeout and the channel goes idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertTrue(channel.active)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(channel.active)
    }

    @Test fun subchannelShutdownRunsOnItsExecutor() {
        val queued = mutableListOf<Runnable>()
        // This executor only collects tasks. Kind 28 therefore merely schedules the shutdown, and
        // the status stays null until the one queued runnable is run by hand.
        val endpoint = ChannelEndpoint(Executor { queued += it }, transport)
        TaskDispatcher(ServiceChannelHolder(endpoint), 28).run()
        assertNull(endpoint.shutdownStatus)
        queued.single().run()
        assertEquals(ChannelRuntime.shutdownStatus, endpoint.shutdownStatus)
        assertEquals(ChannelRuntime.shutdownStatus, transport.shutdownStatus)
    }

    @Test fun reconnectsOnlyWhileBackoffRuns() {
        val endpoint = ChannelEndpoint(Executor { it.run() }, null)
        // With a stopped backoff, kind 29 clears the pending task without creating a transport.
        // With a running backoff it also clears the task but sets activeTransport on the endpoint,
        // which starts with no transport.
        val stopped = Reconnector(endpoint, Backoff(false))
        stopped.pendingTask = CompletableFuture<Unit>()
        TaskDispatcher(stopped, 29).run()
        assertNull(stopped.pendingTask)
        assertNull(endpoint.activeTransport)
        val running = Reconnector(endpoint, Backoff(true))
        running.pendingTask = CompletableFuture<Unit>()
        TaskDispatcher(running, 29).run()
        assertNull(running.pendingTask)
        assertNotNull(endpoint.activeTransport)
    }
}
