/*
 * Holds map helpers: a default camera target and zoom, a dp-to-pixel conversion, a builder that
 * turns a drawable resource into a marker icon, and a check for whether the app's process is in
 * the foreground. Each helper takes a Context and keeps no state between calls.
 */
package ads

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng

object MapUtils {

    // Default camera position for the map
    val defaultLocation: LatLng = LatLng(1.3147268, 103.7069314)
    val defaultZoom = 10f

    fun dpToPx(context: Context, dp: Float): Float {
        // For example 16 dp on a screen with density 2.0 gives 32 px.
        return dp * context.resources.displayMetrics.density
    }

    fun createMarkerIcon(context: Context, width: Int, height: Int, resourceId: Int): BitmapDescriptor {
        val dr = context.resources.getDrawable(resourceId)
        // The drawable is stretched to fill the full width by height box of the bitmap.
        dr.setBounds(0, 0, width, height)
        val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        dr.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bm)
    }

    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (info in runningAppProcesses) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName == packageName) {
                return true
            }
        }
        return false
    }
}
