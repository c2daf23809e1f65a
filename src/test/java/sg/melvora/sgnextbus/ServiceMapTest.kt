/*
 * Robolectric tests cover ServiceAndStopMapActivity opened for service 7 at the Orchard stop: what
 * it draws on the map, how it polls arrival times into its card, and how polling reacts to errors,
 * pauses, taps and an early exit. open() keeps the ActivityController in the controller field so
 * tests can drive the lifecycle afterwards, and it returns the activity with its GoogleMap once a
 * polyline exists. Polling is measured by counting TestSupport.eta.requests before and after
 * advancing the main looper by multiples of AppConfig.refreshIntervalMs. Failures are switched on
 * with setFailing, and the card then shows "N/A".
 */
package sg.melvora.sgnextbus

import ads.AppConfig
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.activity.ServiceActivity
import sg.melvora.sgnextbus.activity.ServiceAndStopMapActivity
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.view.BusTimingsView

@RunWith(RobolectricTestRunner::class)
class ServiceMapTest {

    @Before
    fun setUp() {
        TestSupport.prepare(installDb = true)
    }

    /**
     * This field is set by open() so tests can pause and resume later;
     * leavingBeforeTheStopsLoadStartsNoPolling builds its own controller and never reads it.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ServiceAndStopMapActivity>

    private fun intent() = Intent(RuntimeEnvironment.getApplication(), ServiceAndStopMapActivity::class.java)
        .putExtra(AppConfig.BundleKeys.serviceKey, Service("7", 1, false, intArrayOf(1, 2)))
        .putExtra(AppConfig.BundleKeys.stopKey, TestSupport.orchard)

    private fun open(): Pair<ServiceAndStopMapActivity, GoogleMap> {
        controller = Robolectric.buildActivity(ServiceAndStopMapActivity::class.java, intent()).setup()
        val activity = controller.get()
        var map: GoogleMap? = null
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        // A polyline on the map means the route has been drawn, which is the point at which open()
        // hands back the activity and map.
        TestSupport.waitUntil { map != null && map!!.polylines.isNotEmpty() }
        return activity to map!!
    }

    /**
     * Reads the arrival text of the card for the opened stop, which shows "N/A" after a failed
     * request.
     */
    private fun timings(activity: ServiceAndStopMapActivity) =
        activity.findViewById<View>(R.id.itemView).findViewById<BusTimingsView>(R.id.busTimingsView).text.toString()

    @Test
    fun showsTheRouteStopsLineAndBusesWithTheCardsArrivalTimes() {
        val (activity, map) = open()
        TestSupport.waitUntil { timings(activity).contains("min") && map.markers.any { it.title.startsWith("Arriving") } }
        assertEquals("7", activity.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("Orchard Stn/lucky Plaza", activity.findViewById<TextView>(R.id.secondaryView).text.toString())
        // Markers titled "Arriving…" are buses and all others are stops; the opened stop's marker
        // has its info window shown.
        val stops = map.markers.filter { !it.title.startsWith("Arriving") }
        assertEquals(setOf("Tanglin Mall", "Orchard Stn/lucky Plaza", "Lucky Plaza", "Far East Plaza"), stops.map { it.title }.toSet())
        assertTrue(stops.filter { it.title == "Orchard Stn/lucky Plaza" }.any { it.isInfoWindowShown })
        assertEquals(4, map.polylines.single().points.size)
        assertEquals(3, map.markers.count { it.title.startsWith("Arriving") || it.title == "Arriving now" })
    }

    @Test
    fun pollingGoesOnAfterAnErrorAndStopsOnPause() {
        // Failing is switched on before opening so that the first poll fails.
        TestSupport.eta.setFailing(true)
        val (activity, _) = open()
        TestSupport.waitUntil { timings(activity) == "N/A" }
        TestSupport.eta.setFailing(false)
        // The 15000 ms limit allows for the next scheduled poll after the failure, by which time
        // the card must recover to times in minutes.
        TestSupport.waitUntil(15000) { timings(activity).contains("min") }
        controller.pause()
        val polled = TestSupport.eta.requests.size
        // After the pause, three refresh intervals pass on the main looper and no new request may
        // be recorded.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AppConfig.refreshIntervalMs * 3))
        TestSupport.waitUntil { true }
        assertEquals(polled, TestSupport.eta.requests.size)
    }

    @Test
    fun pausingRemovesTheBusPinsAndResumingPollsIntoTheCardAgain() {
        val (activity, map) = open()
        TestSupport.waitUntil { timings(activity).contains("min") && map.markers.any { it.title.startsWith("Arriving") } }
        controller.pause()
        // Pausing removes the bus markers at once; a resume with failing requests must then write
        // "N/A" into the card, which proves polling restarted.
        assertTrue(map.markers.none { it.title.startsWith("Arriving") })
        TestSupport.eta.setFailing(true)
        controller.resume()
        TestSupport.waitUntil { timings(activity) == "N/A" }
    }

    @Test
    fun tappingTheTimingsWhilePollingKeepsOnePollingChain() {
        val (activity, _) = open()
        TestSupport.waitUntil { timings(activity).contains("min") }
        repeat(2) {
            activity.findViewById<View>(R.id.itemView).findViewById<BusTimingsView>(R.id.busTimingsView).performClick()
            TestSupport.waitUntil { timings(activity).contains("min") }
        }
        // idleFor(0) runs work that is already due so the baseline excludes it; one interval
        // later, exactly one new request means the two taps did not add a second repeating chain.
        TestSupport.idleFor(0)
        val before = TestSupport.eta.requests.size
        TestSupport.idleFor(AppConfig.refreshIntervalMs)
        assertEquals(before + 1, TestSupport.eta.requests.size)
    }

    @Test
    fun aRequestInFlightWhenPausedDoesNotRestartPolling() {
        val (activity, _) = open()
        TestSupport.waitUntil { timings(activity).contains("min") }
        activity.findViewById<View>(R.id.itemView).findViewById<BusTimingsView>(R.id.busTimingsView).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // The sleep gives the tapped request time to be in flight on a background thread before
        // the pause; its completion must not schedule another poll over the next two intervals.
        Thread.sleep(300)
        controller.pause()
        val before = TestSupport.eta.requests.size
        TestSupport.idleFor(AppConfig.refreshIntervalMs * 2)
        assertEquals(before, TestSupport.eta.requests.size)
    }

    @Test
    fun leavingBeforeTheStopsLoadStartsNoPolling() {
        // The activity is destroyed right after setup, before the stops can load, and no request
        // may follow within two intervals.
        Robolectric.buildActivity(ServiceAndStopMapActivity::class.java, intent()).setup().pause().stop().destroy()
        TestSupport.idleFor(0)
        val before = TestSupport.eta.requests.size
        TestSupport.idleFor(AppConfig.refreshIntervalMs * 2)
        assertEquals(before, TestSupport.eta.requests.size)
    }

    @Test
    fun aStopsInfoWindowOpensThatStopAndTheCardAndMenuOpenTheirScreens() {
        val (activity, map) = open()
        TestSupport.waitUntil { map.markers.any { it.title == "Lucky Plaza" } }
        TestSupport.startedIntents()
        // The info-window listener is called directly with the Lucky Plaza marker, which opens
        // that stop rather than the one the screen was opened for.
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.first { it.title == "Lucky Plaza" })
        assertEquals("09037", TestSupport.startedIntent(StopActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.id)
        activity.findViewById<View>(R.id.itemView).performClick()
        assertEquals("7", TestSupport.startedIntent(ServiceActivity::class.java).getParcelableExtra<Service>(AppConfig.BundleKeys.busKey)!!.name)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_add_bookmark))
        assertEquals("09022", TestSupport.startedIntent(AddBookmarkActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.stopKey)!!.id)
    }
}
