/*
 * Shows the service and stop pairs of one saved group in a swipe-to-refresh list, with each pair's
 * arrival time kept in a map keyed by the pair's string form. The adapter reads that map and
 * shares it with the fragment. onCreateView reads the group index from the arguments, loads that
 * group's entries and restores any saved times. It also wires an adapter whose tap fetches one
 * pair's time and whose long press deletes a bookmark, with undo. reloadArrivalTimes marks every
 * pair as loading and fetches each one, onSaveInstanceState writes the map out for onCreateView to
 * read back, and onResume reloads the entries from the database.
 */
package app.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import app.adapter.ServiceAndStopListAdapter
import api.ArrivalTimeService
import database.GroupDatabase
import divider.DividerDecoration
import java.util.Date
import java.util.HashMap
import com.afollestad.materialdialogs.MaterialDialog
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import sg.melvora.sgnextbus.service.NotifyService
import util.ActivityWithFAB
import ads.AnalyticsHelper
import ads.AppConfig
import ads.AppLog
import ads.EtaRefresher
import ads.LocationService
import com.google.maps.android.SphericalUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Fragment listing the service and stop pairs of one bookmark group together with their arrival times.
 */
class ServiceAndStopListFragment : AdFragment(), EtaRefresher {

    private lateinit var root: View
    /**
     * The same list object is handed to the adapter, and later code clears and refills it in place
     * rather than assigning a new list.
     */
    private var entries: MutableList<Pair<Service, Stop>>? = null
    private var groupIndex: Int = 0
    private var adapter: ServiceAndStopListAdapter? = null
    /**
     * Keyed by Pair.toString(), so two pairs with equal string forms share one slot. Values are
     * the fetched result, LOADING or NOT_AVAILABLE.
     */
    private val timeResultMap = HashMap<String, ArrivalTimeResult>()

    /* EtaRefresher members start */

    private var active: Boolean = false
    override var lastReloadTime: Date? = null
    override var handler: Handler? = null
    override var refreshRunnable: Runnable? = null

    override fun isAutoRefresh(): Boolean {
        return active
    }

    /* EtaRefresher members end */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_recyclerview_with_swipedown, container, false)
        // requireArguments() throws when the fragment has no arguments, and getInt yields 0 when
        // the key is absent, so group 0 is the fallback.
        groupIndex = requireArguments().getInt(GROUP_INDEX_KEY)

        // The index must name an existing group here, or the lookup below throws. onResume checks
        // the size, but this path does not.
        val groups = GroupDatabase.get(context).loadGroups()!!
        entries = groups[groupIndex].entries

        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent)

        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setProgressBackgroundColorSchemeColor(
                resources.getColor(R.color.swipe_refresh_background_color)
        )

        // Posting defers the reset until the view has been laid out and attached.
        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        // Restore saved arrival times
        savedInstanceState?.let {
            // Reads the format written by onSaveInstanceState: a key array, then one parcelable
            // stored under each key. A key without its parcelable fails the non-null assertion.
            val stringArray = it.getStringArray(KEY_STRINGS)!!
            stringArray.forEach { serviceAndStop ->
                val parcelable = it.getParcelable<Parcelable>(serviceAndStop)!!
                timeResultMap[serviceAndStop] = parcelable as ArrivalTimeResult
            }
        }

        resetRefresh()

        root.findViewById<TextView>(R.id.emptyStateTitle).text = getString(R.string.empty_state_no_bookmarks)
        root.findViewById<TextView>(R.id.emptyStateSubtitle).text = getString(R.string.press_and_hold_to_bookmark)
        // The empty state is visible only when the group has no entries.
        root.findViewById<LinearLayout>(R.id.emptyState).visibility =
                if (!entries!!.isEmpty()) View.GONE else View.VISIBLE
        // The adapter gets the live entries list and timeResultMap, so later changes to either
        // appear after a notifyDataSetChanged call.
        adapter = object : ServiceAndStopListAdapter(entries!!, timeResultMap) {
            override fun onServiceStopClick(view: View, data: Pair<Service, Stop>) {
                super.onServiceStopClick(view, data)
                // The row is set to LOADING and redrawn before the request starts, so it shows
                // progress until the response arrives.
                timeResultMap[data.toString()] = ArrivalTimeResult.LOADING
                notifyDataSetChanged()
                // subscribeOn runs the request on the io scheduler, and observeOn delivers both
                // callbacks on the main thread.
                ArrivalTimeService.fetchArrivalTimes(data.second.id,
                        data.first.name, ServiceAndStopListAdapter.tag)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ timeResponse ->
                            val arrivalTimeResult = timeResponse.results!![0]
                            timeResultMap[data.toString()] = arrivalTimeResult
                            // Notification only happens when a bus time came back and a last
                            // location is known. metersToStop at or below the notify distance
                            // calls addMonitoredPair, and larger values call removeMonitoredPair.
                            if (arrivalTimeResult.nextbus != null) {
                                if (LocationService.getLastLocation() != null) {
                                    val currentLocation = LocationService.getLastLocation()!!.let { LatLng(it.latitude, it.longitude) }
                                    val intendedStopLocation = LatLng(data.second.lat, data.second.lon)
                                    // This is the great-circle distance in meters between the last
                                    // known location and the stop's coordinates. For example, with
                                    // a notify distance of 300, a stop 250 m away is monitored and
                                    // one 350 m away is dropped.
                                    val metersToStop = SphericalUtil.computeDistanceBetween(currentLocation, intendedStopLocation)
                                    if (metersToStop <= AppConfig.getNotifyDistance()) {
                                        NotifyService.addMonitoredPair(data)
                                    } else {
                                        NotifyService.removeMonitoredPair(data)
                                    }
                                }
                            }
                            // The redraw is posted through the row view so it runs on that view's
                            // message queue.
                            view.post {
                                notifyDataSetChanged()
                            }
                        },
                                { throwable ->
                            timeResultMap[data.toString()] = ArrivalTimeResult.NOT_AVAILABLE
                            // The failure has already set the row to NOT_AVAILABLE, so the row
                            // stops showing loading.
                            AppLog.log(ServiceAndStopListFragment.tag, "Failed to get arrival time for Service %s at Stop %s: ".format(
                                    data.first.name, data.second.id) + throwable.localizedMessage)
                            view.post {
                                notifyDataSetChanged()
                            }
                        })
            }

            override fun onItemLongClick(view: View, position: Int): Boolean {
                // The dialog runs only on the positive button. It reloads the groups from the
                // database, removes the row from that group, writes the group back and refills
                // entries in place.
                MaterialDialog.Builder(context!!)
                        .title(R.string.delete_bookmark)
                        .content(R.string.delete_bookmark_message)
                        .positiveText(R.string.delete_bookmark).onPositive { _, _ ->
                            val cachedGroups = GroupDatabase.get(context).loadGroups()!!
                            val group = cachedGroups[groupIndex]
                            // The removed pair is kept so the undo action can put it back at the
                            // same position.
                            val removed = group.entries[position]
                            group.entries.removeAt(position)
                            GroupDatabase.get(context).set(group, groupIndex)
                            entries!!.clear()
                            entries!!.addAll(group.entries)
                            root.findViewById<RecyclerView>(R.id.recyclerView).post {
                                notifyDataSetChanged()
                                root.findViewById<LinearLayout>(R.id.emptyState).visibility =
                                        if (entries!!.isEmpty()) View.VISIBLE else View.GONE
                            }

                            // Log event for bookmark removal actions
                            AnalyticsHelper.instance.logDeleteBookmark()

                            // Undo reinserts the pair into the same group object that was loaded
                            // at delete time, writes it back, and refreshes the list and empty
                            // state again.
                            Snackbar.make(root, getString(R.string.bookmark_deleted), Snackbar.LENGTH_SHORT)
                                    .setAction(R.string.undo) {
                                        group.entries.add(position, removed)
                                        GroupDatabase.get(context).set(group, groupIndex)
                                        entries!!.clear()
                                        entries!!.addAll(group.entries)
                                        root.findViewById<RecyclerView>(R.id.recyclerView).post {
                                            notifyDataSetChanged()
                                            root.findViewById<LinearLayout>(R.id.emptyState).visibility =
                                                    if (entries!!.isEmpty()) View.VISIBLE else View.GONE
                                        }
                                    }.show()
                        }
                        .negativeText(R.string.cancel).show()
                // Returning true consumes the long press.
                return true
            }

        }

        // Stable ids must be set before the adapter is attached to the RecyclerView, or
        // setHasStableIds throws.
        adapter!!.setHasStableIds(true)

        root.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        root.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerDecoration(
                ContextCompat.getDrawable(requireContext(), R.drawable.item_bus_divider)))
        // Each scroll's vertical delta is forwarded only when the host activity implements
        // ActivityWithFAB.
        root.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (activity is ActivityWithFAB) {
                    (activity as ActivityWithFAB).onListScrolled(dy)
                }
            }
        })
        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            onRefreshRequested()
        }

        return root
    }

    // Reloads all arrival times and hides the refresh indicator shortly afterwards
    private fun onRefreshRequested() {
        reloadArrivalTimes()
        // The spinner is hidden after 500 ms whether or not the fetches have returned. The rows
        // show their own loading state in the meantime.
        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).postDelayed({
            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }, 500L)
    }

    /**
     * Every pair is reset to LOADING and redrawn, and then one request is issued per pair. Each
     * success fills its own key and triggers a full redraw.
     */
    override fun reloadArrivalTimes() {
        timeResultMap.clear()
        setAllTimeResults(ArrivalTimeResult.LOADING)
        adapter!!.notifyDataSetChanged()
        // Hides an empty state that an earlier failure may have switched to the no-connection
        // message.
        if (!entries!!.isEmpty()) {
            root.findViewById<LinearLayout>(R.id.emptyState).visibility = View.GONE
        }
        entries!!.forEach { pair ->
            val (service, stop) = pair
            ArrivalTimeService.fetchArrivalTimes(stop.id,
                    service.name, TAG)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ timeResponse ->
                        timeResultMap[pair.toString()] = timeResponse.results!![0]
                        adapter!!.notifyDataSetChanged()
                    },
                            { throwable ->
                        root.findViewById<TextView>(R.id.emptyStateTitle).setText(R.string.empty_state_no_connection)
                        // A single failing pair shows the no-connection state over the list, even
                        // when other pairs loaded.
                        root.findViewById<TextView>(R.id.emptyStateSubtitle).text = ""
                        root.findViewById<LinearLayout>(R.id.emptyState).visibility = View.VISIBLE
                        AppLog.log(TAG, "Error getting arrival times for Stop %s:".format(stop.id) + throwable.localizedMessage)
                    })
        }
    }

    /**
     * Replaces the map so that it holds exactly one entry per distinct pair string, all set to the
     * given result.
     */
    private fun setAllTimeResults(result: ArrivalTimeResult) {
        timeResultMap.clear()
        entries!!.forEach { pair ->
            timeResultMap[pair.toString()] = result
        }
    }

    /**
     * Writes the map as a key array, followed by each value stored under its own key. onCreateView
     * expects this layout when it restores.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save state
        val stringArray = timeResultMap.keys.toTypedArray()
        outState.putStringArray(KEY_STRINGS, stringArray)
        timeResultMap.entries
                .forEach {
                    outState.putParcelable(it.key, it.value)
                }
    }

    /**
     * Becoming visible reruns onResume, so the entries are reloaded from the database when the
     * page is shown again.
     */
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (visible) {
            onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs before the root check, so it also runs when onResume is reached before the view
        // exists.
        notifyRefreshed()
        // onResume can be reached through setUserVisibleHint before onCreateView has set root.
        if (!this::root.isInitialized) {
            return
        }

        // Entries are rebuilt from the database on every resume, so changes made elsewhere appear
        // here.
        if (root.findViewById<RecyclerView>(R.id.recyclerView) != null && groupIndex != -1) {
            val groups = GroupDatabase.get(context).loadGroups()
            entries!!.clear()
            // When groupIndex is past the last group, entries stay empty, and the list and empty
            // state below show that.
            if (groups!!.size - 1 >= groupIndex) {
                val group = GroupDatabase.get(context).loadGroups()!![groupIndex]
                entries!!.addAll(group.entries)
            }
            root.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
        if (root.findViewById<LinearLayout>(R.id.emptyState) != null) {
            root.findViewById<LinearLayout>(R.id.emptyState).visibility =
                    if (entries != null && !entries!!.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    override fun onPause() {
        super.onPause()
        // Stops the periodic arrival-time refresh while the fragment is not in the foreground.
        EtaRefresher.EtaRefresherHelper.stopAutoRefresh(this)
    }

    override fun onStop() {
        super.onStop()
        updateLastReloadLabel()
    }

    companion object {

        /**
         * Used as the log tag and as the request tag in reloadArrivalTimes. A tap on a single row
         * tags its request with ServiceAndStopListAdapter.tag instead.
         */
        private val TAG = "ServiceAndStopListFrgmt"
        private val GROUP_INDEX_KEY = "GROUP_INDEX_KEY"
        private val KEY_STRINGS = "KEY_STRINGS"

        val tag: String
            get() = TAG

        /**
         * Callers put the group index under this key in the arguments, and onCreateView reads it
         * back.
         */
        val groupIndexKey: String
            get() = GROUP_INDEX_KEY
    }


}
