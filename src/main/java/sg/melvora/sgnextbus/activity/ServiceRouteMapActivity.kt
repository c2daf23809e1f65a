/*
 * Map screen that plots one direction of a bus service. onCreate reads the service and direction
 * from the launching intent, sets the title and starts loading the map. Once the map is ready,
 * DBModelHelper is asked for the direction's stops and route points: each stop gets a marker and
 * the camera fits them, and the points become one polyline. MapView has no lifecycle of its own,
 * so each activity lifecycle callback shown forwards to it.
 */
package sg.melvora.sgnextbus.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ads.AppConfig
import ads.DBModelHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Direction
import sg.melvora.sgnextbus.model.Service

/**
 * The route of one direction of a service on the map: its stops and its route line.
 */
class ServiceRouteMapActivity : AppCompatActivity(), OnMapReadyCallback {
    private var service: Service? = null
    private var direction: Direction? = null
    private lateinit var mapView: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_route_map)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        service = intent.getParcelableExtra(AppConfig.BundleKeys.busKey)
        direction = intent.getParcelableExtra(AppConfig.BundleKeys.directionKey)
        // Both extras must be present, since the !! throw if the intent lacks either; a service
        // named 7 heading to stop X is titled "7 • X".
        title = String.format("%s • %s", service!!.name, direction!!.destStop)
        mapView = findViewById(R.id.mapView)
        // The map's saved state is read from a nested bundle under mapBundleKey, so it stays apart
        // from the activity's own keys; it is null on a first launch.
        mapView.onCreate(savedInstanceState?.getBundle(AppConfig.BundleKeys.mapBundleKey))
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        val name = service!!.name
        val directionId = direction!!.id
        // Stops arrive through a callback. An empty list returns early because a
        // LatLngBounds.Builder with no points cannot build, so the map keeps no markers and its
        // default camera.
        DBModelHelper.getBusDirectionStops(this, name, directionId) { stops ->
            if (stops.isEmpty()) return@getBusDirectionStops
            val bounds = LatLngBounds.Builder()
            for (stop in stops) {
                val position = LatLng(stop.lat, stop.lon)
                // The stop id goes into the snippet, which appears under the title in the marker's
                // info window.
                googleMap.addMarker(MarkerOptions().position(position).title(stop.name).snippet(stop.id))
                bounds.include(position)
            }
            // Zero padding fits the camera tightly around every stop included above.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0))
        }
        // The route line is fetched separately from the stops, so either may appear first; a null
        // result draws no line.
        DBModelHelper.getRoutePolyline(this, name, directionId) { points ->
            if (points != null) {
                googleMap.addPolyline(PolylineOptions().addAll(points).color(getColor(R.color.colorAccent)))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * Teardown forwards to the map before the superclass runs, the reverse of the startup order.
     */
    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }
}
