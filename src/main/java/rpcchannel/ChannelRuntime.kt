package rpcchannel

import android.os.Handler
import android.os.Looper
import java.net.SocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import rpcstatus.GrpcStatus

/** A channel: idle or active, its transports, and the addresses its resolver last gave. */
class ChannelRuntime(
    @JvmField val transports: List<ChannelTransport>,
    private val resolver: () -> List<SocketAddress>,
    idleTimeoutMillis: Long
) {
    @Volatile @JvmField var active = false
    @Volatile @JvmField var isShutdown = false
    @Volatile @JvmField var addresses: List<SocketAddress> = emptyList()
    @JvmField val syncQueue = SyncQueue()
    /**
     * The callback runs on the main thread, and active is volatile so other threads see the
     * change.
     */
    @JvmField val idleTimer = IdleTimer(Handler(Looper.getMainLooper()), idleTimeoutMillis) {
        active = false
    }

    fun exitIdle() {
        active = true
    }

    fun shutdown() {
        isShutdown = true
        active = false
        // Every transport gets the one shared status. A pending idle callback may still run later,
        // and it only sets active to false again.
        for (transport in transports) transport.shutdown(shutdownStatus)
    }

    fun refresh() {
        // Replaced whole, never merged, so an empty resolver answer clears the addresses.
        addresses = resolver()
    }

    companion object {
        /**
         * Shared by all channels. withDescription copies, so closed itself keeps a null
         * description.
         */
        @JvmField val shutdownStatus = GrpcStatus.closed.withDescription("Channel shutdown invoked")
    }
}

/** Runs queued work in the order it was queued, on the thread that drains it. */
class SyncQueue : Executor {
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        queue.add(command)
    }

    fun drain() {
        // Work queued during the drain runs in the same drain. A task that throws stops the drain
        // and leaves the rest queued.
        while (true) (queue.poll() ?: return).run()
    }
}

/** A delayed return to idle; each restart replaces the previous deadline. */
class IdleTimer(
    private val handler: Handler,
    private val delayMillis: Long,
    private val onIdle: Runnable
) {
    fun restart() {
        // Removing first keeps a single pending callback. With a 1,000 ms delay, restarts at 0 and
        // 400 ms fire once, at 1,400 ms.
        handler.removeCallbacks(onIdle)
        handler.postDelayed(onIdle, delayMillis)
    }
}

class ExitIdleHandler(@JvmField val channel: ChannelRuntime)

class ShutdownHandler(@JvmField val channel: ChannelRuntime)

class TransportHolder(@JvmField val channel: ChannelRuntime)
