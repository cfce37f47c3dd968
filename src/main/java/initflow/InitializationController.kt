package initflow

import rpcstatus.GrpcStatus

/** Holds an initialization's state and the status it reached it with. */
class InitializationController(@JvmField var state: InitState, @JvmField var status: GrpcStatus) {
    fun needsReset() = state != InitState.Initial

    /**
     * State and status are set together, so they always describe the same step.
     */
    fun moveTo(state: InitState, status: GrpcStatus) {
        this.state = state
        this.status = status
    }
}
