/*
 * Polls arrival times for each (service, stop) pair in the shared monitoredMap and notifies when a
 * bus reaches one of the minute values picked in preferences, or is arriving now. onStartCommand
 * posts the polling Runnable on the handler. Each enabled run queries all pairs in one batch and,
 * after it completes or fails, posts itself again after AppConfig.pollIntervalMs, until onDestroy
 * removes the callback and disposes the query. Each map value holds the last arrival time seen,
 * NOT_SET before the first poll. When the last pair is dropped the service stops itself; otherwise
 * the foreground notification is rebuilt.
 */
package sg.melvora.sgnextbus.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import ads.AppConfig
import ads.AppLog
import ads.LocationService
import ads.PremiumFeature
import ads.PremiumManager
import api.ArrivalTimeService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.response.ArrivalTimeResponse
import sg.melvora.sgnextbus.receiver.CancelForegroundNotificationReceiver
import sg.melvora.sgnextbus.receiver.CancelNotifyReceiver

class NotifyService : Service() {

    /**
     * Created when the system constructs the service on the main thread, so the task is posted to
     * and run on the main looper.
     */
    private val handler = Handler()
    lateinit var task: Runnable
    /** The batch query in flight, disposed in onDestroy so that it does not post the task again. */
    private var query: Disposable? = null

    init {
        val service = this
        // Every path through this body reschedules the task through service.task: after the batch
        // completes, after a failed fetch, or at once when there is nothing to poll.
        task = Runnable {
            val preferences = PreferenceManager.getDefaultSharedPreferences(service)
            // Polling needs at least one monitored pair, the notify_bus_eta preference switched on
            // (default off), and the background-notification premium feature not expired.
            if (monitoredMap.isNotEmpty() && preferences.getBoolean("notify_bus_eta", false)
                && !PremiumManager.getInstance().isExpired(PremiumFeature.BACKGROUND_NOTIFICATIONS)
            ) {
                // The chosen minute values are stored as strings, so the check below compares
                // arrivalTime.toString(); for example, {"5", "2"} notifies at 5 and at 2 minutes.
                val timeSet = preferences.getStringSet("notify_bus_eta_times", HashSet())

                AppLog.logger.debug(TAG, "Querying times for ${monitoredMap.size} services @ stops")

                // Sends one request per monitored pair. The result selector pairs each response
                // with its (service, stop) key, so the subscriber knows which map entry to update.
                // Responses are observed on the main thread, where the subscriber reads and writes
                // monitoredMap.
                service.query = Observable.fromIterable(monitoredMap.keys)
                    .flatMap({ pair ->
                        ArrivalTimeService.fetchArrivalTimes(pair.second.id, pair.first.name,
                            TAG)
                            .observeOn(AndroidSchedulers.mainThread())
                            .toObservable()
                    }, { pair, arrivalTime: ArrivalTimeResponse -> pair to arrivalTime })
                    .subscribe(
                        { result ->
                            val pair = result.first
                            // Only the first result's next bus is used; a null anywhere in this
                            // chain falls through to the outer else branch.
                            val arrivalTime = result.second.results?.get(0)?.nextbus?.time

                            // Trace with times {"5", "2"}: a first reading of 5 is stored without
                            // a notification because the pair was NOT_SET. A later 2 notifies and
                            // is stored. A later 0 notifies arriving now and, outside debug, ends
                            // monitoring of the pair.
                            if (arrivalTime != null) {
                                val lastMapArrivalTime = monitoredMap[pair]

                                // A reading unchanged since the last poll is skipped, so a value
                                // that stays at 2 across several polls notifies only the first
                                // time.
                                if (lastMapArrivalTime == arrivalTime) {
                                    return@subscribe
                                }

                                // check if time is one of the target time
                                if (timeSet!!.contains(arrivalTime.toString()) || arrivalTime == ARRIVING_NOW) {
                                    // when first added, the value is -1
                                    if (monitoredMap[pair] != NOT_SET) {
                                        AppLog.logger.debug(
                                            TAG,
                                            "Displaying notification"
                                        )
                                        // show notification
                                        val text = String.format("%s at %s",
                                            pair.first.name, pair.second.name)
                                        val notifyText: String;
                                        // Positive minutes fill the notif_arriving_in format
                                        // string; 0 uses the fixed arriving-now text.
                                        if (arrivalTime > 0) {
                                            notifyText = String.format(
                                                service.getString(R.string.notif_arriving_in),
                                                arrivalTime
                                            )
                                        } else {
                                            notifyText =
                                                service.getString(R.string.notif_arriving_now)
                                        }
                                        // The minutes are passed on so that showNotification can
                                        // choose the louder alert for 1 minute or less.
                                        service.showNotification(
                                            pair, text, notifyText,
                                            arrivalTime
                                        )
                                    }
                                }

                                // This is reached only after 0 was stored on an earlier poll,
                                // which only the debug branch does. A later positive time means
                                // that bus has passed, so the pair is dropped and its notification
                                // cleared.
                                if (monitoredMap[pair] == ARRIVING_NOW && arrivalTime > ARRIVING_NOW) {
                                    AppLog.logger.debug(
                                        TAG, "Stop monitoring " + pair.first.name + " at " +
                                                pair.second.id
                                    )
                                    service.stopMonitoring(pair)

                                    // also remove notification
                                    val notificationManager =
                                        service.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager
                                    // Uses the same id formula as showNotification and
                                    // CancelNotifyReceiver, so this cancels the notification
                                    // posted for this pair.
                                    val notificationId = (pair.first.name + pair.second.id).map { it.toInt() - 97 + 1 }.sum()
                                    notificationManager.cancel(notificationId)
                                } else {
                                    // In debug builds every reading, including 0, is stored.
                                    // Monitoring then ends only when the device is farther from
                                    // the stop than AppConfig.distanceMeters.
                                    if (AppConfig.debugEnabled) {
                                        monitoredMap[pair] = arrivalTime
                                        // auto cancel in debug
                                        val cachedLocation = LocationService.getLastLocation()
                                        if (cachedLocation != null) {
                                            // Takes the Stop's fourth and fifth components as its
                                            // latitude and longitude.
                                            val (_, _, _, latitude, longitude) = pair.second
                                            // computeDistanceBetween returns the spherical
                                            // distance in metres between the last known device
                                            // location and the stop.
                                            if (SphericalUtil.computeDistanceBetween(
                                                    LatLng(
                                                        cachedLocation.latitude,
                                                        cachedLocation.longitude
                                                    ),
                                                    LatLng(
                                                        latitude,
                                                        longitude
                                                    )
                                                ) > AppConfig.distanceMeters
                                            ) {
                                                service.stopMonitoring(pair)
                                            }
                                        } else {
                                            AppLog.logger.debug(
                                                TAG,
                                                "No cached location to compare against!"
                                            )
                                        }
                                    } else {
                                        // Outside debug, a bus arriving now ends monitoring right
                                        // after its notification, so 0 is never stored on this
                                        // path.
                                        if (arrivalTime != ARRIVING_NOW) {
                                            monitoredMap[pair] = arrivalTime
                                        } else {
                                            service.stopMonitoring(pair)
                                        }
                                    }
                                }
                            } else {
                                // no bus, stop monitoring
                                if (result.second.results?.get(0)?.nextbus == null) {
                                    service.stopMonitoring(pair)
                                }
                            }
                        }
                        ,
                        { error ->
                            AppLog.logger.debug(
                                TAG,
                                "Error fetching arrival time " + error.localizedMessage
                            )
                            // A failed fetch ends the whole batch, but the task is still
                            // rescheduled so polling resumes after one interval.
                            service.handler.postDelayed(service.task, AppConfig.pollIntervalMs)
                        }, {
                            // Runs once every pair in the batch has been handled; the next batch
                            // starts one poll interval later.
                            service.handler.postDelayed(service.task, AppConfig.pollIntervalMs)
                        }
                    )
            } else {
                // When there is nothing to poll or the feature is off, the task checks again after
                // the same interval, so turning the preference on later takes effect without a
                // restart.
                service.handler.postDelayed(service.task, AppConfig.pollIntervalMs)
            }
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // On O and later this puts the service in the foreground, listing the pairs monitored at
        // creation.
        showForegroundNotification()
    }

    override fun onDestroy() {
        removeForegroundNotification()

        // remove all notification
        val notificationManager =
            getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, including the per-pair arrival
        // alerts still on screen.
        notificationManager.cancelAll()

        // cleanup
        super.onDestroy()
        // Clearing the shared map means a later start has nothing to monitor until pairs are added
        // again.
        monitoredMap.clear()
        // Removing the callback and disposing the query together end the loop, whether it is
        // waiting on the handler or on a batch in flight.
        handler.removeCallbacks(task)
        query?.dispose()
        AppLog.logger.debug(TAG, "Destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.logger.debug(TAG, "Started")
        // A repeated start rebuilds the foreground notification for the pairs monitored now.
        showForegroundNotification()
        // post runs the first poll right away instead of waiting one interval.
        handler.post(task)
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY
    }

    /**
     * Posts the arrival alert for one pair. Tapping it opens MainActivity, and its do-not-notify
     * action sends the pair to CancelNotifyReceiver.
     */
    private fun showNotification(
        pair: Pair<sg.melvora.sgnextbus.model.Service, Stop>, title: String, notifyText: String,
        etaMinutes: Int
    ) {
        val manager = getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager

        // Create an explicit intent for an Activity in application
        val resultIntent = Intent(this, MainActivity::class.java)

        // stop intent
        val stopIntent = Intent(this, CancelNotifyReceiver::class.java)
        // CancelNotifyReceiver reads these parcelable extras back under the same keys. Removing
        // the pair from monitoredMap then needs the unparcelled objects to be equal to the stored
        // key.
        stopIntent.putExtra(AppConfig.BundleKeys.serviceKey, pair.first)
        stopIntent.putExtra(AppConfig.BundleKeys.stopKey, pair.second)
        val stopPendingIntent: PendingIntent
        // Android 12 and later require a mutability flag on each PendingIntent. The time-based
        // request code keeps each notification's broadcast separate, so one pair's extras do not
        // replace another's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stopPendingIntent = PendingIntent.getBroadcast(
                this, System.currentTimeMillis().toInt(),
                stopIntent, PendingIntent.FLAG_MUTABLE
            )
        } else {
            stopPendingIntent = PendingIntent.getBroadcast(
                this, System.currentTimeMillis().toInt(),
                stopIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // builder
        val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notifyText))
            .setContentText(notifyText)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                R.drawable.common_google_signin_btn_icon_dark,
                getString(R.string.do_not_notify), stopPendingIntent
            )
        // The tap intent carries no extras, so request code 0 gives every notification the same
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_MUTABLE))
        } else {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, 0))
        }
        // Alerts at 1 minute or less, including 0, get the longer vibration and the bell sound; 2
        // minutes gets the short pattern and the two-beep sound. Pattern values alternate delay
        // and vibrate durations in milliseconds.
        if (etaMinutes <= 1) {
            builder.setVibrate(longArrayOf(300, 200, 200, 200, 200, 200))
            builder.setSound(Uri.parse("android.resource://" + this.packageName + "/" + R.raw.bicycle_bell))
        } else {
            builder.setVibrate(longArrayOf(100, 200, 200, 400))
            builder.setSound(Uri.parse("android.resource://" + this.packageName + "/" + R.raw.two_beep))
        }

        // notification id should be unique otherwise the previous one will be overwritten
        val notificationId = (pair.first.name + pair.second.id).map { it.toInt() - 97 + 1 }.sum()

        // displaying the same ID modifies the old notification
        // cancel it first to clear the notification
        AppLog.logger.debug(TAG, "Notification ID = $notificationId")
        // The id sums, over the characters of the name and the stop id, each character code minus
        // 96. For example, "a" + "b" gives 1 + 2 = 3, and a digit '1' adds -47.
        manager.cancel(notificationId)
        manager.notify(notificationId, builder.build())
    }

    /**
     * Runs only on O and later, where CHANNEL_ID must already be registered through
     * createNotificationChannel.
     */
    private fun showForegroundNotification() {
        // Below O nothing is shown and the service runs without foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create an explicit intent for an Activity in app
            val resultIntent = Intent(this, MainActivity::class.java)
            val pendingIntent: PendingIntent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent =
                    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_MUTABLE)
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0)
            }
            // Each bus name is listed once, but the title counts pairs. For example, (10, stop A),
            // (10, stop B), (14, stop A) give the text "10, 14" with the multiple-buses title.
            val busNames = monitoredMap.keys.map { it.first.name }
            val text = busNames.distinct().joinToString(", ")
            val title =
                if (monitoredMap.size == 1) getString(R.string.foreground_notification_single_bus_title) else getString(
                    R.string.foreground_notification_multiple_buses_title
                )
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)

            // stop intent
            val stopIntent = Intent(this, CancelForegroundNotificationReceiver::class.java)
            // This action broadcasts to CancelForegroundNotificationReceiver, which asks
            // MainActivity to stop the service.
            val stopPendingIntent: PendingIntent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                stopPendingIntent = PendingIntent.getBroadcast(
                    this, System.currentTimeMillis().toInt(),
                    stopIntent, PendingIntent.FLAG_MUTABLE
                )
            } else {
                stopPendingIntent = PendingIntent.getBroadcast(
                    this, System.currentTimeMillis().toInt(),
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            builder.addAction(
                R.drawable.common_google_signin_btn_icon_dark,
                getString(R.string.cancel_foreground_notification), stopPendingIntent
            )
            // Repeated calls with the same FOREGROUND_ID replace the current foreground
            // notification; this is how stopMonitoring and onStartCommand refresh the bus list.
            startForeground(FOREGROUND_ID, builder.build())
        }
    }

    private fun removeForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification itself.
            stopForeground(true)
        }
    }

    /**
     * Every pair removal inside the task goes through here. The last removal calls stopSelf, and
     * onDestroy then clears the notifications and ends the polling loop.
     */
    private fun stopMonitoring(pair: Pair<sg.melvora.sgnextbus.model.Service, Stop>) {
        removeMonitoredPair(pair)
        if (monitoredMap.isEmpty()) {
            removeForegroundNotification()
            stopSelf()
        } else {
            showForegroundNotification()
        }
    }

    /**
     * Companion state outlives any single service instance. monitoredMap is shared by callers of
     * addMonitoredPair, the receivers and the polling task, and maps each (service, stop) pair to
     * the last arrival time seen.
     */
    companion object {
        val TAG = "NotifyService"
        val CHANNEL_ID = "sg.melvora.sgnextbus.ARRIVAL_TIME"

        /**
         * Marks a pair not yet polled; its first reading is stored but never notified.
         */
        private val NOT_SET = -1
        /**
         * An arrival time of 0 minutes, meaning the bus is arriving now.
         */
        private val ARRIVING_NOW = 0
        private val FOREGROUND_ID = 81111

        // It might be problem if service is killed in the background and this is cleared
        val monitoredMap = HashMap<Pair<sg.melvora.sgnextbus.model.Service, Stop>, Int>()

        /**
         * Must run before showForegroundNotification on O and later, because both the foreground
         * and the arrival notifications are built on CHANNEL_ID.
         */
        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(CHANNEL_ID, "Bus Arrival Time", importance)
                channel.description = "Show bus arrival time notification"

                AppLog.logger.debug(TAG, "Register notification channel notification")

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Adding a pair that is already monitored resets it to NOT_SET, so its next reading is
         * stored without a notification.
         */
        fun addMonitoredPair(pair: Pair<sg.melvora.sgnextbus.model.Service, Stop>) {
            monitoredMap[pair] = NOT_SET
        }

        /**
         * Only updates the map. Callers handle the notification and stopping the service, as
         * stopMonitoring does.
         */
        fun removeMonitoredPair(pair: Pair<sg.melvora.sgnextbus.model.Service, Stop>) {
            monitoredMap.remove(pair)
        }
    }
}
