package ads

import android.os.Handler
import android.os.Looper
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Implemented by screens that show arrival times. EtaRefresherHelper drives periodic reloads by
 * posting refreshRunnable to handler.
 */
interface EtaRefresher {
    var lastReloadTime: Date?
    var handler: Handler?
    var refreshRunnable: Runnable?
    fun updateLastReloadLabel() {}
    fun reloadArrivalTimes()
    fun notifyRefreshed() {}
    fun resetRefresh() {
        EtaRefresherHelper.stopAutoRefresh(this)
    }

    /** Starts the periodic reload, reloading now if the last reload is stale. */
    fun registerBus() {
        EtaRefresherHelper.setupAutoRefresh(this)
        EtaRefresherHelper.reloadArrivalTimesIfStale(this)
        EtaRefresherHelper.startAutoRefresh(this)
    }

    companion object RefresherTag {
        val tag: String
            get() = "AutoETARefresher"
    }

    object EtaRefresherHelper {
        fun reloadArrivalTimesIfStale(h: EtaRefresher) {
            if (h.lastReloadTime != null) {
                val timeSinceLastUpdate =
                    TimeUnit.MILLISECONDS.toSeconds(Date().time - h.lastReloadTime!!.time)
                // Whole seconds are compared. For example, with a 30000 ms timeout, a reload 30.9
                // s ago counts as 30 and is skipped.
                if (timeSinceLastUpdate > TimeUnit.MILLISECONDS.toSeconds(AppConfig.requestTimeoutMs)) {
                    h.reloadArrivalTimes()
                } else {
                    AppLog.logger.debug(
                        RefresherTag.tag,
                        "Not auto reloading arrival time because last reload was " + timeSinceLastUpdate + "s ago."
                    )
                    // A skipped reload keeps the last reload time, so the next call still sees
                    // its real age.
                    return
                }
            } else {
                h.reloadArrivalTimes()
            }
            h.lastReloadTime = Date()
            h.updateLastReloadLabel()
            h.notifyRefreshed()
        }

        fun stopAutoRefresh(h: EtaRefresher) {
            if (h.handler != null) {
                h.handler!!.removeCallbacks(h.refreshRunnable!!)
            }
        }

        fun startAutoRefresh(h: EtaRefresher) {
            h.resetRefresh()
            if (h.handler != null) {
                h.handler!!.postDelayed(h.refreshRunnable!!, AppConfig.requestTimeoutMs)
            }
        }

        /**
         * Call this before starting or stopping, since both dereference refreshRunnable with !!.
         * Existing handler and runnable are reused.
         */
        fun setupAutoRefresh(h: EtaRefresher) {
            if (h.handler == null) {
                h.handler = Handler(Looper.getMainLooper())
            }

            if (h.refreshRunnable == null) {
                h.refreshRunnable = Runnable { autoRefreshTick(h) }
            }
        }

        private fun autoRefreshTick(h: EtaRefresher) {
            h.reloadArrivalTimes()
            /*
             * Schedule the next refresh
             */
            if (h.handler != null) {
                // Each tick reposts itself, so refreshing continues until stopAutoRefresh removes
                // the callback.
                h.handler!!.postDelayed(h.refreshRunnable!!, AppConfig.requestTimeoutMs)
            }
        }
    }
}
