package listanim

/** A recorded change: the holder's view fades back in when the changes start. */
class PendingChangeItem(@JvmField val holder: ItemViewHolder)
