/*
 * Callback asking to bookmark the data item behind a tapped view.
 */
package listener

import android.view.View

interface AddBookmarkTapListener<T> {
    fun onAddBookmark(view: View, data: T)
}
