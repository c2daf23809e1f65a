/*
 * Robolectric tests for bookmarking. They cover the add-bookmark dialog, which saves a
 * service-stop pair into a group and reports back to the main screen, and the search screen, whose
 * map markers and text search open a stop in add mode. Helpers build each activity from an intent.
 * Every step that triggers asynchronous work is followed by TestSupport.waitUntil, so assertions
 * never read a half-loaded view.
 */
package sg.melvora.sgnextbus

import ads.AppConfig
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import database.GroupDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.activity.SearchAddBookmarkActivity
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop

@RunWith(RobolectricTestRunner::class)
class AddBookmarkTest {

    @Before
    fun setUp() {
        // installDb is true here because the map and search tests read stops, and one test edits
        // busguides_flat.db in the app's database directory.
        TestSupport.prepare(installDb = true)
    }

    /**
     * Launches the add-bookmark screen for TestSupport.service7 at TestSupport.orchard, with the
     * given group or none, and returns only once the dialog's group radio list exists, because the
     * dialog appears after setup returns.
     */
    private fun addBookmark(group: Group?): AddBookmarkActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AddBookmarkActivity::class.java)
            .putExtra(AppConfig.BundleKeys.serviceKey, TestSupport.service7)
            .putExtra(AppConfig.BundleKeys.stopKey, TestSupport.orchard)
            .putExtra(AppConfig.BundleKeys.groupKey, group)
        val activity = Robolectric.buildActivity(AddBookmarkActivity::class.java, intent).setup().get()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<RadioGroup>(R.id.groupsRadioGroup) != null }
        return activity
    }

    /**
     * The most recently shown dialog; the !! throws if none has appeared.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog()!!

    /**
     * Label of the checked radio button. If nothing is checked, checkedRadioButtonId is -1,
     * findViewById returns null and the call fails.
     */
    private fun checkedGroup(dialog: android.app.Dialog = dialogView()): String {
        val radios = dialog.findViewById<RadioGroup>(R.id.groupsRadioGroup)
        return radios.findViewById<RadioButton>(radios.checkedRadioButtonId).text.toString()
    }

    @Test
    fun choosingAGroupSavesTheBookmarkAndTheResultSelectsItsTabInMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager2>(R.id.pager)
        // Tab 2 is Office (tab 0 is Nearby, tab 1 is Home), so the add-bookmark action must hand
        // Office to the search screen.
        pager.currentItem = 2
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_add_bookmark))
        val search = TestSupport.startedIntent(SearchAddBookmarkActivity::class.java)
        assertEquals("Office", search.getParcelableExtra<Group>(AppConfig.BundleKeys.groupKey)!!.name)
        // Moving off tab 2 here lets the later wait prove that the returned result switches the
        // pager back.
        pager.currentItem = 0
        TestSupport.waitUntil { true }

        // Index 1 of the stored groups is Office, so the dialog should preselect it.
        val activity = addBookmark(GroupDatabase.get(main).loadGroups()!![1])
        assertEquals("Office", checkedGroup())
        dialogView().findViewById<Button>(R.id.addButton).performClick()
        TestSupport.waitUntil { activity.isFinishing }
        // The save lands in Office as its single service-stop entry.
        assertEquals(listOf(TestSupport.service7 to TestSupport.orchard), GroupDatabase.get(main).loadGroups()!![1].entries)
        assertEquals("Service 7 at Orchard Stn/lucky Plaza added to Office", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // Delivers the add screen's result to main as the answer to the search request; main
        // should then select the group's tab and show the new row.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        TestSupport.waitUntil { pager.currentItem == 2 }
        // ViewPager2's fragment adapter tags pages "f" plus the item id, so "f2" is the Office
        // page.
        val list = main.supportFragmentManager.findFragmentByTag("f2")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.childCount == 1 }
    }

    @Test
    fun aNewGroupIsAddedAndSelectedInTheDialog() {
        // With no group passed, the dialog checks the first group, Home.
        addBookmark(null)
        val bookmarkDialog = dialogView()
        assertEquals("Home", checkedGroup())
        bookmarkDialog.findViewById<Button>(R.id.newGroupButton).performClick()
        val input = ShadowDialog.getLatestDialog() as MaterialDialog
        // The confirm button stays disabled while the name is empty.
        assertTrue(!input.getActionButton(DialogAction.POSITIVE).isEnabled)
        input.inputEditText!!.setText("Gym")
        input.getActionButton(DialogAction.POSITIVE).performClick()
        TestSupport.waitUntil { true }
        // The new group is appended after Home and Office and becomes the checked radio in the
        // bookmark dialog, which is still open.
        assertEquals(listOf("Home", "Office", "Gym"), GroupDatabase.get(RuntimeEnvironment.getApplication()).groupNames!!.toList())
        assertEquals("Gym", checkedGroup(bookmarkDialog))
    }

    @Test
    fun cancelClosesWithoutSaving() {
        val activity = addBookmark(null)
        dialogView().findViewById<Button>(R.id.cancelButton).performClick()
        TestSupport.waitUntil { activity.isFinishing }
        // Cancelling saves nothing: every group keeps an empty entry list.
        assertTrue(GroupDatabase.get(activity).loadGroups()!!.all { it.entries.isEmpty() })
    }

    /**
     * Opens the search screen for group Office and waits for its map, returning both so tests can
     * read markers and fire the map's listeners directly.
     */
    private fun searchScreen(): Pair<SearchAddBookmarkActivity, GoogleMap> {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchAddBookmarkActivity::class.java)
            .putExtra(AppConfig.BundleKeys.groupKey, Group("Office"))
        val activity = Robolectric.buildActivity(SearchAddBookmarkActivity::class.java, intent).setup().get()
        var map: GoogleMap? = null
        activity.findViewById<MapView>(R.id.mapview).getMapAsync { map = it }
        TestSupport.waitUntil { map != null }
        return activity to map!!
    }

    @Test
    fun theMapShowsStopsAroundTheDeviceOnceAndAnInfoWindowOpensTheStopInAddMode() {
        // Places the device near the orchard stop so the screen loads the stops around it.
        TestSupport.placeDevice(1.3046, 103.8330)
        val (_, map) = searchScreen()
        // Polls until seven distinct stop ids are on the map; the set ignores duplicate markers.
        TestSupport.waitUntil { map.markers.map { it.snippet }.toSet().size == 7 }
        val ids = map.markers.map { it.snippet }.toSet()
        val count = map.markers.size
        // Zooming re-runs the camera handling; the unchanged marker count shows that stops already
        // shown are not added again.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(map.cameraPosition.target, 16f))
        TestSupport.waitUntil { true }
        assertEquals(count, map.markers.size)
        assertTrue(ids.contains("09038"))
        val marker = map.markers.first { it.snippet == "09038" }
        // A marker's tag lists the services calling at the stop, separated by commas.
        assertEquals("7, 36, 190", marker.tag)
        TestSupport.startedIntents()
        map.onInfoWindowClickListener.onInfoWindowClick(marker)
        val stop = TestSupport.startedIntent(StopActivity::class.java)
        assertEquals("09038", stop.getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.id)
        // The stop opens in add mode and carries the group the search was started for.
        assertTrue(stop.getBooleanExtra(AppConfig.BundleKeys.addBookmarkModeKey, false))
        assertEquals("Office", stop.getParcelableExtra<Group>(AppConfig.BundleKeys.groupKey)!!.name)
    }

    @Test
    fun anInfoWindowOpensItsOwnStopWhenOppositeStopsShareAName() {
        // Renames stop 09038 in the routes table so that two stops share a name, shown title-cased
        // as Lucky Plaza; each marker must still open its own stop.
        android.database.sqlite.SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("busguides_flat.db").path, null, 0)
            .use { it.execSQL("UPDATE routes SET stop_name = ? WHERE real_stop_id = ?", arrayOf("LUCKY PLAZA", "09038")) }
        TestSupport.placeDevice(1.3046, 103.8330)
        val (_, map) = searchScreen()
        TestSupport.waitUntil { map.markers.filter { it.title == "Lucky Plaza" }.map { it.snippet }.toSet().size == 2 }
        for (marker in map.markers.filter { it.title == "Lucky Plaza" }) {
            // Each click must resolve through the marker's snippet id rather than its title, or
            // both markers would open the same stop.
            map.onInfoWindowClickListener.onInfoWindowClick(marker)
            assertEquals(marker.snippet, TestSupport.startedIntent(StopActivity::class.java).getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.id)
        }
    }

    /**
     * The Config annotation swaps in the LuckyPlazaGeocoder shadow for this test only.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = [LuckyPlazaGeocoder::class])
    fun typedTextListsStopsThatOpenInAddMode() {
        TestSupport.placeDevice(1.3046, 103.8330)
        val (activity, _) = searchScreen()
        activity.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("far east", false)
        val results = activity.findViewById<RecyclerView>(R.id.searchResultList)
        // Waits until the result list is visible and holds exactly two rows for the query "far
        // east".
        TestSupport.waitUntil { results.visibility == android.view.View.VISIBLE && results.childCount == 2 }
        TestSupport.startedIntents()
        results.getChildAt(0).performClick()
        val stop = TestSupport.startedIntent(StopActivity::class.java)
        assertTrue(stop.getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.name.contains("Far East Plaza"))
        assertTrue(stop.getBooleanExtra(AppConfig.BundleKeys.addBookmarkModeKey, false))
    }

    @Test
    fun withoutLocationTheErrorDialogShows() {
        // With no device location placed, the search screen shows a MaterialDialog titled Error.
        searchScreen()
        TestSupport.waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text == "Error" }
    }
}
