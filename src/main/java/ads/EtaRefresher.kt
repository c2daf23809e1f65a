/*
 * Drives periodic reloading of arrival times for a screen that implements EtaRefresher and stores
 * the timer state: the last reload time, a Handler and its Runnable. registerBus first creates a
 * main-looper Handler and a tick Runnable if they are missing. It then reloads at once when no
 * reload is recorded or the last one is older than AppConfig.requestTimeoutMs. Finally it
 * schedules ticks that reload and reschedule themselves every requestTimeoutMs until resetRefresh
 * removes the pending tick.
 */
package ads

import android.os.Handler
import android.os.Looper
import java.util.Date
import java.util.concurrent.TimeUnit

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
        fun reloadArrivalTimesIfStale(host: EtaRefresher) {
            if (host.lastReloadTime != null) {
                val timeSinceLastUpdate =
                    TimeUnit.MILLISECONDS.toSeconds(Date().time - host.lastReloadTime!!.time)
                // The age is truncated to whole seconds and must strictly exceed the timeout: with
                // a 30000 ms timeout, 30.9 s counts as fresh and 31 s triggers a reload.
                if (timeSinceLastUpdate > TimeUnit.MILLISECONDS.toSeconds(AppConfig.requestTimeoutMs)) {
                    host.reloadArrivalTimes()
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
                host.reloadArrivalTimes()
            }
            // Timer ticks call only reloadArrivalTimes; this method alone sets lastReloadTime and
            // calls updateLastReloadLabel and notifyRefreshed.
            host.lastReloadTime = Date()
            host.updateLastReloadLabel()
            host.notifyRefreshed()
        }

        fun stopAutoRefresh(host: EtaRefresher) {
            if (host.handler != null) {
                // refreshRunnable must be set whenever handler is, as setupAutoRefresh ensures.
                host.handler!!.removeCallbacks(host.refreshRunnable!!)
            }
        }

        fun startAutoRefresh(host: EtaRefresher) {
            // Cancelling any pending tick first means repeated registerBus calls keep a single
            // chain of ticks.
            host.resetRefresh()
            if (host.handler != null) {
                host.handler!!.postDelayed(host.refreshRunnable!!, AppConfig.requestTimeoutMs)
            }
        }

        fun setupAutoRefresh(host: EtaRefresher) {
            if (host.handler == null) {
                host.handler = Handler(Looper.getMainLooper())
            }

            if (host.refreshRunnable == null) {
                host.refreshRunnable = Runnable { autoRefreshTick(host) }
            }
        }

        private fun autoRefreshTick(host: EtaRefresher) {
            host.reloadArrivalTimes()
            /*
             * Schedule the next refresh
             */
            if (host.handler != null) {
                host.handler!!.postDelayed(host.refreshRunnable!!, AppConfig.requestTimeoutMs)
            }
        }
    }
}
