/*
 * Robolectric tests of NotifyService, which polls the ETA server for monitored (service, stop)
 * pairs and posts alerts when an arrival time reaches a chosen minute. enable() stores the
 * BACKGROUND_NOTIFICATIONS expiry and turns on notify_bus_eta with the minutes 1, 2 and 3.
 * nextBusIn shifts the ETA server clock so that service 7 at stop 09022 arrives at a set time, and
 * startService registers that pair and starts the service. pollUntil advances the main looper by
 * one poll interval to run the next poll. NotifyService.monitoredMap is static state that maps
 * each pair to the minutes last seen, and alerts() filters posted notifications by that pair's
 * title.
 */
package sg.melvora.sgnextbus

import ads.AdPreferences
import ads.AppConfig
import ads.PremiumFeature
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.receiver.CancelForegroundNotificationReceiver
import sg.melvora.sgnextbus.receiver.CancelNotifyReceiver
import sg.melvora.sgnextbus.service.NotifyService

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Both are getters, so each use reads the current application and its NotificationManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        TestSupport.prepare(installDb = false)
        // The channel is created before any test starts the service, so its notifications have a
        // channel to post to.
        NotifyService.createNotificationChannel(app)
    }

    private fun enable(premium: Boolean = true) {
        // When premium is true, the expiry is 600,000 ms (10 minutes) ahead. Otherwise it is 1000
        // ms in the past, which means the feature is already expired.
        AdPreferences(app).putLong(PremiumFeature.BACKGROUND_NOTIFICATIONS.storageKey(), Date().time + if (premium) 600_000 else -1000)
        // commit() writes at once, so the service sees these settings as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("notify_bus_eta", true)
            .putStringSet("notify_bus_eta_times", setOf("1", "2", "3"))
            .commit()
    }

    /** Moves the ETA server's clock so that service 7's next bus at the stop is that many minutes away. */
    private fun nextBusIn(minutes: Int) {
        // Tries clock offsets of 0 to 5 minutes and keeps the first one whose
        // results[0].nextbus.time equals minutes. That offset stays set for the service's next
        // query.
        for (offset in 0 until 6) {
            TestSupport.eta.setClockOffsetMinutes(offset)
            val next = standin.EtaServer.arrivals("09022", "7", TestSupport.eta.now())
                .getAsJsonArray("results")[0].asJsonObject.getAsJsonObject("nextbus").get("time").asInt
            if (next == minutes) return
        }
        throw AssertionError("no offset gives $minutes")
    }

    /** Runs the next poll of NotifyService and waits for its result. */
    private fun pollUntil(condition: () -> Boolean) {
        // Runs every main-looper callback due within one poll interval, which includes the
        // service's next scheduled poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.pollIntervalMs))
        TestSupport.waitUntil(condition = condition)
    }

    private fun alerts(): List<Notification> =
        shadowOf(manager).allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "7 at Orchard Stn/lucky Plaza" }

    private fun startService(): ServiceController<NotifyService> {
        // The pair is added before the service is created, so the first startCommand already has
        // something to monitor.
        NotifyService.addMonitoredPair(TestSupport.service7 to TestSupport.orchard)
        return Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1)
    }

    @Test
    fun anEtaReachingAChosenMinuteIsAlertedAfterTheFirstPollOnlyRecords() {
        enable()
        nextBusIn(3)
        val controller = startService()
        assertEquals("Monitoring a bus", shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // The first poll records 3 in monitoredMap.
        TestSupport.waitUntil { NotifyService.monitoredMap[TestSupport.service7 to TestSupport.orchard] == 3 }
        // 3 is one of the chosen minutes, yet the first poll must not raise an alert.
        assertTrue(alerts().isEmpty())

        // A change from 3 to 2 minutes on the next poll raises the alert, with its minutes in the
        // text.
        nextBusIn(2)
        pollUntil { alerts().isNotEmpty() }
        assertEquals("Arriving in 2 min", alerts().single().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun arrivingNowIsAlertedAndEndsTheLastPairWhichStopsTheService() {
        enable()
        nextBusIn(1)
        val controller = startService()
        TestSupport.waitUntil { NotifyService.monitoredMap[TestSupport.service7 to TestSupport.orchard] == 1 }
        // A change from 1 to 0 gives "Arriving now". It also removes the pair, and because that
        // was the last pair the service stops itself.
        nextBusIn(0)
        pollUntil { alerts().isNotEmpty() }
        assertEquals("Arriving now", alerts().single().extras.getString(Notification.EXTRA_TEXT))
        assertTrue(NotifyService.monitoredMap.isEmpty())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun inDebugALaterEtaAfterArrivingEndsThePairAndItsAlert() {
        enable()
        // debugEnabled is a global flag. finally resets it so that later tests do not run in debug
        // mode.
        AppConfig.debugEnabled = true
        try {
            nextBusIn(1)
            val controller = startService()
            TestSupport.waitUntil { NotifyService.monitoredMap[TestSupport.service7 to TestSupport.orchard] == 1 }
            nextBusIn(0)
            // In debug mode the pair stays in the map with 0 after the "Arriving now" alert.
            pollUntil { NotifyService.monitoredMap[TestSupport.service7 to TestSupport.orchard] == 0 }
            assertEquals("Arriving now", alerts().single().extras.getString(Notification.EXTRA_TEXT))
            // A later ETA of 5 minutes then ends the pair and removes its alert, and the empty map
            // stops the service.
            nextBusIn(5)
            pollUntil { NotifyService.monitoredMap.isEmpty() }
            assertTrue(alerts().isEmpty())
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        } finally {
            AppConfig.debugEnabled = false
        }
    }

    @Test
    fun withTheFeatureExpiredNothingIsQueriedButPollingGoesOn() {
        val before = TestSupport.eta.requests.size
        enable(premium = false)
        startService()
        TestSupport.waitUntil { true }
        // With an expired feature, two full poll intervals pass without any ETA request, yet
        // polling keeps being scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.pollIntervalMs * 2))
        TestSupport.waitUntil { true }
        assertEquals(before, TestSupport.eta.requests.size)
        enable()
        // Once the feature is active again, the next poll must query the server.
        pollUntil { TestSupport.eta.requests.size > before }
    }

    @Test
    fun aQueryInFlightWhenTheServiceStopsDoesNotKeepItPolling() {
        enable()
        val controller = startService()
        // Lets the first poll start. The 300 ms sleep leaves its background query running when the
        // service is destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        controller.destroy()
        // The pair is added again after destroy, so a poll loop that kept running would have
        // something to query. An unchanged request count therefore shows that polling ended.
        NotifyService.addMonitoredPair(TestSupport.service7 to TestSupport.orchard)
        val before = TestSupport.eta.requests.size
        TestSupport.idleFor(AppConfig.pollIntervalMs * 2)
        assertEquals(before, TestSupport.eta.requests.size)
    }

    @Test
    fun theAlertsActionRemovesThePairAndItsNotification() {
        enable()
        nextBusIn(3)
        startService()
        TestSupport.waitUntil { NotifyService.monitoredMap[TestSupport.service7 to TestSupport.orchard] == 3 }
        nextBusIn(2)
        pollUntil { alerts().isNotEmpty() }
        // The receiver is called directly with the pair as extras, the same way as the alert's
        // action.
        CancelNotifyReceiver().onReceive(app, Intent()
            .putExtra(AppConfig.BundleKeys.serviceKey, TestSupport.service7)
            .putExtra(AppConfig.BundleKeys.stopKey, TestSupport.orchard))
        assertTrue(NotifyService.monitoredMap.isEmpty())
        assertTrue(alerts().isEmpty())
    }

    @Test
    fun leavingTheAppStartsTheServiceAndTheForegroundActionOrFocusStopsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        NotifyService.addMonitoredPair(TestSupport.service7 to TestSupport.orchard)
        // Empties the process list that ActivityManager reports.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        // Losing window focus starts NotifyService within 1500 ms of main-looper time.
        activity.onWindowFocusChanged(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val started = shadowOf(app).nextStartedService
        assertEquals(NotifyService::class.java.name, started.component!!.className)

        // Both the foreground notification's cancel receiver and regaining focus stop the service.
        // The monitored pair stays in the map both times.
        CancelForegroundNotificationReceiver().onReceive(app, Intent())
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        activity.onWindowFocusChanged(true)
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(NotifyService.monitoredMap.isEmpty())
    }
}
