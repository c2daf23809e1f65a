package listener

import android.view.View

interface ItemLongClickListener {
    /** True when the long press was consumed. */
    fun onItemLongClick(view: View, position: Int): Boolean
}
