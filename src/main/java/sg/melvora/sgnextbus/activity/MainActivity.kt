/*
 * Hosts the main screen: a ViewPager2 whose page 0 is the nearby tab and whose page i+1 shows
 * stored group i, with tab titles read from GroupDatabase through TabLayoutMediator. Adding,
 * renaming and deleting a group each run as a MaterialDialog chain that writes to GroupDatabase,
 * calls notifyDataSetChanged on the pager adapter and offers a Snackbar undo that writes the
 * change back. The toolbar menu and the FAB speed dial both land in onOptionsItemSelected.
 * Lifecycle callbacks schedule a daily DB-updater job and start or stop NotifyService as window
 * focus changes. A companion WeakReference lets other code refresh the pager or stop that service
 * without keeping the activity alive.
 */
package sg.melvora.sgnextbus.activity

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import base.BaseActivity

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import ads.AnalyticsHelper
import ads.AppConfig
import ads.AppLog
import ads.FloatCallback
import ads.MapUtils
import ads.PremiumManager

import app.adapter.GroupPagerAdapter
import app.fragment.NearbyStopsFragment
import app.fragment.ServiceAndStopListFragment
import app.fragment.ServicesFragment

import database.GroupDatabase

import consent.ConsentHelper

import io.github.yavski.fabspeeddial.FabSpeedDial
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import java.lang.ref.WeakReference

import kotlin.math.min

import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.service.DBUpdaterService
import sg.melvora.sgnextbus.service.NotifyService
import util.ActivityWithFAB

/**
 * FloatCallback is served by accept, which shifts the FAB by a scroll delta, and by delayMillis,
 * which onPageSelected passes to scheduleRefresh.
 */
class MainActivity : BaseActivity(), FloatCallback, ActivityWithFAB {

    /**
     * Display height in pixels, read once in onCreate; accept uses it to bound how far the FAB may
     * slide down.
     */
    private var screenHeight = 0
    /**
     * On-screen x,y of the FAB, filled lazily by accept while the y slot is still 0, then reused.
     */
    private val fabLocation = IntArray(2)
    /**
     * Recomputed on every accept call from screenHeight, the cached FAB y and its measured height.
     */
    private var fabMaxY = 0f

    /**
     * Negative branch of the "add a bookmark?" dialog shown after a group is created: it closes
     * the dialog and offers an undo that removes the new group.
     */
    private fun showAddGroupSnackbar(activity: MainActivity, group: Group, dialog: MaterialDialog, action: DialogAction) {
        dialog.cancel()
        val pager = findViewById<ViewPager2>(R.id.pager)
        Snackbar.make(pager, R.string.info_add_group, Snackbar.LENGTH_SHORT)
                .setAction(R.string.undo) { v: View -> undoAddGroup(activity, group, v) }
                .show()
    }

    /**
     * The undo removes the same Group object that addGroup stored, then redraws the pages; the
     * clicked view is not used.
     */
    private fun undoAddGroup(activity: MainActivity, group: Group, v: View) {
        GroupDatabase.get(activity).removeGroup(group)
        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.adapter?.notifyDataSetChanged()
    }

    /**
     * selectionIndex is the group index (pager page minus 1), captured when the confirmation
     * dialog was opened.
     */
    private fun deleteGroupConfirmed(selectionIndex: Int, dialog: MaterialDialog, action: DialogAction, activity : MainActivity) {
        // Delete group, set the new adapter data, select the previous tab, display Snackbar with Undo option
        val groups = GroupDatabase.get(activity).loadGroups()
        // Groups are reloaded so the removed entry is the one stored at that index now; a null
        // list makes the !! below throw.
        val deletedGroup = groups?.get(selectionIndex)
        GroupDatabase.get(activity).removeGroup(deletedGroup!!)
        val userSelectedIndex = findViewById<ViewPager2>(R.id.pager).currentItem
        findViewById<ViewPager2>(R.id.pager).adapter?.notifyDataSetChanged()
        // Steps back one page: deleting the group on page 3 leaves page 2 selected, and deleting
        // from page 1 lands on page 0, the nearby tab.
        findViewById<ViewPager2>(R.id.pager).setCurrentItem(userSelectedIndex - 1)
        // The undo closure holds this copy rather than the removed object.
        val deletedGroupClone = deletedGroup.copy()
        Snackbar.make(findViewById<ViewPager2>(R.id.pager),
                R.string.info_deleted_group,
                Snackbar.LENGTH_SHORT).setAction(R.string.undo) { v: View ->
            undoDeleteGroup(activity, selectionIndex, deletedGroupClone, v)
        }.show()
        AnalyticsHelper.instance.logDeleteGroup()
    }

    /**
     * Reloads the current list, inserts the group back at its old index and saves the whole array;
     * a null load saves nothing. MutableList.add needs selectionIndex to be at most the list's
     * current size.
     */
    private fun undoDeleteGroup(activity: MainActivity, selectionIndex: Int, deletedGroup: Group, v: View) {
        val groups = GroupDatabase.get(activity).loadGroups()
        val groupsList = groups?.toMutableList()
        groupsList?.add(selectionIndex, deletedGroup)
        groupsList?.toTypedArray()?.let { GroupDatabase.get(activity).saveGroups(it) }
        findViewById<ViewPager2>(R.id.pager).adapter?.notifyDataSetChanged()
    }

    /**
     * TabLayoutMediator callback: position 0 gets the nearby title, and any other position p takes
     * the name of group p-1, so tab 3 shows groups[2]. Groups are reloaded for every tab.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int, activity : MainActivity) {
        if (position == 0) tab.text = activity.getString(R.string.title_nearby_tab) else {
            val groups = GroupDatabase.get(activity).loadGroups()
            tab.text = groups!![position - 1].name
        }
    }

    /**
     * Completion callback for MobileAds.initialize; it takes no action on the status.
     */
    private fun onAdsInitialized(it: InitializationStatus) {
    }

    /**
     * Starts NotifyService only when NotifyService.monitoredMap has entries and MapUtils reports
     * the app is not in the foreground. The intent goes into the companion so onWindowFocusChanged
     * and stopServiceIfRunning can stop it later. API 26 and above use startForegroundService,
     * older versions startService.
     */
    private fun startNotifyServiceIfNeeded(activity: MainActivity) {
        if (!NotifyService.monitoredMap.isEmpty()) {
            if (!MapUtils.isAppInForeground(activity)) {
                serviceIntent = Intent(activity, NotifyService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent)
                } else {
                    @Suppress("DEPRECATION")
                    activity.startService(serviceIntent)
                }
            }
        }
    }

    private fun showRenameGroupDialog() {
        // Page minus one gives the group index, so the nearby page yields -1 and the check below
        // catches it.
        val selectionIndex = findViewById<ViewPager2>(R.id.pager).currentItem - 1
        if (selectionIndex + 1 == 0) {  // Index 0 is nearby page
            MaterialDialog.Builder(this)
                    .title(R.string.not_a_group)
                    .content(R.string.not_a_group_message)
                    .positiveText(R.string.ok)
                    .show()
            return
        }
        val groups = GroupDatabase.get(this).loadGroups()
        val selectedGroup = groups?.get(selectionIndex)
        val oldName = selectedGroup?.name
        val activity = this
        // The input is prefilled with the current name, and an empty entry is refused because
        // allowEmptyInput is false; the index is fixed now, before the dialog waits for input.
        MaterialDialog.Builder(this)
                .title(R.string.rename_group)
                .positiveText(R.string.rename_group)
                .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(getString(R.string.add_new_group_hint), oldName, false) { b, charSequence -> renameGroupConfirmed(activity, selectionIndex, b, charSequence) }
                .negativeText(R.string.cancel)
                .show()
    }

    /**
     * Renames the loaded Group in place and writes it back at the same index; the Snackbar undo
     * sets the saved old name on that same object and writes it back the same way.
     */
    private fun renameGroupConfirmed(
            activity: MainActivity, selectionIndex: Int,  @Suppress("UNUSED_PARAMETER") dialog: MaterialDialog, charSequence: CharSequence?) {
        // Get selected group
        val groups = GroupDatabase.get(activity).loadGroups()
        val selectedGroup = groups!![selectionIndex]
        // Save old name, set new name
        val oldName = selectedGroup.name
        selectedGroup.name = charSequence.toString()
        // Update the DB group
        GroupDatabase.get(activity).set(selectedGroup, selectionIndex)
        findViewById<ViewPager2>(R.id.pager).adapter?.notifyDataSetChanged()
        Snackbar.make(findViewById<ViewPager2>(R.id.pager), R.string.info_renamed_group, Snackbar.LENGTH_SHORT).setAction(R.string.undo) { v: View ->
            selectedGroup.name = oldName
            // Set the group back to the DB
            GroupDatabase.get(activity).set(selectedGroup, selectionIndex)
            findViewById<ViewPager2>(R.id.pager).adapter?.notifyDataSetChanged()
        }.show()
    }

    /**
     * On page 0 no group extra is sent; on any group page the Group at page-1 is passed under
     * groupKey. The result comes back to onActivityResult under the same request code.
     */
    private fun openAddBookmarkActivity() {
        val intent = Intent(this@MainActivity, SearchAddBookmarkActivity::class.java)
        // Find out which group is selected (index 0 is nearby page and group)
        val selectedIndex = findViewById<ViewPager2>(R.id.pager).currentItem - 1
        if (selectedIndex >= 0) {
            // Indexes >= 0 are normal groups, pass information to next page
            val groups = GroupDatabase.get(this).loadGroups()
            val selectedGroup = if (groups != null) groups[selectedIndex] else null
            intent.putExtra(AppConfig.BundleKeys.groupKey, selectedGroup)
        }
        startActivityForResult(intent, ServicesFragment.getRequestCode())
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }

    /**
     * Asks for a group name; an empty entry is refused, and a confirmed name goes to addGroup.
     */
    private fun showAddGroupDialog() {
        val activity = this
        MaterialDialog.Builder(this)
                .title(R.string.add_new_group)
                .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .positiveText(R.string.add_new_group)
                .input(R.string.add_new_group_hint, 0, false) { dialog: MaterialDialog, charSequence: CharSequence ->
                    addGroup(activity, dialog, charSequence)
                }
                .negativeText(R.string.cancel).show()
    }


/**
 * Stores the new group, redraws the pages, jumps to the last page, shows a toast, then asks
 * whether to add a bookmark to it. Yes opens the bookmark search; Cancel shows a Snackbar whose
 * undo removes the group again.
 */
private fun addGroup(activity: MainActivity, dialog: MaterialDialog, charSequence: CharSequence) {

    val newGroup = Group(charSequence.toString())
        GroupDatabase.get(activity).addGroup(newGroup)
        findViewById<ViewPager2>(R.id.pager).adapter?.notifyDataSetChanged()
        // Jump to the newly added group (last page)
        findViewById<ViewPager2>(R.id.pager).setCurrentItem(findViewById<ViewPager2>(R.id.pager).adapter!!.itemCount)
        val template = activity.getString(R.string.new_group_added)
        // The template's single placeholder receives the group name; the dialog content below is
        // built the same way.
        val toastMessage = String.format(template, newGroup.name)
        Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show()

    // Take user to AddBookmarkActivity
    MaterialDialog.Builder(activity)
            .title(R.string.add_a_bookmark_question)
            .content(String.format(activity.getString(R.string.add_bookmark_question_dialog), newGroup.name))
        .positiveText(R.string.add_bookmark)
        .onPositive { b: MaterialDialog, f: DialogAction -> onAddBookmarkConfirmed(activity, b, f)}
        .negativeText(R.string.cancel)
        .onNegative { dialog, v -> showAddGroupSnackbar(activity, newGroup, dialog, v) }
            .show()
}

    /**
     * addGroup has already moved the pager to the new group's page, so openAddBookmarkActivity
     * passes that new group as the extra.
     */
    private fun onAddBookmarkConfirmed(activity: MainActivity, dialog: MaterialDialog, action: DialogAction) {
        activity.openAddBookmarkActivity()
    }

    /**
     * Same page-0 guard as rename. It also covers calls that come through the FAB dial, where
     * onPrepareOptionsMenu does not hide the item.
     */
    fun showDeleteGroupDialog() {
        val selectionIndex = findViewById<ViewPager2>(R.id.pager).currentItem - 1
        if (selectionIndex + 1 == 0) {  // Index 0 is nearby page
            MaterialDialog.Builder(this)
                    .title(R.string.not_a_group)
                    .content(R.string.not_a_group_message)
                    .positiveText(R.string.ok)
                    .show()
            return
        }
        val activity = this
        MaterialDialog.Builder(this)
                .title(R.string.delete_group)
                .content(R.string.delete_group_message)
                .positiveText(R.string.delete_group)
                .onPositive { b, f -> deleteGroupConfirmed(selectionIndex, b, f, activity) }
                .negativeText(R.string.cancel)
                .show()
    }

    /**
     * Linear scan of the scheduler's pending jobs for the id, with the whole list logged first. A
     * scheduled periodic job stays listed between runs, so onStart does not schedule it twice.
     */
    fun isJobPending(jobId: Int): Boolean {
        val jobScheduler: JobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        AppLog.debug(DBUpdaterService.TAG, "Pending jobs: " + jobScheduler.allPendingJobs)
        for (jobInfo in jobScheduler.allPendingJobs) {
            if (jobInfo.id == jobId) return true
        }
        return false
    }

    /**
     * A fresh adapter is set before the mediator; TabLayoutMediator.attach throws when the pager
     * has no adapter. The mediator then calls configureTab for each position.
     */
    fun setupViewPager() {
        findViewById<ViewPager2>(R.id.pager).adapter = GroupPagerAdapter(supportFragmentManager, lifecycle, this)
        val layout = findViewById<TabLayout>(R.id.tabs)
        val activity = this
        TabLayoutMediator(layout, findViewById(R.id.pager)) { tab: TabLayout.Tab, position: Int -> configureTab(tab, position, activity) }.attach()
    }

    /**
     * Runs on every onStart and returns early when JOB_ID is already pending.
     */
    fun scheduleDbUpdaterJob() {
            if (isJobPending(JOB_ID)) {
                AppLog.debug(DBUpdaterService.TAG, "Job is already scheduled. Skip")
                return
            }

            AppLog.debug(DBUpdaterService.TAG, "Job is not scheduled yet")
            val componentName = ComponentName(this, DBUpdaterService::class.java)
            // The period is 24*60*60*1000 = 86,400,000 ms. That product fits in an Int before
            // toLong, and the job may run on any network type.
            val jobInfo = JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic((24 * 60 * 60 * 1000).toLong()) // 24 hour
                    .build()
            val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            // schedule returns RESULT_SUCCESS or RESULT_FAILURE; a failure is only logged, and the
            // next onStart tries again.
            val resultCode = jobScheduler.schedule(jobInfo)
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                AppLog.debug(DBUpdaterService.TAG, "DB Updater job scheduled")
                AppLog.debug(DBUpdaterService.TAG, "Pending jobs: " + jobScheduler.allPendingJobs)
            } else {
                AppLog.debug(DBUpdaterService.TAG, "DB Updater job scheduling failed")
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code used by openAddBookmarkActivity with RESULT_OK is handled; other
        // results are left to super.
        if (requestCode == ServicesFragment.getRequestCode() && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Check which group did the user select
                val groupIndex = data.getIntExtra("groupIndex", 0)
                // Group index maps to page index + 1, so a missing extra (default 0) selects page
                // 1, the first group.
                findViewById<ViewPager2>(R.id.pager).setCurrentItem(groupIndex + 1)
            }
        }
    }

    /**
     * Order matters here: the layout and toolbar come first, mainActivityPtr is set before
     * anything can call the companion helpers, and setupViewPager installs the adapter before any
     * deep link is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        mainActivityPtr = WeakReference(this)
        ConsentHelper.requestConsent(this)
        // Pages kept alive on each side of the current one come from AppConfig.cacheVersion;
        // ViewPager2 rejects values below 1 other than its default constant.
        findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = AppConfig.cacheVersion

        findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Looks up the page's fragment by the tag "f" plus the position. Nothing happens when
            // no fragment has that tag or it is neither of the two list types.
            private fun refreshFragmentAt(index: Int) {
                val fragment = supportFragmentManager.findFragmentByTag("f$index")
                if (fragment != null) {
                    if (fragment is ServiceAndStopListFragment) {
                        fragment.registerBus()
                    } else if (fragment is NearbyStopsFragment) {
                        fragment.registerBus()
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The refresh runs 500 ms after selection on the main looper, and scheduleRefresh
                // gets the same 500 ms from delayMillis.
                Handler().postDelayed({ refreshFragmentAt(position) }, 500)
                scheduleRefresh(delayMillis)
            }
        })
        // FAB dial items go through onOptionsItemSelected, so they share the toolbar's handling
        // and its page-0 guards.
        findViewById<FabSpeedDial>(R.id.fab).setMenuListener(object : SimpleMenuListenerAdapter() {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return onOptionsItemSelected(menuItem)
            }
        })
        screenHeight = resources.displayMetrics.heightPixels
        setupViewPager()
        val appLinkData = intent.data
        if (appLinkData != null) {
            val params = appLinkData.pathSegments
            // Deep links have the form /route/<code> or /stop/<code>. A shorter path opens
            // nothing, and the rest of onCreate below still runs.
            var linkedObject: Intent? = null
            // Route pages
            if (params.size >= 2 && params[0] == "route") {
                // The Service is built from the route code alone; ServiceActivity receives it
                // under busKey.
                val serviceCode = params[1]
                val service = Service(serviceCode)
                linkedObject = Intent(this, ServiceActivity::class.java)
                linkedObject.putExtra(AppConfig.BundleKeys.busKey, service)
            } else if (params.size >= 2 && params[0] == "stop") {
                val stopCode = params[1]
                // The Stop is built from the stop code alone, with an empty first argument;
                // StopActivity receives it under busStopKey.
                val stop = Stop("", stopCode)
                linkedObject = Intent(this, StopActivity::class.java)
                linkedObject.putExtra(AppConfig.BundleKeys.busStopKey, stop)
            }
            if (linkedObject != null) {
                startActivity(linkedObject)
            }
        }

        // Runs on every create, after any deep-linked screen has been started.
        DBUpdaterService.checkLocalDb(this)

        MobileAds.initialize(this) { onAdsInitialized(it) }
        // Start monitoring notification
        NotifyService.createNotificationChannel(this)
        // Called last, after ads and the notification channel are set up.
        PremiumManager.getInstance().promptIfExpired(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if present.
        menuInflater.inflate(R.menu.menu_activity_main, menu)
        return true
    }

    /**
     * Returns true for each handled id. Unknown ids return false, which also reaches the FAB
     * listener's return value.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_add_bookmark -> openAddBookmarkActivity()

            R.id.action_add_group -> showAddGroupDialog()

            R.id.menu_delete_group -> showDeleteGroupDialog()

            R.id.menu_rename_group -> showRenameGroupDialog()

            R.id.menu_search -> {
                startActivity(Intent(this, SearchAllActivity::class.java))
                overridePendingTransition(0, 0)
            }

            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
            }

            else -> return false
        }
        return true
    }

    public override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Show / Hide delete group menu based on context
        val pager = findViewById<View>(R.id.pager) as ViewPager2
        // Page 0 is the nearby tab, so rename and delete are hidden there and shown on any group
        // page.
        val doesNotApplyForSelection = pager.currentItem == 0
        menu?.findItem(R.id.menu_rename_group)?.isVisible = !doesNotApplyForSelection
        menu?.findItem(R.id.menu_delete_group)?.isVisible = !doesNotApplyForSelection
        return true
    }

    /**
     * Redraws the pages each time the activity resumes; with the mediator attached, tab titles are
     * rebuilt from GroupDatabase as well.
     */
    override fun onResume() {
        AppLog.breadcrumb(tag, "View")
        super.onResume()
        val pager = findViewById<ViewPager2>(R.id.pager)
        if (pager.adapter != null) {
            pager.adapter?.notifyDataSetChanged()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the flag on every save; nothing in this class reads it back.
        outState.putBoolean(firstRunKey, true)
    }

    override fun onStart() {
        super.onStart()
        scheduleDbUpdaterJob()
    }

    /**
     * Regaining focus stops the service if an intent was stored. Losing focus posts a check 1.5 s
     * later, which starts NotifyService only if monitored entries exist and the app is no longer
     * in the foreground.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Stop notify service if it is defined
            if (serviceIntent != null) {
                // serviceIntent is not cleared after stopping, so later focus gains call
                // stopService again.
                stopService(serviceIntent)
            }
        } else {
            // Start NotifyService if there is something to monitor
            val activity = this
            Handler().postDelayed({ startNotifyServiceIfNeeded(activity) }, 1500)
        }
    }

    /**
     * Adds delta to the FAB's translationY and keeps it within 0..fabMaxY. For example, with
     * screenHeight 2000, FAB top at 1800 and height 150, fabMaxY is 350: 300+100 is capped at 350,
     * and 100-400 floors at 0.
     */
    override fun accept(delta: Float) {
        // Adjust FAB Y position so it stays in place
        if (fabLocation[1] == 0) findViewById<FabSpeedDial>(R.id.fab).getLocationOnScreen(fabLocation)
        val fabTargetHeight = screenHeight - fabLocation[1]
        fabMaxY = (fabTargetHeight + findViewById<FabSpeedDial>(R.id.fab).measuredHeight).toFloat()
        val fabTranslationY = min(fabMaxY, findViewById<FabSpeedDial>(R.id.fab).translationY + delta)
        findViewById<FabSpeedDial>(R.id.fab).translationY = 0f.coerceAtLeast(fabTranslationY)
    }

    /**
     * 500 ms, used by onPageSelected for scheduleRefresh.
     */
    override val delayMillis: Long
        get() = 500

    /**
     * State here is static and shared by every MainActivity instance, so a newer activity replaces
     * mainActivityPtr for all callers.
     */
    companion object {
        /**
         * Set only by startNotifyServiceIfNeeded and never reset, so it stays non-null once the
         * service has been started.
         */
        private var serviceIntent: Intent? = null
        private var mainActivityPtr: WeakReference<MainActivity>? = null

        val tag = MainActivity::class.java.simpleName

        private val firstRunKey = "firstRun"

/**
 * Does nothing when no service was started or the activity has been collected; otherwise it stops
 * the service through the live activity.
 */
fun stopServiceIfRunning() {
    // Get the weak reference (might be null)
    val activityWeakRef = activityRef

    // Safely unwrap the activity
    val activity: MainActivity? = activityWeakRef?.get()

    // If we have the service intent and the activity is still alive, stop the service
    if (serviceIntent != null) {
        activity?.stopService(serviceIntent)
    }
}

/**
 * Read-only view of mainActivityPtr, null until the first onCreate.
 */
val activityRef: WeakReference<MainActivity>?
get() = mainActivityPtr

        /**
         * Redraws the live activity's pages and jumps to the last one (itemCount is clamped by
         * ViewPager2); it does nothing once the activity is gone.
         */
        fun refreshPager() {
            // get the weak reference (may be null)
            val activityWeakRef = activityRef

            // safely unwrap – will be null if reference is gone
            val activity: MainActivity? = activityWeakRef?.get()

            if (activity != null) {
                // Find the ViewPager
                val pager = activity.findViewById<ViewPager2>(R.id.pager)

                // Notify adapter that data changed
                pager.adapter?.notifyDataSetChanged()

                // Move the pager to the last page
                pager.setCurrentItem(pager.adapter!!.itemCount)
            }
        }

        /**
         * One fixed id is used for both the pending check and scheduling, so only one such job is
         * kept at a time.
         */
        private const val JOB_ID = 20210631
    }
}
