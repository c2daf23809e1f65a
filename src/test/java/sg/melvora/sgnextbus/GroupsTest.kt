/*
 * Robolectric tests for the main screen's group tabs: adding, renaming and deleting groups with
 * undo, bookmark rows with arrival times, periodic reloads and the floating button. The tabs are
 * Nearby followed by one tab per stored group, so the two seeded groups Home and Office give
 * three. start can save groups before launching and then waits for the matching tab count. Other
 * helpers answer the latest MaterialDialog, press the snackbar's undo action and open a group's
 * page by index. Each polls TestSupport.waitUntil because the screen updates asynchronously.
 */
package sg.melvora.sgnextbus

import ads.AppConfig
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import database.GroupDatabase
import java.util.LinkedList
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.activity.SearchAddBookmarkActivity
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.service.NotifyService
import sg.melvora.sgnextbus.view.BusTimingsView

@RunWith(RobolectricTestRunner::class)
class GroupsTest {

    @Before
    fun setUp() {
        // installDb is false here; these tests work only from stored groups.
        TestSupport.prepare(installDb = false)
    }

    private fun start(vararg groups: Group): MainActivity {
        // saveGroups replaces the stored list, as a later test shows, so any groups passed take
        // the place of the seeded Home and Office.
        if (groups.isNotEmpty()) GroupDatabase.get(RuntimeEnvironment.getApplication()).saveGroups(arrayOf(*groups))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Expected tab count is 3 when no groups are passed (Nearby plus the two seeded groups),
        // otherwise one more than the number passed; three groups give 4.
        TestSupport.waitUntil { tabs(activity).size == (if (groups.isEmpty()) 3 else groups.size + 1) }
        return activity
    }

    private fun tabs(activity: MainActivity): List<String> {
        val layout = activity.findViewById<TabLayout>(R.id.tabs)
        return (0 until layout.tabCount).map { layout.getTabAt(it)!!.text.toString() }
    }

    private fun pager(activity: MainActivity) = activity.findViewById<ViewPager2>(R.id.pager)

    /**
     * Calls the activity's menu handler directly with a fake item instead of going through the
     * toolbar.
     */
    private fun menu(activity: MainActivity, id: Int) = activity.onOptionsItemSelected(RoboMenuItem(id))

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Types into the current input dialog and confirms; the trailing wait lets the work it starts
     * finish.
     */
    private fun answer(text: String) {
        val input = dialog()
        input.inputEditText!!.setText(text)
        input.getActionButton(DialogAction.POSITIVE).performClick()
        TestSupport.waitUntil { true }
    }

    private fun undo(activity: MainActivity) {
        // The snackbar's action button exists only once the snackbar is shown, so it is awaited
        // before the click.
        TestSupport.waitUntil { activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action) != null }
        activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        TestSupport.waitUntil { true }
    }

    /**
     * Selects the page, then waits until its fragment, tagged "f" plus the index, has a view,
     * because pages are built only when shown.
     */
    private fun groupList(activity: MainActivity, index: Int): View {
        pager(activity).currentItem = index
        TestSupport.waitUntil { activity.supportFragmentManager.findFragmentByTag("f$index")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("f$index")!!.requireView()
    }

    @Test
    fun addGroupShowsItsTabThenDecliningTheBookmarkOffersUndo() {
        val activity = start()
        menu(activity, R.id.action_add_group)
        // The confirm button is disabled until a name is typed.
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled)
        answer("Gym")
        assertEquals(listOf("Nearby", "Home", "Office", "Gym"), tabs(activity))
        // The new group's tab, index 3, becomes the current page.
        assertEquals(3, pager(activity).currentItem)
        assertEquals("Group Gym added", ShadowToast.getTextOfLatestToast())

        // After the group is added, a second dialog offers to add a bookmark; declining leaves an
        // undo snackbar that removes the group again.
        assertEquals("Add a bookmark?", dialog().titleView.text.toString())
        dialog().getActionButton(DialogAction.NEGATIVE).performClick()
        undo(activity)
        TestSupport.waitUntil { tabs(activity).size == 3 }
    }

    @Test
    fun acceptingTheBookmarkPromptOpensTheAddBookmarkSearchForTheGroup() {
        val activity = start()
        menu(activity, R.id.action_add_group)
        answer("Gym")
        TestSupport.startedIntents()
        // Accepting the prompt opens the search screen for the new group.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        val intent = TestSupport.startedIntent(SearchAddBookmarkActivity::class.java)
        assertEquals("Gym", intent.getParcelableExtra<Group>(AppConfig.BundleKeys.groupKey)!!.name)
    }

    @Test
    fun renameAndUndo() {
        val activity = start()
        // Index 1 is Home; index 0 is Nearby, which is not a group.
        pager(activity).currentItem = 1
        menu(activity, R.id.menu_rename_group)
        // The rename dialog starts filled with the current name.
        assertEquals("Home", dialog().inputEditText!!.text.toString())
        answer("House")
        assertEquals(listOf("Nearby", "House", "Office"), tabs(activity))
        undo(activity)
        TestSupport.waitUntil { tabs(activity) == listOf("Nearby", "Home", "Office") }
    }

    @Test
    fun deleteSelectsThePreviousTabAndUndoPutsTheGroupBackInPlace() {
        // Tabs start as Nearby, Home, Office, Gym. Deleting the current Office tab (index 2)
        // should select Home at index 1, and undo should put Office back in its old place rather
        // than at the end.
        val activity = start(Group("Home"), Group("Office"), Group("Gym"))
        pager(activity).currentItem = 2
        menu(activity, R.id.menu_delete_group)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        TestSupport.waitUntil { tabs(activity) == listOf("Nearby", "Home", "Gym") }
        assertEquals(1, pager(activity).currentItem)
        undo(activity)
        TestSupport.waitUntil { tabs(activity) == listOf("Nearby", "Home", "Office", "Gym") }
    }

    @Test
    fun onTheNearbyTabRenameAndDeleteAreHiddenAndSayNotAGroup() {
        val activity = start()
        // A fake menu put through create and prepare shows the menu for the Nearby tab, which is
        // current at start.
        val menu = org.robolectric.fakes.RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.menu_rename_group).isVisible)
        assertFalse(menu.findItem(R.id.menu_delete_group).isVisible)
        // Even when called directly, delete on Nearby only shows a "Not a group" dialog, and both
        // groups stay stored.
        menu(activity, R.id.menu_delete_group)
        assertEquals("Not a group", dialog().titleView.text.toString())
        assertEquals(2, GroupDatabase.get(activity).groupCount)
    }

    @Test
    fun aGroupTabShowsItsBookmarksWithArrivalTimes() {
        // Home holds one bookmark, service 7 at the orchard stop; Office stays empty.
        val activity = start(Group("Home", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard))), Group("Office"))
        val list = groupList(activity, 1).findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for the row and for a timing text containing "min", which appears only after the
        // arrival lookup has answered.
        TestSupport.waitUntil { list.childCount == 1 && list.getChildAt(0).findViewById<BusTimingsView>(R.id.busTimingsView).text.contains("min") }
        val row = list.getChildAt(0)
        assertEquals("7", row.findViewById<TextView>(R.id.titleText).text.toString())
        // The title shows the service number and the secondary line shows the stop name.
        assertEquals("Orchard Stn/lucky Plaza", row.findViewById<TextView>(R.id.secondaryView).text.toString())
    }

    @Test
    fun tappingATimingNearTheStopHandsThePairToNotifications() {
        // The device is placed near the stop, and the test waits until the location service
        // reports it before tapping, so the tap happens near the stop.
        TestSupport.placeDevice(1.3046, 103.8330)
        val activity = start(Group("Home", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard))), Group("Office"))
        TestSupport.waitUntil { ads.LocationService.getLastLocation() != null }
        val list = groupList(activity, 1).findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.busTimingsView).performClick()
        // The tapped service-stop pair must become the only key in NotifyService's monitored map.
        TestSupport.waitUntil { NotifyService.monitoredMap.isNotEmpty() }
        assertEquals(TestSupport.service7 to TestSupport.orchard, NotifyService.monitoredMap.keys.single())
    }

    @Test
    fun longPressDeletesTheBookmarkAndUndoRestoresIt() {
        val activity = start(Group("Home", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard))), Group("Office"))
        val root = groupList(activity, 1)
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.childCount == 1 }
        // A long press asks for confirmation. Confirming removes the row, stores Home with no
        // entries and shows the empty state; undo restores both the row and the entry.
        list.getChildAt(0).performLongClick()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        TestSupport.waitUntil { list.childCount == 0 }
        // Stored index 0 is Home, shown on tab 1.
        assertTrue(GroupDatabase.get(activity).loadGroups()!![0].entries.isEmpty())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.emptyState).visibility)
        undo(activity)
        TestSupport.waitUntil { list.childCount == 1 }
        assertEquals(listOf(TestSupport.service7 to TestSupport.orchard), GroupDatabase.get(activity).loadGroups()!![0].entries)
    }

    @Test
    fun aTabWhoseGroupWasRemovedShowsTheEmptyStateOnResume() {
        // Saved directly before launch so that Office, on tab 2, holds one bookmark.
        GroupDatabase.get(RuntimeEnvironment.getApplication())
            .saveGroups(arrayOf(Group("Home"), Group("Office", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard)))))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = groupList(controller.get(), 2)
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.childCount == 1 }
        // Replaces storage with Home alone, so Office disappears behind the open screen; the pause
        // and resume makes the page notice and show its empty state.
        GroupDatabase.get(controller.get()).saveGroups(arrayOf(Group("Home")))
        controller.pause().resume()
        TestSupport.waitUntil { root.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
    }

    @Test
    fun anEmptyGroupShowsTheEmptyState() {
        val activity = start()
        val root = groupList(activity, 1)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.emptyState).visibility)
        assertEquals("No bookmarks yet", root.findViewById<TextView>(R.id.emptyStateTitle).text.toString())
    }

    @Test
    fun theShownGroupReloadsPeriodicallyAndStopsWhenLeft() {
        // Counts arrival requests made before this test so the assertions compare differences.
        val before = TestSupport.eta.requests.size
        val activity = start(Group("Home", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard))), Group("Office"))
        groupList(activity, 1)
        // Opening the page makes one request.
        TestSupport.waitUntil { TestSupport.eta.requests.size == before + 1 }
        // Advancing the main looper by requestTimeoutMs brings exactly one more request, so that
        // value acts as the reload period here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AppConfig.requestTimeoutMs))
        TestSupport.waitUntil { TestSupport.eta.requests.size == before + 2 }
        // Switching to tab 2 should stop Home's reloads: after twice the period the count must
        // still be before + 2.
        pager(activity).currentItem = 2
        TestSupport.waitUntil { true }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AppConfig.requestTimeoutMs * 2))
        TestSupport.waitUntil { true }
        assertEquals(before + 2, TestSupport.eta.requests.size)
    }

    @Test
    fun theFabOffersTheAddActions() {
        val activity = start()
        // Opening the speed-dial menu and firing its add-group item must reach the same handler as
        // the toolbar menu.
        val popup = activity.findViewById<io.github.yavski.fabspeeddial.FabSpeedDial>(R.id.fab).openMenu()
        popup.menu.performIdentifierAction(R.id.action_add_group, 0)
        assertEquals("Add group", dialog().titleView.text.toString())
    }

    @Test
    fun listScrollingMovesTheFab() {
        val activity = start()
        val fab = activity.findViewById<View>(R.id.fab)
        (activity as util.ActivityWithFAB).onListScrolled(40)
        assertEquals(40f, fab.translationY)
    }
}
