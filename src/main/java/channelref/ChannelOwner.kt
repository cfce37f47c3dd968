package channelref

/** Holds a channel; the dispatcher casts it to the channel type it expects. */
class ChannelOwner(@JvmField val channel: Any)
