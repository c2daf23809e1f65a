/*
 * Finds the device location, looks up nearby stops with their services, and shows the arrival time
 * of each service in a list grouped by stop. When the location service connects,
 * onLocationServiceReady decides whether to load a new location. A new location runs loadNearby,
 * and the stop query fills nearbyList and then calls reloadArrivalTimes, which fetches arrivals
 * for each stop. The adapter reads two shared collections: nearbyList gives the sections and
 * arrivalTimes gives the result for each stop and service pair. Location failures go to showError,
 * which picks the empty-state text and may request the location permission.
 */
package app.fragment

import app.adapter.StopNearbyAdapter
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator
import api.ArrivalTimeService
import kotlinx.android.synthetic.main.fragment_nearby.view.*
import listener.SectionTapListener
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import sg.melvora.sgnextbus.network.model.response.ArrivalTimeResponse
import sg.melvora.sgnextbus.service.NotifyService
import util.ActivityWithFAB
import ads.AppConfig
import ads.AppLog
import ads.DBModelHelper
import ads.EtaRefresher
import ads.LocationService
import ads.LocationService.LocationError
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Row taps arrive through onRowTapped from SectionTapListener. The EtaRefresher members are
 * overridden here only to forward to that interface.
 */
class NearbyStopsFragment : Fragment(), SectionTapListener<Service>, EtaRefresher {

    /**
     * Set in onCreateView. Every companion helper reaches views through it, so none of them may
     * run before the view exists.
     */
    private lateinit var root: View
    /**
     * A new instance is made in each onStart. onStop and the permission callback dereference it
     * with !!, so they rely on onStart having run first.
     */
    private var locationProvider: LocationService? = null
    /**
     * Makes showError request the permission at most once. The retry button clears it so another
     * request can happen.
     */
    private var permissionRequested = false
    /**
     * Time of the latest loadLocation call. onLocationServiceReady uses it to decide whether a
     * reconnect needs a fresh location.
     */
    private var locationRequestedAt: Date? = null
    override var lastReloadTime: Date? = null
    override var handler: Handler? = null
    override var refreshRunnable: Runnable? = null
    /**
     * Each entry is one stop with its services, and a list index is also the adapter's section
     * index. The adapter holds this same list, so it is changed in place and then followed by a
     * notify call.
     */
    private val nearbyList = LinkedList<Pair<Stop, Array<Service>>>()
    /**
     * Entries are only overwritten, never removed. A pair holds LOADING while its fetch is pending
     * and NOT_AVAILABLE after a failure or an unusable response.
     */
    private val arrivalTimes = HashMap<Pair<Stop, Service>, ArrivalTimeResult>()
    lateinit var adapter: StopNearbyAdapter

    /**
     * The connection result decides what happens next: ready goes to onLocationServiceReady and
     * failure goes to showError.
     */
    override fun onStart() {
        super.onStart()
        locationProvider = LocationService(requireContext())
        locationProvider!!.observeConnection()
                .subscribe(
                        { NearbyStopsFragment.onLocationServiceReady(this, it) },
                        { NearbyStopsFragment.onLocationServiceError(this, it) }
                )
        notifyRefreshed()
    }

    /**
     * The ordered array of stop ids under KEY_STOPS lets onCreateView rebuild the list in the same
     * order. Each stop's data is stored under its own id, so two entries with the same id share
     * one bundle and would be restored as two copies of it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(KEY_STOPS, nearbyList.map { it.first.id }.toTypedArray())
        nearbyList.forEach {
            val stop = it.first
            val bundle = Bundle()
            bundle.putParcelable(KEY_STOP, stop)
            bundle.putParcelableArray(
                    KEY_SERVICES,
                    it.second
            )
            outState.putBundle(stop.id, bundle)
        }
    }

    override fun updateLastReloadLabel() {
        super<EtaRefresher>.updateLastReloadLabel()
    }

    override fun notifyRefreshed() {
        super<EtaRefresher>.notifyRefreshed()
    }

    override fun resetRefresh() {
        super<EtaRefresher>.resetRefresh()
    }

    /**
     * The time is stamped before subscribing, so a failed attempt also counts as the latest
     * request when onLocationServiceReady checks how old the request is.
     */
    private fun loadLocation() {
        AppLog.debug(
                TAG,
                "Loading location"
        )
        locationRequestedAt = Date()
        locationProvider!!.observeLocation()
                .subscribe(
                        { NearbyStopsFragment.onLocationLoaded(this, it) },
                        { NearbyStopsFragment.onLocationFailed(this, it) }
                )
    }

    /**
     * The results replace the whole list. Adapter, empty-state and spinner updates are posted to
     * views so they run on the UI thread. reloadArrivalTimes is then called directly and does
     * nothing for an empty list.
     */
    private fun loadNearby(location: Location) {
        AppLog.debug(
                TAG,
                "Loading nearby data for location: $location"
        )
        DBModelHelper.getNearbyStops(
                requireContext(),
                location.latitude,
                location.longitude,
                300,
                300,
                5
        ) {
            nearbyList.clear()
            nearbyList.addAll(it)
            root.recyclerView.post {
                adapter.notifyDataSetChanged()
            }
            // No stops near this location, so the generic empty state replaces the list.
            if (nearbyList.isEmpty()) {
                root.nearby_empty_state.post {
                    showEmptyState()
                }
            }
            root.swipeRefreshLayout.post {
                stopRefreshing(this)
            }
            reloadArrivalTimes()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(
                R.layout.fragment_nearby,
                container,
                false
        )
        root.swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
        root.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                resources.getColor(
                        R.color.swipe_refresh_background_color
                )
        )
        // Posted rather than set directly, so the spinner shows once the newly inflated layout is
        // attached.
        root.swipeRefreshLayout.post {
            showRefreshing(this)
        }
        root.recyclerView.setHasFixedSize(true)
        root.recyclerView.layoutManager = LinearLayoutManager(context)
        root.recyclerView.itemAnimator = DefaultItemAnimator()
        resetRefresh()
        // Rebuilds nearbyList from what onSaveInstanceState wrote. For example, saved ids A then B
        // give entries A then B, each with its services cast back from Parcelable to Service. A
        // missing KEY_STOPS array or stop bundle fails at the !! checks.
        savedInstanceState?.also { bundle ->
            bundle.getStringArray(KEY_STOPS)!!.forEach {
                val stopBundle = bundle.getBundle(it)
                val stop = stopBundle?.getParcelable<Stop>(KEY_STOP)
                val services = stopBundle?.getParcelableArray(KEY_SERVICES)!!.map { service ->
                    service as Service
                }.toTypedArray()
                nearbyList.add(Pair(stop!!, services))
            }
        }
        // A long press opens AddBookmarkActivity with the service at relativePosition inside the
        // pressed section and that section's stop. It returns true to mark the press as handled.
        adapter = object : StopNearbyAdapter(nearbyList, arrivalTimes) {
            override fun onRowLongClick(view: View, section: Int, relativePosition: Int, absolutePosition: Int): Boolean {
                val intent = Intent(
                        view.context,
                        AddBookmarkActivity::class.java
                )
                intent.putExtra(
                        AppConfig.BundleKeys.serviceKey,
                        nearbyList[section].second[relativePosition]
                )
                intent.putExtra(
                        AppConfig.BundleKeys.stopKey,
                        nearbyList[section].first
                )
                startActivity(intent)
                return true
            }
        }
        adapter.setHasStableIds(true)
        adapter.setTapSectionedListener(this)
        root.recyclerView.adapter = adapter
        // Clearing the flag lets a repeated NO_PERMISSION error in showError ask for the
        // permission again.
        root.retryButton.setOnClickListener {
            permissionRequested = false
            loadLocation()
        }
        // Forwards the vertical scroll distance only when the host activity is an ActivityWithFAB.
        root.recyclerView.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(
                            recyclerView: RecyclerView,
                            dx: Int,
                            dy: Int
                    ) {
                        if (activity is ActivityWithFAB) {
                            (activity as ActivityWithFAB).onContentScrolled(dy)
                        }
                    }
                }
        )
        // Pull-to-refresh restarts the whole chain from a new location, not just the arrival
        // times.
        root.swipeRefreshLayout.setOnRefreshListener {
            loadLocation()
        }
        return root
    }

    /**
     * The first pass marks every pair as LOADING and refreshes the list once. The second pass
     * sends one request per stop with no service name. Results are observed on the main thread, so
     * the callbacks change arrivalTimes and the adapter there.
     */
    override fun reloadArrivalTimes() {
        for ((stop, services) in nearbyList) {
            for (service in services) {
                arrivalTimes[Pair(
                        stop,
                        service!!
                )] = ArrivalTimeResult.LOADING
            }
        }
        adapter.notifyDataSetChanged()
        for ((stop, services) in nearbyList) {
            ArrivalTimeService.fetchArrivalTimes(stop.id, null, TAG)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { NearbyStopsFragment.onArrivalsLoaded(services, this, stop, it) },
                            { NearbyStopsFragment.onArrivalsFailed(this, stop, it) }
                    )
        }
    }

    /**
     * Reloads a single service. The position is used as the index into nearbyList, so it must be
     * the section of the tapped row. The request is filtered by data.name.
     */
    override fun onRowTapped(view: View, position: Int, data: Service) {
        val stop = nearbyList[position].first
        arrivalTimes[Pair(
                stop,
                data
        )] = ArrivalTimeResult.LOADING
        adapter.notifyDataSetChanged()
        ArrivalTimeService.fetchArrivalTimes(stop.id, data.name, TAG)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { NearbyStopsFragment.onArrivalLoaded(this, stop, data, position, it) },
                        { NearbyStopsFragment.onArrivalFailed(this, stop, data, it) }
                )
    }

    /**
     * Auto-refresh stops on pause. onStop then disconnects the location service and updates the
     * last-reload label.
     */
    override fun onPause() {
        super.onPause()
        EtaRefresher.EtaRefresherHelper.stopAutoRefresh(this)
    }

    override fun onStop() {
        super.onStop()
        locationProvider!!.disconnect()
        updateLastReloadLabel()
    }

    override fun registerBus() {
        super<EtaRefresher>.registerBus()
    }

    /**
     * Only the location permission request code is handled, and only the first grant result is
     * checked. When granted, the spinner shows and the connection is observed again. A denial is
     * only logged, and the empty state stays as showError left it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LocationService.permissionRequestCode()) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                root.swipeRefreshLayout.post { showRefreshingAfterPermission(this) }
                locationProvider!!.observeConnection()
            } else {
                AppLog.debug(TAG, "User denied permission, cannot get location!")
            }
        }
    }

    /**
     * These helpers take the fragment as an argument, and every Rx callback in the fragment goes
     * through them.
     */
    companion object {
        private val TAG = "StopsNearbyFragment"
        private val KEY_STOPS = "KEY_STOPS"
        private val KEY_STOP = "KEY_STOP"
        private val KEY_SERVICES = "KEY_SERVICES"

        private fun refreshAdapter(fragment: NearbyStopsFragment) {
            fragment.adapter.notifyDataSetChanged()
        }

        /**
         * Stops are matched by equality, so if the failed stop appears in more than one entry, the
         * services of all those entries are marked.
         */
        private fun onArrivalsFailed(fragment: NearbyStopsFragment, stop: Stop, e: Throwable) {
            // Only the failed stop's rows change; other stops keep their results.
            fragment.nearbyList.filter { it.first == stop }.forEach {
                it.second.forEach { service ->
                    fragment.arrivalTimes[Pair(it.first, service)] = ArrivalTimeResult.NOT_AVAILABLE
                }
            }
            AppLog.debug(
                    TAG,
                    String.format(
                            "Failed to get arrival time for services at Stop %s:",
                            stop.id
                    ) + e.localizedMessage
            )
            fragment.adapter.notifyDataSetChanged()
        }

        /**
         * A service keeps a result only if exactly one returned entry matches both its number and
         * the stop id. For example, with services 10 and 14, a response with two entries for 10
         * and none for 14 marks both as NOT_AVAILABLE. A null results list also gives
         * NOT_AVAILABLE.
         */
        private fun onArrivalsLoaded(
                services: Array<Service>,
                fragment: NearbyStopsFragment,
                stop: Stop,
                results: ArrivalTimeResponse
        ) {
            services.forEach { service ->
                val matched =
                        results.results?.filter { it.serviceNo == service.name && it.stopId == stop.id }
                if (matched?.size == 1) {
                    fragment.arrivalTimes[Pair(
                            stop,
                            service
                    )] = matched[0]
                } else {
                    fragment.arrivalTimes[Pair(
                            stop,
                            service
                    )] = ArrivalTimeResult.NOT_AVAILABLE
                }
            }
            // Handler() binds to the current thread's looper, which is the main thread because of
            // observeOn. The list redraws 500 ms after the map is updated.
            Handler().postDelayed(
                    { refreshAdapter(fragment) },
                    500
            )
        }

        private fun stopRefreshing(fragment: NearbyStopsFragment) {
            fragment.root.swipeRefreshLayout.isRefreshing = false
        }

        private fun showRefreshing(fragment: NearbyStopsFragment) {
            fragment.root.swipeRefreshLayout.isRefreshing = true
        }

        /**
         * Location load failures share the location-service error handling in showError.
         */
        private fun onLocationFailed(fragment: NearbyStopsFragment, e: Throwable) {
            fragment.showError(e)
        }

        /**
         * Only the tapped pair becomes NOT_AVAILABLE. The other rows keep their results.
         */
        private fun onArrivalFailed(
                fragment: NearbyStopsFragment,
                stop: Stop,
                data: Service,
                e: Throwable
        ) {
            fragment.arrivalTimes[Pair(
                    stop,
                    data
            )] = ArrivalTimeResult.NOT_AVAILABLE
            AppLog.debug(
                    TAG,
                    String.format(
                            "Failed to get bus arrival time for %s (Stop %s)",
                            data.name,
                            stop.name
                    ) + e.localizedMessage
            )
            fragment.adapter.notifyDataSetChanged()
        }

        /**
         * Any error or empty state is hidden and the list is shown before the stop query runs, and
         * the spinner stays up until loadNearby finishes.
         */
        private fun onLocationLoaded(fragment: NearbyStopsFragment, value: Location) {
            AppLog.debug(
                    TAG,
                    "Retrieved location"
            )
            fragment.root.recyclerView.visibility = View.VISIBLE
            fragment.root.nearby_empty_state.visibility = View.GONE
            fragment.root.swipeRefreshLayout.post { showRefreshing(fragment) }
            fragment.loadNearby(value)
        }

        /**
         * The first entry of the response is stored for the tapped pair. A result with a next bus
         * adds that service and the stop at position in nearbyList to NotifyService's monitored
         * pairs.
         */
        private fun onArrivalLoaded(
                fragment: NearbyStopsFragment,
                stop: Stop,
                data: Service,
                position: Int,
                results: ArrivalTimeResponse
        ) {
            val result = results.results!![0]
            fragment.arrivalTimes[Pair(
                    stop,
                    data
            )] = result
            fragment.adapter.notifyDataSetChanged()
            if (result.nextbus != null) {
                NotifyService.addMonitoredPair(
                        Pair(
                                data,
                                fragment.nearbyList[position].first
                        )
                )
            }
        }

        private fun showRefreshingAfterPermission(
                fragment: NearbyStopsFragment
        ) {
            fragment.root.swipeRefreshLayout.isRefreshing = true
        }

        /**
         * A visible empty state means the last attempt failed or found nothing, so the location
         * always reloads. Otherwise a past request triggers a reload only if the list is empty or
         * the request's age in whole seconds is greater than the cache expiry in seconds. For
         * example, with a 60000 ms expiry, a request 60.9 s old truncates to 60 and does not
         * reload, while one 61 s old does. With no past request, the location always loads.
         */
        private fun onLocationServiceReady(
                fragment: NearbyStopsFragment,
                ignored: Any
        ) {
            AppLog.debug(TAG, "locationService is back")
            var needReloadLocation = false
            if (fragment.root.nearby_empty_state.visibility == View.VISIBLE) {
                fragment.root.recyclerView.visibility = View.VISIBLE
                fragment.root.nearby_empty_state.visibility = View.GONE
                needReloadLocation = true
            }
            when {
                needReloadLocation -> fragment.loadLocation()
                fragment.locationRequestedAt != null -> {
                    val now = Date()
                    val diff =
                            TimeUnit.MILLISECONDS.toSeconds(now.time - fragment.locationRequestedAt!!.time)
                    if (diff > TimeUnit.MILLISECONDS.toSeconds(AppConfig.getCacheExpiryMs()) || fragment.nearbyList.size == 0) {
                        fragment.loadLocation()
                    } else {
                        AppLog.debug(TAG, "Not auto reloading location because last reload was ${diff}s ago.")
                    }
                }
                else -> {
                    fragment.loadLocation()
                }
            }
        }

        private fun onLocationServiceError(
                fragment: NearbyStopsFragment,
                error: Throwable
        ) {
            fragment.showError(error)
        }
    }

    /**
     * Hides the list, shows the empty state with a retry button, and stops the spinner. It then
     * chooses the message from the error type.
     */
    private fun showError(t: Throwable) {
        AppLog.debug(
                TAG,
                "Could not get location: " + t.message
        )
        root.recyclerView.visibility = View.GONE
        root.nearby_empty_state.visibility = View.VISIBLE
        root.retryButton.visibility = View.VISIBLE
        root.swipeRefreshLayout.post { stopRefreshing(this) }
        // The throwable's message must be the exact name of a LocationError constant. A null
        // message fails at !!, and any other text makes valueOf throw.
        val error = LocationError.valueOf(t.message!!)
        val empty: Int = when (error) {
            LocationError.NO_PERMISSION -> {
                AppLog.debug(
                        TAG,
                        "No permission"
                )
                // The permission dialog is requested only once until retry clears the flag. After
                // that, the button is relabelled to grant the permission.
                if (!permissionRequested) {
                    requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            LocationService.permissionRequestCode()
                    )
                    permissionRequested = true
                }
                root.retryButton.setText(R.string.grant_permission)
                R.string.empty_state_no_permission
            }
            LocationError.NO_CONNECTION -> {
                AppLog.debug(
                        TAG,
                        "No connection"
                )
                R.string.empty_state_no_connection
            }
            LocationError.NO_GOOGLE_SETUP -> {
                AppLog.debug(
                        TAG,
                        "No google setup"
                )
                R.string.empty_state_no_google_setup
            }
            LocationError.NO_LOCATION -> {
                AppLog.debug(
                        TAG,
                        "Connected but no location"
                )
                R.string.empty_state_location
            }
            else -> R.string.empty_state_location
        }
        // Each empty-state string uses the token APP, which is replaced here with the app's name.
        root.nearby_empty_state_text.text =
                getString(empty).replace("APP", getString(R.string.app_name))
    }

    /**
     * Used when the stop query returns nothing. It resets the button label to retry, since
     * showError may have changed it to the permission label.
     */
    private fun showEmptyState() {
        root.recyclerView.visibility = View.GONE
        root.nearby_empty_state.visibility = View.VISIBLE
        root.nearby_empty_state_text.setText(R.string.empty_state_generic)
        root.retryButton.setText(R.string.retry)
    }
}
