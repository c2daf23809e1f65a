package listener

import android.view.View

/**
 * Tap on a row's arrival times: the listener reloads them for data.
 */
interface BusTapListener<T> {
    fun onServiceStopClick(view: View, data: T)
}
