/*
 * Reads the device's last known location on request and reports failures as a plain Exception.
 * observeLocation first checks for either location permission, then asks LocationManager for the
 * last known location of each enabled provider. observeConnection pushes true into a
 * BehaviorSubject before returning it, so a new subscriber gets the latest value at once.
 * disconnect completes that subject for every subscriber.
 */
package ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * The device location from Android's LocationManager. observeConnection emits each time it is
 * called, so its subscribers check the location again; observeLocation fails with an exception
 * whose message is the LocationError's name.
 */
class LocationService(private val context: Context) {

    enum class LocationError {
        NO_PERMISSION,
        NO_CONNECTION,
        NO_GOOGLE_SETUP,
        NO_LOCATION
    }

    private val connection = BehaviorSubject.create<Boolean>()

    fun observeConnection(): Observable<Boolean> {
        connection.onNext(true)
        return connection
    }

    fun observeLocation(): Single<Location> {
        return Single.create { emitter ->
            val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            when {
                // The when branches run top down, so a missing permission is reported even when no
                // LocationManager is available.
                !granted -> emitter.onError(Exception(LocationError.NO_PERMISSION.name))
                manager == null -> emitter.onError(Exception(LocationError.NO_GOOGLE_SETUP.name))
                else -> {
                    // The fix with the largest time wins, so a GPS fix at time 1000 beats a
                    // network fix at 900; providers with no cached fix are dropped.
                    val location = manager.getProviders(true)
                        .mapNotNull { manager.getLastKnownLocation(it) }
                        .maxByOrNull { it.time }
                    if (location == null) {
                        emitter.onError(Exception(LocationError.NO_LOCATION.name))
                    } else {
                        // lastLocation lives in the companion object, so getLastLocation sees it
                        // from every instance.
                        lastLocation = location
                        emitter.onSuccess(location)
                    }
                }
            }
        }
    }

    fun disconnect() {
        // Once completed, the subject ignores later onNext calls, so observeConnection after
        // disconnect returns a completed stream.
        connection.onComplete()
    }

    companion object {
        private var lastLocation: Location? = null

        /** The last location that observeLocation delivered, or null. */
        fun getLastLocation(): Location? = lastLocation

        fun permissionRequestCode(): Int = 1001
    }
}
