/*
 * Broadcast target of the foreground notification's cancel action; it logs each broadcast it
 * receives and passes it to MainActivity.stopServiceIfRunning.
 */
package sg.melvora.sgnextbus.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ads.AppLog
import sg.melvora.sgnextbus.activity.MainActivity

class CancelForegroundNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.logger.debug(TAG, "onReceive")
        MainActivity.stopServiceIfRunning()
    }

    companion object {
        private val TAG = "CancelFNotificationRec"
    }
}
