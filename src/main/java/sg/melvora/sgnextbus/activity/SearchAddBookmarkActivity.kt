/*
 * Shows a map of bus stops next to a search list, so the user can open a stop in add-bookmark mode
 * and hand its result back to the caller. Control runs from onStart through the location
 * connection to requestLocation, which stores a fix and asks for the map; onMapReady then sets up
 * the map, loads nearby stops and zooms to them. stopServices is the shared list of stops on the
 * map, kept unique by stop id and saved and restored with the instance state. stopsById lets an
 * info-window click find the stop behind a marker. Search text is debounced and its results are
 * written into searchResponse, which the list adapter reads.
 */
package sg.melvora.sgnextbus.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.content.ContextCompat
import app.adapter.SearchResultAdapter
import app.adapter.StopInfoWindowAdapter
import app.fragment.ServicesFragment
import com.afollestad.materialdialogs.MaterialDialog
import ads.AppConfig
import ads.AppLog
import ads.DBModelHelper
import ads.LocationService
import ads.MapUtils
import com.jakewharton.rxbinding3.appcompat.queryTextChangeEvents
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.android.synthetic.main.activity_search_add_bookmark.*
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.response.SearchResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The map arrives in onMapReady and info-window taps arrive in onInfoWindowClick, so this activity
 * is registered for both.
 */
class SearchAddBookmarkActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
  companion object {
    val TAG = "SearchAddBookmarkActvty"
  }

  /**
   * Set only in onMapReady, so addMarkers and zoomToMarkers must not run before the map is ready.
   */
  private lateinit var map: GoogleMap
  private var group: Group? = null
  private var query: String? = null
  /**
   * This one instance is handed to SearchResultAdapter and changed in place, so after each change
   * the adapter is notified rather than replaced.
   */
  private val searchResponse = SearchResponse()

  /**
   * Each pair is a stop and the services at it, in the order added; the filters in onMapReady skip
   * ids already present.
   */
  private val stopServices = ArrayList<Pair<Stop, Array<Service>>>()
  private val disposables = CompositeDisposable()
  private val stopsById = HashMap<String, Stop>()

  private lateinit var locationClient: LocationService
  /**
   * Stays null until the first fix; while it is null onMapReady neither loads nearby stops nor
   * zooms to them.
   */
  private var location: Location? = null

  /**
   * One icon sized 42 by 45 dp is built once and reused for every marker; each marker's tag holds
   * the joined service names, e.g. services 10 and 14 give "10, 14".
   */
  private fun addMarkers(list: ArrayList<Pair<Stop, Array<Service>>>) {
    MapUtils.run {
      val markerIcon = createMarkerIcon(
        this@SearchAddBookmarkActivity,
        dpToPx(this@SearchAddBookmarkActivity, 42.0f).toInt(),
        dpToPx(this@SearchAddBookmarkActivity, 45.0f).toInt(),
        R.drawable.ic_bus_stop_pin
      )

      for ((stop, services) in list) {
        val position = LatLng(stop.lat, stop.lon)
        val serviceNumbers = services.joinToString(", ", transform = Service::name)
        map.addMarker(
          MarkerOptions()
            .position(position)
            .title(stop.name).snippet(stop.id)
            .icon(markerIcon)
        ).tag = serviceNumbers
        // Keyed by id, which each marker carries as its snippet, since stops may share a name.
        stopsById[stop.id] = stop
      }
    }
  }

  /**
   * Needs location to be set, because of the !! reads; the bounds cover the user's position plus
   * every stop in stopServices, and a marker is added for each of those stops.
   */
  private fun zoomToMarkers() {
    val boundsBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
    boundsBuilder.include(LatLng(location!!.latitude, location!!.longitude))
    MapUtils.run {
      val markerIcon = createMarkerIcon(
        this@SearchAddBookmarkActivity,
        dpToPx(this@SearchAddBookmarkActivity, 42.0f).toInt(),
        dpToPx(this@SearchAddBookmarkActivity, 45.0f).toInt(),
        R.drawable.ic_bus_stop_pin
      )

      for ((stop, services) in stopServices) {
        val position = LatLng(stop.lat, stop.lon)
        val serviceNumbers = services.joinToString(", ", transform = Service::name)
        boundsBuilder.include(position)
        map.addMarker(
          MarkerOptions()
            .position(position)
            .title(stop.name)
            .snippet(stop.id)
            .icon(markerIcon)
        )
          .tag = serviceNumbers
        stopsById[stop.id] = stop
      }
    }

    // The padding is 12% of the shorter screen side, e.g. a 1080 by 1920 display gives 1080 × 0.12
    // = 129.6, truncated to 129 px.
    val padding = (min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 0.12).toInt()
    AppLog.logger.debug(TAG, "animate camera with padding: $padding")
    map.animateCamera(
      CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding),
      object : GoogleMap.CancelableCallback {
        override fun onFinish() {
          // The spinner is hidden only while the search view is collapsed, so that progress shown
          // for an open search is not cleared here.
          if (searchView.isIconified) {
            search_progress.visibility = View.GONE
          }
        }

        override fun onCancel() {
          if (searchView.isIconified) {
            search_progress.visibility = View.GONE
          }
        }
      })
  }

  private fun showError(throwable: Throwable) {
    MaterialDialog.Builder(this)
      .title(R.string.error)
      .content(String.format("%s\n%s", getString(R.string.empty_state_location), throwable.message))
      .positiveText(R.string.ok)
      .cancelable(false)
      .show()
  }

  /**
   * Up to three retries are made after an error before the dialog is shown; each location that is
   * emitted is stored and asks for the map again, so onMapReady runs once per fix.
   */
  private fun requestLocation() {
    locationClient.observeLocation()
      .retry(3L)
      .subscribe({
        location = it
        mapview!!.getMapAsync(this@SearchAddBookmarkActivity)
      }, {
        showError(it)
        AppLog.logger.debug(TAG, "Could not get location: ${it.localizedMessage}")
      })
  }

  /**
   * Plays the slide-out animation that matches the slide-in used when this screen is opened.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.activity_stay_in_place, R.anim.activity_slide_out)
  }

  @Suppress("DEPRECATION")
  override fun onInfoWindowClick(marker: Marker) {
    // A marker whose key is not in stopsById opens nothing.
    stopsById[marker.snippet]?.also { stop ->
      val intent = Intent(this, StopActivity::class.java)
        .putExtra(AppConfig.BundleKeys.busStopKey, stop)
        .putExtra(AppConfig.BundleKeys.addBookmarkModeKey, true)
        .putExtra(AppConfig.BundleKeys.groupKey, group)
      // Sent with the same request code that onActivityResult checks, so a confirmed bookmark can
      // be passed back.
      startActivityForResult(intent, ServicesFragment.getRequestCode())
      overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only an OK result from that request is forwarded as this activity's own result and closes
    // it; any other result leaves the user on the map.
    if (requestCode == ServicesFragment.getRequestCode() && resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK, data)
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search_add_bookmark)
    intent.run {
      group = getParcelableExtra(AppConfig.BundleKeys.groupKey)
    }

    // Reads the layout that onSaveInstanceState writes: an array of stop ids, then one bundle per
    // id keyed by that id; a missing key throws because of the !! reads.
    if (savedInstanceState != null) {
      val stopIds = savedInstanceState.getStringArray(AppConfig.BundleKeys.stopsKey)!!

      for (id in stopIds) {
        val bundle = savedInstanceState.getBundle(id)!!
        val stop = bundle.getParcelable<Stop>(AppConfig.BundleKeys.bundleStopKey)
        val services = bundle.getParcelableArray(AppConfig.BundleKeys.bundleServicesKey)!!
          .map {
            // getParcelableArray returns a Parcelable array, so each element is cast back to
            // Service.
            it as Service
          }.toTypedArray()

        stopServices.add(stop!! to services)
      }
    }

    searchResultList.run {
      setHasFixedSize(true)
      layoutManager = LinearLayoutManager(this@SearchAddBookmarkActivity)
      itemAnimator = DefaultItemAnimator()
      adapter = SearchResultAdapter(searchResponse, group)
    }

    // A burst of typing starts only one search, 700 ms after the last change, and results are
    // handled on the main thread because they update views.
    val disposable = searchView.queryTextChangeEvents()
      .debounce(700, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        query = it.queryText.toString()
        searchResultList.visibility = if (query.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Old results are cleared first, so an empty query leaves the hidden list empty as well.
        searchResponse.serviceList?.clear()
        searchResponse.stopList?.clear()
        searchResultList.adapter?.notifyDataSetChanged()

        if (!query.isNullOrEmpty()) {
          search_progress.visibility = View.VISIBLE
          AppLog.logger.info(TAG, "Searching for ... $query")
          // The first batch of results replaces the stop list and later batches append to it; the
          // completion callback hides the spinner and also clears the list if no batch arrived.
          var isFirst = true
          DBModelHelper.searchStopsAndAddress(
            this@SearchAddBookmarkActivity, query!!,
            {
              updateStopList(it, isFirst)
              isFirst = false
            },
            {
              updateStopList(null, isFirst, true)
            })
        }
      }
    disposables.add(disposable)

    // The map view keeps its own state in a nested bundle, saved under mapBundleKey.
    val mapBundle = savedInstanceState?.getBundle(AppConfig.BundleKeys.mapBundleKey)
    mapview.onCreate(mapBundle)

    // Created here so that onStart, which always runs after onCreate, can subscribe to it.
    locationClient = LocationService(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    mapview.onDestroy()
    // Ends the search subscription so it no longer touches views after destruction.
    disposables.dispose()
  }

  override fun onLowMemory() {
    super.onLowMemory()
    mapview.onLowMemory()
  }

  override fun onPause() {
    super.onPause()
    mapview.onPause()
  }

  override fun onResume() {
    AppLog.logger.info("SearchAddBookmarkActvty", "View")
    super.onResume()
    mapview.onResume()
  }

  /**
   * Each stop is saved in its own bundle keyed by its id, with the ordered id list under stopsKey,
   * which is the format onCreate reads back.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    for ((stop, services) in stopServices) {
      val bundle = Bundle().apply {
        putParcelable(AppConfig.BundleKeys.bundleStopKey, stop)
        putParcelableArray(AppConfig.BundleKeys.bundleServicesKey, services)
      }
      outState.putBundle(stop.id, bundle)
    }

    outState.putStringArray(AppConfig.BundleKeys.stopsKey, stopServices.map { it.first.id }.toTypedArray())
    val mapBundle = Bundle()
    mapview.onSaveInstanceState(mapBundle)
    outState.putBundle(AppConfig.BundleKeys.mapBundleKey, mapBundle)
  }

  override fun onStart() {
    // A new subscription is made on every start; once the client is connected a location is
    // requested, and a connection failure shows the error dialog.
    locationClient.observeConnection()
      .subscribe({
        requestLocation()
      }, {
        showError(it)
      })
    super.onStart()
    mapview.onStart()
  }

  override fun onStop() {
    super.onStop()
    // Disconnecting here pairs with the connection observed in onStart.
    locationClient.disconnect()
    mapview.onStop()
  }

  override fun onMapReady(googleMap: GoogleMap) {
    this.map = googleMap
    // The my-location layer is turned on only when fine or coarse location is granted; without
    // either, the map still works without it.
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      map.isMyLocationEnabled = true
    }

    // Customise the styling of the base map using a JSON object defined in a raw resource file.
    try {
      val success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
      if (!success) {
        AppLog.logger.error(TAG, "Style parsing failed.")
      }
    } catch (e: Resources.NotFoundException) {
      AppLog.logger.logException(TAG, "Can't find style. Error: ", e)
    }

    map.moveCamera(
      CameraUpdateFactory.newLatLngZoom(
        MapUtils.defaultLocation,
        MapUtils.defaultZoom
      )
    )

    map.uiSettings.isMapToolbarEnabled = false
    map.setOnInfoWindowClickListener(this)
    // Stops in the visible area are loaded only at zoom 15 or above, e.g. an idle at 14.9 loads
    // nothing; only stops whose ids are not yet in stopServices are added and get markers.
    map.setOnCameraIdleListener {
      val zoom = map.cameraPosition.zoom
      if (zoom >= 15) {
        val bounds = map.projection.visibleRegion.latLngBounds
        val sw = bounds.southwest
        val ne = bounds.northeast
        AppLog.logger.debug(TAG, "on camera idled [$zoom] ${sw.longitude}, ${ne.longitude}, ${sw.latitude}, ${ne.latitude}")
        search_progress.visibility = View.VISIBLE
        DBModelHelper.getStopsNear(this, bounds) { list ->
          AppLog.logger.debug(TAG, "nearby list count: " + list.size)
          // keep only stops that are not shown yet
          val filteredList = ArrayList<Pair<Stop, Array<Service>>>()
          for (item in list) {
            val filterId = item.first.id
            if (stopServices.none { it.first.id == filterId }) {
              filteredList.add(item)
              stopServices.add(item)
            }
          }
          addMarkers(filteredList)
          search_progress.visibility = View.GONE
        }
      }
    }

    map.setInfoWindowAdapter(StopInfoWindowAdapter(this))
    // With a fix, the camera moves to it; if no stops were restored, nearby stops are fetched
    // before zooming, otherwise the camera zooms straight to the restored stops.
    location?.also {
      val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
        LatLng(it.latitude, it.longitude), AppConfig.mapZoom.toFloat()
      )
      map.moveCamera(cameraUpdate)
      if (stopServices.isEmpty()) {
        DBModelHelper.getNearbyStops(
          this,
          it.latitude,
          it.longitude,
          1000,
          500,
          10
        ) {
          AppLog.logger.debug(TAG, "nearby list count: " + it.size)
          // Stops that camera-idle already added are not added again.
          stopServices.addAll(it.filter { pair -> stopServices.none { it.first.id == pair.first.id } })
          zoomToMarkers()
        }
      } else {
        zoomToMarkers()
      }
    }
  }

  /**
   * With clear the stop list is emptied before the new stops are added; with end only the spinner
   * is hidden and the adapter is not notified, otherwise the adapter is refreshed.
   */
  private fun updateStopList(
    stops: List<Stop>?, clear: Boolean = false,
    end: Boolean = false
  ) {
    if (clear) {
      searchResponse.stopList?.clear()
    }

    if (stops != null) {
      searchResponse.stopList?.addAll(stops)
    }

    if (end) {
      search_progress.visibility = View.GONE
    } else {
      searchResultList.adapter?.notifyDataSetChanged()
    }
  }
}
