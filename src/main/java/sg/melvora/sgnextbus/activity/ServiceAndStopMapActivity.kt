/*
 * Shows one bus service at one stop: a header row with the stop's arrival timings, and a map with
 * the stops of the service's direction, the route line and markers for the upcoming buses. The
 * intent supplies the service, stop, timing and group, and onMapReady then runs setupMap, which
 * places a provisional pin and, a second later, enableLocationAndLoad and loadStops. loadStops
 * draws the route and queues refreshBusLocationTask. Its fetchArrivalTimes requests timings,
 * redraws the bus markers and schedules itself again through the shared handler. onPause removes
 * the task and disposes the request, onDestroy empties the handler, and onResume restarts polling
 * once the map exists.
 */
package sg.melvora.sgnextbus.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.View.MeasureSpec
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.BaseActivity
import app.adapter.ServiceAndStopListAdapter.ServiceAndStopViewHolder
import app.adapter.StopInfoWindowAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import api.ArrivalTimeService
import io.github.yavski.fabspeeddial.FabSpeedDial
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter
import ads.AppConfig
import ads.AppLog
import ads.DBModelHelper
import ads.MapUtils
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.model.UpcomingBus
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import sg.melvora.sgnextbus.network.model.response.ArrivalTimeResponse
import sg.melvora.sgnextbus.view.BusTimingsView
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.min

/**
 * Registered both as the getMapAsync callback and, in setupMap, as the map's info-window click
 * listener.
 */
class ServiceAndStopMapActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    private var service: Service? = null
    private var stop: Stop? = null
    /**
     * Seeded from the intent in handleIntent, then replaced by LOADING, by the first entry of each
     * poll's response, or by NOT_AVAILABLE after a failed poll; each change is pushed to the
     * timings view.
     */
    private var arrivalTimeResult: ArrivalTimeResult? = null
    private var group: Group? = null
    /**
     * Binds the header row built on the itemView found through getCachedView; set to null in
     * onDestroy, which is why every use goes through a safe call.
     */
    private var holder: ServiceAndStopViewHolder? = null


    private var map: GoogleMap? = null
    /**
     * Stops shown on the map, keyed by stop id; onInfoWindowClick searches its values by position
     * to find the stop behind a tapped marker. Cleared together with the map in setupMap and again
     * before loadStops refills it.
     */
    private val stopsById = HashMap<String, Stop>()
    /**
     * Returned by getRefreshIntervalMs; 1000 ms.
     */
    private val refreshIntervalMs: Long = 1000

    /**
     * Handler bound to the looper of the thread that builds the activity; it carries both the
     * delayed load and every run of refreshBusLocationTask, so removing its callbacks stops both.
     */
    private val handler: Handler = Handler()
    /**
     * Results of getCachedView keyed by view id; only non-null views are stored.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Markers for the upcoming buses from the latest poll; removed and rebuilt on each successful
     * response, removed on pause and emptied when the map is cleared.
     */
    private val busMarkers = ArrayList<Marker>()
    /**
     * The focus pin placed by addSelectedStopMarker before the route stops load; loadStops removes
     * it when it reaches the selected stop in the list.
     */
    private var selectedStopMarker: Marker? = null
    /** The arrival request in flight, disposed when a new poll starts and on pause. */
    private var arrivalRequest: Disposable? = null

    /**
     * Position of the selected stop found by loadStops; with previousStopLatLng and nextStopLatLng
     * it frames the camera. All three are reset before each load, on pause and on destroy.
     */
    private var center: LatLng? = null
    private var previousStopLatLng: LatLng? = null
    private var nextStopLatLng: LatLng? = null


    /**
     * Prepares a freshly ready or re-targeted map: clears markers and lines along with both marker
     * collections, pins the selected stop, centres on it at AppConfig.mapZoom and applies the
     * style. stop must already be set by handleIntent, since the camera step dereferences it. Runs
     * from onMapReady and after onNewIntent.
     */
    private fun setupMap() {
        map?.clear()
        stopsById.clear()
        busMarkers.clear()

        addSelectedStopMarker()

        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(stop!!.lat, stop!!.lon), AppConfig.mapZoom.toFloat()))
        map?.setOnInfoWindowClickListener(this)

        map?.uiSettings?.isZoomControlsEnabled = false

        applyMapStyle()

        // enable my location and show all stops along the route. Posted to the activity's
        // handler, so onDestroy drops it.
        handler.postDelayed({
            // loadStops also starts polling, so the first arrival request follows this one-second
            // delay.
            enableLocationAndLoad()
        }, 1000)
    }

    /**
     * Reads the four parcelables under AppConfig.BundleKeys and binds them to the header row,
     * wiring a row tap to ServiceActivity and a timings tap to a reload. Used both at creation and
     * for a new intent, so it overwrites every field each time.
     */
    private fun handleIntent(intent: Intent) {
        val keys = AppConfig.BundleKeys

        service = intent.getParcelableExtra(keys.serviceKey)
        stop = intent.getParcelableExtra(keys.stopKey)
        arrivalTimeResult = intent.getParcelableExtra(keys.timingKey)
        group = intent.getParcelableExtra(keys.groupKey)

        title = ""

        // R.id.itemView must exist in the layout; the !! fails otherwise.
        holder = ServiceAndStopViewHolder(getCachedView(R.id.itemView)!!)

        getCachedView(R.id.itemView)!!.setOnClickListener { openServiceActivity() }

        // tapping the timings reloads the arrival times
        getCachedView(R.id.itemView)!!.findViewById<BusTimingsView>(R.id.busTimingsView).setOnClickListener {
            onTimingsClick()
        }
        // The binding receives the intent's timing result and its rtags before the field is
        // switched to LOADING below, so the rTags view keeps the intent's tags while the timings
        // view shows loading.
        holder?.binding?.let {
            it.service = service
            it.stop = stop

            it.arrivalTimeResult = arrivalTimeResult
            it.rTagsView?.setRTags(
                    arrivalTimeResult?.let { ats ->
                        ats.nextbus?.let { nb -> nb.rtags }
                    })
        }

        // start in the loading state
        arrivalTimeResult = ArrivalTimeResult.LOADING
        // The first poll replaces this state with data or NOT_AVAILABLE.
        holder?.binding?.busTimingsView?.setData(arrivalTimeResult)
    }

    /**
     * Renders the bus pin layout with the given label into a bitmap for a marker icon. UNSPECIFIED
     * specs let the view take its natural size, layout places it and its children at that size
     * before drawing, and the bitmap is created from the same measured width and height.
     */
    private fun createBusMarkerBitmap(text: String): Bitmap {
        val markerLayout = layoutInflater.inflate(R.layout.marker_bus_pin_with_label, null)

        markerLayout.findViewById<TextView>(R.id.busNumber).text = text
        markerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        markerLayout.layout(0, 0, markerLayout.measuredWidth, markerLayout.measuredHeight)

        val bitmap = Bitmap.createBitmap(markerLayout.measuredWidth, markerLayout.measuredHeight, Bitmap.Config.ARGB_8888)

        MapUtils.dpToPx(this, 42f)

        val canvas = Canvas(bitmap)
        markerLayout.draw(canvas)
        return bitmap
    }

    /**
     * Loads R.raw.map_style into the map. A style that fails to parse makes setMapStyle return
     * false, and a missing resource throws NotFoundException; both are only logged, leaving the
     * map in its default look. map must be non-null here.
     */
    private fun applyMapStyle() {
        // Customise the styling of the base map using a raw resource file.
        try {
            val success: Boolean = map!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                R.raw.map_style))
            if (!success) {
                AppLog.logger.error(TAG, "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            AppLog.logger.exception(TAG, "Can't find style. Error: ", e)
        }
    }

    /**
     * The lint permission check is suppressed because either location permission is accepted, as
     * checked just below.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocationAndLoad() {
        // enable my location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The my-location layer is turned on only when at least one location permission is
            // already granted; the stops load either way.
            map!!.isMyLocationEnabled = true
        }
        loadStops()
    }

    /**
     * Shows the progress bar and looks up the direction of the service that serves the selected
     * stop. It then pins each stop of that direction, frames the camera around the selected stop
     * and its neighbours, and draws the route polyline. The two pin icons are built once before
     * the lookups and shared by all markers. Polling is queued at the end, after the lookups have
     * been requested.
     */
    private fun loadStops() {
        getCachedView(R.id.progressBar)?.visibility = View.VISIBLE
        center = null
        previousStopLatLng = null
        nextStopLatLng = null

        map?.setInfoWindowAdapter(StopInfoWindowAdapter(this))
        val stopPinSize = MapUtils.dpToPx(this, 42f).toInt()
        val pinHeight = MapUtils.dpToPx(this, 45f).toInt()
        val stopPinDefault = MapUtils.createMarkerIcon(this, stopPinSize, pinHeight, R.drawable.ic_bus_stop_pin)
        val stopPinFocus = MapUtils.createMarkerIcon(this, stopPinSize, pinHeight, R.drawable.ic_bus_stop_pin_focus)
        // The direction is looked up by service name and selected stop id; both the stop list and
        // the route use that direction.
        DBModelHelper.getDirectionId(this, service!!.name, stop!!.id) { serviceDirection ->
            DBModelHelper.getBusDirectionStopsAndStopServices(this, service!!.name, serviceDirection) { stops ->

                stopsById.clear()
                // Walks stops from the first to the last entry; an empty list skips the loop.
                var index = 0
                val length = stops.size
                if (index < length) {
                    while (true) {
                        val stopAndStopService = stops[index]
                        val stopData: Stop = stopAndStopService.first
                        val services: List<String> = stopAndStopService.second

                        val latLng = LatLng(stopData.lat, stopData.lon)
                        // The selected stop gets the focus pin, every other stop the default pin.
                        val stopPin = if (stopData.id == stop!!.id) stopPinFocus else stopPinDefault
                        val mark = map?.addMarker(MarkerOptions().position(latLng).title(stopData.name).snippet(stopData.id).icon(stopPin))
                        // The snippet is first set to the stop id and then replaced by the
                        // comma-joined names of the services at that stop, for example "12, 36,
                        // 502".
                        mark?.snippet = services.joinToString(", ")
                        stopsById[stopData.id] = stopData

                        // Example: if the selected stop is at index 3 of 10, center takes index 3,
                        // previousStopLatLng index 2 and nextStopLatLng index 4; at index 0 only
                        // the next stop is kept.
                        if (stopData.id == stop?.id) {
                            // This marker replaces the one placed before the stops loaded.
                            selectedStopMarker?.remove()
                            mark?.showInfoWindow()
                            center = latLng
                            if (index > 0) {
                                val previousStopAndService = stops[index - 1]
                                val previousStopData: Stop = previousStopAndService.first

                                previousStopLatLng = LatLng(previousStopData.lat, previousStopData.lon)
                            }
                            // The next stop exists unless the selected stop is the last one.
                            if (index + 1 < stops.size) {
                                val nextStopAndService = stops[index + 1]
                                val nextStopData: Stop = nextStopAndService.first
                                nextStopLatLng = LatLng(nextStopData.lat, nextStopData.lon)
                            }
                        }

                        if (index == length - 1) {
                            break
                        }
                        ++index
                    }
                }

                // animate to show selected stop, prev stop and next stop
                val boundsBuilder = LatLngBounds.Builder()
                // The bounds hold the selected stop and whichever neighbours exist. center must
                // have been set by the loop, which requires the selected stop to be in the loaded
                // list.
                previousStopLatLng?.let {
                    boundsBuilder.include(it)
                }
                boundsBuilder.include(center!!)
                nextStopLatLng?.let {
                    boundsBuilder.include(it)
                }

                val width = resources.displayMetrics.widthPixels
                val height = resources.displayMetrics.heightPixels

                // Example: on a 1080 by 2340 pixel screen the padding is 270 pixels on each side.
                val padding = (min(width, height) * 0.25).toInt() // 25% of screen size
                AppLog.logger.debug(getTag(), "animate camera with padding: $padding")

                // calculateBounds makes the bounds symmetric around the selected stop, so the
                // camera centres on it. The progress bar hides whether the animation finishes or
                // is interrupted.
                map?.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    calculateBounds(boundsBuilder.build(), center!!),
                    padding), object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        getCachedView(R.id.progressBar)?.visibility = View.GONE
                    }

                    override fun onCancel() {
                        getCachedView(R.id.progressBar)?.visibility = View.GONE
                    }
                })
            }
            // draw the route of this direction
            DBModelHelper.getRoutePolyline(this, service!!.name, serviceDirection) { points ->
                if (points != null) {
                    // Drawn only when route points exist, in the accent colour.
                    val options = PolylineOptions()
                    options.addAll(points)
                    options.color(resources.getColor(R.color.colorAccent))
                    map!!.addPolyline(options)
                }
            }
        }

        // Starts polling; fetchArrivalTimes drops any earlier pending run, so repeated loads keep
        // a single chain.
        handler.post(refreshBusLocationTask)
    }

    /**
     * Grows the bounds into a box centred on center by taking, for each axis, the larger distance
     * from center to either edge. Example: center latitude 1.30 within 1.29 to 1.33 gives
     * distances 0.01 and 0.03, so the result spans 1.27 to 1.33; longitude is handled the same
     * way.
     */
    private fun calculateBounds(bounds: LatLngBounds, center: LatLng): LatLngBounds {
        val northEast = bounds.northeast
        val southWest = bounds.southwest

        val latDiffNe = northEast.latitude - center.latitude
        val latDiffSw = center.latitude - southWest.latitude
        val lngDiffNe = northEast.longitude - center.longitude
        val lngDiffSw = center.longitude - southWest.longitude

        val latDiff: Double = if (latDiffNe > latDiffSw) latDiffNe else latDiffSw
        val lngDiff: Double = if (lngDiffNe > lngDiffSw) lngDiffNe else lngDiffSw

        val newSouthWest = LatLng(center.latitude - latDiff, center.longitude - lngDiff)
        val newNorthEast = LatLng(center.latitude + latDiff, center.longitude + lngDiff)

        return LatLngBounds(newSouthWest, newNorthEast)
    }

    /**
     * Places the focus pin at the selected stop before the route stops load and registers the stop
     * in stopsById so its info window can be tapped. Does nothing when stop or service is missing.
     */
    private fun addSelectedStopMarker() {
        if (stop == null || service == null) return

        val desc = MapUtils.createMarkerIcon(this, MapUtils.dpToPx(this, 42f).toInt(), MapUtils.dpToPx(this, 45f).toInt(), R.drawable.ic_bus_stop_pin_focus)
        val latLng = LatLng(stop!!.lat, stop!!.lon)
        selectedStopMarker = map?.addMarker(MarkerOptions().position(latLng).title(stop!!.name).snippet(stop!!.id).icon(desc))
        stopsById[stop!!.id] = stop!!
    }

    /**
     * Returns this activity's own 1000 ms field.
     */
    override fun getRefreshIntervalMs(): Long {
        return refreshIntervalMs
    }

    /**
     * The exit animation is set after finishing, so the closing activity slides out while the one
     * below stays in place.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_stay_in_place, R.anim.activity_slide_out)
    }

    override fun onInfoWindowClick(marker: Marker) {
        // Matches the tapped marker to a stop by exact coordinates, since loaded stop markers
        // carry service names in their snippet. With two stops at identical coordinates, the match
        // depends on the map's iteration order. Taps on markers whose position matches no stop do
        // nothing.
        val st = stopsById.values.find { LatLng(it.lat, it.lon) == marker.position }
        if (st != null) {
            val intent = Intent(this, StopActivity::class.java)
            intent.putExtra(AppConfig.BundleKeys.busStopKey, st)
            this@ServiceAndStopMapActivity.startActivity(intent)
            overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
        }
    }

    /**
     * Sets up the toolbar, header background, polling task and floating menu, then starts the
     * MapView with any saved map state and asks for the map. handleIntent runs last, after the
     * views it binds exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView adds content.
        window.requestFeature(Window.FEATURE_ACTION_BAR)

        setContentView(R.layout.activity_bus_at_stop_map)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<RelativeLayout>(R.id.itemView).setBackgroundResource(R.drawable.bus_at_stop_bg_item)

        // Assigned before anything can post it; the lateinit property throws if read earlier.
        refreshBusLocationTask = Runnable { fetchArrivalTimes() }


        // Items from the speed dial go through onOptionsItemSelected, so they share the toolbar's
        // handling.
        val fabSpeedMenu = getCachedView(R.id.fabSpeedDial) as FabSpeedDial?
        fabSpeedMenu?.setMenuListener(object : SimpleMenuListenerAdapter() {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return this@ServiceAndStopMapActivity.onOptionsItemSelected(menuItem)
            }
        })

        // Restores the map state that onSaveInstanceState nested under mapBundleKey; null on a
        // fresh start.
        val mapBundle = savedInstanceState?.getBundle(AppConfig.BundleKeys.mapBundleKey)
        (getCachedView(R.id.mapView) as MapView?)?.onCreate(mapBundle)


        (getCachedView(R.id.mapView) as MapView?)?.getMapAsync(this)

        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        (getCachedView(R.id.mapView) as MapView?)?.onDestroy()
        // Drops the polling task and a delayed load that has not run yet.
        handler.removeCallbacksAndMessages(null)
        // Releases the references kept for the bookmark action and the header row.
        group = null
        holder = null
        busMarkers.clear()
        center = null
        previousStopLatLng = null
        nextStopLatLng = null
    }

    override fun onLowMemory() {
        super.onLowMemory()
        (getCachedView(R.id.mapView) as MapView?)?.onLowMemory()
    }

    /**
     * Re-reads the new intent and rebuilds the map for the new service and stop, replacing all
     * markers and the route.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        setupMap()
    }

    /**
     * Home goes back, and add-bookmark opens AddBookmarkActivity with the current service, stop
     * and group; any other item returns false, so it is not consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_add_bookmark -> {
                val intent = Intent(this, AddBookmarkActivity::class.java)
                intent.putExtra(AppConfig.BundleKeys.serviceKey, service)
                intent.putExtra(AppConfig.BundleKeys.stopKey, stop)
                intent.putExtra(AppConfig.BundleKeys.groupKey, group)
                this.startActivity(intent)
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        (getCachedView(R.id.mapView) as MapView?)?.onPause()
        // Stops the arrival-time polling while the activity is not visible. onResume starts it
        // again, and the view holder and group stay for it until onDestroy.
        handler.removeCallbacks(refreshBusLocationTask)
        // Disposing drops the result of a request still in flight, so no markers are added and no
        // poll is scheduled while paused.
        arrivalRequest?.dispose()
        for (mark in busMarkers) {
            mark.remove()
        }
        busMarkers.clear()
        center = null
        previousStopLatLng = null
        nextStopLatLng = null
    }

    override fun onResume() {
        // service and stop are dereferenced, so handleIntent must have filled them in onCreate.
        AppLog.logger.breadcrumb(getTag(), "View ${service!!.name} @ ${stop!!.id}")
        super.onResume()
        (getCachedView(R.id.mapView) as MapView?)?.onResume()
        // Polling starts once the map is set up and again after each pause.
        if (map != null) {
            handler.post(refreshBusLocationTask)
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapBundle = Bundle()
        (getCachedView(R.id.mapView) as MapView?)?.onSaveInstanceState(mapBundle)
        // The map's own state is kept as a nested bundle for onCreate to hand back to the MapView.
        outState.putBundle(AppConfig.BundleKeys.mapBundleKey, mapBundle)
    }

    override fun onStart() {
        super.onStart()
        (getCachedView(R.id.mapView) as MapView?)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        (getCachedView(R.id.mapView) as MapView?)?.onStop()
    }

    /**
     * Stores the map and runs setupMap; until this call map is null, and onResume does not start
     * polling.
     */
    override fun onMapReady(map: GoogleMap) {
        AppLog.logger.debug(getTag(), "Map is ready")
        this.map = map
        setupMap()
    }

    /**
     * Opens the service screen for the current service with the slide-in animation.
     */
    private fun openServiceActivity() {
        val intent = Intent(this, ServiceActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.busKey, service)
        this.startActivity(intent)
        this.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }

    /**
     * Shows loading at once, then polls immediately. fetchArrivalTimes removes the pending delayed
     * poll, so the tap restarts the chain rather than adding a second one.
     */
    private fun onTimingsClick() {
        arrivalTimeResult = ArrivalTimeResult.LOADING
        holder?.binding?.busTimingsView?.setData(arrivalTimeResult)

        handler.post(refreshBusLocationTask)
    }

    /**
     * Adds one marker at the bus's reported position, labelled with the service name and titled
     * with its arrival text. Example: time 3 formats notif_arriving_in with 3, while time 0 or
     * below uses notif_arriving_now. map must be set, since the marker is added to busMarkers with
     * !!.
     */
    private fun addBusMarker(nextBus: UpcomingBus) {
        val add = if (nextBus.time > 0) {
            String.format(getString(R.string.notif_arriving_in), nextBus.time)
        } else {
            getString(R.string.notif_arriving_now)
        }
        val bitmap = createBusMarkerBitmap(service!!.name)
        val mark: Marker? = map?.addMarker(MarkerOptions()
            .title(add)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            .position(LatLng(nextBus.lat, nextBus.lng)))
        busMarkers.add(mark!!)
    }

    /**
     * Runs fetchArrivalTimes; every schedule, removal and restart of polling uses this one
     * instance, which is how removeCallbacks finds it.
     */
    lateinit var refreshBusLocationTask: Runnable

    companion object {
        /**
         * Log tag used by this activity's logging and passed to the arrival request.
         */
        private val TAG = "ServiceAndStopMapActvty"

        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Requests arrival times for the current stop and service on the io scheduler and delivers the
     * response or error on the main thread.
     */
    private fun fetchArrivalTimes() {
        val stopId = stop!!.id
        val serviceName = service!!.name

        // One polling chain at a time: a pending poll and a request in flight give way to this one.
        handler.removeCallbacks(refreshBusLocationTask)
        arrivalRequest?.dispose()
        // The Disposable is kept so that onPause and the next poll can cancel this request.
        arrivalRequest = ArrivalTimeService.fetchArrivalTimes(stopId, serviceName, TAG)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { onArrivalTimesLoaded(it) },
                        { onArrivalTimesError(it) })
    }

    /**
     * Shows the first result in the header and replaces the bus markers with up to three new ones:
     * next, subsequent and third bus, each only if present. It then schedules the next poll.
     */
    private fun onArrivalTimesLoaded(arrivalTimes: ArrivalTimeResponse) {
        val arrivalTimeResults = arrivalTimes.results!!

        // Only the first result is shown. results must be non-null and hold at least one
        // entry.
        arrivalTimeResult = arrivalTimeResults[0]
        // During polling, old markers are removed when a response arrives, so a failed poll leaves
        // the previous positions visible.
        holder?.binding?.busTimingsView?.setData(arrivalTimeResult)

        for (mark in busMarkers) {
            mark.remove()
        }
        busMarkers.clear()
        arrivalTimeResult?.let {
            it.nextbus?.let { nextBus -> addBusMarker(nextBus) }
            it.subsequentbus?.let { nextBus -> addBusMarker(nextBus) }
            it.thirdbus?.let { nextBus -> addBusMarker(nextBus) }
        }
        // Schedules the next poll. Polling stops when the task is removed and the request disposed
        // in onPause or onDestroy.
        handler.postDelayed(refreshBusLocationTask, AppConfig.refreshIntervalMs)
    }

    /**
     * Logs the failure, shows NOT_AVAILABLE in the header and keeps polling at the same interval,
     * so timings come back once a request succeeds. Bus markers from the last success stay on the
     * map.
     */
    private fun onArrivalTimesError(error: Throwable) {
        AppLog.logger.debug(TAG, "Error retrieving arrival times: ${error.localizedMessage}")
        runOnUiThread {
            showArrivalNotAvailable()
        }
        handler.postDelayed(refreshBusLocationTask, AppConfig.refreshIntervalMs)
    }

    /**
     * Sets NOT_AVAILABLE in both the field and the timings view.
     */
    private fun showArrivalNotAvailable() {
        arrivalTimeResult = ArrivalTimeResult.NOT_AVAILABLE
        holder?.binding?.busTimingsView?.setData(arrivalTimeResult)
    }

    /**
     * Returns the view with this id, looking it up once and reusing it afterwards. A missing view
     * is not cached, so later calls search again, and null is returned while the layout has no
     * such view.
     */
    fun getCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = this.findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }


}
