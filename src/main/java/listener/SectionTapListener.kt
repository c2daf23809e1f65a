package listener

import android.view.View

/**
 * Tap on a row of a sectioned list; position is the row's section.
 */
interface SectionTapListener<T> {
    fun onRowTapped(view: View, position: Int, data: T)
}
