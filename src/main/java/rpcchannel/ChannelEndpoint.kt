package rpcchannel

import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import rpcstatus.GrpcStatus

/** A transport of a subchannel; it keeps the status it was shut down with. */
class ChannelTransport {
    /**
     * Null until shutdown. It is volatile, so a status written on one thread is seen by reads on
     * another.
     */
    @Volatile @JvmField var shutdownStatus: GrpcStatus? = null

    fun shutdown(status: GrpcStatus) {
        shutdownStatus = status
    }
}

/** A subchannel: the transport being connected, the ready one, and the executor its work runs on. */
class ChannelEndpoint(@JvmField val executor: Executor, transport: ChannelTransport?) {
    /**
     * A new endpoint starts with the same transport as both the active and the ready one.
     */
    @Volatile @JvmField var activeTransport: ChannelTransport? = transport
    @Volatile @JvmField var shutdownStatus: GrpcStatus? = null

    // Kept in a Java reference so the ready transport reads as a platform type: the address-change
    // path reads it without a null check before clearing it, as the subchannel's callers expect.
    private val ready = AtomicReference<ChannelTransport>(transport)
    var readyTransport
        get() = ready.get()
        set(value) = ready.set(value)

    fun shutdown(status: GrpcStatus) {
        // The status is recorded before the transports are told, so a reader that sees a closed
        // transport also sees this.
        shutdownStatus = status
        activeTransport?.shutdown(status)
        // When the active and ready transports are the same object, it is shut down twice with one
        // status. That only rewrites the same value.
        readyTransport?.shutdown(status)
    }
}

/** Work for an endpoint; kind 0, the only one, shuts the endpoint down with [status]. */
class ChannelTask(
    @JvmField val endpoint: ChannelEndpoint,
    @JvmField val status: GrpcStatus,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        // kind is not read. Running this twice only rewrites the same statuses.
        endpoint.shutdown(status)
    }
}

/** Whether a reconnect backoff is still in progress; whoever schedules reconnects sets it. */
class Backoff(@Volatile @JvmField var running: Boolean) {
    fun isRunning() = running
}

/** A scheduled reconnect of an endpoint; it connects a new transport while the backoff runs. */
class Reconnector(@JvmField val endpoint: ChannelEndpoint, @JvmField val backoff: Backoff) {
    @Volatile @JvmField var pendingTask: Future<*>? = null

    fun reconnect() {
        // Only activeTransport changes; readyTransport keeps whatever it held.
        endpoint.activeTransport = ChannelTransport()
    }
}

class SubchannelHolder(@JvmField val subchannel: Any)

class ServiceChannelHolder(@JvmField val endpoint: ChannelEndpoint)
