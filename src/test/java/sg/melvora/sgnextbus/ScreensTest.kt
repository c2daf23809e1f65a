/*
 * Robolectric tests drive the search, stop and service screens against the database that
 * TestSupport.prepare installs before each test, with Geocoder calls answered by
 * LuckyPlazaGeocoder. Each test builds an activity and polls with TestSupport.waitUntil until
 * background loads reach the views. It then acts through clicks, menu items, touch events or the
 * ActivityController. Navigation is checked in two steps: TestSupport.startedIntents() is called
 * just before an action so earlier intents are drained, and then the test reads the extras of the
 * intent TestSupport.startedIntent returns for the expected activity class. The find and search
 * helpers locate views by type rather than by id.
 */
package sg.melvora.sgnextbus

import ads.AppConfig
import ads.DBModelHelper
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.SearchSectionAdapter
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.activity.SearchAllActivity
import sg.melvora.sgnextbus.activity.ServiceActivity
import sg.melvora.sgnextbus.activity.ServiceAndStopMapActivity
import sg.melvora.sgnextbus.activity.ServiceRouteMapActivity
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.model.Direction
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.response.SearchResponse
import sg.melvora.sgnextbus.view.BusTimingsView

/** Geocodes one place, for the address search. */
@Implements(Geocoder::class)
class LuckyPlazaGeocoder {
    /**
     * Robolectric calls this in place of Geocoder.getFromLocationName. The max argument is ignored
     * and the prefix check is case-sensitive, so "Lucky" or "lucky plaza" get an empty list, while
     * "Lucky Plaza" or "Lucky Plaza Mall" get one Address at a fixed latitude and longitude.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> {
        if (!name.startsWith("Lucky Plaza")) return emptyList()
        // Only the coordinates are set on the returned Address, so every other field keeps its
        // default.
        val address = Address(Locale.getDefault())
        address.latitude = 1.3053
        address.longitude = 103.8339
        return listOf(address)
    }
}

/**
 * The shadow applies to every test in this class, so any Geocoder lookup made during them returns
 * the fixed result above.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LuckyPlazaGeocoder::class])
class ScreensTest {

    @Before
    fun setUp() {
        // Passing installDb = true gives every test the database before any screen opens;
        // StartTest passes false so it can watch the first launch copy the database itself.
        TestSupport.prepare(installDb = true)
    }

    /**
     * Searches depth-first, parent before children. It returns the root itself if it is a T,
     * otherwise the first match found while walking children in index order, or null when nothing
     * in the subtree matches. For a decor view whose toolbar holds a SearchView, the whole toolbar
     * branch is searched before any later sibling.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        // The non-local return inside let leaves find as soon as one child's subtree yields a
        // match, skipping the remaining siblings.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /**
     * Opens SearchAllActivity and types the query without submitting, so results come only from
     * the screen reacting to text changes.
     */
    private fun search(text: String): SearchAllActivity {
        val activity = Robolectric.buildActivity(SearchAllActivity::class.java).setup().get()
        // The SearchView is not guaranteed to be in the hierarchy right after setup(), so this
        // wait must come before the !! below, which would otherwise throw.
        TestSupport.waitUntil { find(activity.window.decorView, SearchView::class.java) != null }
        find(activity.window.decorView, SearchView::class.java)!!.setQuery(text, false)
        return activity
    }

    @Test
    fun searchListsMatchingServicesAndStopsAndOpensThem() {
        val activity = search("19")
        val list = activity.findViewById<RecyclerView>(R.id.searchResults)
        // Results arrive asynchronously, so both the section row "Services" and the service row
        // must be present before the click.
        TestSupport.waitUntil { TestSupport.rows(list).contains("Services") && TestSupport.rows(list).contains("190 SMRT") }
        // Waiting for the progress view to hide lets the search finish before row positions are
        // read for the click.
        TestSupport.waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        // The return value is discarded; the call drains the intents started so far, so
        // startedIntent sees only the one from the click.
        TestSupport.startedIntents()
        // An index from rows(list) is used as a child index, which holds only while the matching
        // row is laid out among the RecyclerView's children.
        list.getChildAt(TestSupport.rows(list).indexOf("190 SMRT")).performClick()
        assertEquals("190", TestSupport.startedIntent(ServiceActivity::class.java).getParcelableExtra<Service>(AppConfig.BundleKeys.busKey)!!.name)

        // The same activity is reused for a second query, which checks that a new term replaces
        // the earlier results and that a stop row opens StopActivity.
        find(activity.window.decorView, SearchView::class.java)!!.setQuery("lucky", false)
        TestSupport.waitUntil { TestSupport.rows(list).any { it.startsWith("Opp Lucky Plaza") } }
        list.getChildAt(TestSupport.rows(list).indexOfFirst { it.startsWith("Opp Lucky Plaza") }).performClick()
        assertEquals("09038", TestSupport.startedIntent(StopActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.id)
    }

    @Test
    fun recreationKeepsTheSearchTerm() {
        // The controller is kept because recreate() swaps in a new activity; every later read goes
        // through controller.get() to reach the current instance.
        val controller = Robolectric.buildActivity(SearchAllActivity::class.java).setup()
        TestSupport.waitUntil { find(controller.get().window.decorView, SearchView::class.java) != null }
        find(controller.get().window.decorView, SearchView::class.java)!!.setQuery("lucky", false)
        val list = controller.get().findViewById<RecyclerView>(R.id.searchResults)
        // Waiting for results first ensures the query was applied before recreation.
        TestSupport.waitUntil { list.adapter!!.itemCount > 0 }
        controller.recreate()
        // The ?. allows for the rebuilt SearchView not being attached yet; the wait ends only once
        // its restored query equals "lucky".
        TestSupport.waitUntil { find(controller.get().window.decorView, SearchView::class.java)?.query?.toString() == "lucky" }
    }

    @Test
    fun searchWithoutMatchShowsTheEmptyTextAndClearingEmptiesTheList() {
        val activity = search("zzzz")
        TestSupport.waitUntil { activity.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        find(activity.window.decorView, SearchView::class.java)!!.setQuery("", false)
        // Clearing the query hides the empty text as INVISIBLE, not GONE, and the adapter is then
        // expected to hold zero items.
        TestSupport.waitUntil { activity.findViewById<View>(R.id.emptyText).visibility == View.INVISIBLE }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.searchResults).adapter!!.itemCount)
    }

    @Test
    fun stopsFoundWithoutAServiceListStillShow() {
        val response = SearchResponse()
        response.serviceList = null
        response.stopList = mutableListOf(TestSupport.orchard)
        // With a null service list and one stop, the count of 2 is the stop row plus one section
        // row, so a missing service list adds nothing instead of failing.
        assertEquals(2, SearchSectionAdapter(response).itemCount)
    }

    @Test
    fun addressesLongerThanFiveCharactersAreGeocodedToStopsNearby() {
        val context = RuntimeEnvironment.getApplication()
        // Starting from a non-null empty list makes the assertNull below prove that the callback
        // ran synchronously and passed null for the five-character "Lucky".
        var short: List<Stop>? = listOf()
        DBModelHelper.searchStopsByAddress(context, "Lucky") { short = it }
        assertNull(short)
        var found: List<Stop>? = null
        // "Lucky Plaza" has 11 characters, so the lookup goes ahead and the wait is needed before
        // found can be read.
        DBModelHelper.searchStopsByAddress(context, "Lucky Plaza") { found = it }
        TestSupport.waitUntil { found != null }
        // The six ids are compared as a set, so the order in which stops are returned does not
        // matter.
        assertEquals(setOf("09022", "09023", "09037", "09038", "09047", "09048"), found!!.map { it.id }.toSet())
    }

    /**
     * Opens StopActivity for the Orchard stop with the given mode and the group "Office", and
     * returns only once three service rows are attached.
     */
    private fun stopScreen(addBookmarkMode: Boolean): StopActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), StopActivity::class.java)
            .putExtra(AppConfig.BundleKeys.busStopKey, TestSupport.orchard)
            .putExtra(AppConfig.BundleKeys.addBookmarkModeKey, addBookmarkMode)
            .putExtra(AppConfig.BundleKeys.groupKey, Group("Office"))
        val activity = Robolectric.buildActivity(StopActivity::class.java, intent).setup().get()
        // The ?. covers the list not being inflated yet; three is the number of services at this
        // stop, which the next test confirms as 7, 36 and 190.
        TestSupport.waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 3 }
        return activity
    }

    @Test
    fun stopScreenListsItsServicesWithArrivalTimes() {
        val activity = stopScreen(false)
        assertEquals("09022 • Orchard Stn/lucky Plaza", activity.title.toString())
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Each row's timings view shows "min" only after arrival data has loaded for it, so all
        // three rows are awaited before their names are read.
        TestSupport.waitUntil { (0 until 3).all { list.getChildAt(it).findViewById<BusTimingsView>(R.id.arrivalTimesView).text.contains("min") } }
        assertEquals(listOf("7", "36", "190"), (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.busNameTextView).text.toString() })
        // Recording the request count before the refresh lets the wait below detect exactly one
        // new ETA request.
        val before = TestSupport.eta.requests.size
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_refresh))
        TestSupport.waitUntil { TestSupport.eta.requests.size == before + 1 }
        // A refresh asks for the whole stop with an empty svc value, while tapping the third row's
        // timings below asks for service 190 alone.
        assertTrue(TestSupport.eta.requests.last().endsWith("busstop=09022&svc="))
        list.getChildAt(2).findViewById<View>(R.id.arrivalTimesView).performClick()
        TestSupport.waitUntil { TestSupport.eta.requests.last().endsWith("busstop=09022&svc=190") }
        TestSupport.startedIntents()
        // A short click on a row opens the map for that service and stop; the long click that
        // follows opens AddBookmarkActivity with the stop instead.
        list.getChildAt(1).performClick()
        assertEquals("36", TestSupport.startedIntent(ServiceAndStopMapActivity::class.java).getParcelableExtra<Service>(AppConfig.BundleKeys.serviceKey)!!.name)
        list.getChildAt(1).performLongClick()
        assertEquals("09022", TestSupport.startedIntent(AddBookmarkActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.stopKey)!!.id)
    }

    @Test
    fun aLongPressOnAServiceRowOnlyBookmarks() {
        val row = stopScreen(false).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1)
        TestSupport.startedIntents()
        // This is a real press sequence: ACTION_DOWN, then the main looper is advanced past the
        // long-press and tap timeouts plus 100 ms so the long-press callback fires, then ACTION_UP
        // at event time 1000.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100L))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        TestSupport.waitUntil { true }
        // Exactly one intent, for AddBookmarkActivity, shows that the ACTION_UP after the long
        // press did not also fire the row's click to the map screen.
        assertEquals(listOf(AddBookmarkActivity::class.java.name), TestSupport.startedIntents().map { it.component!!.className })
    }

    @Test
    fun servicesLoadedAfterTheStopScreenSavedItsStateStillShow() {
        // Reflection reaches DBModelHelper's private threadPoolContext; get(null) works because
        // the field is static.
        val field = DBModelHelper::class.java.getDeclaredField("threadPoolContext")
        field.isAccessible = true
        val dbThread = (field.get(null) as kotlinx.coroutines.ExecutorCoroutineDispatcher).executor
        val release = java.util.concurrent.CountDownLatch(1)
        // A task blocking on the latch occupies the database executor, so service loading queued
        // behind it on that executor cannot run yet.
        dbThread.execute { release.await() }
        val intent = Intent(RuntimeEnvironment.getApplication(), StopActivity::class.java)
            .putExtra(AppConfig.BundleKeys.busStopKey, TestSupport.orchard)
        val controller = Robolectric.buildActivity(StopActivity::class.java, intent).setup()
        // The activity is paused, stopped and has saved its state before the load is released, so
        // its results arrive after onSaveInstanceState.
        controller.pause().stop().saveInstanceState(android.os.Bundle())
        release.countDown()
        // The progress bar hiding shows the late results were applied while the activity was
        // stopped; after start and resume, the three rows must still be shown.
        TestSupport.waitUntil { controller.get().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        controller.start().resume()
        TestSupport.waitUntil { controller.get().findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 3 }
    }

    @Test
    fun inAddBookmarkModeRowsOfferAddInsteadOfTimings() {
        val activity = stopScreen(true)
        val menu = RoboMenu(activity)
        // In add-bookmark mode, onCreateOptionsMenu adds no items to a fresh menu.
        activity.onCreateOptionsMenu(menu)
        assertEquals(0, menu.size())
        val row = activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1)
        // Rows hide their timings view entirely (GONE) and offer addBookmarkButton instead.
        assertEquals(View.GONE, row.findViewById<View>(R.id.arrivalTimesView).visibility)
        TestSupport.startedIntents()
        row.findViewById<Button>(R.id.addBookmarkButton).performClick()
        val intent = TestSupport.startedIntent(AddBookmarkActivity::class.java)
        assertEquals("36", intent.getParcelableExtra<Service>(AppConfig.BundleKeys.serviceKey)!!.name)
        assertEquals("Office", intent.getParcelableExtra<Group>(AppConfig.BundleKeys.groupKey)!!.name)
        // This simulates AddBookmarkActivity returning RESULT_OK with groupIndex 1. The stop
        // screen must then finish and pass the same groupIndex back, which the default of 0 in
        // getIntExtra would not match.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_OK, Intent().putExtra("groupIndex", 1))
        assertTrue(activity.isFinishing)
        assertEquals(1, org.robolectric.Shadows.shadowOf(activity).resultIntent.getIntExtra("groupIndex", 0))
    }

    @Test
    fun serviceScreenShowsDirectionsStopsByRoadAndTodaysFirstAndLastBus() {
        // Forcing the 24-hour setting makes the first and last bus times format as "05:30" rather
        // than in a 12-hour form.
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.System.TIME_12_24, "24")
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceActivity::class.java)
            .putExtra(AppConfig.BundleKeys.busKey, Service("7"))
        val activity = Robolectric.buildActivity(ServiceActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Tabs appear asynchronously; the wait needs them visible with two tabs, one per direction
        // of service 7.
        TestSupport.waitUntil { tabs.visibility == View.VISIBLE && tabs.tabCount == 2 }
        assertEquals("TANGLIN MALL -\n FAR EAST PLAZA", tabs.getTabAt(0)!!.text.toString())
        // The expected times depend on the day the test runs: Sunday and Saturday each have their
        // own pair, and any other day expects "05:30" to "23:45".
        val expected = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "06:00" to "23:30"
            Calendar.SATURDAY -> "05:45" to "23:50"
            else -> "05:30" to "23:45"
        }
        assertEquals(expected, activity.findViewById<TextView>(R.id.firstBus).text.toString() to activity.findViewById<TextView>(R.id.lastBus).text.toString())

        val page = activity.findViewById<ViewPager>(R.id.pager)
        // The route list is found by type inside the pager's first child.
        val list = find(page.getChildAt(0), RecyclerView::class.java)!!
        // An itemCount of 7 is the full list, and at least four attached children are needed for
        // take(4) below.
        TestSupport.waitUntil { list.adapter!!.itemCount == 7 && list.childCount >= 4 }
        // Road rows such as "Tanglin Rd" come before the stops on that road, and each stop row
        // reads as name, id and a trailing " -".
        assertEquals(listOf("Tanglin Rd", "Tanglin Mall 09059 -", "Orchard Rd", "Orchard Stn/lucky Plaza 09022 -"), TestSupport.rows(list).take(4))
        // Tapping a stop row's timings loads arrivals for that row, which are awaited until its
        // text contains "min".
        list.getChildAt(1).findViewById<View>(R.id.busTimingsView).performClick()
        TestSupport.waitUntil { list.getChildAt(1).findViewById<BusTimingsView>(R.id.busTimingsView).text.contains("min") }

        TestSupport.startedIntents()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_map))
        val map = TestSupport.startedIntent(ServiceRouteMapActivity::class.java)
        // The map is opened with direction id 1 while the first page is showing.
        assertEquals(1, map.getParcelableExtra<Direction>(AppConfig.BundleKeys.directionKey)!!.id)
        list.getChildAt(1).performClick()
        assertEquals("09059", TestSupport.startedIntent(StopActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.id)
        list.getChildAt(1).performLongClick()
        assertEquals("09059", TestSupport.startedIntent(AddBookmarkActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.stopKey)!!.id)
    }

    @Test
    fun aServiceWithoutDirectionsShowsOneRoutePageAndOpensNoMap() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceActivity::class.java)
            .putExtra(AppConfig.BundleKeys.busKey, Service("999"))
        val activity = Robolectric.buildActivity(ServiceActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        TestSupport.waitUntil { tabs.visibility == View.VISIBLE }
        // Service "999" has no directions, so a single tab titled "Route 1" is shown and the map
        // menu item starts nothing.
        assertEquals(listOf("Route 1"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        TestSupport.startedIntents()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_map))
        assertTrue(TestSupport.startedIntents().isEmpty())
    }

    @Test
    fun routeMapShowsTheDirectionsStopsAndLine() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceRouteMapActivity::class.java)
            .putExtra(AppConfig.BundleKeys.busKey, Service("7"))
            .putExtra(AppConfig.BundleKeys.directionKey, Direction(2, "Scotts Rd", "OPP FAR EAST PLAZA", "Tanglin Rd", "OPP TANGLIN MALL"))
        val activity = Robolectric.buildActivity(ServiceRouteMapActivity::class.java, intent).setup().get()
        var map: GoogleMap? = null
        // getMapAsync delivers the map through a callback, so the wait covers both its arrival and
        // the drawing of four stop markers and one line.
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        TestSupport.waitUntil { map != null && map!!.markers.size == 4 && map!!.polylines.size == 1 }
        // Marker snippets hold the stop ids in route order for direction 2, and the single
        // polyline has four points, as many as there are stop markers.
        assertEquals(listOf("09048", "09038", "09023", "09051"), map!!.markers.map { it.snippet })
        assertEquals(4, map!!.polylines[0].points.size)
    }
}
