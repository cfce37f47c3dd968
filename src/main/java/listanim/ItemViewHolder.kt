package listanim

import android.view.View

/** One list item as the item animator sees it. */
class ItemViewHolder(@JvmField val itemView: View)
