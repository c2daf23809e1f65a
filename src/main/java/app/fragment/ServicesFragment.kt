/*
 * Shows a list of bus services in a RecyclerView and, when a stop is known, fills each row with an
 * arrival time from ArrivalTimeService. onCreateView reads the mode, the service list, the stop
 * and the group from the fragment arguments, then builds a ServiceListAdapter around the
 * arrivalTimes map. In editable mode it starts loadArrivalTimes right away. Each fetch first
 * writes LOADING into the map and calls notifyDataSetChanged, then writes a result or
 * NOT_AVAILABLE and notifies again. A tap on a row fetches that one service again, and a
 * swipe-down reloads them all.
 */
package app.fragment

import ads.AppConfig
import ads.AppLog
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.ArrivalTimeService
import app.adapter.ServiceListAdapter
import listener.AddBookmarkTapListener
import listener.BusTapListener
import listener.ItemClickListener
import listener.ItemLongClickListener
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.activity.ServiceActivity
import sg.melvora.sgnextbus.activity.ServiceAndStopMapActivity
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The adapter calls back into this fragment through the four listener interfaces it implements.
 */
class ServicesFragment : AdFragment(), ItemClickListener, ItemLongClickListener,
        BusTapListener<Service>, AddBookmarkTapListener<Service> {

    companion object {
        private const val logTag = "ServicesFragment"
        /**
         * Passed to startActivityForResult in onAddBookmark and checked again in onActivityResult.
         */
        private const val requestCode = 1

        fun getRequestCode(): Int = requestCode
    }

    private lateinit var root: View
    private var adapter: ServiceListAdapter? = null

    private var services: List<Service>? = null
    private var stop: Stop? = null

    private var isReadOnly: Boolean = false
    private var group: Group? = null

    /**
     * Keyed by service name or number and handed to the adapter in onCreateView. It is cleared and
     * refilled in place, never reassigned, so the instance the adapter received stays the one
     * being updated.
     */
    private val arrivalTimes = HashMap<String, ArrivalTimeResult>()

    override fun onItemLongClick(view: View, position: Int): Boolean {

        if (isReadOnly) {
            return false
        }

        // Requires the services argument; the !! throws if the list was not supplied.
        val serviceSelected: Service = services!![position]

        // Unlike onAddBookmark, this passes no group and does not wait for a result, so
        // onActivityResult never fires for it. Returning true consumes the long press.
        val intent = Intent(view.context, AddBookmarkActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.serviceKey, serviceSelected)
        intent.putExtra(AppConfig.BundleKeys.stopKey, stop)
        startActivity(intent)

        return true

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to requestCode 1 is forwarded. The host activity then finishes
        // with the same data, so the bookmark result reaches the host's own caller.
        if (requestCode == getRequestCode()) {
            if (Activity.RESULT_OK == resultCode) {
                // Returns up to the parent activity with the result.
                activity?.setResult(Activity.RESULT_OK, data)
                activity?.finish()
            }
        }
    }

    override fun onAddBookmark(view: View, data: Service) {
        // There is no isReadOnly check here, so the add-bookmark tap works in both modes.
        val intent = Intent(activity, AddBookmarkActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.serviceKey, data)
        intent.putExtra(AppConfig.BundleKeys.stopKey, stop)
        intent.putExtra(AppConfig.BundleKeys.groupKey, group)
        startActivityForResult(intent, getRequestCode())
    }

    override fun onServiceStopClick(view: View, data: Service) {
        if (isReadOnly) {
            return
        }

        // The tapped row shows LOADING until the single-service fetch below completes.
        arrivalTimes[data.name] = ArrivalTimeResult.LOADING
        adapter!!.notifyDataSetChanged()

        // Work runs on the io scheduler and callbacks run on the main thread, so the adapter is
        // only touched from the UI thread. The fetch is narrowed to this service name, and only
        // the first returned entry is stored.
        ArrivalTimeService.fetchArrivalTimes(stop!!.id, data.name, logTag).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                {
                    val (arrivalTimes) = it
                    this@ServicesFragment.arrivalTimes[data.name] = arrivalTimes!![0]
                    adapter!!.notifyDataSetChanged()
                },
                {
                    // On failure the row shows NOT_AVAILABLE. The cause is logged at debug level
                    // after the formatted message.
                    arrivalTimes[data.name] = ArrivalTimeResult.NOT_AVAILABLE
                    val message = String.format("Failed to get arrival time for Service %s at Stop %s:", data.name, stop!!.id)
                    AppLog.logger.debug(logTag, message + it.localizedMessage)
                    adapter!!.notifyDataSetChanged()
                }
        )
    }

    fun refreshArrivalTimes() {
        loadArrivalTimes()
        // Hides the spinner after 500 ms on a timer, not when the fetch completes.
        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).postDelayed({
            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }, 500)
    }

    // Region: ItemClickListener
    override fun onItemClick(view: View, position: Int) {

        if (isReadOnly) {
            return
        }

        val intent: Intent
        // With a stop, the tap opens the service-and-stop map and clears any copy already above it
        // in the task. Without a stop, it opens the service screen under busKey instead.
        if (stop != null) {
            intent = Intent(activity, ServiceAndStopMapActivity::class.java)
            intent.putExtra(AppConfig.BundleKeys.serviceKey, services!![position])
            intent.putExtra(AppConfig.BundleKeys.stopKey, stop!!)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        } else {
            intent = Intent(activity, ServiceActivity::class.java)
            intent.putExtra(AppConfig.BundleKeys.busKey, services!![position])
        }
        startActivity(intent)
        (view.context as Activity).overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Defaults to false when the key is missing. Read-only mode inflates the layout without
        // swipe-refresh and skips every fetch.
        isReadOnly = requireArguments().getBoolean(AppConfig.BundleKeys.addBookmarkModeKey, false)

        root = if (isReadOnly) {
            inflater.inflate(R.layout.fragment_recyclerview, container, false)
        } else {
            inflater.inflate(R.layout.fragment_recyclerview_with_swipedown, container, false)
        }

        root.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // These keys (busListKey, busStopKey) differ from the ones used when starting other
        // activities (serviceKey, stopKey).
        services = arguments?.getParcelableArrayList(AppConfig.BundleKeys.busListKey)
        stop = arguments?.getParcelable(AppConfig.BundleKeys.busStopKey)
        group = arguments?.getParcelable(AppConfig.BundleKeys.groupKey)

        if (isReadOnly) {
            // Disable swipe-down to refresh
        } else {
            // Setup refresh listener which triggers the task
            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent)
            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setProgressBackgroundColorSchemeColor(resources.getColor(R.color.swipe_refresh_background_color))
            // Posted so the refreshing flag is cleared after the view is attached.
            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
                root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }

            root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshArrivalTimes() }
        }

        // An empty list shows the generic empty state. loadArrivalTimes hides that state only when
        // the list is non-empty.
        if (services!!.isEmpty()) {
            root.findViewById<TextView>(R.id.emptyStateTitle).setText(R.string.empty_state_generic)
            root.findViewById<View>(R.id.emptyState).visibility = View.VISIBLE
        }

        adapter = ServiceListAdapter(services!!, arrivalTimes, isReadOnly)
        adapter!!.setHasStableIds(true)
        adapter!!.setItemClickListener(this)
        adapter!!.setItemLongClickListener(this)
        adapter!!.setBusTapListener(this)
        adapter!!.setAddBookmarkTapListener(this)
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Needs a non-null stop, because loadArrivalTimes dereferences stop!!.id.
        if (!isReadOnly) {
            loadArrivalTimes()
        }

        return root
    }

    /**
     * Must run after onCreateView, since it uses root, adapter and services. The null service name
     * asks for every service at the stop.
     */
    fun loadArrivalTimes() {
        arrivalTimes.clear() // in case of refresh
        fillArrivalTimes(ArrivalTimeResult.LOADING)
        adapter!!.notifyDataSetChanged()

        if (services!!.isNotEmpty()) {
            root.findViewById<View>(R.id.emptyState).visibility = View.GONE
        }

        val busArrivals = ArrivalTimeService.fetchArrivalTimes(
                stop!!.id,
                null,
                logTag)

        busArrivals.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                {
                    val (arrivalTimes) = it

                    // Every listed service is reset to NOT_AVAILABLE before the returned entries
                    // are written. For example, with services 12 and 14 and a response holding
                    // only 12, row 12 gets its time and row 14 shows NOT_AVAILABLE. Entries for
                    // services not in the list are still added to the map under their serviceNo.
                    fillArrivalTimes(ArrivalTimeResult.NOT_AVAILABLE)

                    for (arrivalTime in arrivalTimes!!) {
                        this.arrivalTimes[arrivalTime.serviceNo] = arrivalTime
                    }
                    adapter!!.notifyDataSetChanged()

                },
                {
                    // On failure the rows stay at LOADING and the no-connection empty state is
                    // shown over them.
                    root.findViewById<TextView>(R.id.emptyStateTitle).setText(R.string.empty_state_no_connection)
                    root.findViewById<View>(R.id.emptyState).visibility = View.VISIBLE
                    AppLog.logger.debug(logTag, String.format("Error getting arrival times for Stop %s:", stop!!.id) + it.localizedMessage)
                }
        )
    }

    /**
     * Clears the map first, so it ends with exactly one entry per listed service, all set to the
     * same result.
     */
    private fun fillArrivalTimes(result: ArrivalTimeResult) {
        this.arrivalTimes.clear()
        for (service in services!!) {
            // The key is Service's first destructured component.
            val (serviceName) = service
            this.arrivalTimes[serviceName] = result
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
