package listanim

/** A recorded move: the view already sits at its new place, offset by dx/dy back to the old one. */
class PendingMoveItem(@JvmField val holder: ItemViewHolder, @JvmField val dx: Float, @JvmField val dy: Float)
