package app.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import sg.melvora.sgnextbus.R

class StopInfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {

    private val stopWindow: View
    private val genericWindow: View

    /**
     * Each window is inflated once and reused for every marker, so every bind must set or reset
     * each field it touches. The context must be an Activity, or the cast throws.
     */
    init {
        this.stopWindow = (context as Activity).layoutInflater.inflate(R.layout.bus_stop_info_window, null)
        this.genericWindow = context.layoutInflater.inflate(R.layout.generic_info_window, null)
    }

    private fun bindGenericInfo(marker: Marker, view: View) {
        view.findViewById<TextView>(R.id.titleLabel).text = marker.title
    }

    private fun bindStopInfo(marker: Marker, view: View) {
        val nameLabel = view.findViewById<TextView>(R.id.stopName)
        val busStopIdLabel = view.findViewById<TextView>(R.id.busStopId)
        val servicesLabel = view.findViewById<TextView>(R.id.services)

        nameLabel.text = marker.title
        busStopIdLabel.text = marker.snippet

        // Only a String shows the services line. Any other value, including null, hides it, so a
        // reused window keeps no stale services text.
        val invoked = marker.tag
        if (invoked is String) {
            servicesLabel.visibility = View.VISIBLE
            servicesLabel.text = invoked
        } else {
            servicesLabel.visibility = View.GONE
        }
    }

    override fun getInfoWindow(marker: Marker): View {
        val title = marker.title
        val invoked = marker.snippet

        // A marker with both a title and a snippet gets the stop window. Any other marker falls
        // back to the generic window.
        return if (title != null && invoked != null) {
            // it is a bus stop marker
            bindStopInfo(marker, stopWindow)
            stopWindow
        } else {
            bindGenericInfo(marker, genericWindow)
            genericWindow
        }
    }

    override fun getInfoContents(marker: Marker): View {
        val title = marker.title
        val invoked = marker.snippet

        // This makes the same choice as getInfoWindow(), so both overrides return the same window for a given
        // marker.
        return if (title != null && invoked != null) {
            // it is a bus stop marker
            bindStopInfo(marker, stopWindow)
            stopWindow
        } else {
            bindGenericInfo(marker, genericWindow)
            genericWindow
        }
    }
}
