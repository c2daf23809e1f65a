/*
 * Handles the do-not-notify action of an arrival notification. It reads the Service and Stop
 * extras, removes that pair from NotifyService's monitored map and cancels that pair's
 * notification. It does not stop NotifyService, so the polling loop keeps running even when the
 * map becomes empty.
 */
package sg.melvora.sgnextbus.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import ads.AppConfig
import ads.AppLog
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.service.NotifyService

class CancelNotifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.logger.debug(TAG, "onReceive")
        val notificationManager = context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager
        val service = intent.getParcelableExtra<Service>(AppConfig.BundleKeys.serviceKey)
        val stop = intent.getParcelableExtra<Stop>(AppConfig.BundleKeys.stopKey)
        // Both extras are required; the !! throws if either is missing.
        val pair = service!! to stop!!

        // remove from monitor list
        NotifyService.removeMonitoredPair(pair)

        // remove notification
        val name = pair.first.name
        // Uses the same character-sum id as NotifyService.showNotification, so the cancel reaches
        // that pair's notification.
        val notificationId = (name + pair.second.id).map { it.toInt() - 97 + 1 }.sum()
        notificationManager.cancel(notificationId)

    }

    companion object {
        private val TAG = "CancelNotifyReceiver"
    }
}
