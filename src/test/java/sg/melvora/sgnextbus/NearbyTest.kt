/*
 * Robolectric tests of MainActivity's NearbyStopsFragment, found by its tag "f0": it loads stops
 * for the device position, fills arrival times from the ETA server and reacts to permission, taps
 * and lifecycle changes. TestSupport.placeDevice sets the position, TestSupport.eta records every
 * request URL, and loading is awaited with TestSupport.waitUntil before rows or requests are
 * checked. start() keeps the ActivityController, so tests that recreate the activity or cycle its
 * lifecycle must call it first. In the RecyclerView, row 0 is the stop header and the rows after
 * it hold a BusTimingsView.
 */
package sg.melvora.sgnextbus

import ads.AppConfig
import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.fragment.NearbyStopsFragment
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.activity.ServiceAndStopMapActivity
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.service.NotifyService
import sg.melvora.sgnextbus.view.BusTimingsView

@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    /**
     * Set only by start(). Tests that call recreate() or pause() read it afterwards, so it is
     * uninitialised until start() has run.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        TestSupport.prepare(installDb = false)
    }

    private fun start(): MainActivity {
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Fails the test if no fragment has this tag or if that fragment has another type.
     */
    private fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("f0") as NearbyStopsFragment

    /**
     * Reads only the children that are laid out now. Rows without a busTimingsView, such as the
     * header, give null and mapNotNull drops them, so there is one string per visible timing row.
     */
    private fun timings(list: RecyclerView) = (0 until list.childCount)
        .mapNotNull { list.getChildAt(it).findViewById<BusTimingsView>(R.id.busTimingsView)?.text?.toString() }

    @Test
    fun listsNearbyStopsWithArrivalMinutesFromTheEtaServer() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val list = fragment(start()).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until every visible timing shows minutes, so the header and request checks run
        // against a finished load and not against placeholder text.
        TestSupport.waitUntil { timings(list).isNotEmpty() && timings(list).all { it.contains("min") } }
        val header = list.getChildAt(0)
        assertEquals("09038", header.findViewById<TextView>(R.id.busStopId).text.toString())
        // An empty svc parameter means the first load asks for all services at stop 09038 in one
        // request.
        assertTrue(TestSupport.eta.requests.any { it.endsWith("busstop=09038&svc=") })
    }

    @Test
    fun tappingATimingReloadsItAndMonitorsThePair() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val list = fragment(start()).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { timings(list).any { it.contains("min") } }
        // Child 1 is the first timing row after the header at child 0. Tapping its timing both
        // reloads that service and adds it to NotifyService's monitored pairs.
        list.getChildAt(1).findViewById<View>(R.id.busTimingsView).performClick()
        TestSupport.waitUntil { NotifyService.monitoredMap.isNotEmpty() }
        // single() also asserts that the tap added exactly one pair. The key is destructured as
        // (service, stop).
        val (service, stop) = NotifyService.monitoredMap.keys.single()
        assertEquals("09038" to "7", stop.id to service.name)
        // The reload after the tap asks for service 7 only, unlike the all-services request of the
        // first load.
        assertTrue(TestSupport.eta.requests.any { it.endsWith("busstop=09038&svc=7") })
    }

    @Test
    fun aFailedReloadMarksTheStopsRowsUnavailable() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val nearby = fragment(start())
        val list = nearby.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { timings(list).isNotEmpty() && timings(list).all { it.contains("min") } }
        // Every ETA request after this fails. The reload is called directly rather than through a
        // timer.
        TestSupport.eta.setFailing(true)
        nearby.reloadArrivalTimes()
        // Rows that showed minutes before must all change to "N/A" after the failed reload.
        TestSupport.waitUntil { timings(list).all { it == "N/A" } }
    }

    @Test
    fun aSkippedReloadKeepsTheLastReloadTime() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val nearby = fragment(start())
        // Waits for a loaded list so that registerBus runs against existing rows.
        TestSupport.waitUntil { nearby.adapter.itemCount > 0 }
        // A reload time 5000 ms in the past counts as recent. registerBus must keep this exact
        // Date, which shows that it skipped the reload rather than restarting it.
        val recent = Date(Date().time - 5000)
        nearby.lastReloadTime = recent
        nearby.registerBus()
        assertEquals(recent, nearby.lastReloadTime)
    }

    @Test
    fun grantingThePermissionFromTheDialogLoadsTheStops() {
        val nearby = fragment(start())
        val root = nearby.requireView()
        // With no permission and no position, the empty state appears first.
        TestSupport.waitUntil { root.findViewById<View>(R.id.nearby_empty_state).visibility == View.VISIBLE }
        TestSupport.placeDevice(1.3046, 103.8330)
        // Feeds the result of the permission dialog straight to the fragment, using
        // LocationService's request code. The device is placed before this so that the load after
        // the grant finds stops.
        nearby.onRequestPermissionsResult(ads.LocationService.permissionRequestCode(),
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        TestSupport.waitUntil { nearby.adapter.itemCount > 0 }
    }

    @Test
    fun aRowOpensTheMapAndALongPressOpensAddBookmark() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val list = fragment(start()).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.childCount > 1 }
        TestSupport.startedIntents()
        // A tap on child 1 (service 7) opens the map. A long press on child 2 (service 36 at stop
        // 09038) opens AddBookmarkActivity with both the service and the stop as parcelable
        // extras.
        list.getChildAt(1).performClick()
        val map = TestSupport.startedIntent(ServiceAndStopMapActivity::class.java)
        assertEquals("7", map.getParcelableExtra<Service>(AppConfig.BundleKeys.serviceKey)!!.name)
        list.getChildAt(2).performLongClick()
        val intent = TestSupport.startedIntent(AddBookmarkActivity::class.java)
        assertEquals("36", intent.getParcelableExtra<Service>(AppConfig.BundleKeys.serviceKey)!!.name)
        assertEquals("09038", intent.getParcelableExtra<Stop>(AppConfig.BundleKeys.stopKey)!!.id)
    }

    @Test
    fun recreationRestoresTheListFromSavedState() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val list = fragment(start()).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.adapter!!.itemCount > 0 }
        val count = list.adapter!!.itemCount
        // recreate() destroys and rebuilds the activity. The new fragment's count is read with no
        // wait, so it must come from saved state and not from a new load.
        controller.recreate()
        assertEquals(count, fragment(controller.get()).adapter.itemCount)
    }

    @Test
    fun withoutPermissionAsksOnceAndShowsTheNoPermissionState() {
        val root = fragment(start()).requireView()
        TestSupport.waitUntil { root.findViewById<View>(R.id.nearby_empty_state).visibility == View.VISIBLE }
        assertTrue(root.findViewById<TextView>(R.id.nearby_empty_state_text).text.startsWith("SG NextBus needs your location"))
        assertEquals("Grant permission", root.findViewById<Button>(R.id.retryButton).text.toString())
        // Exactly one permission request may be started, even though the empty state is shown as
        // well.
        val requests = TestSupport.startedIntents().filter { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(1, requests.size)
    }

    @Test
    fun withPermissionButNoPositionShowsTheNoLocationState() {
        // Grants location permission without placing the device, so the fragment has permission
        // but no position.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val root = fragment(start()).requireView()
        TestSupport.waitUntil { root.findViewById<View>(R.id.nearby_empty_state).visibility == View.VISIBLE }
        assertEquals("SG NextBus could not find your location.", root.findViewById<TextView>(R.id.nearby_empty_state_text).text.toString())
        TestSupport.placeDevice(1.3046, 103.8330)
        // After a position becomes available, Retry must load the stops and hide the empty state.
        root.findViewById<Button>(R.id.retryButton).performClick()
        TestSupport.waitUntil { root.findViewById<View>(R.id.nearby_empty_state).visibility == View.GONE }
    }

    /**
     * Loads once, then notes the request count. It backdates the private locationRequestedAt by
     * lastRequestAgeMs through reflection and cycles the activity through pause, stop, start and
     * resume, so the fragment's resume logic sees a request of that age. Renaming the field breaks
     * this helper.
     */
    private fun loadThenComeBack(lastRequestAgeMs: Long): Int {
        TestSupport.placeDevice(1.3046, 103.8330)
        val nearby = fragment(start())
        val list = nearby.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { timings(list).any { it.contains("min") } }
        val before = TestSupport.eta.requests.size
        val requestedAt = NearbyStopsFragment::class.java.getDeclaredField("locationRequestedAt")
        requestedAt.isAccessible = true
        requestedAt.set(nearby, Date(Date().time - lastRequestAgeMs))
        controller.pause().stop().start().resume()
        return before
    }

    @Test
    fun comingBackWithinTheCacheExpiryDoesNotReload() {
        // A request 1000 ms old is expected to fall inside the cache expiry, so no new ETA request
        // may follow.
        val before = loadThenComeBack(1000)
        TestSupport.waitUntil { true }
        assertEquals(before, TestSupport.eta.requests.size)
    }

    @Test
    fun comingBackAfterTheCacheExpiryReloads() {
        // A request 2000 ms older than getCacheExpiryMs() has expired, so coming back must trigger
        // a new ETA request.
        val before = loadThenComeBack(AppConfig.getCacheExpiryMs() + 2000)
        TestSupport.waitUntil { TestSupport.eta.requests.size > before }
    }
}
